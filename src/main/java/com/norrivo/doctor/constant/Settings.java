/*
 * Build-wide boolean switches; as interface fields they are static final constants.
 */
package com.norrivo.doctor.constant;

public interface Settings {

	boolean DEBUG = false;
	boolean UAT = true;
}

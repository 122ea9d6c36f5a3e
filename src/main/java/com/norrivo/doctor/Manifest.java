/*
 * Holds the app's custom push-message permission name as a constant.
 */
package com.norrivo.doctor;

public final class Manifest {

  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.norrivo.doctor.permission.JPUSH_MESSAGE";
  }
}

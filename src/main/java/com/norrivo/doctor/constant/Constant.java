/*
 * Shared integer codes and broadcast action names, all implicitly public static final. Status
 * codes are compared with the server's response status, and role codes are sent as request
 * parameters, as the tasks do with RESPONSE_SUCCESS and ROLE_DOCTOR_SENIOR.
 */
package com.norrivo.doctor.constant;

public interface Constant {
	int RESPONSE_SUCCESS = 0;
	int RESPONSE_FAIL = 1;
	int RESPONSE_RELOGIN = 10;
	int ROLE_CLIENT = 1;
	int ROLE_DOCTOR_SENIOR = 2;
	int ROLE_DOCTOR_JUNIOR = 21;
	String ACTION_REGISTER_FINISH = "com.norrivo.doctor.action.register_finish";
	String ACTION_LOGIN_FAIL = "com.norrivo.doctor.action.login_fail";
	String ACTION_LOGOUT = "com.norrivo.doctor.action.logout";
	int CONVERSATION_TYPE_TEXT = 1;
	int CONVERSATION_TYPE_IMG = 2;
	int CONVERSATION_TYPE_TO_SENIOR = 11;
}

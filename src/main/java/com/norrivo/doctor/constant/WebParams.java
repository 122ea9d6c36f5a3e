/*
 * Holds request parameter names and the server URLs the app calls. The parameter names are fixed
 * constants. The URL fields are computed once in the static initializer from a base URL, and each
 * level is built on the one above it.
 */
package com.norrivo.doctor.constant;

public class WebParams {
	public static final String USER_ID = "userid";
	public static final String CONTENT = "content";
	public static final String TYPE = "type";
	public static final String USER_NAME = "realname";
	public static final String PAGE = "page";
	public static final String URL = "url";
	public static final String DOC_ID = "docid";
	public static final String DOC_ROLE = "docrole";
	public static final String PHONE = "phone";
	public static final String TOKEN = "token";

	/**
	 * These are non-final so the static block can assign them; nothing in this class reassigns
	 * them afterwards.
	 */
	public static String SERVER_URL;
	public static String SERVER_PROJECT_URL;
	public static String APP_SERVICER_URL;
	public static String WEB_DOCTOR_INFO;
	public static String WEB_DOCTOR_QRCODE;
	public static String WEB_CLIENT_LIST;
	public static String WEB_CLIENT_INFO;
	public static String WEB_CONVERSATION_DETAIL;
	public static String WEB_DOCTOR_EDIT_PASSWORD;
	public static String WEB_DOCTOR_REGISTER;
	public static String CONVERSATION_LIST;
	public static String CONVERSATION_SENIOR_REPLY_LIST;
	public static String CONVERSATION_POST;
	public static String DOCTOR_LOGIN;
	public static String DOCTOR_SHARE;
	public static String DOCTOR_SHARE_APP;
	public static String SAVE_FEED_BACK;
	public static String GET_FEED_BACK;
	public static String UPDATE_INFO;
	public static String GET_INFO;
	public static String FILE_UPLOAD;

	static {
		// The server.url system property overrides the base; without it the default host is used.
		SERVER_URL = System.getProperty("server.url", "http://server.example:8080");

		// Order matters: each prefix must be set before it is concatenated, or the text "null"
		// would be embedded in the URL.
		SERVER_PROJECT_URL = SERVER_URL + "/IbabyWebService";
		APP_SERVICER_URL = SERVER_PROJECT_URL + "/3";

		// DOCTOR_LOGIN, for example, resolves to the base followed by
		// /IbabyWebService/3/Doctor/Login.
		CONVERSATION_LIST = APP_SERVICER_URL + "/Dialog/List/Doctor/Unreply";
		CONVERSATION_SENIOR_REPLY_LIST = APP_SERVICER_URL
				+ "/Dialog/List/Doctor/History";
		CONVERSATION_POST = APP_SERVICER_URL + "/Dialog/Post/Doctor";
		DOCTOR_LOGIN = APP_SERVICER_URL + "/Doctor/Login";
		DOCTOR_SHARE = APP_SERVICER_URL + "/Doctor/Share";
		DOCTOR_SHARE_APP = APP_SERVICER_URL + "/ShareApp/Doctor";
		SAVE_FEED_BACK = APP_SERVICER_URL + "/SaveFeedback";
		GET_FEED_BACK = APP_SERVICER_URL + "/GetFeedbacks";
		UPDATE_INFO = APP_SERVICER_URL + "/Doctor/UpdateInfo";
		GET_INFO = APP_SERVICER_URL + "/Doctor/Info";
		// Upload sits under the project prefix only, without the /3 service segment.
		FILE_UPLOAD = SERVER_PROJECT_URL + "/File/Upload";

		// Web pages hang directly off the server base, outside the web-service path.
		WEB_DOCTOR_INFO = SERVER_URL
				+ "/resources/doctor/trunk/myinformation.html";
		WEB_DOCTOR_EDIT_PASSWORD = SERVER_URL
				+ "/resources/doctor/trunk/change_password.html";
		WEB_DOCTOR_QRCODE = SERVER_URL + "/resources/doctor/trunk/qr_code.html";
		WEB_CLIENT_LIST = SERVER_URL + "/resources/doctor/trunk/mypatient.html";
		WEB_CLIENT_INFO = SERVER_URL
				+ "/resources/doctor/trunk/casehistory.html";
		WEB_CONVERSATION_DETAIL = SERVER_URL
				+ "/resources/doctor/trunk/doctor_chat.html";
		WEB_DOCTOR_REGISTER = SERVER_URL
				+ "/resources/weixin/doctor_apply/index.html";
	}
}

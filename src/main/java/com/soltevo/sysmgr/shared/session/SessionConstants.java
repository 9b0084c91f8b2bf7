/*
 * Holds the parameter name, operation names, reply words and mode names used when sessions are
 * registered and ended.
 */
package com.soltevo.sysmgr.shared.session;

public class SessionConstants {
	/*
	 * Session handling related constants
	 */
	public static final String OPERATION_PARAM_NAME = "operation";
	public static final String REGISTER_SESSION_OPERATION = "register-session";
	public static final String END_SESSION_OPERATION = "end-session";
	/**
	 * These two strings are the possible register-session replies.
	 */
	public static final String REGISTER_SESSION_NOT_ALLOWED = "Not Allowed";
	public static final String REGISTER_SESSION_DONE = "Done";

	public static final String SERVER_MODE_SESSION = "server-mode";
	public static final String DESKTOP_MODE_SESSION = "desktop-mode";

	public static final String STORAGE_IP_STR = "storageIp";
}

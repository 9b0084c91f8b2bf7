/*
 * Collects the JSON keys, HTTP status codes, error-text fragments and ZAPI XML pieces that proxy
 * code shares. The constants are only raw strings and numbers, and callers put them together.
 */
package com.soltevo.sysmgr.shared.proxy;

public class ProxyConstants {

	/**
	 * json keys to the json string send to proxy server.
	 */
	public static final String IP_ADDRESS_KEY = "ip-address";
	/**
	 * Key spellings differ in style, with hyphenated lowercase for ip-address and capitalised
	 * words here, so each must be copied exactly.
	 */
	public static final String USER_NAME_KEY = "UserName";
	public static final String PASSWORD_KEY = "Password";
	public static final String SECURE_KEY = "Secure";
	/**
	 * These two keys match the standard HTTP header names.
	 */
	public static final String CONTENT_LENGTH_KEY = "Content-Length";
	public static final String CONTENT_TYPE_KEY = "Content-Type";

	/**
	 * HTTP status codes
	 */
	public static final int AUTHENTICATION_FAILURE_CODE = 401;
	public static final int OK_CODE = 200;
	public static final int INTERNAL_SERVER_ERROR_CODE = 500;

	/**
	 * Various exceptions in socket connection.
	 */
	public static final String CONNECTION_REFUSED_ERROR = "Connection refused";
	/**
	 * These are fragments to look for in exception text rather than whole messages. This one
	 * equals the simple class name of javax.net.ssl.SSLHandshakeException.
	 */
	public static final String SSL_HANDSHAKE_EXCEPTION = "SSLHandshakeException";
	public static final String SSL_BAD_RECORD_ERROR = "bad_record_mac";
	public static final String CONNECTION_TIMEOUT_ERROR = "Connection timed out";
	public static final String UNTRUSTED_CERTIFICATE_ERROR = "Invalid Certificate";
	public static final String SESSION_TIME_OUT = "Session timed out";

	/**
	 * ZAPI related constants
	 */
	public static final String USAGE_KEY = "usage-key";
	public static final String USAGE_USE_LEGACY = "use-legacy";
	public static final String USAGE_RECORDING_NODE = "primary-node";
	/**
	 * Concatenating ZAPI_ELEMENT_START, one of the two attribute strings and ZAPI_ELEMENT_END
	 * gives an enclosing element such as <netapp version="1.7" xmlns="...">...</netapp>. Requests
	 * and responses carry different version attributes.
	 */
	public static final String ZAPI_ELEMENT_START = "<netapp ";
	public static final String ZAPI_REQUEST_ATTRIBUTE = "version=\"1.7\" xmlns=\"http://www.soltevo.com/filer/admin\">";
	public static final String ZAPI_RESPONSE_ATTRIBUTE = "version=\"1.16\" xmlns=\"http://www.soltevo.com/filer/admin\">";
	public static final String ZAPI_ELEMENT_END = "</netapp>";
	/**
	 * Putting ZAPI_VFILER_TUNNEL, a name and QUOTE_END after ZAPI_ELEMENT_START yields
	 * vfiler="name" followed by the space that must separate it from the version attribute.
	 */
	public static final String ZAPI_VFILER_TUNNEL = "vfiler=\"";
	public static final String QUOTE_END = "\" ";
	public static final String ZAPI_STATUS_FAILED = "failed";
	public static final String ZAPI_RESULT_ELEMENT = "results";
	public static final String ZAPI_RESULT_ATTRIBUTE_STATUS = "status";
	public static final String ZAPI_RESULT_ATTRIBUTE_REASON = "reason";
	public static final String ZAPI_RESULT_ATTRIBUTE_ERROR_NO = "errno";
	public static final String ZAPI_START_TIME = "start-time";
	public static final String ZAPI_NAME = "zapi-name";
	public static final String ZAPI_TIME = "zapi-time";

}

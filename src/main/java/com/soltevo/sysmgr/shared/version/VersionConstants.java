/*
 * Shared constants for version handling: three named operations plus key fragments, mode tags and
 * separators, with no logic.
 */
package com.soltevo.sysmgr.shared.version;

public class VersionConstants {
	
	/**
	 * Renaming a constant changes the text its name() returns, so any stored or sent names would
	 * no longer match.
	 */
	public enum VersionOperations {
		LOAD_LATEST_VERSIONS,
		LOAD_INSTALLED_CONTEXTS,
		GET_INSTALLED_VERSION,
	}
	
	public static final String OPERATION = "operation";
	public static final String PROPERTY_SEPERATOR = "::";
	public static final String SYSMGR_VERSION_HOSTING_SERVER_URL = "server_url";
	public static final String URL_POSTFIX_STR = ".url";
	public static final String SEVEN_MODE = "7_mode";
	public static final String CLUSTER_MODE = "c_mode";
	public static final String VERSION_STR = "version.";
	public static final String LATEST_STR = ".latest";
	public static final String ONBOX_CONTEXT = "onbox_context";
	

}

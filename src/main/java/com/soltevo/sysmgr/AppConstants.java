package com.soltevo.sysmgr;

/**
 * The class that defines application constants.
 */
class AppConstants {

	/**
	 * Application identity strings; being compile-time constants, they are inlined into
	 * referencing classes.
	 */
	public static final String APP_VENDOR_NAME = "NetApp";

	public static final String APP_NAME = "OnCommand System Manager";

	public static final String APP_VERSION = "2.0";
}

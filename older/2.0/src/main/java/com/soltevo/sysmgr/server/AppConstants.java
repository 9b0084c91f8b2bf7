/*
 * Holds fixed vendor, application, version and build strings as constants visible only inside this
 * package.
 */
package com.soltevo.sysmgr.server;

class AppConstants {
	public static final String APP_VENDOR_NAME = "NetApp";
	public static final String APP_NAME = "OnCommand System Manager";
	public static final String APP_VERSION = "2.0";
	/**
	 * The build string adds a third dotted component beyond the version string.
	 */
	public static final String APP_BUILD_STRING = "2.0.1";
}

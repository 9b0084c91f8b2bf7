/*
 * Holds the vendor name, application name, version and build strings as package-visible constants.
 */
package com.soltevo.sysmgr.server;

class AppConstants {
	public static final String APP_VENDOR_NAME = "NetApp";
	public static final String APP_NAME = "OnCommand System Manager";
    public static final String APP_VERSION = "3.1";
    public static final String APP_BUILD_STRING = "3.1.2";
}

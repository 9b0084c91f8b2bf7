package com.soltevo.sysmgr.server;

/**
 * This class contains all the constants that have to be used in this webapp
 */
class AppConstants {
	
	/**
	 * Application Vendor Name
	 */
	public static final String APP_VENDOR_NAME = "NetApp";
	
	/**
	 * Application Name 
	 */
	public static final String APP_NAME = "OnCommand System Manager";
	
	/**
	 * Application Version
	 */
	public static final String APP_VERSION = "3.0";
	
	/**
	 * Application Build String
	 */
	public static final String APP_BUILD_STRING = "3.0RC1";

}

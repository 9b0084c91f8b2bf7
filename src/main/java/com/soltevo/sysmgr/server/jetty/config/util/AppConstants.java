/*
 * Constant application identity strings (vendor, name, version and default locale code), visible
 * only within this package.
 */
package com.soltevo.sysmgr.server.jetty.config.util;

class AppConstants {

    public static final String APP_VENDOR_NAME = "Example Vendor";
    public static final String APP_NAME = "OnCommand System Manager";
    public static final String APP_VERSION = "2.1";
    public static final String DEFAULT_LOCALE = "en";
}

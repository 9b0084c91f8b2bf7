/*
 * Shared string constants for the support bundle: the zip archive's file name, four entry labels
 * and the colon separating a label from its value.
 */
package com.soltevo.sysmgr.shared.supportbundle;

public class SupportBundleConstants {	
	public static final String SUPPORT_BUNDLE_FILE_NAME = "SystemManagerSupportBundle.zip";
	
	public static final String VERSION = "Version";
	public static final String PRODUCT = "Product";
	public static final String OS_NAME = "OS Name";
	public static final String USER_AGENT = "User Agent";
	public static final String KEY_VALUE_SEPERATOR = ":";
}

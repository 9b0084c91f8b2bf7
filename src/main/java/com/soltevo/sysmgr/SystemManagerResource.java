/*
 * Loads the SystemManager resource bundle once, when the class is first initialized, and exposes
 * its bootstrap error messages as string constants.
 */
package com.soltevo.sysmgr;

import java.util.Locale;
import java.util.ResourceBundle;

public class SystemManagerResource {
	private static String RESOURCE_BUNDLE_NAME = "com.soltevo.sysmgr.SystemManager";
	/**
	 * The bundle lookup below does not use this locale, so it resolves against the JVM default
	 * locale.
	 */
	public static Locale locale = new Locale("en");
	/**
	 * This must stay above the constants, because static fields initialize in textual order and
	 * the constants read from rb.
	 */
	public static ResourceBundle rb = ResourceBundle
			.getBundle(RESOURCE_BUNDLE_NAME);

	/**
	 * Each key is looked up at class load, and a missing key throws MissingResourceException,
	 * which surfaces as ExceptionInInitializerError.
	 */
	public static final String BOOT_STRAP_CONFIG_FILE_LOAD_FAIL = rb.getString("bootstrapConfigFileLoadFail");
	public static final String BOOT_STRAP_IP_ADDRESS_NOT_SPECIFIED = rb.getString("bootstrapIPAddressNotSpecified");
	public static final String BOOT_STRAP_PORT_NOT_SPECIFIED = rb.getString("bootstrapPortNotSpecified");
	public static final String BOOT_STRAP_FAILED_CREATE_APP_INSTANCE = rb.getString("bootstrapFailedCreateAppInstance");
	public static final String BOOT_STRAP_FAILED_LAUNCH_DESKTOP = rb.getString("bootstrapFailedToLaunchDesktop");
	public static final String BOOT_STRAP_FAILED_LAUNCH_SERVER = rb.getString("bootstrapFailedToLaunchServer");
	public static final String BOOT_STRAP_FAILED_LAUNCH_BROWSER = rb.getString("bootstrapFailedToLaunchBrowser");
	public static final String BOOT_STRAP_CONFIG_FILE_MISSING = rb.getString("bootstrapConfigFileMissing");

}

/*
 * Looks up messages by key in one resource bundle, loaded at class initialization for the locale
 * AppConstants.DEFAULT_LOCALE.
 */
package com.soltevo.sysmgr.server.jetty.config.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Messages of the util library, read from the CommonResource bundle of this package.
 */
public class CommonResource {

	private static final String RESOURCE_BUNDLE_NAME = "com.soltevo.sysmgr.server.jetty.config.util.CommonResource";
	private static final String SERVER_SHUTDOWN_MESSAGE = "serverShutdownMessage";

	private static ResourceBundle rb = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME,
			new Locale(AppConstants.DEFAULT_LOCALE));

	public static String get(String key) {
		return rb.getString(key);
	}

	public static String getShutdownMessage(Integer minutes) {
		// The minutes fill placeholder {0} of the serverShutdownMessage text; a missing key makes
		// get throw MissingResourceException.
		return MessageFormat.format(get(SERVER_SHUTDOWN_MESSAGE), minutes);
	}
}

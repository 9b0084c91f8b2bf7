/*
 * Appends timestamped lines to a boot log file, under the user home directory by default or at
 * BootLog.log in the working directory after setServerModePaths, and can echo each line to
 * standard output.
 */
package com.soltevo.sysmgr.server.jetty.config.util;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SMLogger {

	private static final String pathSeparator = File.separator;
	private static final String BOOT_LOG_FILE_NAME = "BootLog.log";
	private static String BOOT_LOG_PATH = System.getProperty("user.home") + pathSeparator + "NetApp"
			+ pathSeparator + "SystemManager" + pathSeparator + BOOT_LOG_FILE_NAME;
	private static final String LINE_SEPARATOR = "\n";

	public static void setServerModePaths() {
		BOOT_LOG_PATH = BOOT_LOG_FILE_NAME;
	}

	public static void logMessage(String message) {
		logMessage(message, false);
	}

	/**
	 * Opens the file in append mode on each call; a missing directory or any write error loses the
	 * line silently, while the console echo still happens.
	 */
	public static void logMessage(String message, boolean logToConsoleAlso) {
		String timeNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(Calendar.getInstance().getTime());

		String messageToWrite = timeNow + " " + message;

		try (FileWriter writer = new FileWriter(BOOT_LOG_PATH, true)) {

			writer.write(messageToWrite + LINE_SEPARATOR);

		} catch (Exception ex) {
			// cannot do anything
		}

		if (logToConsoleAlso) {
			System.out.println(messageToWrite);
		}
	}
}

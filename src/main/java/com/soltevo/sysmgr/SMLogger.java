package com.soltevo.sysmgr;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Exposes a function to log a message into boot log file.
 */
class SMLogger {

	/**
	 * Relative path, so the log is appended in the process working directory.
	 */
	private static final String BOOT_LOG_PATH = "BootLog.log"; //$NON-NLS-1$
	private static final String LINE_SEPARATOR = "\n"; //$NON-NLS-1$

	/**
	 * Log the message into log file. Does not print message to console.
	 * @param msg message to be logged.
	 */
	public static void logMessage(String msg) {
		logMessage(msg, false);
	}

	/**
	 * Log the message into log file.
	 * @param msg message to be logged.
	 * @params printToConsole controls whether the message will be printed on console or not.
	 */
	public static void logMessage(String msg, boolean printToConsole) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	//$NON-NLS-1$
		String timestamp = dateFormat.format(Calendar.getInstance().getTime());
		String logLine = timestamp + " " + msg;
		try {
			// Append mode, closed after each line. Exceptions are swallowed, so logging never
			// throws to the caller.
			FileWriter logFile = new FileWriter(BOOT_LOG_PATH, true);
			logFile.write(logLine + LINE_SEPARATOR);
			logFile.close();
		} catch(Exception anyE) {
			//do nothing
		};

		if (printToConsole) {
			System.out.println(logLine);
		}
	}
}

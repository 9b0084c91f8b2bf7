/*
 * Builds a zip of diagnostic files on each GET and streams it back. generateSupportBundle copies
 * the config, minus its user-name and password elements, into the war folder. It then collects the
 * current log and its rotated copies, the boot log and a freshly written details text, and zips
 * whichever exist into war/SystemManagerSupportBundle.zip. doGet then sends that file, or 404 when
 * none was made. Relative paths resolve against the working directory of the process, and POST
 * only answers "Not supported".
 */
package com.soltevo.sysmgr.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SupportBundleServlet extends HttpServlet {

	private static final long serialVersionUID = -6385473564302019689L;
	/**
	 * The current log plus the rotated files SystemManager.log.1 to SystemManager.log.5.
	 */
	private static final int TOTAL_NO_OF_LOG_FILES = 6;
	private static final int CURRENT_LOG_FILE = 0;
	private static final String DOT = ".";
	private static final String SPACE = " ";
	private static final String WAR_FOLDER = "war";
	/**
	 * Each pattern matches a whole element, tags included, with any attributes on the start tag;
	 * the lazy group stops at the first closing tag.
	 */
	private static final String USER_NAME_REGEX = "<user-name[^>]*>(.*?)</user-name>";
	private static final String PASSWORD_REGEX = "<password[^>]*>(.*?)</password>";
	private static final String REPLACEMENT_STR = "";
	private static final String USER_AGENT_HEADER = "User-Agent";

	private static final String pathSeparator = File.separator;
	private static final String configFileDirectory = System.getProperty("user.home") + pathSeparator + "NetApp"
			+ pathSeparator + "SystemManager";
	private static final String configFileName = "SystemManager.config";
	private static final String logFileName = "SystemManager.log";
	private static final String bootLogFileName = "BootLog.log";
	private static final String systemConfigurationDetailsFile = "SystemConfigurationDetails.txt";
	private static final String outFilename = WAR_FOLDER + pathSeparator + "SystemManagerSupportBundle.zip";

	private final static String emptyString = "";

	private Logger logger = Logger.getRootLogger();

	// One bundle at a time: every request builds the same files
	protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) {

		// Errors are only logged; nothing is sent to the client for them.
		BufferedInputStream inStream = null;
		BufferedOutputStream outStream = null;
		try {
			String userAgent = req.getHeader(USER_AGENT_HEADER);
			generateSupportBundle(userAgent);
			File outFile = new File(outFilename);
			// No zip exists when generateSupportBundle failed before writing one or found no file
			// to add.
			if (!outFile.exists()) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			// The MIME type comes from the container's mapping for the .zip name, and the length
			// header gives the client the size before the copy starts.
			resp.setContentType(getServletContext().getMimeType(outFilename));
			resp.setHeader("Content-Length", String.valueOf(outFile.length()));

			inStream = new BufferedInputStream(new FileInputStream(outFile));
			outStream = new BufferedOutputStream(resp.getOutputStream());

			// Copy the contents of the file to the output stream
			byte[] bData = new byte[1024];
			int length;
			while ((length = inStream.read(bData)) > 0) {
				outStream.write(bData, 0, length);
			}

		} catch (Exception ex) {
			logger.error("Error in SupportBundleServlet", ex);
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (outStream != null) {
					outStream.close();
				}
			} catch (IOException e) {
			}

		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
		try {
			resp.getWriter().write("Not supported");
		} catch (Exception ex) {
			logger.error("Error in SupportBundleServlet", ex);
		}
	}

	/**
	 * Method to Bundled the files and user configuarion details to a zip file.
	 * 
	 * @param userAgent
	 * 
	 */
	private void generateSupportBundle(String userAgent) {
		List<String> fileNames = new ArrayList<String>();
		String configInputFile = configFileDirectory + pathSeparator + configFileName;
		String configOutputFile = WAR_FOLDER + pathSeparator + configFileName;
		String outputFileName = null;
		try {
			// The previous zip and config copy are deleted first, so a file left from an earlier
			// request is not sent in place of this one.
			File file = new File(outFilename);
			if (file.exists() && file.canWrite() && !file.isDirectory()) {
				file.delete();
			}
			file = new File(configOutputFile);
			if (file.exists() && file.canWrite() && !file.isDirectory()) {
				file.delete();
			}

			// Remove username and password from the config file and save the
			// result under the war directory
			File smConfigFile = removeSensitiveData(configInputFile, configOutputFile);

			File smLogFile[] = new File[TOTAL_NO_OF_LOG_FILES];
			smLogFile[CURRENT_LOG_FILE] = new File(logFileName);
			for (int i = 1; i < smLogFile.length; i++) {
				smLogFile[i] = new File(logFileName + DOT + i);
			}
			File smBootLogFile = new File(bootLogFileName);
			// The details file is written in the working directory and deleted again after
			// zipping, so it exists only while a bundle is built.
			File systemConfigDetailsFile = createSystemConfigurationDetailsFile(userAgent);
			// Check the Files which have to be zipped exists or not and add
			// them to list
			if (smConfigFile.exists()) {
				fileNames.add(configOutputFile);
			}

			for (int i = 0; i < smLogFile.length; i++) {
				if (smLogFile[i].exists()) {
					// Log files are added by canonical path and the others by relative name;
					// FileInputStream and the entry name below accept both.
					fileNames.add(smLogFile[i].getCanonicalPath());
				}
			}
			if (smBootLogFile.exists()) {
				fileNames.add(bootLogFileName);
			}
			if (systemConfigDetailsFile.exists()) {
				fileNames.add(systemConfigurationDetailsFile);
			}

			// zip the files
			byte[] buf = new byte[1024];
			// With an empty list no zip is written, and doGet answers 404.
			if (fileNames.size() > 0) {
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
				for (String eachFileName : fileNames) {
					FileInputStream in = new FileInputStream(eachFileName);
					// Entry names keep only the part after the last separator, so "war" plus
					// separator plus "SystemManager.config" is stored as "SystemManager.config".
					out.putNextEntry(new ZipEntry(eachFileName.substring(eachFileName.lastIndexOf(pathSeparator) + 1,
							eachFileName.length())));
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					out.closeEntry();
					in.close();
				}
				// complete the ZIP file
				out.close();
			}
			if (!file.exists()) {
				outputFileName = emptyString;
			}
			if (file.length() == 0) {
				outputFileName = emptyString;
			}
			if (outputFileName == null) {
				outputFileName = file.getName();
			}
			// Deleted only after the zip holds its copy.
			if (systemConfigDetailsFile.exists()) {
				systemConfigDetailsFile.delete();
			}
		} catch (Exception e) {
			logger.error("Error in generating support bundle", e);
		}
	}

	/**
	 * Method to remove the username and password elements from the input file
	 * and write the remaining content to the output file
	 * 
	 * @param inputFileName
	 * @param outputFileName
	 * @return File
	 */

	private File removeSensitiveData(String inputFileName, String outputFileName) throws IOException {
		// The copy is written under the war folder so it can be zipped without the original ever
		// being changed.
		File fin = new File(inputFileName);
		File fout = new File(outputFileName);
		// With no config file yet, the bundle holds the other files alone
		if (!fin.exists()) {
			return fout;
		}

		FileInputStream fis = new FileInputStream(fin);
		FileOutputStream fos = new FileOutputStream(fout);

		BufferedReader in = new BufferedReader(new InputStreamReader(fis));
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos));

		String aLine = null;

		Pattern userNameTagPattern = Pattern.compile(USER_NAME_REGEX);
		Pattern passwordTagPattern = Pattern.compile(PASSWORD_REGEX);

		// Removal works one line at a time:
		// "<x><user-name>a</user-name><password>b</password></x>" becomes "<x></x>".
		while ((aLine = in.readLine()) != null) {
			aLine = userNameTagPattern.matcher(aLine).replaceAll(REPLACEMENT_STR);
			aLine = passwordTagPattern.matcher(aLine).replaceAll(REPLACEMENT_STR);
			out.write(aLine);
			out.newLine();
		}
		in.close();
		out.close();
		return fout;
	}

	/**
	 * Method to write the product details to a file
	 * 
	 * @param userAgent
	 * @return File
	 * @throws IOException
	 */
	private File createSystemConfigurationDetailsFile(String userAgent) throws IOException {
		// The name is fixed and relative to the working directory; the synchronized doGet keeps
		// two requests from writing it at once.
		File file = new File(systemConfigurationDetailsFile);
		Writer out = new BufferedWriter(new FileWriter(file));
		out.write(getConfigurationInformation(userAgent));
		out.close();
		return file;
	}

	/**
	 * Method to build the configuration information text
	 * 
	 * @param userAgent
	 * @return String
	 */
	private String getConfigurationInformation(String userAgent) {
		// All fields go on one line separated by tabs, as "Product\t:\t" followed by vendor, name
		// and version, then "\tVersion\t:\t" and the build, and so on. A missing User-Agent header
		// prints as "null".
		StringBuilder appConfigInformation = new StringBuilder();
		String keyValueSeparator = ":";
		appConfigInformation.append("Product\t" + keyValueSeparator + "\t" + AppConstants.APP_VENDOR_NAME + " "
				+ AppConstants.APP_NAME + " " + AppConstants.APP_VERSION);
		appConfigInformation.append("\tVersion\t" + keyValueSeparator + "\t" + AppConstants.APP_BUILD_STRING);
		appConfigInformation.append("\tOS Name\t" + keyValueSeparator + "\t" + System.getProperty("os.name")
				+ " " + System.getProperty("os.arch"));
		appConfigInformation.append("\tUser Agent\t" + keyValueSeparator + "\t" + userAgent);
		return appConfigInformation.toString();
	}
}

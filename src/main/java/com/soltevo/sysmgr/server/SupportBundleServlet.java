/*
 * Builds a zip bundle on demand and streams it to the client. The bundle holds a copy of the
 * config file with user-name and password elements removed, the log files whose names start with
 * the log prefix and an underscore, the boot log, and a generated text file of product, OS and
 * user-agent details. File paths are static and start under the user's home directory; in server
 * mode init replaces them with bare names, which resolve against the process working directory.
 * doGet calls generateSupportBundle, sends the zip if one was written, and then deletes it, while
 * the temporary files are removed during generation.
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
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This is the application supportbundle generation servlet. It generates the
 * support bundle zip file and sends it to the client.
 * 
 */
public class SupportBundleServlet extends HttpServlet {

	private static final long serialVersionUID = -6385473564302019689L;

	private static final String SPACE = " ";
	/**
	 * The non-greedy group and empty replacement remove one whole element per match, tags
	 * included: "  <password>x</password>" becomes "  ". Matching runs line by line.
	 */
	private final static String USER_NAME_REGEX = "<user-name[^>]*>(.*?)</user-name>";
	private final static String PASSWORD_REGEX = "<password[^>]*>(.*?)</password>";
	private static final String REPLACEMENT_STR = "";

	// Find all the user-name, password and replace them with empty string to
	// hide user-name and password from the SystemManager.config file and retain
	// the indentation style of the SystemManager.config file in the support
	// bundle.

	private static final String USER_AGENT_HEADER="User-Agent";

	private static final String pathSeparator = File.separator;
	private static final String configFileDirectory = System.getProperty("user.home")
			+ pathSeparator + "NetApp" + pathSeparator + "SystemManager";

	// SystemManager.config file
	private static final String configFileName = "SystemManager.config";
	/**
	 * Not final: setServerModePaths may overwrite it, and being static the change is shared by
	 * every instance.
	 */
	private static String configFilePath = configFileDirectory + pathSeparator
			+ configFileName;

	// Retained SystemManager.config file without user names and passwords.
	private static final String configFileWithoutSensitiveDataName = "SystemManager.config.temp";
	private static String configFileWithoutSensitiveDataPath = configFileDirectory
			+ pathSeparator + configFileWithoutSensitiveDataName;

	// SystemManager log files
	private static final String logFileName = "SystemManager";
	private static final String logFileNameExt = ".log";
	private static String logFilePath = configFileDirectory + pathSeparator
			+ logFileName;

	// BootLog.log file
	private static final String bootLogFileName = "BootLog.log";
	private static String bootLogFilePath = configFileDirectory + pathSeparator
			+ bootLogFileName;

	// SystemConfigurationDetails.txt
	private static final String systemConfigurationDetailsFileName = "SystemConfigurationDetails.txt";
	private static String systemConfigurationDetailsFilePath = configFileDirectory
			+ pathSeparator + systemConfigurationDetailsFileName;

	// SystemManagerSupportBundle.zip
	private static String outFilePath = configFileDirectory + pathSeparator
			+ "SystemManagerSupportBundle.zip";
	private Logger logger = Logger.getRootLogger();
	
	/**
	 * Boolean.valueOf(null) is false, so a missing serverMode parameter keeps the home-directory
	 * paths.
	 */
	private Boolean isServerMode;
	private static final String SERVER_MODE_PARAM_KEY = "serverMode";

	@Override
	public void init() throws ServletException {
		super.init();
		isServerMode = Boolean.valueOf(getServletContext()
				.getInitParameter(SERVER_MODE_PARAM_KEY));
		// Must run before any request, because doGet and generateSupportBundle read these paths.
		setServerModePaths();
	}

	private void setServerModePaths() {
		// Log files are still listed from configFileDirectory, which this method never replaces.
		if (isServerMode) {
			configFilePath = configFileName;
			configFileWithoutSensitiveDataPath = configFileWithoutSensitiveDataName;
			logFilePath = logFileName;
			bootLogFilePath = bootLogFileName;
	        systemConfigurationDetailsFilePath = systemConfigurationDetailsFileName;
	        outFilePath = "SystemManagerSupportBundle.zip";
		}
	}

	// One bundle at a time: every request builds the same files
	protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) {
		BufferedInputStream inStream = null;
		BufferedOutputStream outStream = null;
		File outFile = null;
		try {
			String userAgent=req.getHeader(USER_AGENT_HEADER);
			// Failures are logged inside generation, so the only signal here is whether the zip
			// exists.
			generateSupportBundle(userAgent);
			outFile = new File(outFilePath);

			// With none of the inputs present, no zip is written and the client gets 404.
			if (!outFile.exists()) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			// The content type comes from the container's mapping for the .zip extension and may
			// be null.
			resp.setContentType(getServletContext().getMimeType(outFilePath));
			resp.setHeader("Content-Length", String.valueOf(outFile.length()));

			inStream = new BufferedInputStream(new FileInputStream(outFile));
			outStream = new BufferedOutputStream(resp.getOutputStream());

			byte[] bData = new byte[1024];
			int length;
			// Copies in 1024-byte chunks until read returns -1 at end of file.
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
				//do nothing
			}
			// Runs after success or failure, so no zip is left on disk between requests.
			if (outFile != null && outFile.exists()) {
				outFile.delete();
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

	private void generateSupportBundle(String userAgent) {

		List<String> fileNames = new ArrayList<String>();
		try {
			// Leftovers from an earlier run are deleted first, so an old bundle or config copy is
			// never reused; only writable regular files are removed.
			File file = new File(outFilePath);
			if (file.exists() && file.canWrite() && !file.isDirectory()) {
				file.delete();
			}
			file = new File(configFileWithoutSensitiveDataPath);
			if (file.exists() && file.canWrite() && !file.isDirectory()) {
				file.delete();
			}

			// Removing user-name and password values from the
			// SystemManager.config file and replaced with empty string to retain
			// indentation style.
			File smConfigFileWithoutSensitiveData = removeSensitiveData(
					configFilePath, configFileWithoutSensitiveDataPath);

			// Get all the SystemManager_* log files in the
			// configFileDirectory. configFileDirectory will have "user.home" +
			// "/NetApp/SystemManager" structure.
			File[] smLogFile = getListOfLogFilesStartsWithSystemManagerUnderscore(configFileDirectory);

			// Get BootLog.log file.
			File smBootLogFile = new File(bootLogFilePath);

			// Generate SystemConfigurationDetails.txt file.
			File systemConfigDetailsFile = createSystemConfigurationDetailsFile(userAgent);

			// Adding SystemManager.config file into the support bundle.
			if (smConfigFileWithoutSensitiveData.exists()) {
				// Existence is checked because removeSensitiveData returns the output path even
				// when it wrote nothing.
				fileNames.add(configFileWithoutSensitiveDataPath);
			}
			// Adding smLogFiles into the support bundle.
			if (smLogFile != null) {
				for (int i = 0; i < smLogFile.length; i++) {
					// Canonical paths are stored, and only the part after the last separator
					// becomes the entry name.
					fileNames.add(smLogFile[i].getCanonicalPath());
				}
			} else {
				logger.info("No system manager logs found on the configuration directory while creating the Support Bundle.");
			}

			// Adding smBootLogFile into the support bundle.
			if (smBootLogFile.exists()) {
				fileNames.add(bootLogFilePath);
			}

			// Adding SystemConfigurationDetails.txt into the support bundle.
			if (systemConfigDetailsFile.exists()) {
				fileNames.add(systemConfigurationDetailsFilePath);
			}

			byte[] buf = new byte[1024];
			// An empty list writes no zip, which doGet reports as 404.
			if (fileNames.size() > 0) {
				ZipOutputStream out = new ZipOutputStream(
						new FileOutputStream(outFilePath));
				for (String eachFileName : fileNames) {
					FileInputStream in = new FileInputStream(eachFileName);
					// ".../SystemManager_1.log" becomes "SystemManager_1.log"; a bare server-mode
					// name has no separator, so lastIndexOf gives -1 and the whole name is kept.
					String nextEntryFileName = eachFileName
							.substring(eachFileName.lastIndexOf(pathSeparator) + 1,
									eachFileName.length());
					// The stripped copy is stored under the original config file name.
					if (nextEntryFileName
							.equals(configFileWithoutSensitiveDataName)) {
						nextEntryFileName = configFileName;
					}
					out.putNextEntry(new ZipEntry(nextEntryFileName));
					// Transfer  bytes  from  the  file  to  the  ZIP file
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					// Complete  the  entry
					out.closeEntry();
					in.close();
				}
				out.close();
			}
			// Delete the unwanted stray files that got generated as part of the
			// support bundle creation.
			if (smConfigFileWithoutSensitiveData.exists()) {
				// Only the temporary inputs are removed here; doGet deletes the zip after it has
				// been sent.
				smConfigFileWithoutSensitiveData.delete();
			}
			if (systemConfigDetailsFile.exists()) {
				systemConfigDetailsFile.delete();
			}
		} catch (Exception e) {
			logger.error("Error in generating support bundle", e);
		}
	}

	/**
	 * A missing input returns the output File without creating it, and the caller's exists check
	 * then leaves it out of the bundle.
	 */
	private File removeSensitiveData(String inputFileName, String outputFileName)
			throws IOException {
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

		// readLine drops each line ending and newLine writes the platform separator, so line
		// endings can change; both streams use the default charset.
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

	private File createSystemConfigurationDetailsFile(String userAgent)
			throws IOException {
		// FileWriter truncates any existing file, so each bundle gets fresh details.
		File file = new File(systemConfigurationDetailsFilePath);
		Writer writer = new BufferedWriter(new FileWriter(file));
		writer.write(getConfigurationInformation(userAgent));
		writer.close();
		return file;
	}

	/**
	 * All fields go on one line, separated only by tabs, for example "Product\t:\t<vendor> <name>
	 * <version>\tVersion\t:\t...". A null user agent is printed as "null".
	 */
	private String getConfigurationInformation(String userAgent) {
		StringBuilder appConfigInformation = new StringBuilder();
		String keyValueSeparator = ":";
		appConfigInformation
				.append("Product"
						+ "\t"
						+ keyValueSeparator
						+ "\t"
						+ AppConstants.APP_VENDOR_NAME
						+ " "
						+ AppConstants.APP_NAME
						+ " "
						+ AppConstants.APP_VERSION);
		appConfigInformation.append("\tVersion" + "\t"
				+ keyValueSeparator + "\t" + AppConstants.APP_BUILD_STRING);
		appConfigInformation.append("\t" + "OS Name\t" + keyValueSeparator
				+ "\t" + System.getProperty("os.name") + " "
				+ System.getProperty("os.arch"));
		appConfigInformation.append("\t" + "User Agent\t" + keyValueSeparator
				+ "\t" + userAgent);
		return appConfigInformation.toString();
	}

	/**
	 * Returns null rather than an empty array when the directory is missing or nothing matches;
	 * the caller checks for null.
	 */
	private File[] getListOfLogFilesStartsWithSystemManagerUnderscore(String pathDirectory) {
		File configPathDirectory = new File(pathDirectory);

		if (configPathDirectory.exists() && configPathDirectory.isDirectory()) {

			File[] configDirectories = configPathDirectory
					.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File directory, String fileName) {
							// Only names with an underscore after the prefix match, so a file
							// named exactly prefix plus ".log" is left out.
							return fileName.startsWith(logFileName + '_');
						}
					});
			if (configDirectories == null || configDirectories.length == 0) {
				return null;
			}
			return configDirectories;
		}
		return null;
	}
}

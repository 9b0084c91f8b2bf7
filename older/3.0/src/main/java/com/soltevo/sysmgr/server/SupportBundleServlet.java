/*
 * Builds a support bundle zip on each GET request and streams it back to the client. init reads
 * the serverMode context parameter and, when it is true, switches every path from a folder under
 * the user's home directory to a bare name relative to the working directory. doGet calls
 * generateSupportBundle, which removes stale outputs and writes a config copy with user-name and
 * password elements stripped. It also writes a one-line details file, zips whichever of the copy,
 * the versioned logs, the boot log and the details file exist, then deletes the temporary copy and
 * details file. doGet sends the zip and deletes it afterwards; the path fields are static, so a
 * mode switch in init is shared by every instance.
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

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Extract the support bundle for download.
 */
public class SupportBundleServlet extends HttpServlet {

	private static final long serialVersionUID = -6385473564302019689L;

	/**
	 * Index 0 is the current log and indexes 1 to 5 are its numbered backups, so six files are
	 * checked in total.
	 */
	private static final int TOTAL_NO_OF_LOG_FILES = 6;

	private static final int CURRENT_LOG_FILE = 0;

	private static final String DOT = ".";

	private static final String SPACE = " ";

	/**
	 * The lazy group and per-line matching remove a whole element, tags included, for example
	 * `<user-name id="1">x</user-name>` becomes empty; attributes are allowed by `[^>]*`.
	 */
	private static final String USER_NAME_REGEX = "<user-name[^>]*>(.*?)</user-name>";

	private static final String PASSWORD_REGEX = "<password[^>]*>(.*?)</password>";

	private static final String REPLACEMENT_STR = "";

	private static final String USER_AGENT_HEADER = "User-Agent";

	// Constants
	private static final String pathSeparator = File.separator;

	/**
	 * Default location used unless server mode replaces the derived paths below.
	 */
	private static final String configFileDirectory    = System.getProperty("user.home") + pathSeparator + 
			"NetApp" + pathSeparator + "SystemManager";

	private static final String configFileName = "SystemManager.config";

	/**
	 * Not final, because setServerModePaths reassigns this and the other derived paths.
	 */
	private static String configFilePath    = configFileDirectory + pathSeparator + configFileName;

	private static final String configFileWithoutSensitiveDataName = "SystemManager.config.temp";

	private static String configFileWithoutSensitiveDataPath = configFileDirectory + pathSeparator + configFileWithoutSensitiveDataName;

	private static final String logFileName = "SystemManager";

	private static final String logFileNameExt = ".log";

	/**
	 * Base name only; generateSupportBundle appends the version and extension.
	 */
	private static String logFilePath = configFileDirectory + pathSeparator + logFileName;

	private static final String bootLogFileName = "BootLog.log";

	private static String bootLogFilePath    = configFileDirectory + pathSeparator + bootLogFileName;

	private static final String systemConfigurationDetailsFileName = "SystemConfigurationDetails.txt";

	private static String systemConfigurationDetailsFilePath = configFileDirectory + pathSeparator + systemConfigurationDetailsFileName;

	private static String outFilePath  = configFileDirectory + pathSeparator + "SystemManagerSupportBundle.zip";

	private Logger logger = Logger.getRootLogger();

	/**
	 * Null until init runs, so setServerModePaths and doGet rely on init having run first.
	 */
	private Boolean isServerMode;

	private static final String SERVER_MODE_PARAM_KEY = "serverMode";

	@Override
	public void init() throws ServletException {
		super.init();
		// Boolean.valueOf yields true only for "true" in any case; a missing parameter gives null
		// and so false.
		isServerMode = Boolean.valueOf(getServletContext().getInitParameter(SERVER_MODE_PARAM_KEY));
		setServerModePaths();
	}

	/**
	 * In server mode the files are resolved relative to the working directory
	 * instead of the user's home directory; the paths are set once here.
	 */
	private void setServerModePaths() {
		if(isServerMode) {
			configFilePath    = configFileName;
			configFileWithoutSensitiveDataPath = configFileWithoutSensitiveDataName;
			// Becomes a bare base name, so log names resolve as, for example,
			// SystemManager_<version>.log in the working directory.
			logFilePath = logFileName; 
			bootLogFilePath = bootLogFileName;
			systemConfigurationDetailsFilePath = systemConfigurationDetailsFileName;
			outFilePath = "SystemManagerSupportBundle.zip";
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	// One bundle at a time: every request builds the same files
	@Override
	protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp){
		BufferedInputStream inStream = null;
		BufferedOutputStream outStream = null;
		File outFile = null;
		try{
			String userAgent = req.getHeader(USER_AGENT_HEADER);
			// Failures inside are logged and swallowed, so the only sign of failure is the missing
			// zip checked below.
			generateSupportBundle(userAgent);

			outFile = new File(outFilePath);
			// If no source file existed or bundle creation failed, no zip was written and the
			// client gets 404.
			if(!outFile.exists()){
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			// The container maps the .zip extension to a MIME type; the result is null if it has
			// no mapping.
			resp.setContentType(getServletContext().getMimeType(outFilePath));
			resp.setHeader("Content-Length", String.valueOf(outFile.length()));

			inStream = new BufferedInputStream(new FileInputStream(outFile));
			outStream = new BufferedOutputStream(resp.getOutputStream());

			byte[] bData = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop.
			while( (length = inStream.read(bData)) > 0){
				outStream.write(bData, 0, length);
			}
		}catch(Exception ex){
			logger.error("Error in SupportBundleServlet", ex);
		}finally{
			try {
				if(inStream != null){
					inStream.close();
				}
				if(outStream != null){
					outStream.close();
				}
			} catch (IOException e) {
				// ignored while closing streams
			}
			// Deleting here, on success and on error alike, keeps the zip from lingering between
			// requests.
			if(outFile != null && outFile.exists()){
				outFile.delete();
			}
		}
	}


	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
		try{
			// Only GET produces a bundle; POST answers with a plain message.
			resp.getWriter().write("Not supported");
		}catch(Exception ex){
			logger.error("Error in SupportBundleServlet", ex);
		}
	}

	/**
	 * This method creates the support bundle with the following contents:
	 * SystemManager.config
	 * SystemManager_3.0.log and its numbered backups
	 * BootLog.log
	 * SystemConfigurationDetails.txt
	 * 
	 * @param userAgent
	 */
	private void generateSupportBundle(String userAgent) {
		List<String> fileNames = new ArrayList<String>();
		try {


			// A leftover zip from an earlier run is removed so it cannot be sent if this run fails
			// to write a new one.
			File file = new File(outFilePath);

			if (file.exists() && file.canWrite() && !file.isDirectory()) {
				file.delete();
			}

			// Removes a stale stripped copy, since a missing config file would otherwise leave an
			// old copy to be zipped.
			file = new File(configFileWithoutSensitiveDataPath);

			if (file.exists() && file.canWrite() && !file.isDirectory()) {
				file.delete();
			}

			//eliminate user-name and password in config file.....
			File smConfigFileWithoutSensitiveData = removeSensitiveData(configFilePath, configFileWithoutSensitiveDataPath);
			
			// current log file plus its five numbered backups
			File[] smLogFile = new File[TOTAL_NO_OF_LOG_FILES];
			// The current log is "<base>_<version>.log"; the loop adds ".1" to ".5" for the
			// backups.
			smLogFile[0] = new File(logFilePath+"_"+AppConstants.APP_VERSION+logFileNameExt);
			for(int i=1;i < smLogFile.length;i++){
				smLogFile[i] =new File(logFilePath+"_"+AppConstants.APP_VERSION+logFileNameExt + DOT + i);
			}
			File smBootLogFile = new File(bootLogFilePath);
			
			// Overwrites any earlier details file; an IOException here skips zipping, and the
			// error is logged below.
			File systemConfigDetailsFile = createSystemConfigurationDetailsFile(userAgent);

			// The stripped copy exists only if the config file existed, because
			// removeSensitiveData returns without writing otherwise.
			if (smConfigFileWithoutSensitiveData.exists())
				fileNames.add(configFileWithoutSensitiveDataPath);
			for(int i=0;i < smLogFile.length;i++){
				// Log entries are stored as canonical paths, while the other files use their
				// configured paths; the zip entry name is taken from either.
				if (smLogFile[i].exists())
					fileNames.add(smLogFile[i].getCanonicalPath());
			}
			if (smBootLogFile.exists())
				fileNames.add(bootLogFilePath);
			if (systemConfigDetailsFile.exists())
				fileNames.add(systemConfigurationDetailsFilePath);

			byte[] buf = new byte[1024];

			// With an empty list no zip is created, which doGet reports as 404.
			if (fileNames.size() > 0) {
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilePath));

				for (String eachFileName : fileNames) {
					FileInputStream in = new FileInputStream(eachFileName);
					// Keeps the text after the last separator; for a bare server-mode name
					// lastIndexOf returns -1, so the whole name is kept.
					String nextEntryFileName = eachFileName.substring(eachFileName.lastIndexOf(pathSeparator)+1, eachFileName.length());
					// The stripped copy is stored under the original config name, so the archive
					// shows SystemManager.config.
					if (nextEntryFileName.equals(configFileWithoutSensitiveDataName))
						nextEntryFileName = configFileName;
					out.putNextEntry(new ZipEntry(nextEntryFileName));

					int len;
					while ((len = in.read(buf)) > 0)
						out.write(buf, 0, len);

					out.closeEntry();
					in.close();
				}
				out.close();
			}

			// Temporary files are removed once zipped; the log and boot files are left in place.
			if (smConfigFileWithoutSensitiveData.exists())
				smConfigFileWithoutSensitiveData.delete();
			if (systemConfigDetailsFile.exists())
				systemConfigDetailsFile.delete();
		} catch (Exception e) {
			logger.error("Error in generating support bundle", e);
		}
	}

	/**
	 * Remove user names and passwords from the configuration file
	 * @param inputFileName
	 * @param outputFileName
	 * @return the file without the sensitive data
	 * @throws IOException
	 */
	private File removeSensitiveData(String inputFileName, String outputFileName) throws IOException{
		File fin = new File(inputFileName);
		File fout = new File(outputFileName);
		// With no config file yet, the bundle holds the other files alone
		if (!fin.exists()) {
			// Returns the output file without creating it; the caller tests exists() to decide
			// whether to include it.
			return fout;
		}

		FileInputStream fis = new FileInputStream(fin);
		FileOutputStream fos = new FileOutputStream(fout);

		// Reads and writes with the platform default charset.
		BufferedReader in = new BufferedReader(new InputStreamReader(fis));  
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos));

		String aLine = null;  

		// regular expressions
		Pattern userNameTagPattern = Pattern.compile(USER_NAME_REGEX);
		Pattern passwordTagPattern = Pattern.compile(PASSWORD_REGEX);  

		// Patterns apply one line at a time, so only elements whose opening and closing tags share
		// a line are matched.
		while ((aLine = in.readLine()) != null) {  
			aLine = userNameTagPattern.matcher(aLine).replaceAll(REPLACEMENT_STR);
			aLine = passwordTagPattern.matcher(aLine).replaceAll(REPLACEMENT_STR);
			out.write(aLine);
			// readLine drops the original terminators, so every line is rewritten with the
			// platform line separator.
			out.newLine();
		}

		in.close();  
		out.close();

		return fout;
	}

	/**
	 * This method creates the file with details of the product, version, OS and user agent.
	 * @param userAgent
	 * @return the created file
	 * @throws IOException
	 */
	private File createSystemConfigurationDetailsFile(String userAgent) throws IOException{
		File file = new File(systemConfigurationDetailsFilePath);
		// FileWriter truncates any existing file at this path before writing.
		Writer writer = new BufferedWriter(new FileWriter(file));
		writer.write(getConfigurationInformation(userAgent));
		writer.close();
		return file;
	}

	private String getConfigurationInformation(String userAgent){

		// Builds a single tab-separated line with no newline, such as "Product\t:\t<vendor> <name>
		// <version>\tVersion\t:\t<build>...".
		StringBuilder appConfigInformation = new StringBuilder();

		final String keyValueSeparator = ":";
		// SPACE separates the product name parts.
		appConfigInformation.append("Product\t"+keyValueSeparator+"\t"+ AppConstants.APP_VENDOR_NAME +SPACE+ AppConstants.APP_NAME +SPACE+ AppConstants.APP_VERSION);
		appConfigInformation.append("\tVersion\t"+keyValueSeparator+"\t" + AppConstants.APP_BUILD_STRING);
		appConfigInformation.append("\tOS Name"+"\t"+keyValueSeparator+"\t" + System.getProperty("os.name") + " " + System.getProperty("os.arch"));
		// A request without a User-Agent header appends the text "null".
		appConfigInformation.append("\tUser Agent"+"\t"+keyValueSeparator+"\t" + userAgent);

		return appConfigInformation.toString();
	}
}

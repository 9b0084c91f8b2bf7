package com.soltevo.sysmgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Manages system manager user preference data. If the user preference file contains no data (Happens during first startup and after a
 * remove and install), then sets into the user preference file default data based on the operating platform.
 */
class SMConfigManager {

	private static final String OS_NAME_PROPERTY = "os.name"; //$NON-NLS-1$
	private static final String OS_VERSION_PROPERTY = "os.version"; //$NON-NLS-1$
	private static final String USER_HOME_PROPERTY = "user.home"; //$NON-NLS-1$
	private static final String VENDOR = "NetApp"; //$NON-NLS-1$
	private static final String SYSTEM_MANAGER = "SystemManager"; //$NON-NLS-1$
	private static final String USER_PREF_FILE_NAME = "SystemManager.config"; //$NON-NLS-1$
	/**
	 * Same name as the per-user preference file, but used as a relative path, so it resolves
	 * against the process working directory rather than user.home.
	 */
	private static final String APPLICATION_LEVEL_PORT_SETTING_FILE = "SystemManager.config"; //$NON-NLS-1$
	private static final String CONFIGURATION_DATA_ELEMENT = "configuration-data"; //$NON-NLS-1$
	private static final String USER_PREFERENCE_ELEMENT = "user-preference"; //$NON-NLS-1$
	private static final String PORT_ELEMENT = "port"; //$NON-NLS-1$
	private static final String BROWSER_ELEMENT = "browser"; //$NON-NLS-1$
	private static final String LOG_LEVEL_ELEMENT = "log-level"; //$NON-NLS-1$
	private static final String WINDOWS = "Windows"; //$NON-NLS-1$
	private static final String LINUX = "Linux"; //$NON-NLS-1$
	private static final String WINDOWS_DEFAULT_BROWSER_PATH_SUFFIX = "Internet Explorer\\iexplore.exe"; //$NON-NLS-1$
	private static final String LINUX_DEFAULT_BROWSER_PATH = "firefox"; //$NON-NLS-1$

	private static final String REGISTRY_KEY_WITH_DEFAULT_BROWSER_PRE_VISTA = "HKCR\\http\\shell\\open\\command"; //$NON-NLS-1$

	//Progid \\Software\\Microsoft\\Windows\\Shell\\Associations\\UrlAssociations\\http
	private static final String REGISTRY_KEY_WITH_PROGID_POST_VISTA ="HKCU\\Software\\Microsoft\\Windows\\Shell\\Associations\\UrlAssociations\\http\\UserChoice"; //$NON-NLS-1$

	//HKCR\\Progid
	private static final String REGISTRY_KEY_WITH_DEFAULT_BROWSER_POST_VISTA = "HKCR\\%1$s\\shell\\open\\command"; //$NON-NLS-1$

	private static final String REGISTRY_PROGID_VALUE = "Progid"; //$NON-NLS-1$

	private static final String REGISTRY_READ_DEFAULT_VALUE_COMMAND = "reg query %1$s /ve"; //$NON-NLS-1$
	private static final String REGISTRY_READ_SPECIFIC_VALUE_COMMAND = "reg query %1$s /v %2$s"; //$NON-NLS-1$

	private static final String REGISTRY_STRING_VALUE_IDENTIFIER_1 = "REG_"; //$NON-NLS-1$
	private static final String REGISTRY_STRING_VALUE_IDENTIFIER_2 = "_SZ"; //$NON-NLS-1$

	private static final String EXE_FILE_SUFFIX = ".exe"; //$NON-NLS-1$

	private static final String IE_BROWSER_EXECUTABLE = "iexplore"; //$NON-NLS-1$
	private static final String FF_BROWSER_EXECUTABLE = "firefox"; //$NON-NLS-1$

	private static final String PROGRAM_FILES_ENV_VAR = "ProgramFiles"; //$NON-NLS-1$
	private static final String PROGRAM_FILES_x86_ENV_VAR = "ProgramFiles(x86)"; //$NON-NLS-1$

	private static final String PROGRAM_FILES_x86 = "Program Files(x86)"; //$NON-NLS-1$
	
	private static final String DEFAULT_LOG_LEVEL = "INFO"; //$NON-NLS-1$

	/**
	 * Fallback port whenever no port value is present or it does not parse as an integer.
	 */
	private static final int DEFAULT_PORT = 0;

	/**
	 * These paths are set by initializeFilePath, which getUserPreferenceData calls first; every
	 * other method here reads them and would see null before that call.
	 */
	private static String USER_HOME = null;
	private static String FILE_SEPARATOR = null;
	private static String USER_PREFERENCE_FILE_DIR = null;
	private static String USER_PREFERENCE_FILE_PATH = null;
	private static String SECURITY_SETTINGS_FILE_PATH = null;
	
	private static final String SECURITY_SETTINGS_FILE_NAME = "systemmanager.security"; //$NON-NLS-1$
	private static final String SECURITY_SETTINGS_ENABLE_ELEMENT = "security"; //$NON-NLS-1$
	private static final String SECURITY_SETTINGS_DISABLED = "disabled"; //$NON-NLS-1$

	/**
	 * Sets required system manager specific file paths.
	 */
	private static void initializeFilePath() {
		USER_HOME = System.getProperty(USER_HOME_PROPERTY);
		FILE_SEPARATOR = File.separator;
		// Layout: user.home/VENDOR/SYSTEM_MANAGER, a directory holding both the preference file
		// and the security settings file.
		USER_PREFERENCE_FILE_DIR = USER_HOME + FILE_SEPARATOR	+ VENDOR + FILE_SEPARATOR + SYSTEM_MANAGER;
		USER_PREFERENCE_FILE_PATH = USER_PREFERENCE_FILE_DIR + FILE_SEPARATOR	+ USER_PREF_FILE_NAME;
		SECURITY_SETTINGS_FILE_PATH = USER_HOME + FILE_SEPARATOR	+ VENDOR + FILE_SEPARATOR + SYSTEM_MANAGER + FILE_SEPARATOR + SECURITY_SETTINGS_FILE_NAME;
		SMLogger.logMessage("User preference file set as : "+ USER_PREFERENCE_FILE_PATH); //$NON-NLS-1$		
	}

	/**
	 * Creates default user preference file and returns the corresponding system manager user preference data.
	 * @param sysMngrPortVal sets the system manager port in form of a string
	 * @param isSecurityEnabled controls whether secure mode of operation has to be enabled or disabled.
	 * @return an object of SMUserPrefData class that encapsulates the created user preferences.
	 */
	private static SMUserPrefData createDefaultFile(String sysMngrPortVal, boolean isSecurityEnabled) {
		SMLogger.logMessage("Creating default user preference file"); //$NON-NLS-1$
		// The mkdirs result is not checked; a directory that could not be created surfaces as a
		// failed write below.
		new File(USER_PREFERENCE_FILE_DIR).mkdirs();

		StringBuilder xmlBuilder = new StringBuilder();
		xmlBuilder.append(Utilities.getStartTagForElement(CONFIGURATION_DATA_ELEMENT));
		xmlBuilder.append(Utilities.getStartTagForElement(USER_PREFERENCE_ELEMENT));
		// Null on platforms whose name contains neither Windows nor Linux.
		String defaultBrowser = getDefaultBrowserForPlatform();
		xmlBuilder.append(Utilities.getElement(BROWSER_ELEMENT, defaultBrowser));
		xmlBuilder.append(Utilities.getElement(LOG_LEVEL_ELEMENT,DEFAULT_LOG_LEVEL));

		//for system manager v1.x
		xmlBuilder.append(Utilities.getEndTagForElement(USER_PREFERENCE_ELEMENT));
		// Migrated systems go after user-preference is closed, as its sibling inside
		// configuration-data.
		String storageSystemData = SM1XMigrationManager.getSystemsConfigFrom1X(USER_HOME, FILE_SEPARATOR);
		if (storageSystemData != null) {
			xmlBuilder.append(storageSystemData);
		}
		xmlBuilder.append(Utilities.getEndTagForElement(CONFIGURATION_DATA_ELEMENT));
		boolean isWriteSuccess = Utilities.writeFile(USER_PREFERENCE_FILE_PATH, xmlBuilder.toString());
		if (!isWriteSuccess) {
			return null;
		}
		int sysMngrPort = DEFAULT_PORT;
		if (sysMngrPortVal != null) {
			try {
				sysMngrPort = Integer.parseInt(sysMngrPortVal);
			} catch (Exception anyE) {
				//do nothing as port will be set to default.
			}
		}
		return new SMUserPrefData(sysMngrPort, defaultBrowser, DEFAULT_LOG_LEVEL, isSecurityEnabled);
	}

	/**
	 * Fetches the value of SM port from file
	 * @return the port value from file, null if no valid value exists
	 */
	private static String getApplicationLevelPortSetting() {
		String portFromFile = null;
		File portNumberFile = new File(APPLICATION_LEVEL_PORT_SETTING_FILE);
		if (portNumberFile.exists()) {
			String fileContents = Utilities.readFile(APPLICATION_LEVEL_PORT_SETTING_FILE);
			portFromFile = Utilities.readInnerXml(fileContents, PORT_ELEMENT);
		}

		return portFromFile;
	}

	/**
	 * Returns secure settings from file if exists, else returns default(true)
	 */
	private static boolean getIsSecurityEnabled() {
		String isSecurityEnabledSettingValue = null;
		boolean isSecurityEnabled = true; //Enabled by default
		File securitySettingsFile = new File(SECURITY_SETTINGS_FILE_PATH);
		if (securitySettingsFile.exists()) {
			String fileContents = Utilities.readFile(SECURITY_SETTINGS_FILE_PATH);
			isSecurityEnabledSettingValue = Utilities.readInnerXml(fileContents, SECURITY_SETTINGS_ENABLE_ELEMENT);
			if (isSecurityEnabledSettingValue != null) {
				// Only the exact text disabled turns security off. A missing file, a missing
				// element or any other value leaves it on.
				isSecurityEnabled = !isSecurityEnabledSettingValue.equals(SECURITY_SETTINGS_DISABLED);
			}
		}
		return isSecurityEnabled;
	}

	/**
	 * Decides default browser based on platform.
	 * @return The absolute path of default browser executable for the given platform.
	 * Path will be null in case the platform is neither Windows nor Linux.
	 */
	private static String getDefaultBrowserForPlatform() {
		String defaultBrowser = null;
		String osName = System.getProperty(OS_NAME_PROPERTY);
		// os.name is matched by substring, so any name containing Windows or Linux qualifies.
		if (osName.contains(WINDOWS)) {
			defaultBrowser = evaluateDefaultBrowser();
		} else if (osName.contains(LINUX)) {
			defaultBrowser = LINUX_DEFAULT_BROWSER_PATH;
		}

		return defaultBrowser;
	}

	/**
	 * Evaluates default browser executable path.
	 * @return the default browser executable path
	 */
	private static String evaluateDefaultBrowser() {
		String defaultBrowserRegistryKey = null;
		String defaultBrowserValueKey = null;
		String defaultBrowserRegistryValue = null;

		String osVersionString = System.getProperty(OS_VERSION_PROPERTY);
		// A version string that is not a plain decimal makes parseFloat throw out of this method.
		float osVersion = Float.parseFloat(osVersionString);

		// Below 6 the handler command is the default value of the http class key. From 6 on, the
		// per-user UserChoice Progid is read first, substituted into
		// HKCR\<Progid>\shell\open\command, and that key's default value is read.
		if (osVersion < 6) {
			defaultBrowserRegistryValue = readStringValueFromRegistry(REGISTRY_KEY_WITH_DEFAULT_BROWSER_PRE_VISTA, null);
		} else {
			String mostRecentFileAssociation = readStringValueFromRegistry(REGISTRY_KEY_WITH_PROGID_POST_VISTA, REGISTRY_PROGID_VALUE);
			defaultBrowserRegistryKey = String.format(REGISTRY_KEY_WITH_DEFAULT_BROWSER_POST_VISTA, mostRecentFileAssociation);
			// defaultBrowserValueKey is still null, so this reads the key's default value through
			// /ve.
			defaultBrowserRegistryValue = readStringValueFromRegistry(defaultBrowserRegistryKey, defaultBrowserValueKey);
		}

		String programFilesX86Var = System.getenv(PROGRAM_FILES_x86_ENV_VAR);
		boolean is64Bit = false;

		//check if bit architecture is 64
		if(programFilesX86Var != null) {
			is64Bit = true;
		} 

		String defaultBrowser = null;
		if (defaultBrowserRegistryValue != null) {
			//A registry value looks like this: "R:\Utilities\Firefox\firefox.exe" - "%1"
			int exeIndex = defaultBrowserRegistryValue.toLowerCase().indexOf(EXE_FILE_SUFFIX);
			if (exeIndex != -1) {
				// Cut after the first .exe (case-insensitive), trim, then strip leading quotes.
				// Example: "D:\Apps\b.exe" "%1" becomes D:\Apps\b.exe; the closing quote falls
				// past the cut.
				defaultBrowser = defaultBrowserRegistryValue.substring(0, exeIndex + EXE_FILE_SUFFIX.length()).trim();
				while (defaultBrowser.startsWith("\"")) { //$NON-NLS-1$
					defaultBrowser = defaultBrowser.substring(1);
				}
				String defaultBrowserPathToLowerCase = defaultBrowser.toLowerCase();
				//Ensure one of the required set of browsers only is chosen
				if (isSupportedIEVersion(is64Bit, defaultBrowserPathToLowerCase) || defaultBrowserPathToLowerCase.contains(FF_BROWSER_EXECUTABLE)) {
					return defaultBrowser;
				}
			}
		}

		//Default browser registry entry not found. choose the IE folder path
		defaultBrowser = getDefaultIEPath(is64Bit);

		return defaultBrowser;
	}

	/**
	 * Read the value of a string type registry entry
	 * @param registryKey name of the registry key that contains the value to be read 
	 * @param valueKey the name of the value to be read.
	 * @return the value of the registry entry
	 */
	private static String readStringValueFromRegistry(String registryKey, String valueKey) {
		String command = null;
		if (valueKey == null) {
			command = String.format(REGISTRY_READ_DEFAULT_VALUE_COMMAND, registryKey);
		} else {
			command = String.format(REGISTRY_READ_SPECIFIC_VALUE_COMMAND, registryKey, valueKey);
		}

		String valueType = null;
		String value = null;
		BufferedReader reader = null;
		try {
			Process process = Runtime.getRuntime().exec(command);
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = reader.readLine();

			while (line != null) {
				line = reader.readLine().trim();
				if (line.contains(REGISTRY_STRING_VALUE_IDENTIFIER_1) && line.contains(REGISTRY_STRING_VALUE_IDENTIFIER_2)) {
					value = line;
					valueType = REGISTRY_STRING_VALUE_IDENTIFIER_2;
					break;
				}
			}
			reader.close();
			process.destroy();

			if (value != null) {
				// Example: a line reading (Default)    REG_SZ    "C:\x\b.exe" "%1" yields
				// "C:\x\b.exe" "%1". REG_EXPAND_SZ lines split the same way, after _SZ.
				value = value.substring(value.indexOf(valueType) + valueType.length()).trim();
			}
		} catch (Exception anyE) {
			value = null;
		}
		return value;
	}

	/**
	 * On 64-bit the path must also contain the PROGRAM_FILES_x86 text, compared in lower case.
	 */
	private static Boolean isSupportedIEVersion(boolean is64Bit, String defaultBrowserPathToLowerCase) {
		if(is64Bit) {
			return (defaultBrowserPathToLowerCase.contains(IE_BROWSER_EXECUTABLE) && defaultBrowserPathToLowerCase.contains(PROGRAM_FILES_x86.toLowerCase()));
		} else {
			return defaultBrowserPathToLowerCase.contains(IE_BROWSER_EXECUTABLE);
		}
	}

	/**
	 * Fetches the default Internet Explorer path from the environment variable. 
	 * @return default IE path
	 */
	private static String getDefaultIEPath(boolean is64Bit) {
		// If the chosen environment variable is unset, StringBuilder.append writes the text null
		// in its place.
		StringBuilder defaultIEPath = new StringBuilder();

		if(is64Bit) {
			defaultIEPath.append(System.getenv(PROGRAM_FILES_x86_ENV_VAR));
			defaultIEPath.append("\\"); //$NON-NLS-1$
			defaultIEPath.append(WINDOWS_DEFAULT_BROWSER_PATH_SUFFIX);
		} else {
			defaultIEPath.append(System.getenv(PROGRAM_FILES_ENV_VAR));
			defaultIEPath.append("\\"); //$NON-NLS-1$
			defaultIEPath.append(WINDOWS_DEFAULT_BROWSER_PATH_SUFFIX);
		}

		return defaultIEPath.toString();
	}
	
	/**
	 * Gets the system manager user preference data from the configured user preference file
	 * @return an object of type SMUserPrefData containing the required data,
	 * null in case creating the default user preference file fails.
	 */
	public static SMUserPrefData getUserPreferenceData() {
		// Must run first, because every helper below reads the paths it sets.
		initializeFilePath();
		String applicationLevelPortSetting = getApplicationLevelPortSetting();
		boolean isSecurityEnabled = getIsSecurityEnabled();
		
		File userPrefFile = new File(USER_PREFERENCE_FILE_PATH);
		if (userPrefFile.exists()) {
			//Read the file contents
			String fileContents = Utilities.readFile(USER_PREFERENCE_FILE_PATH); //get the entire xml data
			// Narrowed in two steps, so port, browser and log-level are read only from inside
			// user-preference.
			fileContents = Utilities.readInnerXml(fileContents, CONFIGURATION_DATA_ELEMENT); //read inner xml of the configuration-data elements
			fileContents = Utilities.readInnerXml(fileContents, USER_PREFERENCE_ELEMENT); //read inner xml of the user preference element

			String portNumber = Utilities.readInnerXml(fileContents, PORT_ELEMENT); //get the port number string inside the user preference element
			String browser = Utilities.readInnerXml(fileContents, BROWSER_ELEMENT); //get the browser path string inside the user preference element
			String logLevel = Utilities.readInnerXml(fileContents, LOG_LEVEL_ELEMENT);
			if (Utilities.isNullOrEmptyString(browser)) {
				browser = getDefaultBrowserForPlatform();
			}
			
			if (Utilities.isNullOrEmptyString(logLevel)) {
				logLevel = DEFAULT_LOG_LEVEL;
			}

			int sysMngrPort = DEFAULT_PORT;
			// When the working-directory SystemManager.config provides a port, it wins over the
			// per-user value.
			if (applicationLevelPortSetting != null) {
				portNumber = applicationLevelPortSetting;
			}
			
			if (portNumber != null) {
				try {
					// A missing or non-integer port leaves DEFAULT_PORT.
					sysMngrPort = Integer.parseInt(portNumber);
				} catch (Exception anyE) {
					//do nothing as we set port to default
				}
			}
			return new SMUserPrefData(sysMngrPort, browser, logLevel, isSecurityEnabled);
		} else {
			// No per-user file yet: it is created, with any 1.x systems migrated into it, and its
			// defaults are returned; null if writing fails.
			return createDefaultFile(applicationLevelPortSetting, isSecurityEnabled);
		}
	}
}

/*
 * Checks the validity window of the SSL certificate configured for Jetty and can stop the server
 * once it expires; it also builds and parses the shutdown-wait message. checkJettySSLExpired
 * drives the work: it parses ./etc/jetty.xml, reads the keystore path and passwords with XPath,
 * loads the keystore, takes the first private-key entry's certificate and classifies the current
 * time against that certificate's dates. The static fields it fills (days left, begin date, expiry
 * date) feed getSSLExpiredError, which picks message text through CommonResource. They also feed
 * startSSLCertificateMonitor, which needs the stored expiry date and so must follow a check. All
 * state is static and shared, so each check overwrites the previous one.
 */
package com.soltevo.sysmgr.server.jetty.config.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JettyServerUtil {

	/**
	 * Keys looked up through CommonResource to get the text for each certificate state in
	 * getSSLExpiredError.
	 */
	public static final String SSL_EXPIRY_DAYS_LEFT = "sslExpiryDaysLeft";
	public static final String SSL_CERTIFICATE_VALID_FROM = "sslCertificateValidFrom";
	public static final String SSL_CERTIFICATE_EXPIRED = "sslCertificateExpired";
	public static final String SSL_CERTIFICATE_NOT_FOUND = "sslCertificateNotFound";
	public static final String SSL_CERTIFICATE_ERROR = "sslCertificateError";

	private static final String FILE_SEPARATOR_FORWARD = "/";
	private static final String FILE_SEPARATOR_BACKWARD = "\\";

	private static final String PASSWORD_EMPTY = "";
	private static final int SECONDS_PER_DAY = 24 * 60 * 60;

	/**
	 * Results of the last checkJettySSLExpired call, cleared at its start; the day count is set
	 * only for the warning state, beginDate only for the not-yet-valid state, and expiryDate once
	 * a certificate has been read.
	 */
	private static long daysRemainingForSSLExpiry;
	private static Date beginDate;
	private static Date expiryDate;

	/**
	 * Outcome of a certificate check: NOT_EXPIRED before the warning window, EXPIRY_BEGINS inside
	 * it, BEFORE_DATE before the validity start, EXPIRED after the end, and NOT_FOUND or
	 * CERTIFICATE_ERROR when no certificate could be read.
	 */
	public enum SSL_EXPIRY_STATE {
		SSL_NOT_EXPIRED, SSL_CERTIFICATE_NOT_FOUND, SSL_EXPIRED, SSL_BEFORE_DATE, SSL_EXPIRY_BEGINS, SSL_CERTIFICATE_ERROR
	};

	// Jetty configuration variables
	private static final String FILE_SEPARATOR = File.separator;
	private static final String WORKING_DIRECTORY = ".";
	/**
	 * Relative path, so the config is found only when the process working directory contains
	 * etc/jetty.xml.
	 */
	private static final String JETTY_CONFIG_FILE = WORKING_DIRECTORY + FILE_SEPARATOR + "etc"
			+ FILE_SEPARATOR
			+ "jetty.xml";

	private static final String SSL_CERTIFICATE_DATE_FORMAT = "dd-MMM-yy";

	/**
	 * Filled by getJettySSLConfiguration from the XML; both passwords fall back to empty when the
	 * element is absent.
	 */
	private static String jettyKeyStoreFile;
	private static String jettyStorePassword;
	private static String jettyKeyPassword;
	/**
	 * Holds the single expiry timer so that starting the monitor again can cancel the earlier one.
	 */
	private static Timer sslCertificateMonitor;

	public static final String SERVER_MODE_SYNCHRONIZATION_KEY = "serverModeSynchronization";
	public static final String SERVER_MODE_SESSION_MGR_KEY = "serverModeSessionManager";
	public static final String SERVER_MODE_SYNCHRONIZATION_FLAG = "serverModeSynchronizationFlag";
	/**
	 * Prefix of the message built by getShutDownMessageWithWait and parsed by
	 * getServerShutdownWait.
	 */
	public static final String BOOT_STRAPPER_SERVER_SHUTDOWN_MESSAGE = "Shutdown:Wait";
	public static final String SPACE_STRING = " ";
	public static final int DEFAULT_WAIT = 2;

	public static long getDaysForSSLExpiry() {
		return daysRemainingForSSLExpiry;
	}

	public static Date getSSLCertificateBeginDate() {
		return beginDate;
	}

	public static String getShutDownMessageWithWait(int shutDownMinutes) {
		return BOOT_STRAPPER_SERVER_SHUTDOWN_MESSAGE + SPACE_STRING + shutDownMinutes;

	}

	/**
	 * Reads the token after the first space: "Shutdown:Wait 5" splits into two parts and yields 5,
	 * while a message without that token or with a non-numeric one such as "Shutdown:Wait x"
	 * yields DEFAULT_WAIT of 2.
	 */
	public static int getServerShutdownWait(String incomingData) {
		String[] messagePart = incomingData.split(SPACE_STRING);
		if (messagePart.length < 2) {
			return DEFAULT_WAIT;
		}
		try {
			return Integer.parseInt(messagePart[1]);
		} catch (Exception ex) {
			return DEFAULT_WAIT;
		}

	}

	/**
	 * NOT_EXPIRED gives null, meaning no error to show; BEFORE_DATE and EXPIRY_BEGINS read
	 * beginDate and the day count from the last check, so call this after checkJettySSLExpired.
	 */
	public static String getSSLExpiredError(SSL_EXPIRY_STATE sslState) {

		if (sslState.equals(SSL_EXPIRY_STATE.SSL_NOT_EXPIRED)) {
			return null;
		} else if (sslState.equals(SSL_EXPIRY_STATE.SSL_BEFORE_DATE)) {
			return formatMessage(get(SSL_CERTIFICATE_VALID_FROM), formatDate(getSSLCertificateBeginDate()));
		} else if (sslState.equals(SSL_EXPIRY_STATE.SSL_CERTIFICATE_NOT_FOUND)) {
			return get(SSL_CERTIFICATE_NOT_FOUND);
		} else if (sslState.equals(SSL_EXPIRY_STATE.SSL_EXPIRED)) {
			return get(SSL_CERTIFICATE_EXPIRED);
		} else if (sslState.equals(SSL_EXPIRY_STATE.SSL_EXPIRY_BEGINS)) {
			return formatMessage(get(SSL_EXPIRY_DAYS_LEFT), getDaysForSSLExpiry());
		} else if (sslState.equals(SSL_EXPIRY_STATE.SSL_CERTIFICATE_ERROR)) {
			return get(SSL_CERTIFICATE_ERROR);
		}

		return null;
	}

	/**
	 * States without a usable end date return without starting a timer, while EXPIRED stops the
	 * caller by throwing with the expired message.
	 */
	public static void startSSLCertificateMonitor(SSL_EXPIRY_STATE sslExpiryState) throws Throwable {
		if (sslExpiryState.equals(SSL_EXPIRY_STATE.SSL_CERTIFICATE_NOT_FOUND) ||
				sslExpiryState.equals(SSL_EXPIRY_STATE.SSL_BEFORE_DATE) ||
				sslExpiryState.equals(SSL_EXPIRY_STATE.SSL_CERTIFICATE_ERROR)) {
			return;
		} else if (sslExpiryState.equals(SSL_EXPIRY_STATE.SSL_EXPIRED)) {
			throw new Throwable(getSSLExpiredError(SSL_EXPIRY_STATE.SSL_EXPIRED));
		}

		// Cancel any earlier monitor so repeated calls keep only one timer alive.
		if (sslCertificateMonitor != null) {
			sslCertificateMonitor.cancel();
			sslCertificateMonitor = null;
		}

		// expiryDate is filled only by a checkJettySSLExpired call that got as far as reading the
		// certificate, so this stops a start before any check.
		if (expiryDate == null) {
			throw new Exception("SSL check not initialzed");
		}

		// The task first fires at the certificate end date; a date already in the past makes it
		// run at once.
		sslCertificateMonitor = new Timer();
		sslCertificateMonitor.scheduleAtFixedRate(new TimerTask() {
			public void run() {

				// Cancelling inside the task stops any further periodic runs before the process
				// exits.
				sslCertificateMonitor.cancel();
				sslCertificateMonitor = null;

				SMLogger.logMessage("SSL Certificate expired. Exiting server");
				// Exit the server
				System.exit(0);
			}
		}, expiryDate, SECONDS_PER_DAY);
	}

	public static String get(String property) {

		return CommonResource.get(property);
	}

	/**
	 * Clears results of a previous check so a state returned now never comes with stale dates or
	 * day counts.
	 */
	private static void initializeSSLCheck() throws IOException {

		daysRemainingForSSLExpiry = 0;
		beginDate = null;
		expiryDate = null;

	}

	/**
	 * Example with day offsets and willExpireInDays 15: a certificate ending in 10 days has a
	 * warning start 5 days ago, so EXPIRY_BEGINS is returned with 10 days left; one ending in 20
	 * days has a warning start 5 days ahead and gives NOT_EXPIRED. Any exception along the way
	 * gives CERTIFICATE_ERROR.
	 */
	public static SSL_EXPIRY_STATE checkJettySSLExpired(
			int willExpireInDays) {
		try {

			initializeSSLCheck();

			// Get SSL configuration info from jetty
			getJettySSLConfiguration();

			// Null when jetty.xml could not be parsed or has no usable keystore entry; both lead
			// to NOT_FOUND below, as does a path that is not a regular file.
			String jettyCertificateStoreFile = getKeyStoreFile();

			SMLogger.logMessage("jettyCertificateStoreFile :" + jettyCertificateStoreFile);

			// Check if file found
			if (jettyCertificateStoreFile == null || !isFileFound(jettyCertificateStoreFile)) {
				SMLogger.logMessage("jettyCertificateStoreFile :" + jettyCertificateStoreFile);
				return SSL_EXPIRY_STATE.SSL_CERTIFICATE_NOT_FOUND;
			}

			// Assumption is the password of key is same as store
			String storePass = getStorePassword();
			// Non-null here: the file check above passes only when jetty.xml was parsed, and
			// parsing replaces a missing password with an empty one.
			char[] password = storePass.toCharArray();

			KeyStore keyStore = getKeyStore(jettyCertificateStoreFile, password);

			if (keyStore == null) {
				return SSL_EXPIRY_STATE.SSL_CERTIFICATE_ERROR;
			}

			// Only the first key entry is checked; a store with no key entry yields null and an
			// error state.
			String alias = getAlias(keyStore, password);
			if (alias == null) {
				return SSL_EXPIRY_STATE.SSL_CERTIFICATE_ERROR;
			}

			X509Certificate cert = (X509Certificate)
			keyStore.getCertificate(alias);

			Date notAfter = cert.getNotAfter();
			Date notBefore = cert.getNotBefore();

			SMLogger.logMessage("Certificate will expire on:" + notAfter);

			SMLogger.logMessage("Certificate can be used from :" + notBefore);

			Calendar calendarToday = Calendar.getInstance();

			Date currentDate = calendarToday.getTime();

			// Move to N number of days before expiry to show warning
			calendarToday.setTime(notAfter);
			// Counts back from the end date; a value of 0 puts the warning start on the end
			// instant itself.
			calendarToday.add(Calendar.DATE, -willExpireInDays);

			// Kept for startSSLCertificateMonitor whichever state is returned below.
			expiryDate = notAfter;
			Date dateWarningStart = calendarToday.getTime();

			SMLogger.logMessage("Warning should start from :" + dateWarningStart);

			// Expiry is tested first, then not-yet-valid, then the warning window, so an expired
			// certificate never reports days left.
			if (currentDate.compareTo(notAfter) > 0) {

				return SSL_EXPIRY_STATE.SSL_EXPIRED;
			}

			if (currentDate.compareTo(notBefore) < 0) {
				beginDate = notBefore;
				return SSL_EXPIRY_STATE.SSL_BEFORE_DATE;
			}

			if (currentDate.compareTo(dateWarningStart) >= 0) {
				// Whole days from today to the end date, rounded by daysBetween.
				daysRemainingForSSLExpiry = daysBetween(notAfter, currentDate);
				return SSL_EXPIRY_STATE.SSL_EXPIRY_BEGINS;
			}

		} catch (Exception e) {
			return SSL_EXPIRY_STATE.SSL_CERTIFICATE_ERROR;
		}

		return SSL_EXPIRY_STATE.SSL_NOT_EXPIRED;

	}

	private static String getKeyStoreFile() {

		return jettyKeyStoreFile;
	}

	private static String getStorePassword() {

		return jettyStorePassword;
	}

	private static String getKeyPassword() {

		return jettyKeyPassword;
	}

	/**
	 * Uses the platform default keystore type; a wrong password, another store format or an
	 * unreadable file returns null, which the caller maps to CERTIFICATE_ERROR. The stream is
	 * closed in every case.
	 */
	private static KeyStore getKeyStore(String jettyStoreFile, char[] storePassword) {

		FileInputStream inStream = null;
		KeyStore keyStore = null;
		try {
			inStream = new FileInputStream(jettyStoreFile);

			// get user password and file input stream
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(inStream, storePassword);

		} catch (Exception ex) {

			return null;
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					// nothing more to release
				}
			}
		}

		return keyStore;
	}

	/**
	 * Returns the first alias in enumeration order that is a key entry. Fetching the key with the
	 * given password throws for an entry that cannot be recovered with it, which lands in the
	 * catch and returns null.
	 */
	private static String getAlias(KeyStore keyStore, char[] keyPassword) {
		PrivateKey privateKey;

		try {
			Enumeration<String> aliases = keyStore.aliases();

			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();

				if (alias != null) {
					boolean isPrivateKey = keyStore.isKeyEntry(alias);
					// get all private key

					if (isPrivateKey) {
						privateKey = (PrivateKey) keyStore.getKey(alias, keyPassword);
						return alias;
					}
				}
			}

		} catch (Exception ex) {
			return null;
		}

		return null;
	}

	/**
	 * Whole days from secondDate to firstDate. Both are cut to local midnight, the difference in
	 * seconds is pushed half a day away from zero and divided by a day, so a day made shorter by a
	 * daylight-saving hour still counts as one: 9 days give (777600 + 43200) / 86400 = 9, and
	 * 82800 seconds give (82800 + 43200) / 86400 = 1.
	 */
	private static long daysBetween(Date firstDate, Date secondDate) {
		long firstSeconds = (truncateToDate(firstDate).getTime()) / 1000;
		long secondSeconds = (truncateToDate(secondDate).getTime()) / 1000;

		long difference = firstSeconds - secondSeconds;

		if (difference >= 0) {
			difference += 12 * 60 * 60;
		} else {
			difference -= 12 * 60 * 60;
		}

		difference /= (SECONDS_PER_DAY);

		return difference;
	}

	/**
	 * Works on a clone so the caller's date is unchanged, and returns java.sql.Date values
	 * untouched; the deprecated setters use the default time zone, so the result is local
	 * midnight.
	 */
	private static Date truncateToDate(Date date) {
		if (date instanceof java.sql.Date)
			return date;
		date = (Date) date.clone();
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
		date.setTime((date.getTime() / 1000) * 1000); // truncate milliseconds
		return date;
	}

	/**
	 * True only for an existing regular file; directories, missing paths and any exception thrown
	 * while checking give false.
	 */
	private static boolean isFileFound(String certificateFile) {
		try {
			File sysmgrFile = new File(certificateFile);

			if (sysmgrFile.isFile()) {
				return true;
			}

		} catch (Exception ex) {
			return false;
		}

		return false;
	}

	private static void initializeJettyConfigurations() {
		jettyKeyPassword = null;
		jettyKeyStoreFile = null;
		jettyStorePassword = null;

	}

	/**
	 * Clears the previous values first so a failed parse leaves all three null, which
	 * checkJettySSLExpired reports as certificate not found.
	 */
	private static void getJettySSLConfiguration() {

		initializeJettyConfigurations();

		Document dom = getJettyConfigXML();
		if (dom == null) {
			return;
		}

		jettyKeyStoreFile = getJettyKeyStoreFile(dom);
		jettyStorePassword = getJettyStorePassword(dom);
		jettyKeyPassword = getJettyKeyPassword(dom);

		if (jettyStorePassword == null) {
			jettyStorePassword = PASSWORD_EMPTY;
		}

		if (jettyKeyPassword == null) {
			jettyKeyPassword = PASSWORD_EMPTY;
		}

		return;
	}

	private static String getJettyNodePath(String path) {

		String JETTY_NODE_PATH = "//Call[@name='addConnector']/Arg/New/Set";

		return JETTY_NODE_PATH + "[@name='" + path + "']";

	}

	private static String getKeyStorePath() {

		return getJettyNodePath("keystore");
	}

	private static String getStorePasswordPath() {

		return getJettyNodePath("password");
	}

	private static String getKeyPasswordPath() {

		return getJettyNodePath("keyPassword");
	}

	private static String getJettyStorePassword(Document dom) {
		return getJettyArgument(dom, getStorePasswordPath());
	}

	private static String getJettyKeyPassword(Document dom) {
		return getJettyArgument(dom, getKeyPasswordPath());
	}

	/**
	 * Places the configured path under the working directory: "etc/keystore" becomes
	 * "/etc/keystore" and then "./etc/keystore", and "/etc/keystore" also ends as
	 * "./etc/keystore"; an empty or missing value gives null.
	 */
	private static String getJettyKeyStoreFile(Document dom) {
		String keyStoreFile = getJettyArgument(dom, getKeyStorePath());

		if (keyStoreFile == null || keyStoreFile.isEmpty()) {
			return null;
		}

		// If there is no following separator for WORKING_DIRECTORY add it
		if (!keyStoreFile.startsWith(FILE_SEPARATOR_BACKWARD) && !keyStoreFile
				.startsWith(FILE_SEPARATOR_FORWARD)) {
			keyStoreFile = FILE_SEPARATOR_FORWARD + keyStoreFile;
		}

		return WORKING_DIRECTORY + keyStoreFile;
	}

	/**
	 * Returns the first text child of the first matching element. When nothing matches, item(0) is
	 * null and the next call throws; the exception is logged and null is returned, as it is for an
	 * element with no text child.
	 */
	private static String getJettyArgument(Document dom, String jettyStoreNodePath) {

		try {
			Object result;

			if (dom == null) {
				return null;
			}

			result = getJettyNode(dom, jettyStoreNodePath);
			NodeList nodes = (NodeList) result;
			Node node = nodes.item(0);
			NodeList childNodes = node.getChildNodes();

			for (int childIndex = 0, count = childNodes.getLength(); childIndex < count; ++childIndex) {
				Node childNode = childNodes.item(childIndex);
				if (childNode.getNodeType() == Node.TEXT_NODE) {
					return childNode.getNodeValue();
				}

			}

			return null;
		} catch (Exception ex) {
			// log and return null at the end
			SMLogger.logMessage("Exception getting jetty xml node: " + jettyStoreNodePath + ex);
		}

		return null;
	}

	/**
	 * Parses ./etc/jetty.xml; on any failure it logs the exception and returns null, which callers
	 * treat as no configuration.
	 */
	private static Document getJettyConfigXML() {
		Document dom = null;

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.parse(JETTY_CONFIG_FILE);
			SMLogger.logMessage("Config file path :" + JETTY_CONFIG_FILE);

			return dom;
		} catch (Exception ex) {
			// log and return null at the end
			SMLogger.logMessage("Config file path exception:" + ex);
		}
		return dom;
	}

	/**
	 * XPathFactory.newInstance looks up its implementation through the context class loader, so it
	 * runs under a URLClassLoader that has no URLs of its own and delegates to the current loader;
	 * the original loader is restored before compiling. Returns the matching NodeList, or null
	 * when compiling or evaluating fails.
	 */
	private static Object getJettyNode(Document dom, String jettyNodePath) {

		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(
				new URLClassLoader(new URL[0], cl));

		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		XPathExpression expr = null;

		Thread.currentThread().setContextClassLoader(cl);

		Object result = null;
		try {
			expr = xpath.compile(jettyNodePath);
			result = expr.evaluate(dom, XPathConstants.NODESET);
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	/**
	 * Two-digit day, short month name in the default locale and two-digit year, used in the
	 * valid-from message.
	 */
	private static String formatDate(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat(SSL_CERTIFICATE_DATE_FORMAT);
		return formatter.format(date);
	}

	/**
	 * The resource text serves as the MessageFormat pattern and the single argument fills index 0;
	 * a pattern with no placeholder comes back without it.
	 */
	private static String formatMessage(String message, Object argument) {
		Object[] messageArguments = {argument};
		MessageFormat formatter = new MessageFormat(PASSWORD_EMPTY);
		formatter.applyPattern(message);
		message = formatter.format(messageArguments);
		return message;

	}

}

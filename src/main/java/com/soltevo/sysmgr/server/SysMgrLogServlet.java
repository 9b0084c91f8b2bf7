package com.soltevo.sysmgr.server;

import com.google.gwt.logging.shared.RemoteLoggingService;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
* <code>SysMgrLogServlet</code> is the servlet class used to get the 
* log messages from client and then log the messages on the server(log4j). 
* This class filters the sensitive information like password, user-name, tag value 
* from the ZAPI calls before logging for security purpose.
**/
public class SysMgrLogServlet extends RemoteServiceServlet implements
		RemoteLoggingService {

	private static final long serialVersionUID = -4663399566073273791L;

	private static final String GENERIC_PARAMS = "genericParams";

	private static final String OPENING_TAG = "<";

	private static final String CLOSING_TAG = ">";

	private static final String REPLACEMENT_STRING = "XXX";

	private static final String FORWARDSLASH_STRING = "/";

	/*
	 * Regular expression for string containing spaces and comma. used to
	 * seperate blacklisted parameters from one another.
	 */
	private static final String SPACE_ESC_STRING = "\\s*,\\s*";

	private SysMgrLogFormatter formatter;

	private HashMap<String, String> paramsMap;

	private Logger logger;

	/**
	 * This method is used to log the messages in GWT RPC way.
	 * 
	 * @param lr
	 *            The LogRecord object.
	 * @return null
	 */
	public String logOnServer(LogRecord lr) {
		// The root logger is used, so log4j root configuration decides where client messages end
		// up.
		logger = Logger.getRootLogger();

		// initialize the formatter,
		if (formatter == null)
			formatter = new SysMgrLogFormatter();

		// check map is loaded with the parameters whose values are masked.
		if (paramsMap == null)
			populateMap();

		// Masking happens inside format, so the text passed to log4j already has the sensitive
		// values replaced.
		String msg = formatter.format(lr);
		logger.log(getLogLevel(lr.getLevel()), msg);

		// A null result is the success value for this GWT logging RPC.
		return null;
	}

	/**
	 * This method is used to get the corresponding level in Level
	 * format(log4j) from GWT Level log level.
	 * 
	 * @param strLevel
	 *            The log level formatted in Level(GWT) format.
	 * @return The Level(log4j) format log level
	 */
	private Level getLogLevel(java.util.logging.Level strLevel) {
		// Levels not listed below, such as FINEST, CONFIG or ALL, map to INFO. The comparison is
		// by identity, so only the java.util.logging constants themselves are recognised.
		Level logLevel = Level.INFO;
		if (strLevel == java.util.logging.Level.FINER) {
			logLevel = Level.TRACE;
		} else if (strLevel == java.util.logging.Level.FINE) {
			logLevel = Level.DEBUG;
		} else if (strLevel == java.util.logging.Level.INFO) {
			logLevel = Level.INFO;
		} else if (strLevel == java.util.logging.Level.WARNING) {
			logLevel = Level.WARN;
		} else if (strLevel == java.util.logging.Level.SEVERE) {
			logLevel = Level.ERROR;
		} else if (strLevel == java.util.logging.Level.OFF) {
			logLevel = Level.OFF;
		}

		return logLevel;
	}

	private class SysMgrLogFormatter extends Formatter {
		/**
		 * The arguments are 1 date, 2 source, 3 logger name (not referenced), 4 level, 5 masked
		 * message and 6 stack trace. This yields an abbreviated month, day, year, hour without a
		 * leading zero, and upper-case AM/PM.
		 */
		private static final String format = "%1$tb %1$td, %1$tY %1$tl:%1$tM:%1$tS %1$Tp %2$s %4$s: %5$s%6$s";

		private final Date date = new Date();
		
		private boolean messageHasKnownParams = false;

		/**
		 * Format the given LogRecord.
		 * 
		 * @param record
		 *            the log record to be formatted.
		 * @return a formatted log record
		 */
		public synchronized String format(LogRecord record) {
			date.setTime(record.getMillis());
			String source;
			// The source is class plus method when the class is known; otherwise the logger name
			// is used.
			if (record.getSourceClassName() != null) {
				source = record.getSourceClassName();
				if (record.getSourceMethodName() != null) {
					source += " " + record.getSourceMethodName();
				}
			} else {
				source = record.getLoggerName();
			}
			
			String message = formatMessage(record);
			String throwable = "";
			if (record.getThrown() != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				// The leading newline puts the stack trace on its own line after the message. The
				// result stays empty when there is no throwable.
				pw.println();
				record.getThrown().printStackTrace(pw);
				pw.close();
				throwable = sw.toString();
			}

			// get the generic logging level
			// The printed level is the log4j name, e.g. WARNING prints as "WARN" and SEVERE as
			// "ERROR".
			String logLevelName = getLogLevel(record.getLevel()).toString();
			// Locale.US keeps month names and AM/PM in English whatever the server default locale
			// is.
			return String.format(Locale.US, format, date, source, record
					.getLoggerName(), logLevelName,
					removeSensitiveData(message), throwable);
		}

		private String removeSensitiveData(String inMessage) {
			// The formatter instance is reused across calls, so this flag must be reset for each
			// message. Otherwise a match from an earlier message would suppress generic masking
			// for this one.
			messageHasKnownParams = false; 
			String message = inMessage;

			// HashMap iteration order is unspecified. Generic masking runs only if no ZAPI key has
			// matched before GENERIC_PARAMS is reached, so a ZAPI key visited later does not
			// prevent it.
			if (paramsMap != null && !paramsMap.isEmpty()) {
				Set<String> keys = paramsMap.keySet();
				for (String key : keys) {
					// A ZAPI key matches when its bracketed tag appears anywhere in the message,
					// e.g. "<test-password-get>". Its comma-separated parameter tags are then
					// masked.
					if ((!key.equals(GENERIC_PARAMS)) && (message.contains(key))) {
						message = removeZapiSensitiveData(message, key);
						messageHasKnownParams = true;
					} else if(key.equals(GENERIC_PARAMS) && (!messageHasKnownParams)) {
						message = removeGenericSensitiveData(message, key);
						messageHasKnownParams = false;
					}
				}
			}

			return message;
		}

		/**
		 * This method checks the ZAPI request for the blacklisted parameters
		 * maintained in the map and logs <b>XXX</b> for their corresponding
		 * values in the ZAPI request. The map key is the ZAPI tag
		 * (e.g. "&lt;test-password-get&gt;") and the value is a comma separated
		 * list of blacklisted parameter tags (e.g. "&lt;password&gt;").
		 * 
		 * @param message
		 *            message string.
		 * @param key
		 *            key from the parmsMap.
		 * @return message with changed values for the sensitive data.
		 */
		private String removeZapiSensitiveData(String message, String key) {
			// get the key which needs to be searched in the message.
			String value = paramsMap.get(key);

			// splitting adjacent black listed parameters using regex
			String blackListedParams[] = value.split(SPACE_ESC_STRING);
			
			if (blackListedParams != null) {
				// looping through black listed params for the given key.
				for (String parms : blackListedParams) {
					if(parms == null)
						continue;
					
					// checking for the presence of blacklisted params in the message string.
					if (message.contains(parms)) {
						// get the index of adjacent blacklisted parameter
						int index = message.indexOf(parms);

						boolean traverse = index != -1;

						// check for the possible multiple occurrences of blacklisted params in a request.
						while (traverse) {

							// remove the leading '<' from param string.
							if(parms.length() > 0){
								// The leading '<' is dropped so that prefixing "</" yields the
								// matching closing tag.
								String actualParm = parms.substring(1) ;
								
								// get the corresponding closing tag in zapi request.
								int lastIndex = message.indexOf(OPENING_TAG + FORWARDSLASH_STRING + actualParm,index + parms.length() + 1);

								if (lastIndex != -1) {

									// get the opening tag with its value, e.g. if parms =
									// "&lt;admin-password&gt;", then regex =
									// "&lt;admin-password&gt;password stuff"
									String regex = message.substring(index, lastIndex);

									if (regex != null && !regex.isEmpty()) {
										//creating the replacement string of this format .e.g. <password>XXX
										String replacement = parms + REPLACEMENT_STRING;

										// skip the replacement if the value is already masked.
										if (!regex.equals(replacement))
											message = message.replaceAll(Pattern.quote(regex),Matcher.quoteReplacement(replacement));
									}
									// get the index of next black listed parameter 
									// which falls after last occurence of
									// black listed parameter.
									index = message.indexOf(parms, lastIndex + 1);
								} else
									index = -1;
							} else 
								index = -1;
							traverse = index != -1;
						}
					}
				}
			}
			return message;
		}

		/**
		 * This method checks for the generic blacklisted parameters maintained
		 * in map and logs <b>XXX</b> value for their corresponding values in
		 * request string. The generic parameters are stored under the key
		 * "genericParams". Sample value from map:
		 * "password,Password,user-name,UserName,username,adminuser,adminpasswd".
		 * 
		 * @param message
		 *            message string.
		 * @param key
		 *            key from the parmsMap.
		 * @return message with changed values for the sensitive data.
		 */
		private String removeGenericSensitiveData(String message, String key) {
			String value = paramsMap.get(key);
			// splitting blacklisted parameters using regex.
			String blackListedParams[] = value.split(SPACE_ESC_STRING);
			for (String param : blackListedParams) {
				
				// checking for the presence of blacklisted params in the message string.
				if(param == null)
					continue;
				if (message.contains(param)) {

					// get the index of blacklisted parameter in message.
					int index = message.indexOf(param);
					
					boolean traverse = index != -1;
					
					// check for the possible multiple occurrences of same blacklisted attributes
					// in a single zapi request.
					while (traverse) {
						
						// get the index of end of opening tag of blacklisted param
						// in ZAPI request string
						int endOpeningTagIndex = message.indexOf(CLOSING_TAG, index + 1);
						
						if (endOpeningTagIndex != -1) {
							
							// get the start of closing tag of blacklisted param
							// in ZAPI request string
							int startClosingTagIndex = message.indexOf(OPENING_TAG, endOpeningTagIndex);
							if (startClosingTagIndex != -1) {
								
								// creating the string to be replaced with replacement string
								String regex = message.substring((endOpeningTagIndex + 1), startClosingTagIndex);
								
								if (regex != null && !regex.isEmpty()) {
									
									// cut the first part of message, up to and including
									// the end of the blacklisted tag's opening tag.
									String firstPart = message.substring(0, endOpeningTagIndex + 1);
									
									// cut the second part of message(including blacklisted tag's closing tag).
									String endPart = message.substring(startClosingTagIndex);
									
									//creating message by appending firstpart , REPLACEMENT_STRING and endPart.
									message = firstPart.concat(REPLACEMENT_STRING).concat(endPart);
								}
								
								// get the index of next closing tag after ZAPI
								// request's black listed parameter to traverse message 
								// string from there.
								int endClosingTagIndex = message.indexOf(CLOSING_TAG, startClosingTagIndex);
								
								if (endClosingTagIndex != -1)
									index = message.indexOf(param, endClosingTagIndex + 1);
								else
									index = -1;
							} else
								index = -1;
						} else
							index = -1;
						
						traverse = index != -1;
					}

				}
			}

			return message;
		}
	}

	private void populateMap() {
		// Keys are bracketed ZAPI request tags. Values are comma-separated, bracketed parameter
		// tags whose contents are masked between the opening and closing tag.
		paramsMap = new HashMap<String, String>();

		paramsMap.put("<autosupport-config-modify>",
				"<mail-hosts>, <post-url>, <put-url>, <proxy-url>");
		paramsMap.put("<autosupport-config-info>",
				"<mail-hosts>, <post-url>, <put-url>, <proxy-url>");
		paramsMap.put("<authentication-info>", "<username>, <password>");
		paramsMap.put("<av-set-engine-options>", "<proxy-password>");
		paramsMap.put("<av-set-engine-info>", "<update-url>");
		paramsMap.put("<active-directory-account-create>",
				"<admin-password>");
		paramsMap.put("<active-directory-account-modify>",
				"<admin-password>");
		paramsMap.put("<active-directory-account-delete>",
				"<admin-password>");
		paramsMap.put("<active-directory-account-password-reset>",
				"<admin-password>");
		paramsMap.put("<cifs-local-user>", "<user-name>, <full-name>");
		paramsMap.put("<cifs-local-user-create>",
				"<user-name>, <user-password>");
		paramsMap.put("<cifs-local-user-delete>", "<user-name>");
		paramsMap.put("<cifs-local-user-membership>", "<user-name>");
		paramsMap.put("<cifs-local-user-modify>", "<user-name>");
		paramsMap.put("<cifs-local-user-rename>",
				"<user-name>, <new-user-name>");
		paramsMap.put("<cifs-local-user-set-password>",
				"<user-name>,  <user-password>");
		paramsMap.put("<cifs-options>", "<default-unix-user>");
		paramsMap
				.put("<cifs-options-modify>", "<default-unix-user>");
		paramsMap.put("<cifs-password-reset>", "<admin-password>");
		paramsMap.put("<cifs-privilege>", "<user-or-group-name>");
		paramsMap.put("<cifs-privilege-remove-privilege>",
				"<user-or-group-name>");
		paramsMap.put("<cifs-server-create>",
				"<admin-username>, <admin-password>");
		paramsMap
				.put("<cifs-server-delete>", "<admin-username>, <admin-password>");
		paramsMap.put("<cifs-server-modify>", "<admin-password>");
		paramsMap.put("<cifs-session-info>", "<user>");
		paramsMap.put("<cifs-session-list-iter-start>", "<user>");
		paramsMap.put("<cifs-session-list-iter-next>", "<user>");
		paramsMap.put("<cifs-setup>", "<login-user>, <login-password>");
		paramsMap.put("<cifs-setup-create-passwd-file>",
				"<default-root-password>");
		paramsMap.put("<cifs-setup-verify-name>",
				"<login-user>, <login-password>");
		paramsMap.put("<cifs-share-access-control>", "<user-or-group>");
		paramsMap.put("<cifs-share-access-control-create>",
				"<user-or-group>");
		paramsMap.put("<cifs-share-access-control-delete>",
				"<user-or-group>");
		paramsMap.put("<cifs-share-access-control-modify>",
				"<user-or-group>");
		paramsMap.put("<cifs-top-info>", "<user-info>");
		paramsMap.put("<cifs-users-and-groups-get-import-status>",
				"<uri-password>");
		paramsMap.put("<cifs-users-and-groups-load-from-uri>",
				"<uri-password>, <file-password>");
		paramsMap
				.put("<cluster-peer-create>", "<user-name>, <password>");
		paramsMap.put("<cluster-peer-info>", "<user-name>, <password>");
		paramsMap.put("<config-backup-settings-password-set>",
				"<password-for-destination-url>");
		paramsMap.put("<export-rule-create>", "<anonymous-user-id>");
		paramsMap.put("<export-rule-info>", "<anonymous-user-id>");
		paramsMap.put("<export-rule-modify>", "<anonymous-user-id>");
		paramsMap
				.put("<iscsi-initiator-add-auth>", 
						"<user-name>, " +
						"<password>, " +
						"<outbound-user-name>, " +
						"<outbound-password>");
		paramsMap.put("<iscsi-initiator-get-auth>", 
				"<user-name>, " +
				"<outbound-user-name>");	
		paramsMap.put("<iscsi-initiator-get-default-auth>", 
				"<user-name>, " +
				"<outbound-user-name>");
		paramsMap.put("<iscsi-initiator-modify-chap-params>", 
				"<user-name>, " +
				"<password>, " +
				"<outbound-user-name>, " +
				"<outbound-password>");
		paramsMap.put("<iscsi-initiator-set-default-auth>", 
				"<user-name>, " +
				"<password>, " +
				"<outbound-user-name>, " +
				"<outbound-password>");
		paramsMap.put("<iscsi-security-entry-info>", 
				"<user-name>, " +
				"<outbound-user-name>");
		paramsMap
				.put("<kerberos-config-modify>", "<admin-user-name>, <admin-password>");
		paramsMap
				.put("<kerberos-config-info>", "<admin-user-name>, <admin-password>");
		paramsMap.put("<ldap-client>", "<bind-password>");
		paramsMap.put("<ldap-client-create>", "<bind-password>");
		paramsMap.put("<ldap-client-modify>", "<bind-password>");
		paramsMap
				.put("<ldap-client-schema>", "<user-password-attribute>");
		paramsMap.put("<ldap-client-schema-modify>",
				"<user-password-attribute>");
		paramsMap.put("<name-mapping-unix-group-add-user>", "<user-name>");
		paramsMap.put("<name-mapping-unix-group-delete-user>",
				"<user-name>");
		paramsMap.put("<name-mapping-unix-user-create>", "<user-name>");
		paramsMap.put("<name-mapping-unix-user-destroy>", "<user-name>");
		paramsMap.put("<name-mapping-unix-user-get>", "<user-name>");
		paramsMap.put("<name-mapping-unix-user-modify>", "<user-name>");
		paramsMap
				.put("<nfs-info>", "<default-windows-user>");
		paramsMap.put("<nfs-service-create>", "<default-windows-user>");
		paramsMap.put("<nfs-service-modify>", "<default-windows-user>");
		paramsMap.put("<perf-preset-import>", "<uri-password>, <source-uri>");
		paramsMap.put("<quota>", "<quota-users>");
		paramsMap.put("<quota-info>", "<quota-users>");
		paramsMap.put("<quota-user>", "<quota-user-name>");
		paramsMap.put("<security-certificate-install>", "<private-key>");
		paramsMap
				.put("<security-certificate-sign>", "<private-key>, <filepassword>, " +
						"<password>");
		paramsMap.put("<security-login-account-create-info>",
				"<user-name>, <password>");
		paramsMap.put("<security-login-account-info>", "<user-name>");
		paramsMap
				.put("<security-login-create>", "<user-name>, <password>");
		paramsMap.put("<security-login-delete>", "<user-name>");
		paramsMap.put("<security-login-get>", "<user-name>");
		paramsMap.put("security-login-lock>", "<user-name>");
		paramsMap.put("<security-login-modify>", "<user-name>");
		paramsMap.put("<security-login-modify-password>",
				"<user-name>, <new-password>");
		paramsMap.put("<security-login-unlock>", "<user-name>");
		paramsMap.put("<snmpv3-login-info>",
				"<authentication-password>, <privacy-password>");
		paramsMap.put("<system-image-update>", "<package>");
		paramsMap.put("<system-image-install>", "<package>");
		paramsMap.put("<system-image-fetch-package>", "<package>");
		paramsMap.put("<test-password-get>", "<password>");
		paramsMap.put("<test-password-set>", "<password>");
		paramsMap.put("<unix-group-info>", "<users>");
		paramsMap.put("<unix-user-info>", "<user-name>");
		paramsMap.put("<unix-user-name>", "<user-name>");
		paramsMap
				.put("<useradmin-user-create>", "<user-name>, <password>");
		paramsMap.put("<useradmin-user-destroy>", "<user-name>");
		paramsMap.put("<useradmin-user-get>", "<user-name>");
		paramsMap.put("<useradmin-user-info>", "<user-name>");
		paramsMap.put("<useradmin-user-modify>", "<user-name>, <useradmin-user>");
		paramsMap.put("<useradmin-domainuser-add>",
				"<user-identifier>");
		paramsMap.put("<useradmin-domainuser-delete>",
				"<user-identifier>");
		paramsMap.put("<useradmin-user-add>", "<useradmin-user>, <password>");
		paramsMap.put("<useradmin-user-delete>", "<user-name>");
		paramsMap.put("<useradmin-user-has-capability>", "<user-name>");
		paramsMap.put("<useradmin-user-list>", "<user-name>");
		paramsMap.put("<useradmin-user-modify-password>",
				"<user-name>, <old-password>, <new-password>");
		paramsMap.put("<vfiler-setup>", "<password>, <adminhost>");
		// key to hold generic values.
		paramsMap
				.put(GENERIC_PARAMS,
						"password, Password, user-name, UserName, username, adminuser, " +
						"adminpasswd");

	}

}

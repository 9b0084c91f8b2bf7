package com.soltevo.sysmgr.server;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Servlet that facilitates web client to  logging to a file.
 * APIs available for the web client are:
 *  1. doPost()
 *
 * The in-coming request carries log4javascript XML events, which are parsed
 * and written to the root logger with credentials removed.
 */
public class LogServlet extends HttpServlet
{
	private static final long serialVersionUID = -5848217618489197056L;
	private static final String SERVER_MODE_PARAM_KEY = "serverMode";
	private final Logger logger = Logger.getRootLogger();
	private Boolean isServerMode;
	private static final String DUMMY_ROOT_TAG_START = "<root>";
	private static final String DUMMY_ROOT_TAG_END = "</root>";
	private static final String CHAR_ENCODING = "UTF-8";
	private static final String EVENT_TAG = "log4javascript:event";
	private static final String TIME_STAMP_ATTRIBUTE = "timestamp";
	private static final String LOG_LEVEL_ATTRIBUTE = "level";
	private static final String MESSAGE_TAG = "log4javascript:message";
	private static final String PWD_KEYWORD = "((new)|(old)|(login)|(user))-password";
	private static final String USER_KEYWORD = "login-user";
	private static final String AD_USER_NAME = "adminuser+";
	private static final String AD_PASSWORD = "adminpasswd+";

	@Override
	public void init() throws ServletException {
		super.init();
		// A missing or unparsable serverMode parameter yields false, so the servlet runs in
		// desktop mode and log lines carry no client address.
		isServerMode = Boolean.valueOf(getServletContext().getInitParameter(SERVER_MODE_PARAM_KEY));
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) {}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) {
		String readContent = null;
		try {
			ServletInputStream stream = req.getInputStream();
			// In server mode each line is tagged with the client's "address:port"; in desktop mode
			// the field is empty and leaves a double space in the output.
			String clientInfo = isServerMode ? req.getRemoteAddr() + ":" + req.getRemotePort() : "";
			int length = req.getContentLength();
			byte[] bData = Utilities.readContentFromInputStream(stream, length);
			readContent = new String(bData);

			parseAndLogLog4JSMessage(clientInfo, readContent);
		} catch (Exception ex) {
			logger.error("Error in LogServlet", ex);
			//Log received data to verify if parsing has worked.
			logger.error("Received data : " + readContent);
		}
	}

	/**
	 * Parses the Log4JS message and logs the processed message
	 * @param clientInfo Contains Client information
	 * @param readContent Log4JS message to be parsed
	 * @throws Exception Exception while parsing the Log message
	 */
	private void parseAndLogLog4JSMessage(String clientInfo,
			String readContent) throws Exception {
		// URLDecoder throws on "%u" because "u" is not a hex digit, so such escapes are turned
		// into literal text first.
		String xmlContent = URLDecoder.decode(readContent.replaceAll("%u", "u"), CHAR_ENCODING);
		// Drops anything outside the first "<" and the last ">", and wraps the events in one root
		// so that several sibling events parse as one document. Content with no "<" makes
		// substring throw, and doPost then logs the raw data.
		xmlContent = DUMMY_ROOT_TAG_START + xmlContent.substring(xmlContent.indexOf("<"), xmlContent.lastIndexOf(">")+1) + DUMMY_ROOT_TAG_END;

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// Client-supplied XML: refuse DOCTYPE declarations so no external entities are resolved
		docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		docBuilderFactory.setExpandEntityReferences(false);
		Document logDocument = null;
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		logDocument = docBuilder.parse(new ByteArrayInputStream(xmlContent.getBytes(CHAR_ENCODING)));

		// The factory is not namespace-aware, so the "log4javascript:" prefix is matched as part
		// of the tag name.
		NodeList eventList = logDocument.getElementsByTagName(EVENT_TAG);
		if(eventList == null || eventList.getLength() == 0) {
			return;
		}

		Element eventElement = null;
		String timestamp = null;
		String level = null;
		NamedNodeMap attributes = null;
		NodeList messagesList = null;
		Node messageNode = null;
		String logMessage = null;

		for(int i=0; i<eventList.getLength(); i++) {
			eventElement = (Element) eventList.item(i);
			attributes = eventElement.getAttributes();
			// An event without a timestamp or level attribute throws here, and the remaining
			// events in the request are not logged.
			timestamp = attributes.getNamedItem(TIME_STAMP_ATTRIBUTE).getNodeValue();
			level = attributes.getNamedItem(LOG_LEVEL_ATTRIBUTE).getNodeValue();
			messagesList = eventElement.getElementsByTagName(MESSAGE_TAG);
			if(messagesList == null || messagesList.getLength() == 0){
				continue;
			}

			// The timestamp is epoch milliseconds, formatted in the server's default time zone.
			timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date(Long.parseLong(timestamp)));
			for(int j=0; j<messagesList.getLength(); j++){
				// This is the message's text node. An empty message element gives null and aborts
				// the rest of the request.
				messageNode = messagesList.item(j).getFirstChild();
				// The level is padded to five characters, so "INFO" prints as "[INFO ]".
				logMessage = String.format("%1$s %2$s [%3$-5s] %4$s", timestamp, clientInfo, level, removeCredentials(messageNode.getNodeValue()));
				// Lines are written at the root logger's own level, and the client's level appears
				// only inside the text.
				logger.log(logger.getLevel(), logMessage);
			}
		}
	}
	
	/**
	 * Removes the credentials, if any, from a Log4JS message
	 * @param message Log4JS message to be cleaned
	 * @return the message without credentials
	 */
	private String removeCredentials(String message) {
		// Whole elements are removed, tags included. \S* stops at whitespace, and \w* stops at the
		// first non-word character. The constants are spliced in unescaped, so their "+" acts as a
		// regex quantifier, and the possessive \S*+ removes the rest of the token.
		String regex = "(<password>\\S*</password>)|(<user-name>\\S*</user-name>)|"
				+"(&Password=\\w*)|(&UserName=\\w*)|"
				+"(<"+PWD_KEYWORD+">\\S*</"+PWD_KEYWORD+">)|"
				+"(<"+USER_KEYWORD+">\\S*</"+USER_KEYWORD+">)|"
				+"("+AD_USER_NAME+"\\S*+)|"
				+"("+AD_PASSWORD+"\\S*+)";
		message=message.replaceAll(regex,"");
		 
		return message;
	}
}

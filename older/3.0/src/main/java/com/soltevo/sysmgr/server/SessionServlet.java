/*
 * Tracks client sessions posted by the web client and tells a local bootstrapper process about
 * each one over a loopback TCP socket. A register-session post bumps either the inventory or the
 * storage-management counter and sends "Client Connected", and end-session does the reverse with
 * "Shutdown". In desktop mode (isServerMode() false) registration is gated by the sessionId init
 * parameter, and only one inventory registration may be held at a time. Replies are small XML
 * results built by writeXMLResponse, plus port and session-count answers formatted by
 * ServletClientUtil.
 */
package com.soltevo.sysmgr.server;

import com.soltevo.sysmgr.server.jetty.config.util.JettyServerUtil;
import com.soltevo.sysmgr.server.jetty.config.util.SMLogger;
import com.soltevo.sysmgr.server.jetty.config.util.ServletClientUtil;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Socket;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.mortbay.jetty.servlet.AbstractSessionManager;

public class SessionServlet extends BaseServlet {

	private static final long serialVersionUID = 7314527292228843018L;
	/**
	 * Static, so the counts are shared by every instance of this servlet.
	 */
	private static int numberOfInventorySessions = 0;
	private static int numberOfStorageMgmtSessions = 0;
	/**
	 * Loopback address; the bootstrapper is always contacted on the same host.
	 */
	private static byte[] bootStrapperListenerIP = {127, 0, 0, 1};
	/**
	 * Stays 0 when the listenerPort parameter is missing or unparsable, and
	 * sendMessageToBootStrapper then sends nothing.
	 */
	private int bootStrapperListenerPort = 0;
	private static final String POST_RESPONSE = "Done";
	private static final String GET_RESPONSE = "Invalid Operation";
	private static final String LISTENER_PORT_INIT_PARAM_KEY = "listenerPort";
	private static final String SESSION_ID_INIT_PARAM_KEY = "sessionId";
	private static final String SESSION_ID = "sessionId";
	private static String allowedSessionId = null;
	/**
	 * Per instance; set by the first accepted desktop inventory registration and cleared by an
	 * inventory end-session.
	 */
	private String registeredSessionId = null;
	private Logger logger = Logger.getRootLogger();
	private static final String EMPTY_STRING = "";
	private static final String BOOLEAN_TRUE = "true";
	private static final String BOOLEAN_FALSE="false";
	/**
	 * Defaults to true, which lets storage loads through before any inventory registration.
	 */
	private static boolean _notInventory = true; 
	
	@Override
	public void init() throws ServletException {
		super.init();

		String bootListenPort = getServletContext()
				.getInitParameter(LISTENER_PORT_INIT_PARAM_KEY);
		allowedSessionId = getServletContext().getInitParameter(SESSION_ID_INIT_PARAM_KEY);
		String notInventory = getServletContext().getInitParameter("NOT_INVENTORY");

		if (bootListenPort != null && !bootListenPort.isEmpty())
			try {
				bootStrapperListenerPort = Integer.parseInt(bootListenPort);
			} catch (Exception ex) {
				SMLogger.logMessage("parsing port exception " + ex.getMessage());
			}

		if(null != notInventory && !notInventory.isEmpty()) {
			try {
				// Boolean.parseBoolean gives true only for "true" in any case; every other value
				// yields false.
				_notInventory = Boolean.parseBoolean(notInventory);
			}catch(Exception ex) {
				SMLogger.logMessage("Parsing NOT_INVENTORY exception "+ ex.getMessage());
			}
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) {
		try {
			res.getWriter().write(GET_RESPONSE);
		} catch (Exception ex) {
			logger.error("Error in SessionServlet", ex);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) {
		try {
			// A missing operation parameter makes equals throw, and the catch at the end only logs
			// it, so no body is written.
			String operationType = req.getParameter("operation");
			String sessionId = req.getParameter(SESSION_ID);
			String ipAddress = req.getParameter("storageIp");

			// No storageIp means an inventory load; a storageIp means a storage object load.
			if (operationType.equals("register-session")) {
				if(ipAddress == null) {
					// Example: with sessionId "abc" configured, the first post with "abc"
					// registers, and a second post with "abc" gets "Not Allowed" until an
					// inventory end-session clears registeredSessionId.
					if(!isServerMode() && allowedSessionId != null) {
						//In desktop mode only the configured sessionId may register, and only once
						if(!allowedSessionId.equals(sessionId)) {
							writeXMLResponse(res, "Not Allowed");
							return;
						}
						else {
							//Session Id is right, check is there an already registeredSessionId
							if (registeredSessionId != null) {
								writeXMLResponse(res, "Not Allowed");
								return;
							}
							else {
								registeredSessionId = allowedSessionId;
							}
						}
					}
				}
				else {
					// Storage Object Load 
					//SessionId can be null here, but a first load must already have registered
					if(!isServerMode() && allowedSessionId != null && registeredSessionId == null && !_notInventory) {
						// Storage loads are refused only in desktop mode, with a configured id, no
						// registration yet, and NOT_INVENTORY set to false.
						writeXMLResponse(res, "Not Allowed");
						logger.info("allowedSessionId 6 =" + allowedSessionId);
						logger.info("registeredSessionId 6 =" + registeredSessionId);
						return;
					}
				}

				// getSession(false) never creates a session, so sessionID may stay null and server
				// mode then sends "Client Connected=null".
				HttpSession session = req.getSession(false);
				String sessionID = null;
				if (session != null) {
					sessionID = session.getId();
				}

				if (ipAddress == null) {
					incrementInventorySessionCount(sessionID);
				} else {
					incrementStorageMgmtSessionCount(sessionID);
				}

				writeXMLResponse(res, isServerMode() ? "server-mode" : "desktop-mode");
			} else if (operationType.equals("end-session")) {
				// The session is cast to Jetty's session type; in desktop mode it is neither read
				// nor invalidated, and the id stays null.
				AbstractSessionManager.Session session = (AbstractSessionManager.Session) req
						.getSession(false);
				String sessionID = null;

				if (isServerMode() && session != null) {
					sessionID = session.getId();
					session.invalidate();
				}

				if (ipAddress == null) {
					decrementInventorySessionCount(sessionID);
					// Clearing this lets the configured sessionId register again.
					registeredSessionId = null;
				} else {
					decrementStorageMgmtSessionCount(sessionID);
				}

				res.getWriter().write(POST_RESPONSE);
			} else if(ServletClientUtil.isGetSMServerPort(operationType)) {
				//get the bootstrap listner port and return it 
				res.getWriter().write(ServletClientUtil.getSMServerPortResult(String.valueOf(bootStrapperListenerPort)));
			}
			else if(ServletClientUtil.isGetSessionCount(operationType)) {
				//get the session count and return it
				int sessionCount = getSessionCount();
				String response = ServletClientUtil.getSMSessionCountResult(String.valueOf(sessionCount));
				res.getWriter().write(response);
			}
		} catch (Exception ex) {
			logger.error("Error in SessionServlet", ex);
		}
	}

	private synchronized void incrementStorageMgmtSessionCount(String sessionId) {
		numberOfStorageMgmtSessions++;
		incrementSessionCount(sessionId);
	}

	private synchronized void incrementInventorySessionCount(String sessionId) {
		numberOfInventorySessions++;
		incrementSessionCount(sessionId);
	}

	private synchronized void incrementSessionCount(String sessionId){
		if(isServerMode()) {
			sendMessageToBootStrapper("Client Connected="+sessionId);
		}
		else {
			sendMessageToBootStrapper("Client Connected");
		}
	}

	private synchronized void decrementStorageMgmtSessionCount(String sessionId) {
		numberOfStorageMgmtSessions--;
		decrementSessionCount(sessionId);
	}

	private synchronized void decrementInventorySessionCount(String sessionId) {
		numberOfInventorySessions--;
		decrementSessionCount(sessionId);
	}

	/**
	 * Example: server mode with session id "X1" sends "Shutdown=X1"; desktop mode sends plain
	 * "Shutdown".
	 */
	private synchronized void decrementSessionCount(String sessionId) {
		String message = "Shutdown";

		if (isServerMode()) {
			message += "=" + sessionId;
		}
		
		sendMessageToBootStrapper(message);
	}

	private void sendMessageToBootStrapper(String message) {
		logger.debug(message+bootStrapperListenerPort);
		// A port of 0 means no bootstrapper was configured, so no socket is opened.
		if( bootStrapperListenerPort == 0) {
			return;
		}

		// try-with-resources closes the socket after one write; failures are only logged, so
		// session counting goes ahead even if the bootstrapper is down.
		try (Socket clientSocket = new Socket(
					Inet4Address.getByAddress(bootStrapperListenerIP),
					bootStrapperListenerPort)) {
			// getBytes uses the platform default charset.
			clientSocket.getOutputStream().write(message.getBytes());
			logger.debug("Exit of sendMessageToBootStrapper");
		} catch (Exception ex) {
			SMLogger.logMessage(ex.getMessage());
		}
	}

	private void writeXMLResponse(HttpServletResponse res,
			String response) {
		try {
			String xmlResponse = null;
			if (isServerMode()) {
				// Only server mode reports the SSL expiry state; desktop mode leaves that element
				// empty, e.g.
				// <result><value>desktop-mode</value><ssl-expired></ssl-expired><server-mode>false</server-mode></result>.
				Object[] args = new Object[] { response, getSSLExpired(), BOOLEAN_TRUE};
				xmlResponse = MessageFormat
						.format("<result><value>{0}</value><ssl-expired>{1}</ssl-expired><server-mode>{2}</server-mode></result>",
								args);
			} else {
				Object[] args = new Object[] { response, EMPTY_STRING, BOOLEAN_FALSE};
				xmlResponse = MessageFormat
						.format("<result><value>{0}</value><ssl-expired>{1}</ssl-expired><server-mode>{2}</server-mode></result>",
								args);
			}

			res.getWriter().write(xmlResponse);
		} catch (IOException e) {
			SMLogger.logMessage(e.getMessage());
		} catch (Exception ex) {
			SMLogger.logMessage(ex.getMessage());
		}
	}
	
	private String getSSLExpired () throws IOException {
		JettyServerUtil.SSL_EXPIRY_STATE state = JettyServerUtil.checkJettySSLExpired(60);
		// A null error is turned into an empty string so MessageFormat writes an empty element.
		String sslError = JettyServerUtil.getSSLExpiredError(state);
		if (sslError == null)
			return EMPTY_STRING;
		return sslError;
	}
	
}

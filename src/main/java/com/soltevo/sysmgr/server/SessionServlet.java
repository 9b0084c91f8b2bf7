/*
 * Handles POST operations that register or end client sessions and answer queries for the listener
 * port and session count. Each registration or shutdown is also reported as a short text message
 * over a new TCP connection to a listener on the loopback address, at the port read from the
 * servlet context in init. In desktop mode with an allowed session id configured,
 * registeredSessionId lets only one matching client registration stand until an end-session
 * without storageIp clears it. doPost is synchronized, so that check and update cannot interleave
 * between concurrent requests.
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

/**
 * This class is responsible for handling session registration and closing
 * requests and notifying the boot strapper about them.
 */
public class SessionServlet extends BaseServlet {
    
    private static final long serialVersionUID = 7314527292228843018L;
    
    private static byte[] bootStrapperListenerIP = new byte[] { 127, 0, 0, 1 };
    /**
     * Stays 0 when the listenerPort init parameter is missing, empty or not a number;
     * sendMessageToBootStrapper then sends nothing.
     */
    private int bootStrapperListenerPort = 0;
    
    private final static String POST_RESPONSE = "Done";
    private final static String GET_RESPONSE = "Invalid Operation";
    
    private static final String LISTENER_PORT_INIT_PARAM_KEY = "listenerPort";
    
    private static final String SESSION_ID_INIT_PARAM_KEY = "sessionId";
    
    private static final String SESSION_ID = "sessionId";
    
    /**
     * Static, so every instance shares the value set by the latest init; null turns off the
     * single-session check in desktop mode.
     */
    private static String allowedSessionId = null;
    
    /**
     * Non-null while a desktop client holds the one allowed registration; any further client
     * registration is refused until an end-session without storageIp resets it.
     */
    private String registeredSessionId = null;
    
    private Logger logger = Logger.getRootLogger();
    private static final String EMPTY_STRING = "";
    private static final String BOOLEAN_TRUE = "true";
    private static final String BOOLEAN_FALSE = "false";

	/**
	 * Starts true, and only a non-empty NOT_INVENTORY parameter changes it. Boolean.parseBoolean
	 * never throws: "true" in any letter case gives true, and every other value gives false.
	 */
	private static boolean _notInventory = true;
    
    public SessionServlet() {
        super();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.GenericServlet#init()
     */
    @Override
    public void init() throws ServletException {
        super.init();
        String bootListenPort = getServletContext().getInitParameter(LISTENER_PORT_INIT_PARAM_KEY);
        allowedSessionId = getServletContext().getInitParameter(SESSION_ID_INIT_PARAM_KEY);

	    String notInventory = getServletContext().getInitParameter(
	                "NOT_INVENTORY");
        if (bootListenPort != null && !bootListenPort.isEmpty()) {
            try {
                // "8123" gives 8123, while "abc" throws NumberFormatException, which is logged and
                // leaves the port at 0.
                bootStrapperListenerPort = Integer.parseInt(bootListenPort);
            } catch (Exception ex) {
                SMLogger.logMessage("parsing port exception " + ex.getMessage());
            }
        }
		if (notInventory != null && !notInventory.isEmpty()) {
			try {
				_notInventory = Boolean.parseBoolean(notInventory);
			}catch(Exception ex){
				SMLogger.logMessage("Parsing NOT_INVENTORY exception "
	                                + ex.getMessage());
			}
		}
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest
     * , javax.servlet.http.HttpServletResponse)
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse res) {
        try {
            // GET performs no operation and always returns the fixed text.
            res.getWriter().write(GET_RESPONSE);
        } catch (Exception ex) {
            logger.error("Error in SessionServlet", ex);
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
     * , javax.servlet.http.HttpServletResponse)
     */
    protected synchronized void doPost(HttpServletRequest req, HttpServletResponse res) {
        // The parameters decide the branch: without storageIp the request comes from a client, and
        // with storageIp from a storage system.
        try {
            String operationType = req.getParameter("operation");
            String sessionId = req.getParameter(SESSION_ID);
	        String ipAddress = req.getParameter("storageIp");
            if ("register-session".equals(operationType)) {
				if (ipAddress == null) {
	                // Example with allowed id "abc": a first "abc" is recorded, a second "abc"
	                // gets Not Allowed, and "xyz" gets Not Allowed at any time.
	                if (!isServerMode() && allowedSessionId != null) {
	                    if (!allowedSessionId.equals(sessionId)) {
	                        writeXMLResponse(res, "Not Allowed");
	                        return;
	                    } else if (registeredSessionId != null) {
	                        writeXMLResponse(res, "Not Allowed");
	                        return;
	                    } else {
	                        registeredSessionId = allowedSessionId;
	                    }
	                }
				} else { /* this is the case for a storage system request while 
							desktop mode and not inventory */ 
					if (!isServerMode() && allowedSessionId != null
							&& registeredSessionId == null && !_notInventory){
						// A storage system request is refused in desktop mode only when nothing is
						// registered yet and _notInventory is false.
						writeXMLResponse(res, "Not Allowed");
	                    return;
					}
				}
                // getSession(false) does not create a session, so with none the server-mode
                // message reads "Client Connected=null".
                HttpSession session = req.getSession(false);
                String sessionID = null;
                if (session != null) {
                    sessionID = session.getId();
                }
                sendNewClientConnectMessage(sessionID);
                writeXMLResponse(res, (isServerMode()) ? "server-mode"
                        : "desktop-mode");
            } else if ("end-session".equals(operationType)) {
                // The cast expects the container's session class; in desktop mode the session is
                // left valid and the id stays null.
                AbstractSessionManager.Session session = (AbstractSessionManager.Session) req.getSession(false);
                String sessionID = null;
                if (isServerMode() && session != null) {
                    sessionID = session.getId();
                    session.invalidate();
                }
	            // Only a client end-session frees the registration; storage system requests leave
	            // it as it is.
	            if (ipAddress == null) {
	                registeredSessionId = null;
	            }
                sendShutdownMessageToBootStrapper(sessionID);
                res.getWriter().write(POST_RESPONSE);
			} else if (ServletClientUtil
					.isGetSMServerPort(operationType)) {
				// Reports the configured listener port, or "0" when none was parsed.
				res.getWriter()
						.write(ServletClientUtil
								.getSMServerPortResult(String
										.valueOf(bootStrapperListenerPort)));
			} else if (ServletClientUtil
	                    .isGetSessionCount(operationType)) {
	            // An unknown or missing operation falls through every branch and writes no body.
	            int sessionCount = getSessionCount();
	            String response = ServletClientUtil
	                    .getSMSessionCountResult(String.valueOf(sessionCount));
	            res.getWriter().write(response);
            }
        } catch (Exception ex) {
            logger.error("Error in SessionServlet", ex);
        }
    }
    
    /**
     * In server mode the session id is appended after "=", so each message names the client it
     * concerns.
     */
    private synchronized void sendNewClientConnectMessage(String sessionId) {
        if (isServerMode()) {
            sendMessageToBootStrapper("Client Connected=" + sessionId);
        } else {
            sendMessageToBootStrapper("Client Connected");
            logger.debug("Boot strapper message called : " + "Client Connected");
        }
    }
    
    private synchronized void sendShutdownMessageToBootStrapper(String sessionId) {
        String message;
        message = "Shutdown";
        if (isServerMode()) {
            message = message + "=" + sessionId;
        }
        logger.debug("Boot strapper message called : " + message);
        sendMessageToBootStrapper(message);
    }
    
    private void sendMessageToBootStrapper(String message) {
        // With no listener configured, every notification is skipped without error.
        if (bootStrapperListenerPort == 0) {
            return;
        }
        // Each message opens its own connection, which try-with-resources closes right after the
        // write; getBytes uses the platform default charset.
        try (Socket clientSocket = new Socket(
                    Inet4Address.getByAddress(bootStrapperListenerIP),
                    bootStrapperListenerPort)) {
            clientSocket.getOutputStream().write(message.getBytes());
        } catch (Exception ex) {
            // Connection failures are only logged, and the HTTP response is still written as
            // though the notification was sent.
            SMLogger.logMessage(ex.getMessage());
        }
    }
    
    /**
     * Both modes fill the same template. Desktop "Not Allowed" gives <result><value>Not
     * Allowed</value><ssl-expired></ssl-expired><server-mode>false</server-mode></result>.
     * MessageFormat inserts the values without XML escaping.
     */
    private void writeXMLResponse(HttpServletResponse res, String response) {
        try {
            String xmlResponse = null;
            if (isServerMode()) {
                Object[] args = { response, getSSLExpired(), BOOLEAN_TRUE };
                xmlResponse = MessageFormat
                        .format("<result><value>{0}</value>"
                                + "<ssl-expired>{1}</ssl-expired>"
                                + "<server-mode>{2}</server-mode>"
                                + "</result>", args);
            } else {
                Object[] args = { response, EMPTY_STRING, BOOLEAN_FALSE };
                xmlResponse = MessageFormat
                        .format("<result><value>{0}</value>"
                                + "<ssl-expired>{1}</ssl-expired>"
                                + "<server-mode>{2}</server-mode>"
                                + "</result>", args);
            }
            res.getWriter().write(xmlResponse);
        } catch (IOException e) {
            SMLogger.logMessage(e.getMessage());
        } catch (Exception ex) {
            SMLogger.logMessage(ex.getMessage());
        }
    }
    
    private String getSSLExpired() throws IOException {
        JettyServerUtil.SSL_EXPIRY_STATE state = JettyServerUtil.
                checkJettySSLExpired(60);
        String sslError = JettyServerUtil.getSSLExpiredError(state);
        // MessageFormat would print a null argument as "null", so a missing error becomes an empty
        // element.
        if (sslError == null) {
            return EMPTY_STRING;
        }
        return sslError;
    }
}

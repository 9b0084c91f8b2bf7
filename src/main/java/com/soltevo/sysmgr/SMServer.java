package com.soltevo.sysmgr;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.webapp.WebAppContext;

/**
 * This class encapsulates the implementation of the embedded web server, using
 * jetty.
 * 
 */
class SMServer {
    private Server server;
    private byte[] hostAddress;
    private String hostAddressAsString;
    private int serverPortNumber;
    private String applicationContext;
    private String applicationWAR;
    private String lastErrMsg;
    private int listenerPortNumber;
    private String sessionId;
    private boolean isSecurityEnabled;
    private static final String LISTENER_PORT_INIT_PARAM_KEY = "listenerPort";
    private static final String SESSION_ID_INIT_PARAM_KEY = "sessionId";

    /**
     * Creates a new instance of SMServer that can be used to start the embedded
     * web server.
     * 
     * @param hostAddressParam
     *            - The address where the server should be started.
     * @param serverPortNumberParam
     *            - The port where the server should start listening for
     *            requests.
     * @param applicationContextParam
     *            - The context path under which the application is served by
     *            the embedded server.
     * @param applicationWARParam
     *            - The WAR archive name, that provides the implementation of
     *            the application.
     * @param listenerPortNumberParam
     *            - The port number where the embedded server can send messages
     *            to the System manager.
     * @param sessionIdParam
     *            - The session id passed to the application when security is
     *            enabled.
     * @param isSecurityEnabledParam
     *            - Whether the session id is passed to the application.
     */
    public SMServer(byte[] hostAddressParam, int serverPortNumberParam, String applicationContextParam,
            String applicationWARParam, int listenerPortNumberParam, String sessionIdParam,
            boolean isSecurityEnabledParam) {
        hostAddress = hostAddressParam;
        hostAddressAsString = String.format("%1$d.%2$d.%3$d.%4$d", hostAddress[0] & 0xFF, hostAddress[1] & 0xFF,
                hostAddress[2] & 0xFF, hostAddress[3] & 0xFF);
        serverPortNumber = serverPortNumberParam;
        applicationContext = applicationContextParam;
        applicationWAR = applicationWARParam;
        listenerPortNumber = listenerPortNumberParam;
        sessionId = sessionIdParam;
        isSecurityEnabled = isSecurityEnabledParam;
    }

    /**
     * This method returns the current port number used by the server.
     * 
     * @return The port number used by the server.
     */
    public int getPortNumber() {
        // After start() succeeds, this is the port actually bound, which differs from the
        // constructor value when 0 was passed.
        return serverPortNumber;
    }

    /**
     * Do a dry run to check if the status of the port number mentioned for
     * starting the server.
     * 
     * @return true if that port number can be used. Otherwise, false.
     */
    public boolean dryRun() {
        // A port of 0 is reported free without any bind attempt.
        return Utilities.checkWhetherPortIsFree(hostAddress, serverPortNumber);
    }

    /**
     * This method starts the internal web server on the address and the port
     * passed at the time of instantiating this class.
     * 
     * @return true if the server was started successfully. Otherwise, false.
     */
    public boolean start() {
        // First, check if this port is currently free to be used
        ServerSocket serverSocket = null;
        // Binding a throwaway socket confirms the port is free, and for port 0 lets the system
        // pick one. The socket is closed again so Jetty can bind the same port.
        try {
            serverSocket = new ServerSocket();
            serverSocket.bind(new InetSocketAddress(InetAddress.getByAddress(hostAddress), serverPortNumber));
            // Keeps the bound port so the connector and the launch URL both use it, including the
            // port the system chose when 0 was requested.
            serverPortNumber = serverSocket.getLocalPort();
            serverSocket.close();
        } catch (Exception ex) {
            // The port is left unchanged, so the message shows the requested port.
            lastErrMsg = "Port number - " + serverPortNumber + " is already in use - " + ex.toString();
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (Exception closeEx) {
                    // nothing more to release
                }
            }
            SMLogger.logMessage(lastErrMsg);
            return false;
        }

        SMLogger.logMessage("Starting server at " + hostAddressAsString + ":" + serverPortNumber);
        server = new Server();
        Connector connector = new SelectChannelConnector();

        connector.setPort(serverPortNumber);
        // Without a host, the connector would listen on every interface instead of only this
        // address.
        connector.setHost(hostAddressAsString); // It is important to specify the
        // host address on which the server
        // should accept connections
        server.addConnector(connector);

        WebAppContext webAppContext = new WebAppContext();
        webAppContext.setContextPath(applicationContext);

        // Disable file-mapped buffers for static content and pass the listener
        // port (and, if enabled, the session id) to the application
        Map<String, String> initParams = new HashMap<String, String>();
        initParams.put("org.mortbay.jetty.servlet.Default.useFileMappedBuffer", "false");
        initParams.put(LISTENER_PORT_INIT_PARAM_KEY, Integer.toString(listenerPortNumber));
        if (isSecurityEnabled) {
            // The session id init parameter is present only when security is enabled.
            initParams.put(SESSION_ID_INIT_PARAM_KEY, sessionId);
        }
        webAppContext.setInitParams(initParams);

        webAppContext.setWar(applicationWAR);
        server.setHandler(webAppContext);
        // Registers a shutdown hook, so System.exit in main also stops Jetty.
        server.setStopAtShutdown(true);

        try {
            server.start();
        } catch (Exception ex) {
            // The server object stays assigned but not running; the caller reads the reason
            // through getLastErrMsg().
            lastErrMsg = "Error while starting Jetty " + ex.toString();
            SMLogger.logMessage(lastErrMsg);
            return false;
        }
        return true;
    }

    /**
     * This method returns the last error message set by the server
     * implementation. If no error has occurred, this method returns null.
     * 
     * @return The latest error message or null.
     */
    public String getLastErrMsg() {
        // The message is never cleared, so it can describe an earlier failed call even after a
        // later success.
        return lastErrMsg;
    }
}

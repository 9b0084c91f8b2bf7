/*
 * Wraps a ConfigurationFileManager, created once in the constructor, so callers can read and
 * change the server address, port, session timeout and certificate check flag, then persist them
 * with saveConfig or reload them with loadConfiguration. The running check, session count, server
 * URL and stop calls read the address and port held by that manager and pass them, the port as
 * text, to ServletClientUtil. Stopping takes two steps. First the running server is asked over
 * HTTPS for its shutdown port. Then a plain socket is opened to that port on the loopback address
 * and the shutdown message is written to it. The class also lists this host's non-loopback
 * addresses and tests whether a port can be bound.
 */
package com.soltevo.sysmgr.server.jetty.config.util;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ServerConfigurationModel {

    private static final String WORKING_DIRECTORY = ".";
    private static final String FILE_SEPARATOR = File.separator;
    private static final String SYSTEM_MANAGER_JAR = "SystemManager.jar";
    private static final String JAVA_JAR_COMMAND = "-jar";
    private static final String SERVER_FLAG = "-s";
    private static final String SERVICE_START = "sc start SystemManagerServer";
    private static final byte[] SHUT_DOWN_ADDRESS = {127, 0, 0, 1};
    private static final String JAVA_MINIMUM_MEMORY = "-Xms32m";
    private static final String JAVA_MAXIMUM_MEMORY = "-Xmx128m";
    private static final String JAVA_OS_WINDOWS = "windows";
    private static final String JAVA_OS_NAME = "os.name";
    private static final String JAVA_JDK_HOME = "java.home";
    private static final String JAVA_BINARY_PATH_WINDOWS = "bin" + FILE_SEPARATOR + "javaw.exe";
    private static final String JAVA_BINARY_PATH_NON_WINDOWS = "bin" + FILE_SEPARATOR + "javaw";
    public static final String SERVER_LAUNCH_JRE_MISSING = "serverLaunchJREMissing";
    public static final String SERVER_LAUNCH_SYSTEM_MANAGER_MISSING = "serverLaunchSystemManagerMissing";
    private ConfigurationFileManager configFileUtil;
    /**
     * Same -1 that ServletClientUtil.getSMServerPort returns when the server reports no port or
     * cannot be queried, which lets shutDownServer recognise that case.
     */
    public static final int INVALID_SERVER_PORT = -1;

    /**
     * The IOException can only come from creating the ConfigurationFileManager; every other method
     * relies on this field being set.
     */
    public ServerConfigurationModel() throws IOException {
        configFileUtil = new ConfigurationFileManager();
    }

    public String getServerIP() {
        return configFileUtil.getServerIP();
    }

    public int getServerPort() {
        return configFileUtil.getServerPort();
    }

    public void setServerIP(String serverIP) {

        configFileUtil.setServerIP(serverIP);
    }

    public void setServerPort(String serverPort) {
        configFileUtil.setServerPort(serverPort);
    }

    public String getSessionTimeOut() {
        return configFileUtil.getSessionTimeOut();

    }

    public void setSessionTimeOut(String sessionTimeOut) {
        configFileUtil.setSessionTimeOut(sessionTimeOut);
    }

    public Boolean isEnabledFilerCertificateVerify() {
        return configFileUtil.isEnabledFilerCertificateVerify();
    }

    public void enableSSLVerify(Boolean enableSSLVerify) {
        configFileUtil.enableSSLVerify(enableSSLVerify);
    }

    public boolean saveConfig() {
        return configFileUtil.saveConfiguration();
    }

    public boolean loadConfiguration() {
        return configFileUtil.loadConfigurationXML();
    }

    /**
     * True means both a TCP and a UDP socket could be bound on the port at the moment of the call;
     * nothing is kept open afterwards.
     */
    public boolean isPortAvailable(int port) {
        return checkPortAvailable(port);
    }

    public JettyServerUtil.SSL_EXPIRY_STATE isJettySSLExpired(int expiringDays) {
        return JettyServerUtil.checkJettySSLExpired(expiringDays);
    }

    /**
     * Returns null, not an empty list, when the network interfaces cannot be read.
     */
    public List<String> getServerIPList() {
        return getAllHostIPAddress();
    }

    public int getSessionCount() throws IOException {
        // A failed or malformed reply comes back as -1 rather than as an exception, so callers
        // must check for it.
        return ServletClientUtil.getSessionCount(configFileUtil.getServerIP(), String.valueOf(configFileUtil.getServerPort()));
    }

    public boolean isServerRunning() {
        return ServletClientUtil.isServerRunning(configFileUtil.getServerIP(), String.valueOf(configFileUtil.getServerPort()));
    }

    /**
     * Returns true when the shutdown message was written and also when asking for the shutdown
     * port throws. Returns false when the server reports no port or the socket write fails.
     */
    public boolean stopServer(int shutDownTime) {
        int listeningPort;
        try {
            // The shutdown port is not stored in the configuration; it is asked for from the
            // running server, using the configured HTTPS address and port.
            listeningPort = ServletClientUtil.getSMServerPort(configFileUtil.getServerIP(), String.valueOf(configFileUtil.getServerPort()));
            return shutDownServer(shutDownTime, listeningPort);
        }
        catch (Exception e) {
            //a failure here is treated as a graceful exit.
            SMLogger.logMessage("Failed to stop the server");
            return true;
        }
    }

    /**
     * Returning normally only means the start command was launched; isServerRunning is what
     * confirms the server actually answers.
     */
    public void startServer() throws Exception {
        executeService();
    }

    public String getServerURL() {
        return ServletClientUtil.getServerURL(configFileUtil.getServerIP(), String.valueOf(configFileUtil.getServerPort()));
    }

    private List<String> getAllHostIPAddress() {
        List<String> serverIPList = null;
        try {

            Enumeration<NetworkInterface> networkInterfaceEnum = NetworkInterface.getNetworkInterfaces();
            // The list is created only after getNetworkInterfaces returns, so an exception there
            // leaves the result null rather than empty.
            serverIPList = new ArrayList<String>();
            while (networkInterfaceEnum.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaceEnum.nextElement();
                Enumeration<InetAddress> inetEnum = networkInterface.getInetAddresses();
                while (inetEnum.hasMoreElements()) {
                    InetAddress addr = inetEnum.nextElement();
                    if (!addr.isLoopbackAddress()) {
                        serverIPList.add(addr.getHostAddress());
                    }
                }
            }
        }
        catch (Exception e) {

            serverIPList = null;
        }
        return serverIPList;
    }

    private boolean shutDownServer(int shutDownTime, int listeningPort) {
        SMLogger.logMessage("Entering shutdown Time remaining" + shutDownTime + " Minutes : Port" + listeningPort);
        // -1 means the server could not be asked or reported port 0, so no connection is
        // attempted.
        if (listeningPort == INVALID_SERVER_PORT) {
            return false;
        }
        // try-with-resources closes the socket once the message is written; a refused connection
        // lands in the catch and yields false.
        try (Socket sock = new Socket(Inet4Address.getByAddress(SHUT_DOWN_ADDRESS), listeningPort)) {
            String messageWithWait = JettyServerUtil.getShutDownMessageWithWait(shutDownTime);
            // Encoded with the platform default charset; the text comes from JettyServerUtil and
            // carries the wait time given in minutes.
            sock.getOutputStream().write(messageWithWait.getBytes());
            return true;
        }
        catch (Exception ex) {
            SMLogger.logMessage("Exception in shutdown" + ex);
            return false;
        }
    }

    private static boolean isWindows() {
        // Example: os.name "Windows 10" lowercases to "windows 10" and matches, while "Linux" does
        // not. A missing property throws instead of being treated as non-Windows.
        String os = System.getProperty(JAVA_OS_NAME);

        if (os == null) {
            throw new IllegalStateException(JAVA_OS_NAME);
        }
        os = os.toLowerCase();
        return os.startsWith(JAVA_OS_WINDOWS);
    }

    private File getJreExecutable() throws Exception {
        File exe;
        String jreDirectory = System.getProperty(JAVA_JDK_HOME);
        if (jreDirectory == null) {
            throw new Exception(CommonResource.get(SERVER_LAUNCH_JRE_MISSING));
        }
        if (isWindows()) {
            exe = new File(jreDirectory, JAVA_BINARY_PATH_WINDOWS);
        }
        else {
            exe = new File(jreDirectory, JAVA_BINARY_PATH_NON_WINDOWS);
        }
        if (!exe.isFile()) {
            throw new Exception(CommonResource.get(SERVER_LAUNCH_JRE_MISSING));
        }
        return exe;
    }

    private String getSystemManagerPath() throws IOException {
        File workingDirectory = new File(WORKING_DIRECTORY);
        return workingDirectory.getCanonicalPath();
    }

    private static void launch(List<String> cmdarray) throws IOException,
            InterruptedException {

        ProcessBuilder processBuilder = new ProcessBuilder(cmdarray);
        processBuilder.redirectErrorStream(true);
        // Start a process from launcher
        processBuilder.start();
    }

    private void executeService() throws IOException {

        if (isWindows()) {
            Runtime runtime = Runtime.getRuntime();
            // exec returns as soon as the sc process is launched, without waiting for it or
            // checking its exit status.
            runtime.exec(SERVICE_START);
        }
        else {
            SMLogger.logMessage("Implementation pending for unix based systems");
        }


    }

    private boolean executeSysMgrJar() throws Exception {
        List<String> cmdarray = new ArrayList<String>();

        cmdarray.add(getJreExecutable().toString());
        cmdarray.add(JAVA_MINIMUM_MEMORY);
        cmdarray.add(JAVA_MAXIMUM_MEMORY);
        cmdarray.add(JAVA_JAR_COMMAND);
        cmdarray.add(getSystemManagerJarPath());
        cmdarray.add(SERVER_FLAG);

        launch(cmdarray);
        return true;

    }

    private String getSystemManagerJarPath() throws Exception {
        String systemManagerPath = getSystemManagerPath();
        File sysmgrFile = new File(systemManagerPath, SYSTEM_MANAGER_JAR);
        if (!sysmgrFile.isFile()) {
            throw new Exception(CommonResource.get(SERVER_LAUNCH_SYSTEM_MANAGER_MISSING));
        }
        return systemManagerPath + FILE_SEPARATOR + SYSTEM_MANAGER_JAR;
    }

    /**
     * A TCP ServerSocket is bound first, then a UDP DatagramSocket on the same port, so a port
     * taken in either protocol counts as unavailable; a failed bind throws IOException and gives
     * false. The sockets are closed in the try and again in finally so they are released on the
     * failure path too; a second close has no effect. A port outside 0 to 65535 throws
     * IllegalArgumentException, which is not caught here. Port 0 binds a free ephemeral port and
     * so reports true.
     */
    private boolean checkPortAvailable(int port) {
        boolean ret  = true;
        ServerSocket serverSocket = null;
        DatagramSocket datagramSock = null;
        try {
            serverSocket = new ServerSocket(port);
            serverSocket.setReuseAddress(true);
            datagramSock = new DatagramSocket(port);
            datagramSock.setReuseAddress(true);
            serverSocket.close();
            datagramSock.close();
            return ret;
        } catch (IOException e) {
            return !ret;
        } finally {
            if (datagramSock != null)
                datagramSock.close();
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                }
            }
        }
    }

}

/*
 * Client and shared protocol helpers for the server's sessionServlet over HTTPS. A query is sent
 * as a request body of the form operation=<name>, and the single reply line is read as
 * <result-name>=<value>. isGetSMServerPort, isGetSessionCount and the two result builders use the
 * same names and format, so a receiver can match operations and write replies this client parses.
 * getServerURL builds the https base URL, getConnection opens a connection to sessionServlet under
 * it with its own TLS context, and getSessionServletData turns the reply into an int, with -1 on
 * any failure.
 */
package com.soltevo.sysmgr.server.jetty.config.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ServletClientUtil {

    private static final String OPERATION_PARAM_NAME = "operation";
    private static final String GET_SMSERVER_PORT =  "get-smserver-port";
    private static final String RESULT_SMSERVER_PORT =  "result-smserver-port";
    private static final String GET_SESSION_COUNT =  "get-session-count";
    private static final String RESULT_SESSION_COUNT =  "result-session-count";
    /**
     * Every URL built here starts with https, which the cast to HttpsURLConnection in
     * getConnection depends on.
     */
    private static String HTTP_PROTOCOL = "https://";
    private static String HTTP_PORT_SEPARATOR = ":";
    private static String HTTP_PATH_SEPARATOR = "/";
    private static final int INVALID_SERVER_PORT = -1;
    private static final String RESPONSE_DELIMITER = "=";
    private static final String SERVER_CHECK_SERVLET = "sessionServlet";
    private static final int HTTP_OK = 200;
    
    /**
     * 0 is turned into -1 so callers see the same invalid marker as for a failed query. Example:
     * reply "result-smserver-port=0" gives -1, while "result-smserver-port=9090" gives 9090.
     */
    public static int getSMServerPort(String serverIP, String serverPort) throws IOException {
        String query = OPERATION_PARAM_NAME+"="+GET_SMSERVER_PORT;
        int smServerPort =  getSessionServletData(query, RESULT_SMSERVER_PORT, serverIP, serverPort);
        if (smServerPort == 0)
            smServerPort = INVALID_SERVER_PORT;
        return smServerPort;
    }

    public static int getSessionCount(String serverIP, String serverPort) throws IOException {
        String query = OPERATION_PARAM_NAME+"="+GET_SESSION_COUNT;
        // No 0 mapping here: 0 is a valid count, while -1 signals a failed or malformed reply.
        int sessionCount = getSessionServletData(query, RESULT_SESSION_COUNT, serverIP, serverPort);
        return sessionCount;
    }

    public static boolean isGetSMServerPort(String operationType) {
        return GET_SMSERVER_PORT.equals(operationType);
    }
    
    public static String getSMServerPortResult(String bootStrapPort) {
        // Produces the single line getServerResult expects, e.g. bootStrapPort "9090" gives
        // "result-smserver-port=9090".
        return RESULT_SMSERVER_PORT+RESPONSE_DELIMITER+bootStrapPort;
    }
    
    public static String getSMSessionCountResult(String sessionCount) {
        return RESULT_SESSION_COUNT+RESPONSE_DELIMITER+sessionCount;
    }

    public static boolean isGetSessionCount(String operationType) {
        return GET_SESSION_COUNT.equals(operationType);
    }

    public static boolean isServerRunning(String serverIP, String serverPort) {
        return checkServerRunning(serverIP, serverPort);
    }

    /**
     * Returns null instead of throwing when the URL is malformed or TLS setup fails; callers use
     * the result inside their own try, so a null ends as their failure value. No request is sent
     * here, since the connection opens on the first getResponseCode or stream call.
     */
    private static HttpsURLConnection getConnection(String serverIP, String serverPort) {
        final String location = getServerURL(serverIP, serverPort)+SERVER_CHECK_SERVLET;
        SMLogger.logMessage("Connecting to url:"+location);
        URL url;
        try {    
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(new KeyManager[0], new TrustManager[] {new DefaultTrustManager()}, new SecureRandom());

            url = new URL(location);
            final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            // For this connection alone; the JVM's default context stays as it is
            conn.setSSLSocketFactory(ctx.getSocketFactory());
            conn.setHostnameVerifier(new HostnameVerifier()
            {
                @Override
                public boolean verify(String hostname, SSLSession session)
                {
                    return true;
                }
            });
            
            return conn;
        } catch(Exception ex) {
            SMLogger.logMessage("Exception in getConnection()"+ex);
            return null;
        }       
    }
    
    /**
     * Any status other than 200, such as a redirect or an error page, counts as not running, as
     * does any exception while connecting.
     */
    private static boolean checkServerRunning(String serverIP, String serverPort) {
        try {

            final HttpsURLConnection conn = getConnection(serverIP, serverPort);
            int responseCode = conn.getResponseCode();
            SMLogger.logMessage("HTTPS response code"+responseCode);
            boolean isRunning = conn.getResponseCode() == HTTP_OK;
            conn.disconnect();
            return isRunning;
            
        }catch(Exception ex) {
            SMLogger.logMessage("Exception "+ex);
            return false;
        }    
    }

    private static class DefaultTrustManager implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            SMLogger.logMessage("DefaultTrustManager.checkClientTrusted");
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            SMLogger.logMessage("DefaultTrustManager.checkServerTrusted");
        }

        public X509Certificate[] getAcceptedIssuers() {
            SMLogger.logMessage("DefaultTrustManager.getAcceptedIssuers");
            return null;
        }
    }


    public static String getServerURL(String serverIP, String serverPort) {
        String ip = serverIP;
        // Only an address literal is bracketed, not a host name
        if (serverIP.indexOf(':') != -1 && isIPV6(serverIP))
            ip = "[" + serverIP + "]";
        String serverURL = HTTP_PROTOCOL + ip + HTTP_PORT_SEPARATOR + serverPort + HTTP_PATH_SEPARATOR;
        return serverURL;
    }

    /**
     * getByName parses an address literal without a lookup; other text may be resolved, and a name
     * that cannot be resolved counts as not IPv6.
     */
    private static boolean isIPV6(String serverIP) {
        try {
            InetAddress addr = InetAddress.getByName(serverIP);
            return addr instanceof Inet6Address;
        }
        catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Writing the query as the request body makes this a POST. The first reply line is matched
     * against the expected result name. Returns -1 when the line lacks that prefix or has nothing
     * after the delimiter, or when anything throws, such as a null connection or a non-numeric
     * value. The declared IOException never escapes because the catch takes every Exception.
     */
    private static int getSessionServletData(String query, String result, String serverIP, String serverPort) throws IOException {
        int value = 0;
        try  {
            final HttpsURLConnection conn = getConnection(serverIP, serverPort);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setAllowUserInteraction(false);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(query); //sending this operation
            dos.close();

            //get the response
            DataInputStream dis = new DataInputStream(conn.getInputStream());
            String serverResult = null;
            // Only the first line is read; an empty reply gives null, which makes getServerResult
            // throw, and the catch turns that into -1.
            String response = dis.readLine();
            dis.close();
            conn.disconnect();
            serverResult = getServerResult(result, response);
            if ((serverResult == null) || serverResult.isEmpty()) {
                return -1;
            }
            value = Integer.parseInt(serverResult);
        }catch(Exception ex) {
            SMLogger.logMessage("Getting data from session servlet failed "+ex);
            value = -1;
        }
        return value;
    }

    /**
     * The response must start with the result name, and the value is everything after the first
     * "=". Example: result "result-session-count" with response "result-session-count=12" gives
     * "12", while response "error=1" gives null.
     */
    private static String getServerResult(String result, String response) {
        String serverResult = null;
        if (response.indexOf(result) != 0) {
            return serverResult;
        }
        int delimiterIndex = response.indexOf(RESPONSE_DELIMITER);
        serverResult = response.substring(delimiterIndex+1);
        return serverResult;
    }

}

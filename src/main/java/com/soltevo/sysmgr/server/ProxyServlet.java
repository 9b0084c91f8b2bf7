/*
 * Relays each incoming GET or POST to a remote host named in the request's ip-address header, at
 * the path given to the constructor, and copies the reply back. init can build one
 * certificate-based AuthInfo, which send reuses for every request after pointing it at the current
 * host. send forwards the credentials and body, times the call, and returns either the remote body
 * or the remote status. When the TLS handshake fails with NaSSLException,
 * handleSSLVerificationError stores the presented certificate in two files before the client gets
 * an error.
 */
package com.soltevo.sysmgr.server;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.cert.X509Certificate;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.manage.NaSSLException;
import netapp.manage.http.AuthInfo;
import netapp.manage.http.HTTPClient;
import netapp.manage.http.HTTPRequest;
import netapp.manage.http.HTTPResponse;

import org.apache.log4j.Logger;

public class ProxyServlet extends BaseServlet
{

    private static final long serialVersionUID = 7816169641380772049L;

    private static final String VERIFY_FILER_CERTIFICATE = "verifyFilerCertificate";

    private static final int NO_TIMEOUT = 0;

    /**
     * Request path on the remote host, sent unchanged on every call.
     */
    private String url = null;

    private Logger logger = Logger.getRootLogger();

    private Boolean verifyFilerCertificate;

    private AuthInfo authInfo;

    public ProxyServlet(String url)
    {
        this.url = url;
        // Sets a JVM-wide system property, so it affects every HTTPS connection in the process,
        // not only this servlet's.
        System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
    }

    @Override
    public void init() throws ServletException
    {
        super.init();
        String filerVerify = this.getServletContext().getInitParameter(VERIFY_FILER_CERTIFICATE);
        // An absent or non-true value leaves verification off and authInfo null, and that null is
        // then passed to every HTTPClient.
        this.verifyFilerCertificate = filerVerify != null ? Boolean.valueOf(filerVerify).booleanValue() : false;
        if (verifyFilerCertificate)
        {
            initAuthInfo();
        }
    }

    private void initAuthInfo()
    {
        // Turns on certificate-based authentication and server certificate checks with host name
        // checking off; one keystore file serves as both key store and trust store.
        authInfo = new AuthInfo(null);
        authInfo.enableCBA();
        authInfo.enableServerCertVerification();
        authInfo.disableHostnameVerification();
        authInfo.setKeyStore("etc/SystemManager.jks", "sysmgr", "sysmgr");
        authInfo.setTrustStore("etc/SystemManager.jks");
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
    {
        try
        {
            // doGet passes method code 1 to send and doPost passes 2.
            this.send(req, res, 1);
        }
        catch (Exception ex)
        {
            this.logger.error("Error in ProxyServlet", ex);
            Utilities.respondToClientWithError(ex, res);
        }

    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res)
    {
        try
        {
            // getSession(false) never creates a session, so in server mode a client without one is
            // refused before any remote call is made.
            if (super.isServerMode() && req.getSession(false) == null)
            {
                res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Session timed out");
            }
            else
            {
                this.send(req, res, 2);
            }
        }
        catch (Exception ex)
        {
            this.logger.error("Error in ProxyServlet", ex);
            Utilities.respondToClientWithError(ex, res);
        }
    }

    protected void send(HttpServletRequest req, HttpServletResponse res, int httpMethod) throws Exception
    {
        String ipAddress = req.getHeader("ip-address");
        String username = req.getHeader("UserName");
        String password = req.getHeader("Password");
        String zapiName = req.getHeader("zapi-name");
        String zapiStartTime = req.getHeader("start-time");
        // A missing Secure header parses as false, which selects plain HTTP on port 80.
        boolean isSecure = Boolean.parseBoolean(req.getHeader("Secure"));

        // The shared AuthInfo is pointed at this request's host before the client is built with
        // it.
        if (this.authInfo != null)
        {
            this.authInfo.setHost(ipAddress);
        }

        InetAddress tempAddress = InetAddress.getByName(ipAddress);
        InetAddress filer = InetAddress.getByAddress(ipAddress, tempAddress.getAddress());
        HTTPClient client = new HTTPClient(isSecure, filer, isSecure ? ServerConstants.HTTPS_PORT
                : ServerConstants.HTTP_PORT, false, NO_TIMEOUT, authInfo, true);

        HTTPRequest request = new HTTPRequest(httpMethod, this.url, ServerConstants.HTTP_VERSION);
        // Credentials come from the UserName and Password request headers and are sent as HTTP
        // basic authorization.
        request.setBasicAuthorization(username, password);

        ServletInputStream stream = req.getInputStream();
        int length = req.getContentLength();
        byte bData[] = Utilities.readContentFromInputStream(stream, length);
        // Content-Length uses the number of bytes actually read, not the length the client
        // declared.
        request.setHeader("Content-Length", Integer.toString(bData.length));
        String contentType = this.getContentType();
        if (contentType != null)
        {
            request.setHeader("Content-Type", contentType);
        }
        request.setContents(bData);

        try
        {
            long startTime = System.currentTimeMillis();
            HTTPResponse response = client.doRequest(request);
            long endTime = System.currentTimeMillis();

            // Timing headers are echoed only when both zapi-name and start-time arrived. zapi-time
            // is the round trip in milliseconds, for example 1200 when doRequest takes 1.2
            // seconds.
            if (zapiStartTime != null && zapiName != null)
            {
                res.setHeader("zapi-time", Long.toString(endTime - startTime));
                res.setHeader("zapi-name", zapiName);
                res.setHeader("start-time", zapiStartTime);
            }

            int statusCode = response.getStatusCode();
            if (statusCode == HttpServletResponse.SC_OK)
            {

                res.getOutputStream().write(response.getContents());
            }
            else
            {
                // Any status other than 200 is passed on with the remote reason phrase and no
                // body.
                res.sendError(statusCode, response.getReasonPhrase());
            }
        }
        catch (NaSSLException caught)
        {
            handleSSLVerificationError(ipAddress, caught.getCertificateChain(), res);
            // The handler has sent its own error where the certificate could not be saved
            if (!res.isCommitted())
            {
                res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid Certificate");
            }
        }
        catch (Exception e)
        {
            this.logger.error("Error in ProxyServlet send", e);
            // Any other failure during the call returns 500 with the exception message.
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Writes the first certificate of the chain twice, once as its DER encoding and once as its
     * toString text, to file names derived from the host address. A write failure sends its own
     * 500, which send then detects through isCommitted.
     */
    private void handleSSLVerificationError(String ipAddress, X509Certificate[] certs, HttpServletResponse res)
            throws IOException
    {
        BufferedOutputStream boutput = null;
        try
        {
            // write in binary (encoded) format
            boutput = new BufferedOutputStream(new FileOutputStream(Utilities.getFilerCertificateFileName(ipAddress)));
            boutput.write(certs[0].getEncoded());
            boutput.close();

            // write in readable text format
            boutput = new BufferedOutputStream(new FileOutputStream(Utilities
                    .getReadableFilerCertificateFileName(ipAddress)));
            boutput.write(certs[0].toString().getBytes());
            boutput.close();
            // Clearing the reference after the second close stops finally from closing it again.
            // After an error it stays set, so finally closes the stream that is still open.
            boutput = null;

        }
        catch (Exception ke)
        {
            this.logger.error("Error in ProxyServlet filer certificate write", ke);
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ke.getMessage());
        }
        finally
        {
            if (boutput != null)
            {
                try
                {
                    boutput.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
        }
    }

    /**
     * Returns null, so send sets no Content-Type header; because the method is public and
     * non-final, a subclass can supply a type.
     */
    public String getContentType()
    {
        return null;
    }
}

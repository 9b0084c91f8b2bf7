/*
 * Stand-in: a small working replacement for the storage-system client library's HTTP client,
 * with only the members the servlets call. It sends the request for real over HTTP, or HTTPS
 * when secure, follows no redirect, and returns every status as a response. Over HTTPS it
 * accepts any server certificate unless the AuthInfo enables server certificate verification;
 * then the chain is checked against the AuthInfo's trust store (opened with the key store's
 * password, as the servlets keep both in one file), and a failure throws
 * NaSSLException holding the server's chain.
 */
package netapp.manage.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import netapp.manage.NaSSLException;

public class HTTPClient {

    private final boolean secure;
    private final InetAddress host;
    private final int port;
    private final int timeout;
    private final AuthInfo authInfo;

    public HTTPClient(boolean secure, InetAddress host, int port, boolean keepAlive, int timeout,
            AuthInfo authInfo, boolean http11) {
        this.secure = secure;
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.authInfo = authInfo;
    }

    public HTTPResponse doRequest(HTTPRequest request) throws IOException {
        URL url = new URL(secure ? "https" : "http", host.getHostAddress(), port, request.url);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        CapturingTrustManager trustManager = null;
        if (secure) {
            trustManager = new CapturingTrustManager(verifying() ? loadTrustManager() : null);
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(createContext(trustManager).getSocketFactory());
            if (!verifying() || !authInfo.hostnameVerification) {
                https.setHostnameVerifier((hostname, session) -> true);
            }
        }
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod(request.method == HTTPRequest.POST ? "POST" : "GET");
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try {
            if (request.method == HTTPRequest.POST) {
                byte[] contents = request.contents == null ? new byte[0] : request.contents;
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(contents.length);
                OutputStream out = connection.getOutputStream();
                out.write(contents);
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new HTTPResponse(status, connection.getResponseMessage(), connection.getHeaderFields(),
                    readAll(in));
        } catch (SSLException e) {
            if (trustManager != null && trustManager.rejectedChain != null) {
                throw new NaSSLException(e.getMessage(), trustManager.rejectedChain);
            }
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    private boolean verifying() {
        return authInfo != null && authInfo.serverCertVerification;
    }

    private SSLContext createContext(TrustManager trustManager) throws IOException {
        try {
            KeyManager[] keyManagers = null;
            if (authInfo != null && authInfo.certificateBasedAuthentication && authInfo.keyStore != null) {
                KeyStore keyStore = loadStore(authInfo.keyStore, authInfo.keyStorePassword);
                if (keyStore != null && holdsKey(keyStore)) {
                    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    factory.init(keyStore, authInfo.keyPassword.toCharArray());
                    keyManagers = factory.getKeyManagers();
                }
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, new TrustManager[] { trustManager }, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private X509TrustManager loadTrustManager() throws IOException {
        try {
            KeyStore trustStore = loadStore(authInfo.trustStore, authInfo.keyStorePassword);
            if (trustStore == null) {
                trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trustStore);
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The store in the file, or null when there is no such file. */
    private static KeyStore loadStore(String path, String password) throws Exception {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        FileInputStream in = new FileInputStream(path);
        try {
            store.load(in, password == null ? null : password.toCharArray());
        } finally {
            in.close();
        }
        return store;
    }

    private static boolean holdsKey(KeyStore store) throws Exception {
        for (String alias : Collections.list(store.aliases())) {
            if (store.isKeyEntry(alias)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) {
                out.write(buffer, 0, read);
            }
            in.close();
        }
        return out.toByteArray();
    }

    /** Trusts what the checking manager trusts (everything when there is none), and keeps a rejected chain. */
    private static class CapturingTrustManager implements X509TrustManager {

        private final X509TrustManager checking;
        private X509Certificate[] rejectedChain;

        CapturingTrustManager(X509TrustManager checking) {
            this.checking = checking;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (checking == null) {
                return;
            }
            try {
                checking.checkServerTrusted(chain, authType);
            } catch (Exception e) {
                // An empty trust store fails with a runtime exception rather than a CertificateException.
                rejectedChain = chain;
                throw new CertificateException(e.getMessage(), e);
            }
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}

/*
 * Stand-in: a small working replacement for the storage-system client library's exception,
 * with only the members the servlets call. It carries the certificate chain of a server that
 * failed verification.
 */
package netapp.manage;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

public class NaSSLException extends SSLException {

    private static final long serialVersionUID = 1L;

    private final X509Certificate[] certificateChain;

    public NaSSLException(String message, X509Certificate[] certificateChain) {
        super(message);
        this.certificateChain = certificateChain;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }
}

/*
 * Stand-in: a small working replacement for the storage-system client library's authentication
 * settings, with only the members the servlets call.
 */
package netapp.manage.http;

public class AuthInfo {

    String host;
    boolean certificateBasedAuthentication;
    boolean serverCertVerification;
    boolean hostnameVerification = true;
    String keyStore;
    String keyStorePassword;
    String keyPassword;
    String trustStore;

    public AuthInfo(String host) {
        this.host = host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void enableCBA() {
        certificateBasedAuthentication = true;
    }

    public void enableServerCertVerification() {
        serverCertVerification = true;
    }

    public void disableHostnameVerification() {
        hostnameVerification = false;
    }

    public void setKeyStore(String keyStore, String keyStorePassword, String keyPassword) {
        this.keyStore = keyStore;
        this.keyStorePassword = keyStorePassword;
        this.keyPassword = keyPassword;
    }

    public void setTrustStore(String trustStore) {
        this.trustStore = trustStore;
    }
}

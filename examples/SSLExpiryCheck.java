import com.soltevo.sysmgr.server.jetty.config.util.JettyServerUtil;

/**
 * Example of the util library: checks the certificate of the key store that etc/jetty.xml of the
 * working folder names, and prints the state with its message. The argument is the number of days
 * before expiry from which the check warns (30 when none is given).
 */
public class SSLExpiryCheck {

    public static void main(String[] args) {
        int days = args.length > 0 ? Integer.parseInt(args[0]) : 30;
        JettyServerUtil.SSL_EXPIRY_STATE state = JettyServerUtil.checkJettySSLExpired(days);
        System.out.println(state + ": " + JettyServerUtil.getSSLExpiredError(state));
    }
}

/*
 * Wraps a HostnameVerifier behind one static switch shared by all instances: while it is on, the
 * default, verify delegates to the wrapped verifier; once setVerifyHostnames(false) is called,
 * every instance accepts every hostname.
 */
package ch.e2e.commons.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class MailAdapterHostnameVerifierProxy implements HostnameVerifier {
    private static boolean verifyHostnames = true;
    private final HostnameVerifier verifier;

    public MailAdapterHostnameVerifierProxy(HostnameVerifier verifier) {
        this.verifier = verifier;
    }

    public static void setVerifyHostnames(boolean verifyHostnames) {
        MailAdapterHostnameVerifierProxy.verifyHostnames = verifyHostnames;
    }

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        return verifyHostnames ? verifier.verify(hostname, sslSession) : true;
    }
}

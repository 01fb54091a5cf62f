/*
 * A JavaMail SSL socket factory whose certificate checks go to a MailAdapterTrustManager built
 * with the no-argument constructor, plus a static getDefault that hands out one shared instance.
 */
package ch.e2e.commons.ssl;

import com.sun.mail.util.MailSSLSocketFactory;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class MailAdapterSSLSocketFactory extends MailSSLSocketFactory {

    private static MailAdapterSSLSocketFactory mailAdapterSSLSocketFactory;

    public MailAdapterSSLSocketFactory() throws GeneralSecurityException {
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = {new MailAdapterTrustManager()};
            sslcontext.init(null, trustManagers, new SecureRandom());
            setTrustManagers(trustManagers);
            // setTrustAllHosts is enabled only when the JVM security property
            // ssl.SocketFactory.provider.trustAllHosts equals true, ignoring case.
            if ("true".equalsIgnoreCase(Security.getProperty("ssl.SocketFactory.provider.trustAllHosts")))
                setTrustAllHosts(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static SocketFactory getDefault() {
        try {
            // Built on the first call and reused afterward; a construction failure is printed and
            // null is returned.
            if (mailAdapterSSLSocketFactory == null) mailAdapterSSLSocketFactory = new MailAdapterSSLSocketFactory();
            return mailAdapterSSLSocketFactory;
        } catch (GeneralSecurityException ex) {
            ex.printStackTrace();
            return null;
        }
    }


}

package ch.e2e.commons.ssl;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Tells whether a certificate was issued for a host, by its subject's CN or a DNS subject
 * alternative name.
 */
public class MailAdapterHostnameVerifier {

    private static final int SAN_DNS_NAME = 2;

    /**
     * @return true when the host equals a name of the certificate, ignoring case, where a leading
     * "*." stands for exactly one label
     */
    public boolean certMatchesHost(String host, X509Certificate cert) {
        if (host == null || cert == null) {
            return false;
        }
        for (String name : names(cert)) {
            if (matches(host.toLowerCase(Locale.ROOT), name.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String host, String name) {
        if (name.startsWith("*.")) {
            int dot = host.indexOf('.');
            return dot > 0 && host.substring(dot).equals(name.substring(1));
        }
        return host.equals(name);
    }

    private static List<String> names(X509Certificate cert) {
        List<String> names = new ArrayList<>();
        try {
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    names.add(rdn.getValue().toString());
                }
            }
        } catch (InvalidNameException ignored) {
            // no CN to compare
        }
        try {
            Collection<List<?>> alternativeNames = cert.getSubjectAlternativeNames();
            if (alternativeNames != null) {
                for (List<?> entry : alternativeNames) {
                    if (((Integer) entry.get(0)) == SAN_DNS_NAME) {
                        names.add((String) entry.get(1));
                    }
                }
            }
        } catch (CertificateParsingException ignored) {
            // no alternative names to compare
        }
        return names;
    }
}

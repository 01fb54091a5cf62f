/*
 * Decides whether a mail server's certificate chain is accepted by trying three sources in order:
 * host names registered with trustHost, a JKS keystore loaded from a configured file, and a JDK
 * X509 trust manager. The host set, keystore path, password and loaded keystore are static, so
 * setting them affects every instance at once. Instances differ only in their delegate: the
 * no-argument constructor leaves it null, and the other constructor uses the given manager or the
 * JDK default one.
 */
package ch.e2e.commons.ssl;

import ch.e2e.bridge.server.Logger;
import ch.e2e.mailx.MailException;
import ch.e2e.mailx.MailExceptionSignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MailAdapterTrustManager implements X509TrustManager {
    private static final Logger logger = new Logger();
    private static String keyStore;
    private static String password;
    private static KeyStore jksKeyStore;
    /**
     * Used only to match registered host names against the certificates of a chain.
     */
    private final MailAdapterHostnameVerifier hostnameVerifier = new MailAdapterHostnameVerifier();
    /**
     * Static set shared by all instances; adding a name twice has no effect, and nothing in this
     * class removes names.
     */
    private static Set<String> TRUSTED_HOSTS = new HashSet<>();
    /**
     * Stays null after the no-argument constructor, which sends checks to the fallback branches.
     */
    private X509TrustManager standardTrustManager;

    public static void trustHost(String hostName) {
        logger.log(4L, "MailAdapterTrustManager", "trustHost", "OPCALL", "trusting host " + hostName);
        TRUSTED_HOSTS.add(hostName);
    }

    public MailAdapterTrustManager() {
        logger.log(4L, "MailAdapterTrustManager", "Constructor", "OPCALL", "javax constructor called");
        //standardTrustManager will be null
    }

    /**
     * A null argument means the first trust manager from a default factory initialized with the
     * JVM's default trust store; any other argument must be an X509TrustManager or the cast throws
     * ClassCastException.
     */
    public MailAdapterTrustManager(TrustManager trustManager) throws NoSuchAlgorithmException, KeyStoreException {
        logger.log(4L, "MailAdapterTrustManager", "Constructor", "OPCALL", "exchange constructor called");
        if (trustManager == null) {
            logger.log(4L, "MailAdapterTrustManager", "Constructor", "KeyStore", "getting default trust manager from factory");
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            TrustManager[] trustmanagers = factory.getTrustManagers();
            if (trustmanagers.length == 0)
                throw new NoSuchAlgorithmException("no trust manager found");
            standardTrustManager = (X509TrustManager) trustmanagers[0];
        } else {
            logger.log(4L, "MailAdapterTrustManager", "Constructor", "KeyStore", "getting trust manager provided as argument");
            standardTrustManager = (X509TrustManager) trustManager;
        }
    }

    public static KeyStore getKeyStore() {
        return jksKeyStore;
    }

    /**
     * Each setter reloads the keystore, but loading waits until both path and password are set, so
     * they can be set in either order.
     */
    public static void setKeyStore(String keyStore) {
        MailAdapterTrustManager.keyStore = keyStore;
        loadKeystoreFromFile();
    }

    public static void setPassword(String password) {
        MailAdapterTrustManager.password = password;
        loadKeystoreFromFile();
    }

    private static void loadKeystoreFromFile() {
        try {
            if ((keyStore != null) && (password != null))
                jksKeyStore = loadKeyStore(new File(keyStore), password.toCharArray());
        } catch (Exception ex) {
            // Any load failure becomes a MailException with SECURITY_KEYSTORE; jksKeyStore keeps
            // its earlier value because it is assigned only after a successful load.
            throw MailException.create("cannot load keystore file " + ex.getClass().getSimpleName() + ": " + ex.getMessage(), MailExceptionSignature.SECURITY_KEYSTORE);
        }
    }

    public boolean isClientTrusted(X509Certificate[] cert) {
        // TODO Is that really correct to return false here?
        return false;
    }

    public boolean isServerTrusted(X509Certificate[] cert) {
        // TODO Is that really correct to return false here?
        return false;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String authType) {
        logger.log(4L, "MailAdapterTrustManager", "checkClientTrusted", "OPCALL", "checkClientTrusted called");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        logger.log(4L, "MailAdapterTrustManager", "checkServerTrusted", "OPCALL", "checkServerTrusted called with " + certificates.length + " certificates and authType " + authType);
        boolean trustedHost = false;
        // For each registered host, the chain is scanned until any one certificate matches it; the
        // first match ends both loops.
        for (String host : TRUSTED_HOSTS) {
            for (X509Certificate cert : certificates) {
                if (hostnameVerifier.certMatchesHost(host, cert)) {
                    trustedHost = true;
                    break;
                }
            }
            if (trustedHost) {
                logger.log(4L, "MailAdapterTrustManager", "checkServerTrusted", "TRUSTED", "host '" + host + "' is trusted");
                break;
            }
        }

        // Branch order matters: a host match accepts the chain with no further check; otherwise a
        // configured keystore path and a non-empty chain send it to the keystore check; otherwise
        // the delegate decides; and without a delegate a JDK trust manager over the default trust
        // store is built for this call.
        if (trustedHost) {
            // do nothing, we trust this host
        } else if ((keyStore != null) && (certificates != null) && (certificates.length > 0)) {
            logger.log(4L, "MailAdapterTrustManager", "checkServerTrusted", "CERTCHECK", "(keyStore != null) && (certificates != null) && (certificates.length > 0)");
            containsValidCertificate(certificates, authType);
        } else if (standardTrustManager != null) {
            logger.log(4L, "MailAdapterTrustManager", "checkServerTrusted", "CERTCHECK", "this.standardTrustManager != null");
            standardTrustManager.checkServerTrusted(certificates, authType);
        } else {
            logger.log(4L, "MailAdapterTrustManager", "checkServerTrusted", "CERTCHECK", "default trust manager");
            trustManager(null).checkServerTrusted(certificates, authType);
        }
    }

    /**
     * the JDK's trust manager over the given keystore, or over the JVM's trust store (the file
     * javax.net.ssl.trustStore names, else cacerts) when it is null.
     */
    public static X509TrustManager trustManager(KeyStore keyStore) throws CertificateException {
        // Returns the first X509TrustManager the factory yields; algorithm and keystore errors are
        // rethrown as CertificateException so callers handle a single exception type.
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager)
                    return (X509TrustManager) tm;
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new CertificateException(e.getMessage(), e);
        }
        throw new CertificateException("no trust manager found");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        logger.log(4L, "MailAdapterTrustManager", "getAcceptedIssuers", "OPCALL", "getAcceptedIssuers called");
        // Without a delegate no issuers are advertised, as an empty array rather than null.
        if (standardTrustManager != null) {
            logger.log(4L, "MailAdapterTrustManager", "getAcceptedIssuers", "OPCALL", "return this.standardTrustManager.getAcceptedIssuers()");
            return standardTrustManager.getAcceptedIssuers();
        } else {
            logger.log(4L, "MailAdapterTrustManager", "getAcceptedIssuers", "OPCALL", "return new X509Certificate[0]");
            return new X509Certificate[0];
        }
    }

    /**
     * Drops certificates outside their validity period at the current time and collects each
     * rejection message; if none remains, those messages are thrown joined by newlines, so two
     * expired certificates give 'msg1\nmsg2'.
     */
    private void containsValidCertificate(X509Certificate[] chain, String authType) throws CertificateException {
        ArrayList<X509Certificate> validCertificates = new ArrayList<>();
        StringBuilder msgBuilder = new StringBuilder();
        for (X509Certificate certificate : chain) {
            try {
                certificate.checkValidity(new Date());
                validCertificates.add(certificate);
            } catch (CertificateException e) {
                if (msgBuilder.length() == 0)
                    msgBuilder.append(e.getMessage());
                else
                    msgBuilder.append('\n').append(e.getMessage());
            }
        }

        if (validCertificates.size() == 0)
            throw new CertificateException(msgBuilder.toString());

        try {
            // invalid ends true only if no valid certificate has an alias in the keystore; the &&
            // short-circuits, so for [leaf, intermediate] with only the intermediate stored,
            // invalid ends false.
            boolean invalid = true;
            // one of the certificates must be found in the keystore, and the chain's signatures
            // must lead to a certificate in it
            for (X509Certificate certificate : validCertificates)
                invalid = invalid && jksKeyStore.getCertificateAlias(certificate) == null;
            if (invalid)
                throw new CertificateException("No valid certificate found in loaded keystore(s)");
            // The whole original chain, including any out-of-date entries, then goes through the
            // JDK's path checks with the loaded keystore's certificates as anchors.
            trustManager(jksKeyStore).checkServerTrusted(chain, authType);
        } catch (KeyStoreException e) {
            // getCertificateAlias throws KeyStoreException when the keystore is not initialized;
            // it is reported as CertificateException.
            throw new CertificateException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Only the JKS format is read, and the path must name an existing regular file; a directory or
     * missing path raises CertificateException.
     */
    private static KeyStore loadKeyStore(File keyStore, char[] password) throws CertificateException,
            NoSuchAlgorithmException, IOException, KeyStoreException {
        KeyStore result = KeyStore.getInstance("JKS");
        if (keyStore.isFile()) {
            InputStream in = new FileInputStream(keyStore);
            result.load(in, password);
            in.close();
            return result;
        } else
            throw new CertificateException("Keystore " + keyStore.getAbsolutePath() + "is not a file.");
    }
}

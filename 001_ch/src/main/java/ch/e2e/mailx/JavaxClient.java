/*
 * Builds a new JavaMail Session on every call from a Connection's protocol, host, auth flag,
 * timeout and security settings, with every property name formed as "mail.<protocol>.…". For
 * secure connections that are not STARTTLS, it also writes JVM-wide Security properties and may
 * add the host to MailAdapterTrustManager, which changes state outside the returned session. Any
 * exception is logged with its stack trace and rethrown as a BridgeException tagged "SESSION" and
 * the upper-cased protocol.
 */
package ch.e2e.mailx;

import ch.e2e.bridge.server.BridgeException;
import ch.e2e.commons.helper.SerializationHelper;
import ch.e2e.commons.ssl.MailAdapterSSLSocketFactory;
import ch.e2e.commons.ssl.MailAdapterTrustManager;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Session;

abstract class JavaxClient extends AbstractMailClient {
    private static final boolean CACHE_SESSIONS = false;
    private static final Map<String, Session> SESSIONS = new HashMap<>();

    /**
     * The class-level lock keeps concurrent calls from interleaving their global Security property
     * writes; the session key here only appears in log text.
     */
    synchronized static Session getSession(final Connection connection) throws BridgeException {
        final String sessionKey = connection.getKey();

        try {
            // The authenticator only decides the auth flag and a log line below;
            // Session.getInstance is given just the properties.
            final Authenticator authenticator = connection.getAuthenticator();

            logger.log(4, "getSession", "JavaxClient", "GET", "check for existing session " + sessionKey);
            logger.log(4, "getSession", "JavaxClient", "RET", "creating new session");

            final Properties props = new Properties();

            logger.log(4, "getSession", "JavaxClient", "AUTH", authenticator != null ? "user set" : "no user set");

            props.put("mail.transport.protocol", connection.getProtocol());
            // For example, protocol "imaps" and host "mx" produce "mail.imaps.host" = "mx".
            props.put("mail." + connection.getProtocol() + ".host", connection.getHost());
            props.put("mail." + connection.getProtocol() + ".auth", authenticator != null);

            if (connection.getTimeoutSeconds() > 0) {
                logger.log(4, "getSession", "JavaxClient", "TIMEOUT",
                                "setting timeout and connectionTimeout to " + connection.getTimeoutSeconds() + " seconds");
                // The 1000L makes the multiplication long: 30 seconds gives "30000". Zero or
                // negative timeouts leave the JavaMail defaults.
                final long millis = connection.getTimeoutSeconds() * 1000L;

                props.setProperty("mail." + connection.getProtocol() + ".timeout", String.valueOf(millis));
                props.setProperty("mail." + connection.getProtocol() + ".connectiontimeout", String.valueOf(millis));
            }

            if (connection.isSecure()) {
                // Security values are compared ignoring case, and a value that is neither "ssl"
                // nor "starttls" still reaches the socket-factory block below.
                if ("ssl".equalsIgnoreCase(connection.getSecurity())) {
                    logger.log(4, "getSession", "JavaxClient", "SSL", "enabling SSL");
                    props.setProperty("mail." + connection.getProtocol() + ".ssl.enable", "true");
                }

                if ("starttls".equalsIgnoreCase(connection.getSecurity())) {
                    logger.log(4, "getSession", "JavaxClient", "STARTTLS", "enabling STARTTLS");
                    props.setProperty("mail." + connection.getProtocol() + ".ssl.enable", "false");
                    props.setProperty("mail." + connection.getProtocol() + ".starttls.enable", "true");
                    props.setProperty("mail." + connection.getProtocol() + ".starttls.required", "true");

                    props.remove("mail." + connection.getProtocol() + ".socketFactory.class");
                }

                // A null security value also passes this check, because equalsIgnoreCase(null)
                // returns false.
                if (!"starttls".equalsIgnoreCase(connection.getSecurity())) {
                    // Security.setProperty is process-wide, so this affects SSL socket factory
                    // lookup for every session, not just this one.
                    Security.setProperty("ssl.SocketFactory.provider", MailAdapterSSLSocketFactory.class.getName());

                    if (connection.isVerifyHost()) {
                        Security.setProperty("ssl.SocketFactory.provider.trustAllHosts", "false");
                    } else {
                        // With host verification off, this host is also added to the trust
                        // manager's trusted hosts.
                        Security.setProperty("ssl.SocketFactory.provider.trustAllHosts", "true");
                        MailAdapterTrustManager.trustHost(connection.getHost());
                    }

                    props.setProperty("mail." + connection.getProtocol() + ".socketFactory.class",
                                    MailAdapterSSLSocketFactory.class.getName());
                    // With fallback false, JavaMail does not fall back to a plain socket when the
                    // custom factory fails.
                    props.setProperty("mail." + connection.getProtocol() + ".socketFactory.fallback", "false");
                    props.setProperty("mail." + connection.getProtocol() + ".socketFactory.port",
                                    String.valueOf(connection.getPort()));
                }
            }

            // getInstance, unlike getDefaultInstance, returns a fresh session that is not shared
            // with other callers.
            final Session result = Session.getInstance(props);
            result.setDebug(connection.isDebug());

            logger.log(4, "getSession", "JavaxClient", "RET", "returning new session");

            return result;
        } catch (Exception ex) {
            // The message combines the exception's simple class name and its message, for example
            // "IOException: refused"; it is both logged and used for the BridgeException.
            final String message = ex.getClass().getSimpleName() + ": " + ex.getMessage();
            logger.log(4, "getSession(" + connection.getProtocol() + ")", connection.getProtocol().toUpperCase(),
                            "CONNECTION_FAILED", connection.getKey());
            logger.log(3, ex.getClass().getSimpleName(), connection.getProtocol().toUpperCase(), "SESSION",
                            message + " Stacktrace: " + SerializationHelper.serializeStacktrace(ex));
            throw new BridgeException(message, ex, "SESSION", connection.getProtocol().toUpperCase());
        }
    }
}

package ch.e2e.mailx;

import ch.e2e.bridge.server.Logger;
import ch.e2e.commons.MailClientConstants;
import ch.e2e.commons.ProtocolNotSupportedException;
import ch.e2e.commons.ssl.MailAdapterHostnameVerifierProxy;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

import org.apache.commons.lang3.StringUtils;

/**
 * Contains all information to connect to the mail server.
 */
public class Connection {
    /**
     * One logger shared by all instances. It reports invalid security and exchange-version values
     * at level 3 instead of throwing.
     */
    private static final Logger logger = new Logger();
    private String host;
    private String user;
    private String password;
    private String protocol;
    private int port;
    private String security;
    private boolean verifyHost = true;
    private boolean debug =false;
    private String exchangeVersion = "2010_SP2";
    /**
     * The default applies only to the no-argument constructor and the fields left alone by the
     * others. If it is set to null later, getTimeoutSeconds turns it into 0.
     */
    private Integer timeoutSeconds = 60;
    private ConnectionProxy proxy;

    public String getHost() {
        return host;
    }

    public Connection() {}
    
    /**
     * Constructs a connection
     *
     * @param host Mail host name
     * @param port Mail port
     * @param protocol Mail transfer protocol
     * @param security none, ssl or starttls
     * @param verifyHost Should we verify host or not
     * @param user Login name
     * @param pwd Login password
     */
    public Connection(String host, Integer port, String protocol, String security, boolean verifyHost, String user, String pwd) {
        // A null port leaves the field at 0, which getPort treats as "not set" and replaces with
        // the protocol's usual port. Protocol is stored as given, without the lowercasing and
        // allow-list check of setProtocol.
        this.host = host;
        if (port!=null) {
            this.port = port;
        }
        this.protocol = protocol;
        this.security = security;
        this.verifyHost = verifyHost;
        this.user = user;
        this.password = pwd;
        // This constructor has no debug parameter, yet it turns debug on. Use an overload with a
        // debug argument to get it off.
        this.debug = true;
    }

    /**
     * Constructs a connection (with proxy)
     *
     * @param host Mail host name
     * @param port Mail port
     * @param protocol Mail transfer protocol
     * @param security none, ssl or starttls
     * @param verifyHost Should we verify host or not
     * @param user Login name
     * @param pwd Login password
     * @param proxy Proxy host and port information
     */
    public Connection(String host, Integer port, String protocol, String security, boolean verifyHost, String user, String pwd, ConnectionProxy proxy) {
        this.host = host;
        if (port != null) {
            this.port = port;
        }
        this.protocol = protocol;
        this.security = security;
        this.verifyHost = verifyHost;
        this.user = user;
        this.password = pwd;
        // Debug is forced on here too, as in the constructor without a proxy.
        this.proxy = proxy;
        this.debug = true;
    }

    /**
     * Constructs a connection (w/ debug option)
     *
     * @param host Mail host name
     * @param port Mail port
     * @param protocol Mail transfer protocol
     * @param security none, ssl or starttls
     * @param verifyHost Should we verify host or not
     * @param user Login name
     * @param pwd Login password
     * @param debug debug mode
     */
    public Connection(String host, Integer port, String protocol, String security, boolean verifyHost, String user, String pwd, boolean debug) {
        this.host = host;
        if (port != null) {
            this.port = port;
        }
        this.protocol = protocol;
        this.security = security;
        this.verifyHost = verifyHost;
        this.user = user;
        this.password = pwd;
        this.debug = debug;
    }

    /**
     * Constructs a connection (w/ proxy and w/ debug option)
     *
     * @param host Mail host name
     * @param port Mail port
     * @param protocol Mail transfer protocol
     * @param security none, ssl or starttls
     * @param verifyHost Should we verify host or not
     * @param user Login name
     * @param pwd Login password
     * @param proxy Proxy information
     * @param debug debug mode
     */
    public Connection(String host, Integer port, String protocol, String security, boolean verifyHost, String user, String pwd, ConnectionProxy proxy, boolean debug) {
        this.host = host;
        if (port != null) {
            this.port = port;
        }
        this.protocol = protocol;
        this.security = security;
        this.verifyHost = verifyHost;
        this.user = user;
        this.password = pwd;
        this.proxy = proxy;
        this.debug = debug;
    }

    public void setHost(String host) {
        this.host = host;
    }
    
    /**
     * Returns null unless both user and password are set, so no "anonymous" fallback reaches
     * authentication. The anonymous class reads the fields when it is called, so a later setUser
     * or setPassword changes what it hands out.
     */
    public Authenticator getAuthenticator() {
        Authenticator result=null;
        if (user!=null && password!=null) {
            result = new javax.mail.Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new javax.mail.PasswordAuthentication(user, password);
                }
            };
        }
        return result;
    }

    /**
     * Builds "user-host-protocol-security", writing a missing part as "null". For example, user
     * "u", host "mail.host", protocol "imap" and no security give "u-mail.host-imap-none".
     * Password, port, proxy and timeout are not part of the key, so connections that differ only
     * in those produce the same key.
     */
    public String getKey() {
        String key="";
        if (getUser()==null) {
            key+="null-";
        } else {
            key+= getUser()+"-";
        }
        if (getHost()==null) {
            key+="null-";
        } else {
            key+=getHost()+"-";
        }
        if (getProtocol()==null) {
            key+="null-";
        } else {
            key+=getProtocol()+"-";
        }
        if (getSecurity()==null) {
            // getSecurity never returns null, so this branch is not taken in practice.
            key+="null";
        } else {
            key+=getSecurity();
        }

        return key;
    }
    
    @Override
    public String toString() {
        return getKey();
    }
    
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        // Never returns null, but getAuthenticator reads the field directly and skips
        // authentication when it is null.
        return password != null ? password : "anonymous";
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Accepts null. Anything else is lowercased before the allow-list check, so "IMAP" is stored
     * as "imap". Unknown protocols throw ProtocolNotSupportedException and leave the old value in
     * place.
     */
    public void setProtocol(String protocol) {
        if (protocol != null) {
            protocol = protocol.toLowerCase();
            if (!MailClientConstants.ALLOWED_PROTOCOLS.contains(protocol)) {
                throw new ProtocolNotSupportedException(protocol, MailClientConstants.ALLOWED_PROTOCOLS);
            }
        }
        this.protocol = protocol;
    }

    /**
     * Returns port number<br />
     * If not defined, tries to guess port from other parts of connection details
     * @return port number
     */
    public int getPort() {
        // A stored port above 0 is returned unchanged. Otherwise the port comes from security and
        // protocol: imap with ssl gives 993, smtp with starttls gives 587, and pop3 with none
        // gives 110. If no branch matches the protocol, the stored value (0 or negative) comes
        // back. Protocol must be non-null whenever the port is unset.
        int result=port;
        String security=getSecurity();
        if (result<=0) {
            if (security.equalsIgnoreCase("none")) {
                if (protocol.equalsIgnoreCase("pop3")) {
                    result = MailClientConstants.DEFAULT_PORT_POP3;
                } else if (protocol.equalsIgnoreCase("pop3s")) {
                    result = MailClientConstants.DEFAULT_PORT_POP3_SSL;
                } else if (protocol.equalsIgnoreCase("imap")) {
                    result = MailClientConstants.DEFAULT_PORT_IMAP;
                } else if (protocol.equalsIgnoreCase("imaps")) {
                    result = MailClientConstants.DEFAULT_PORT_IMAP_SSL;
                } else if (protocol.equalsIgnoreCase("smtp")) {
                    result = MailClientConstants.DEFAULT_PORT_SMTP;
                } else if (protocol.equalsIgnoreCase("smtps")) {
                    result = MailClientConstants.DEFAULT_PORT_SMTP_SSL;
                }
            } else
            if (security.equalsIgnoreCase("starttls")) {
                if (protocol.equalsIgnoreCase("pop3") || protocol.equalsIgnoreCase("pop3s")) {
                    result = MailClientConstants.DEFAULT_PORT_POP3_STARTTLS;
                } else if (protocol.equalsIgnoreCase("imap") || protocol.equalsIgnoreCase("imaps")) {
                    result = MailClientConstants.DEFAULT_PORT_IMAP_STARTTLS;
                } else if (protocol.equalsIgnoreCase("smtp") || protocol.equalsIgnoreCase("smtps")) {
                    result = MailClientConstants.DEFAULT_PORT_SMTP_STARTTLS;
                }
            } else
            if (security.equalsIgnoreCase("ssl") || protocol.equalsIgnoreCase("smtps")) {
                if (protocol.equalsIgnoreCase("pop3") || protocol.equalsIgnoreCase("pop3s")) {
                    result = MailClientConstants.DEFAULT_PORT_POP3_SSL;
                } else if (protocol.equalsIgnoreCase("imap") || protocol.equalsIgnoreCase("imaps")) {
                    result = MailClientConstants.DEFAULT_PORT_IMAP_SSL;
                } else if (protocol.equalsIgnoreCase("smtp") || protocol.equalsIgnoreCase("smtps")) {
                    result = MailClientConstants.DEFAULT_PORT_SMTP_SSL;
                }
            }
        }
        return result;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * getSecurity normalises first, so an invalid or null security counts as not STARTTLS.
     */
    public boolean isStartTls() {
        return (getSecurity().equalsIgnoreCase("starttls"));
    }

    /**
     * The implicit-TLS protocols (smtps, imaps, pop3s) count as secure even when security is
     * "none". Protocol must be non-null.
     */
    public boolean isSecure() {
        return (isStartTls() || getSecurity().equalsIgnoreCase("ssl")
                || protocol.equalsIgnoreCase("smtps")
                || protocol.equalsIgnoreCase("imaps")
                || protocol.equalsIgnoreCase("pop3s"));
    }

    /**
     * Normalises the field itself: null or any value other than none, ssl or starttls is replaced
     * by "none". An invalid value is therefore logged only on the first call. Valid values keep
     * their original case, which is why callers compare ignoring case.
     */
    public String getSecurity() {
        if (security == null) {
            security = "none";
        } else if (!security.equalsIgnoreCase("none")
                && !security.equalsIgnoreCase("ssl")
                && !security.equalsIgnoreCase("starttls")) {
            logger.log(3L, "MailConnection", "Security", "INVALID",
                    "security = '" + security + "' is not allowed. " +
                    "Possible values are '" + "none" + "', '" + "starttls" + "' and '" + "ssl" +
                    "'. Using default value '" + "none" + "'.");
            security = "none";
        }
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * An unknown version, including null if the set rejects it, is logged and replaced by
     * "2010_SP2" instead of throwing.
     */
    public void setExchangeVersion(String exchangeVersion) {
        if (!MailClientConstants.ALLOWED_EXCHANGE_VERSIONS.contains(exchangeVersion)) {
            logger.log(3L, "MailConnection", "ExchangeVersion", "INVALID",
                    "exchangeVersion = '" + exchangeVersion + "' is not allowed. " +
                    "Possible values are " + StringUtils.join(MailClientConstants.ALLOWED_EXCHANGE_VERSIONS, ", ") +
                    ". Will use " + "2010_SP2");
            this.exchangeVersion = "2010_SP2";
        } else {
            this.exchangeVersion = exchangeVersion;
        }
    }
    
    public String getExchangeVersion() {
        return exchangeVersion;
    }
    
    public boolean isVerifyHost() {
        return verifyHost;
    }

    /**
     * Set verification of the certificate host names
     * @param verifyHost true = hostnames must match, false = hostname does not matter
     */
    public void setVerifyHost(boolean verifyHost) {
        // Also changes the shared hostname verifier through a static call, so the setting is not
        // limited to this instance. The constructors set only the field and leave the verifier as
        // it is.
        this.verifyHost = verifyHost;
        MailAdapterHostnameVerifierProxy.setVerifyHostnames(verifyHost);
    }

    /**
     * Returns the timeout in seconds, 0 if none is set
     * @return timeout in seconds
     */
    public Integer getTimeoutSeconds() {
        // Stores 0 back into the field, so later calls return 0 rather than null.
        if (timeoutSeconds==null) {
            timeoutSeconds=0;
        }
        return timeoutSeconds;
    }

    /**
     * Sets the timeout value
     * @param timeoutSeconds timeout in seconds
     */
    public void setTimeoutSeconds(Integer timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public ConnectionProxy getProxy() {
        return proxy;
    }

    /**
     * sets ConnectionProxy
     * @param proxy proxy information
     */
    public void setProxy(ConnectionProxy proxy) {
        this.proxy = proxy;
    }
}

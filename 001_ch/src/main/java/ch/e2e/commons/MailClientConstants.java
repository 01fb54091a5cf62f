package ch.e2e.commons;

import java.util.Arrays;
import java.util.List;

public final class MailClientConstants {

    //Allowed or implemented Protocols
    /**
     * exchange protocol
     */
    public static final String PROTOCOL_EXCHANGE = "exchange";
    /**
     * office365 protocol
     */
    public static final String PROTOCOL_OFFICE365 = "office365";
    /**
     * imap protocol
     */
    public static final String PROTOCOL_IMAP = "imap";
    /**
     * imaps protocol, security is ssl, already encrypted on socket level
     */
    public static final String PROTOCOL_IMAPS = "imaps";
    /**
     * pop3 protocol
     */
    public static final String PROTOCOL_POP3 = "pop3";
    /**
     * pop3s protocol, security is ssl, already encrypted on socket level
     */
    public static final String PROTOCOL_POP3S = "pop3s";
    /**
     * smtp protocol
     */
    public static final String PROTOCOL_SMTP = "smtp";
    /**
     * smtps protocol, security is ssl / starttls
     */
    public static final String PROTOCOL_SMTPS = "smtps";

    /**
     * no security, non encrypted protocol
     */
    public static final String SECURITY_NONE = "none";
    /**
     * starttls security
     */
    public static final String SECURITY_STARTTLS = "starttls";
    /**
     * ssl security
     */
    public static final String SECURITY_SSL = "ssl";

    public static final int DEFAULT_PORT_POP3 = 110;
    public static final int DEFAULT_PORT_POP3_STARTTLS = 110;
    public static final int DEFAULT_PORT_POP3_SSL = 995;

    public static final int DEFAULT_PORT_IMAP = 143;
    public static final int DEFAULT_PORT_IMAP_STARTTLS = 143;
    public static final int DEFAULT_PORT_IMAP_SSL = 993;

    public static final int DEFAULT_PORT_SMTP = 25;
    public static final int DEFAULT_PORT_SMTP_STARTTLS = 587;
    public static final int DEFAULT_PORT_SMTP_SSL = 465;

    public static final String EXCHANGE_VERSION_2007_SP1 = "2007_SP1";
    public static final String EXCHANGE_VERSION_2010 = "2010";
    public static final String EXCHANGE_VERSION_2010_SP1 = "2010_SP1";
    public static final String EXCHANGE_VERSION_2010_SP2 = "2010_SP2";

    //Collections
    /**
     * List of protocols which are implemented by the mailclient.
     */
    public static final List<String> ALLOWED_PROTOCOLS = Arrays.asList(
            PROTOCOL_POP3, PROTOCOL_POP3S, PROTOCOL_IMAP, PROTOCOL_IMAPS, PROTOCOL_SMTP, PROTOCOL_SMTPS, PROTOCOL_EXCHANGE, PROTOCOL_OFFICE365
    );
    /**
     * List of securities which are implemented by the mailclient.
     */
    public static final List<String> ALLOWED_SECURITY = Arrays.asList(
            SECURITY_NONE, SECURITY_SSL, SECURITY_STARTTLS
    );
    /**
     * List of sending protocols, which are implemented. used for checking the input
     */
    public static final List<String> ALLOWED_SENDING_PROTOCOLS = Arrays.asList(
            PROTOCOL_SMTP, PROTOCOL_SMTPS, PROTOCOL_EXCHANGE, PROTOCOL_OFFICE365
    );
    /**
     * List of receiving protocols, which are implemented. used for checking the input
     */
    public static final List<String> ALLOWED_RECEIVING_PROTOCOLS = Arrays.asList(
            PROTOCOL_EXCHANGE, PROTOCOL_POP3, PROTOCOL_POP3S, PROTOCOL_IMAP, PROTOCOL_IMAPS, PROTOCOL_OFFICE365
    );
    public static final List<String> ALLOWED_EXCHANGE_VERSIONS = Arrays.asList(
            EXCHANGE_VERSION_2007_SP1, EXCHANGE_VERSION_2010, EXCHANGE_VERSION_2010_SP1, EXCHANGE_VERSION_2010_SP2
    );
    // proxy settings
    public static final String PROXY_TYPE_HTTP = "HTTP";
    public static final String PROXY_TYPE_SOCKS5 = "SOCKS5";

    private MailClientConstants() {}
}

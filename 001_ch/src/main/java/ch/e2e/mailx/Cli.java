/*
 * Picocli parses the command line into the annotated fields and then runs call(), which applies
 * the keystore settings, warns about proxy use and dispatches on the chosen action to a static
 * JavaMailAdapter method. The assemble methods build a Connection, ReadFlags, Filter or Mail from
 * those fields whenever an action needs one. getProtocol and getSecurity turn the enum options
 * into the lowercase strings that the Connection setters take. Received mails and folder names go
 * to standard output, and warnings go to standard error.
 */
package ch.e2e.mailx;

import ch.e2e.commons.ssl.MailAdapterTrustManager;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * The required marker '*' flags mandatory options in the usage help, and mixinStandardHelpOptions
 * adds the help and version options.
 */
@Command(name = "java -jar libJavaMailCli.jar"
        , requiredOptionMarker = '*'
        , showDefaultValues = true
        , sortOptions = false
        , mixinStandardHelpOptions = true
        , version = "libJavaMail 2.6.0"
        , description = "Offers (some of) the java mail adapter's functionality as command line interface")
public class Cli implements Callable<Void> {

    @Option(names = {"-H", "--host"}, required = true, description = "mail host")
    private String host;

    /**
     * When the option is omitted the port stays 0, and that 0 is passed unchanged into the
     * Connection.
     */
    @Option(names = "--port", description = "e.g. 25, standard ports are derived from the protocol")
    private int port;

    /**
     * Picocli converts the option text to an enum constant by its name, so values are written in
     * lowercase as declared in CliProtocol.
     */
    @Option(names = {"-p", "--protocol"}, required = true, description = "mail server protocol: [pop3, pop3s, imap, imaps, smtp, smtps, exchange, office365]")
    private CliProtocol protocol;

    @Option(names = {"-s", "--security"}, required = true, description = "security: [none, ssl, starttls]")
    private CliSecurity security = CliSecurity.none;

    @Option(names = {"-U", "--user"}, description = "mail server user name")
    private String user = null;

    @Option(names = {"-P", "--pwd"}, description = "mail server user password")
    private String pwd = null;

    @Option(names = {"-a", "--action"}, description = "action to perform: [connect, send, receive, listfolders]")
    private CliAction action = CliAction.connect;

    @Option(names = {"-f", "--folder"}, description = "mail folder to read from")
    private String folder = null;

    @Option(names = {"-m", "--maxitems"}, description = "max items to retrieve")
    private int maxitems = 1;

    @Option(names = {"-u", "--unread"}, description = "retrieve unread items only (default false)")
    private boolean unread = false;

    /**
     * Picocli's built-in Date converter reads the yyyy-MM-dd form, so the result is midnight of
     * that day in the default time zone.
     */
    @Option(names = "--fromDate", description = "retrieve items received at or after date (yyyy-MM-dd) ")
    private Date fromDate = null;

    @Option(names = "--toDate", description = "retrieve items received up until date (yyyy-MM-dd)")
    private Date toDate = null;

    /**
     * Each occurrence of --to appends one element to this array, which stays null if the option
     * never appears.
     */
    @Option(names = "--to", description = "recipient(s) when sending, use this option multiple times to add recipients")
    private String[] recipients = null;

    @Option(names = "--sender", description = "sender when sending")
    private String sender = null;

    @Option(names = "--nodebug", description = "disable debug output")
    private boolean nodebug = false;

    @Option(names = "--verify", description = "verify host (default false)")
    private boolean verify = false;

    @Option(names = "--keystore", description = "e.g. /opt/myKeyStore.jks")
    private String keystore;

    @Option(names = "--keystorepwd", description = "keystore password")
    private String keystorePwd = null;

    /**
     * This is a boxed Integer so that an absent option stays null and reaches
     * Connection.setTimeoutSeconds as null.
     */
    @Option(names = "--timeout", description = "timeout in seconds")
    private Integer timeout = null;

    @Option(names = "--proxyHost", description = "proxy host (for exchange and office365 only!)")
    private String proxyHost = null;

    /**
     * The default of 80 takes effect only when --proxyHost is also given, because no proxy is
     * built otherwise.
     */
    @Option(names = "--proxyPort", description = "proxy port")
    private Integer proxyPort = 80;

    @Option(names = "--proxyUserName", description = "proxy user name")
    private String proxyUser = null;

    @Option(names = "--proxyUserPwd", description = "proxy user password")
    private String proxyPwd = null;

    @Option(names = "--proxyUserDomain", description = "proxy user windows domain if applicable")
    private String proxyDomain = null;

    /**
     * CommandLine.call parses the arguments, reports usage errors and help on System.err, and then
     * invokes call().
     */
    public static void main(String[] args) {
        CommandLine.call(new Cli(), System.err, args);
    }

    @Override
    public Void call() {

        // Both the keystore path and its password must be present, and supplying only one of them
        // leaves the trust manager unchanged.
        if (keystore != null && keystorePwd != null) {
            MailAdapterTrustManager.setKeyStore(keystore);
            MailAdapterTrustManager.setPassword(keystorePwd);
        }
        // This is only a warning: assembleConnection still attaches the proxy for every protocol.
        if (proxyHost != null) {
            if (protocol != CliProtocol.exchange && protocol != CliProtocol.office365) {
                System.err.println("proxy settings are evaluated for exchange and office365 only");
            }
        }

        // Each case builds a fresh Connection from the current fields before calling the adapter.
        switch (action) {
            case connect: {
                JavaMailAdapter.testConnection(assembleConnection());
                break;
            }
            case send: {
                JavaMailAdapter.sendMessage(assembleConnection(), assembleMail());
                break;
            }
            case receive: {
                // The folder may be null, while the filter object is always non-null even when no
                // date or unread option was given.
                ReceivedMail[] received = JavaMailAdapter.readMessages(assembleConnection(), assembleReadFlags(), this.folder, assembleConstraints());
                for (ReceivedMail mail : received) {
                    System.out.println(mail.toString());
                }
                break;
            }
            case listfolders: {
                // Passing null as the root asks the adapter to list folders from the mailbox root.
                String[] folders = JavaMailAdapter.listFolders(assembleConnection(), null);
                for (String folder : folders) {
                    System.out.println(folder);
                }
                break;
            }
        }
        return null;

    }

    /**
     * Attachments are always requested, the embedded-mail flag is left unset, and maxitems
     * defaults to 1.
     */
    private ReadFlags assembleReadFlags() {
        ReadFlags flags = new ReadFlags();
        flags.setMaxResultCount(maxitems);
        flags.setWithAttachments(true);
        return flags;
    }

    private Filter assembleConstraints() {
        Filter constraints = new Filter();
        if (fromDate != null) {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(fromDate);
            constraints.setFromTimestamp(cal);
        }
        if (toDate != null) {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(toDate);
            constraints.setToTimestamp(cal);
        }
        // The unread constraint is always set explicitly, false unless --unread is given.
        constraints.setUnreadOnly(unread);
        return constraints;
    }

    /**
     * Subject and body text are fixed, so only recipients and sender come from the options, and
     * the sender may be null.
     */
    private Mail assembleMail() {
        Mail mail = new Mail();
        mail.setPlainTextContent("Hello from JavaMailAdapter");
        if (recipients != null) {
            for (String recipient : recipients) {
                mail.addToRecipient(recipient);
            }
        }
        mail.setSubject("Test Mail from JavaMailAdapter");
        mail.setSender(sender);
        return mail;
    }

    /**
     * Debug output is on by default and only turned off by --nodebug.
     */
    private Connection assembleConnection() {
        Connection conn = new Connection();
        conn.setDebug(!nodebug);
        conn.setHost(host);
        conn.setPort(port);
        conn.setProtocol(getProtocol());
        conn.setSecurity(getSecurity());
        conn.setTimeoutSeconds(timeout);
        conn.setUser(user);
        conn.setPassword(pwd);
        conn.setVerifyHost(verify);
        if (proxyHost != null) {
            ConnectionProxy proxy = new ConnectionProxy();
            proxy.setHost(proxyHost);
            proxy.setPort(proxyPort);
            proxy.setUser(proxyUser);
            proxy.setPassword(proxyPwd);
            proxy.setDomain(proxyDomain);
            conn.setProxy(proxy);
        }
        return conn;
    }

    /**
     * Each CliProtocol constant maps to its own name as a string.
     */
    private String getProtocol() {
        switch(protocol) {
            case exchange: return "exchange";
            case office365: return "office365";
            case imap: return "imap";
            case pop3: return "pop3";
            case pop3s: return "pop3s";
            case smtp: return "smtp";
            case imaps: return "imaps";
            case smtps: return "smtps";
            default: return "bogus";
        }
    }

    /**
     * The none constant falls through to the default and yields "none".
     */
    private String getSecurity() {
        switch(security) {
            case ssl: return "ssl";
            case starttls: return "starttls";
            default: return "none";
        }
    }
}

/*
 * Defines the catalogue of mail error signatures, each holding a domain, a code and a
 * human-readable description, which MailException.create turns into the domain and code of a
 * thrown exception. Every predefined entry uses the domain JMAIL, and the codes run from 01 to 21
 * in declaration order. Only the three SECURITY entries are public; the others are package-private
 * and are meant for the clients in this package. The class is also a plain mutable bean with a
 * no-argument constructor and setters. Because the constants are shared instances, a setter called
 * on one of them changes what every later exception built from it carries.
 */
package ch.e2e.mailx;

/**
 * Class for MailException signatures.
 *
 */
public class MailExceptionSignature {
    /**
     * Codes are strings so that the leading zero survives; in the fallback form this entry yields
     * JMAIL:01.
     */
    static final MailExceptionSignature NET_CONNECTION = new MailExceptionSignature(
            "JMAIL",
            "01",
            "the connection to host cannot be established");

    static final MailExceptionSignature SEND_ATTNOCONTENT = new MailExceptionSignature(
            "JMAIL",
            "02",
            "a to-be-sent-attachment has no content");

    static final MailExceptionSignature SEND_ATTNOFILENAME = new MailExceptionSignature(
            "JMAIL",
            "03",
            "a binary to-be-sent-attachment has no filename");

    static final MailExceptionSignature SEND_ADDRESS = new MailExceptionSignature(
            "JMAIL",
            "04",
            "at least one recipient or the sender has an invalid address");

    static final MailExceptionSignature SEND_NO_SUCH_PROVIDER = new MailExceptionSignature(
            "JMAIL",
            "05",
            "the connected host does not provide the requested protocol");

    static final MailExceptionSignature SEND_GENERAL = new MailExceptionSignature(
            "JMAIL",
            "06",
            "general uncaught exception while sending");

    static final MailExceptionSignature CLIENT_NOOP = new MailExceptionSignature(
            "JMAIL",
            "07",
            "a generically defined operation is not implemented for a specific protocol");

    static final MailExceptionSignature CLIENT_PROTOCOL = new MailExceptionSignature(
            "JMAIL",
            "08",
            "connection specifies an unknown/unsupported protocol");

    static final MailExceptionSignature FOLDER_PATH = new MailExceptionSignature(
            "JMAIL",
            "09",
            "a specific folder cannot be found or is not supported");

    static final MailExceptionSignature ATTRIBUTE_INVALID = new MailExceptionSignature(
            "JMAIL",
            "10",
            "a requested attribute of messages is not supported (exchange only)");

    static final MailExceptionSignature RETRIEVE_LIST = new MailExceptionSignature(
            "JMAIL",
            "11",
            "message cannot be retrieved (exchange only)");

    static final MailExceptionSignature RETRIEVE_CONVERT = new MailExceptionSignature(
            "JMAIL",
            "12",
            "native message cannot be concerted to Mail class");

    static final MailExceptionSignature RETRIEVE_RAW = new MailExceptionSignature(
            "JMAIL",
            "13",
            "raw message content is not available");

    static final MailExceptionSignature RETRIEVE_GENERAL = new MailExceptionSignature(
            "JMAIL",
            "14",
            "general uncaught exception while retrieving");

    static final MailExceptionSignature RETRIEVE_MESSAGING = new MailExceptionSignature(
            "JMAIL",
            "15",
            "messaging exception while retrieving attached nested messages");

    static final MailExceptionSignature DELETE_GENERAL = new MailExceptionSignature(
            "JMAIL",
            "16",
            "general uncaught exception while deleting");

    static final MailExceptionSignature MESSAGE_NOTFOUND = new MailExceptionSignature(
            "JMAIL",
            "17",
            "a message cannot be found by its ID");

    static final MailExceptionSignature MOVE_GENERAL = new MailExceptionSignature(
            "JMAIL",
            "18",
            "general uncaught exception while moving");

    /**
     * From here on the constants are public, so code outside this package can raise signature,
     * keystore and PGP key failures with them.
     */
    public static final MailExceptionSignature SECURITY_SIGNATURE = new MailExceptionSignature(
            "JMAIL",
            "19",
            "signature of signed content could not be verified");

    public static final MailExceptionSignature SECURITY_KEYSTORE = new MailExceptionSignature(
            "JMAIL",
            "20",
            "the specified keystore could not be loaded");

    public static final MailExceptionSignature SECURITY_PGPPUBKEYS = new MailExceptionSignature(
            "JMAIL",
            "21",
            "PGP public key ring cannot be loaded");

    /**
     * MailException.create reads only domain and code; description is not used there and serves as
     * explanatory text.
     */
    private String domain;
    private String code;
    private String description;

    /**
     * Leaves all three fields null; passed to create without domain constructors, such a signature
     * yields the code null:null.
     */
    public MailExceptionSignature() {
    }

    /**
     * Values are stored as given with no checks, so nothing prevents two signatures from sharing a
     * domain and code.
     */
    public MailExceptionSignature(final String domain,
                                  final String code,
                                  final String description) {
        this.domain = domain;
        this.code = code;
        this.description = description;
    }

    public String getDomain() {
        return this.domain;
    }

    /**
     * Mutates in place; applied to one of the static constants it affects every caller using that
     * constant.
     */
    public void setDomain(final String domain) {
        this.domain = domain;
    }

    public String getCode() {
        return code;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }
}

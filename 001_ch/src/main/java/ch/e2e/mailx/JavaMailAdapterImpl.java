/*
 * Routes every mail operation to a protocol-specific client chosen from the connection's protocol
 * string. The clients are cached in a static map keyed by the connection key. The first call for a
 * key builds the client: Exchange or Office 365, POP3, IMAP or SMTP, each in plain or secure form.
 * Later calls with the same key reuse that client without looking at the protocol again. Two
 * further methods only pass a trust key store and a PGP key ring file to shared static helpers.
 */
package ch.e2e.mailx;

import ch.e2e.commons.MailClientConstants;
import ch.e2e.commons.ssl.MailAdapterTrustManager;
import ch.e2e.mailx.crypto.SignedContentExtractor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class JavaMailAdapterImpl {
    /**
     * Lives for the whole process and is keyed only by connection.getKey(); nothing in this class
     * removes an entry.
     */
    private static final Map<String, AbstractMailClient> CLIENTS = new HashMap<>();

    /**
     * Matching is exact and case-sensitive, so "IMAP" or "Imaps" yields UNKNOWN; a null protocol
     * string makes the switch throw NullPointerException.
     */
    private static Protocol getProtocol(Connection connection) {
        switch (connection.getProtocol()) {
        case "pop3":
            return Protocol.POP3;
        case "pop3s":
            return Protocol.POP3S;
        case "imap":
            return Protocol.IMAP;
        case "imaps":
            return Protocol.IMAPS;
        case "smtp":
            return Protocol.SMTP;
        case "smtps":
            return Protocol.SMTPS;
        case "exchange":
            return Protocol.EXCHANGE;
        case "office365":
            // Both "exchange" and "office365" end up on ExchangeClient in getClient.
            return Protocol.OFFICE356;
        default:
            return Protocol.UNKNOWN;
        }
    }

    /**
     * The first call for a key fixes the client type. For example, key "a" first seen with "imaps"
     * stores an IMAPClient, and a later connection with key "a" and "pop3" still gets that
     * IMAPClient.
     */
    private static AbstractMailClient getClient(final Connection connection) {
        final String clientKey = connection.getKey();
        if (!CLIENTS.containsKey(clientKey)) {
            final Protocol protocol = getProtocol(connection);
            AbstractMailClient newClient;
            switch (protocol) {
            case EXCHANGE:
            case OFFICE356:
                newClient = new ExchangeClient(connection);
                break;
            case POP3:
            case POP3S:
                newClient = new POP3Client(connection);
                break;
            case IMAP:
            case IMAPS:
                newClient = new IMAPClient(connection);
                break;
            case SMTP:
            case SMTPS:
                newClient = new SMTPClient(connection);
                break;
            // UNKNOWN lands here and throws before anything is cached, so a later call with the
            // same key tries again.
            default:
                throw MailException.create("unsupported protocol '" + connection.getProtocol()
                                + "', but must be one of "
                                + StringUtils.join(new List[]{MailClientConstants.ALLOWED_PROTOCOLS}),
                                MailExceptionSignature.CLIENT_PROTOCOL);
            }
            // The client is stored only after its constructor returns, so a throwing constructor
            // leaves no entry.
            CLIENTS.put(clientKey, newClient);
            return newClient;
        } else {
            return CLIENTS.get(clientKey);
        }
    }

    /**
     * Each operation from here on goes through getClient, so any of them can build the client on
     * first use or fail with the unsupported-protocol MailException.
     */
    static void moveMessage(final Connection connection, final ReceivedMail mail, final String targetFolderPath)
                    throws MailException {
        getClient(connection).moveMessage(mail, targetFolderPath);
    }

    static void deleteMessage(final Connection connection, final ReceivedMail mail) throws MailException {
        getClient(connection).deleteMessage(mail);
    }

    static void deleteMessages(final Connection connection, final ReceivedMail[] mail) throws MailException {
        getClient(connection).deleteMessages(mail);
    }
    
    static void deleteMessages(final Connection connection, final Filter filter, final String folderPath) throws MailException {
        getClient(connection).deleteMessages(filter, folderPath);
    }

    static ReceivedMail[] readMessages(final Connection connection, final ReadFlags flags, final String folderPath)
                    throws MailException {
        return getClient(connection).readMessages(flags, folderPath);
    }

    static ReceivedMail[] readMessages(final Connection connection, final ReadFlags flags, final Filter filter,
                    final String folderPath) throws MailException {
        return getClient(connection).readMessages(flags, filter, folderPath);
    }

    static void sendMessage(final Connection connection, final Mail mail) throws MailException {
        getClient(connection).sendMessage(mail);
    }

    static boolean testConnection(final Connection connection) throws MailException {
        return getClient(connection).testConnection();
    }

    static String[] listFolders(final Connection connection, final String folder) throws MailException {
        final List<String> folders = getClient(connection).listFolders(folder);
        // The zero-length array only supplies the element type; toArray allocates one of the right
        // size.
        return folders.toArray(new String[0]);
    }

    static void createFolder(final Connection connection, final String folderPath) throws MailException {
        getClient(connection).createFolder(folderPath);
    }

    static boolean existsFolder(final Connection connection, final String folderPath) throws MailException {
        return getClient(connection).existsFolder(folderPath);
    }

    static void deleteFolder(final Connection connection, final String folderPath) throws MailException {
        getClient(connection).deleteFolder(folderPath);
    }

    /**
     * Both values go into static state on MailAdapterTrustManager, so they apply beyond any single
     * connection.
     */
    static void loadServerCertificateStore(final String keyStoreFile, final String keyStorePassword) {
        MailAdapterTrustManager.setKeyStore(keyStoreFile);
        MailAdapterTrustManager.setPassword(keyStorePassword);
    }

    static void loadPgpPublicKeyRing(final String fileName) {
        SignedContentExtractor.loadKeys(fileName);
    }
}

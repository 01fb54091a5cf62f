package ch.e2e.mailx;

/**
 * JavaMailAdapter is the static entry point for mail operations
 */
public class JavaMailAdapter {

    /**
     * Loads a keystore with server certificates to be trusted.
     *
     * @param keyStoreFile file path to the keystore which provides the server certificate to be trusted
     * @param keyStorePassword password for the keystore
     */
    public static void loadServerCertificateStore(String keyStoreFile, String keyStorePassword) {
        // Every method is a static pass-through to JavaMailAdapterImpl; this class keeps no state
        // of its own.
        JavaMailAdapterImpl.loadServerCertificateStore(keyStoreFile, keyStorePassword);
    }

    /**
     * Load PgpPublicKeyRing
     * @param fileName file name
     */
    public static void loadPgpPublicKeyRing(String fileName) {
        JavaMailAdapterImpl.loadPgpPublicKeyRing(fileName);
    }

    /**
     * moveMessage moves a message to the given folder
     *
     *
     * @param con Connection
     * @param mail mail
     * @param targetFolderPath folder where the given message should be moved.
     * @throws MailException errors
     */
    public static void moveMessage(Connection con, ReceivedMail mail, String targetFolderPath) throws MailException {
        JavaMailAdapterImpl.moveMessage(con, mail, targetFolderPath);
    }

    /**
     * deleteMessage deletes a message from the given folder
     *
     * @param con Connection
     * @throws MailException errors
     */
    public static void deleteMessage(Connection con, ReceivedMail mail) throws MailException {
        JavaMailAdapterImpl.deleteMessage(con, mail);
    }

    /**
     * deleteMessages deletes a set of messages in one batch operation
     *
     * @param con Connection
     * @throws MailException errors
     */
    public static void deleteMessages(Connection con, ReceivedMail[] mail) throws MailException {
        // Deletes the given received mails in one call rather than one call per mail.
        JavaMailAdapterImpl.deleteMessages(con, mail);
    }

    /**
     * deleteMessages deletes the messages matching the filter
     *
     * @param con Connection
     * @throws MailException errors
     */
    public static void deleteMessages(Connection con, Filter filter, String folderPath) throws MailException {
        JavaMailAdapterImpl.deleteMessages(con, filter, folderPath);
    }
    
    /**
     * reads mails
     * @param con Connection object
     * @param flags read flags
     * @param folderPath folder to read from
     * @return Received mails
     * @throws MailException errors
     */
    public static ReceivedMail[] readMessages(Connection con, ReadFlags flags, String folderPath) throws MailException {
        return JavaMailAdapterImpl.readMessages(con, flags, folderPath);
    }

    /**
     * reads mails with the applied filter
     * @param con Connection object
     * @param flags read flags
     * @param folderPath folder to read from
     * @param filter filter settings
     * @return received mails
     * @throws MailException errors   
     */
    public static ReceivedMail[] readMessages(Connection con, ReadFlags flags, String folderPath, Filter filter) throws MailException {
        // JavaMailAdapterImpl takes filter before folderPath, the reverse of this method's
        // parameters.
        return JavaMailAdapterImpl.readMessages(con, flags, filter, folderPath);
    }
    
    /**
     * sends a Mail
     * @param con Connection object
     * @param mail Mail to be sent
     * @throws MailException errors
     */
    public static void sendMessage(Connection con, Mail mail) throws MailException {
        JavaMailAdapterImpl.sendMessage(con, mail);
    }
    
    /**
     * test a connection to a mail server
     * @param con all connection properties to mail server like username, password, protocol and so on...
     * @return true or if something fails MailException
     * @throws MailException errors
     */
    public static boolean testConnection(Connection con) throws MailException {
        return JavaMailAdapterImpl.testConnection(con);
    }

    /**
     * Gets the list of folders available to the user who owns the current connection.
     * If the folder argument is given, then it is interpreted as top folder of the
     * operation. Otherwise the configured inbox is to be considered as working directory
     * for the method.
     * @param connection connection to the mail server
     * @param folder argument that indicates top level folder to use
     * @return list of folder names
     * @throws MailException errors
     */
    public static String[] listFolders(Connection connection, String folder) throws MailException {
        // IMAPClient prefixes each name with the given folder plus "/". A null folder lists below
        // the inbox without a prefix.
        return JavaMailAdapterImpl.listFolders(connection, folder);
    }

    /**
     * Creates a folder. If it is already there nothing is done to avoid error.
     * Any path defined which doesn't exist will be created as well.
     * Multiple path parts are treated as nested folders.
     * @param connection connection to the mail server
     * @param folderPath folder to be created
     * @throws MailException errors
     *
     */
    public static void createFolder(Connection connection, String folderPath) throws MailException {
        // In IMAPClient, a leading "/" starts at the root folder, otherwise at the inbox. A null
        // path throws.
        JavaMailAdapterImpl.createFolder(connection, folderPath);
    }

    /**
     * Checks whether a folder already exists.
     * @param connection Connection object
     * @param folderPath path to folder that must be verified
     * @return true if exists, false if not
     * @throws MailException errors
     */
    public static boolean existsFolder(Connection connection, String folderPath) throws MailException {
        // In IMAPClient, a path matching several folders also reports false.
        return JavaMailAdapterImpl.existsFolder(connection, folderPath);
    }

    /**
     * Deletes a folder from a mailbox. If it doesn't exist, an error is thrown.
     * @param connection connection to the mail server
     * @param folder folder to be deleted
     * @throws MailException errors
     */
    public static void deleteFolder(Connection connection, String folder) throws MailException {
        // IMAPClient deletes recursively, including subfolders and their contents.
        JavaMailAdapterImpl.deleteFolder(connection, folder);
    }
}

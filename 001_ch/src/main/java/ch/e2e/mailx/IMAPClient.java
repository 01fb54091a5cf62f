/*
 * Resolves slash-separated IMAP folder paths and uses them to list, create, delete and check
 * folders, fetch messages with an optional filter, and move a message between folders. The
 * constructor lists the default folder's children once, keeping the root and the child named inbox
 * in any letter case. After that, paths starting with "/" resolve from the root and all other
 * paths from that inbox, and each lookup first asserts that the store is still connected. Folder
 * failures are rethrown as MailException with the FOLDER_PATH signature, while any failure inside
 * a move is reported as MOVE_GENERAL.
 */
package ch.e2e.mailx;

import com.sun.mail.imap.IMAPFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.search.MessageIDTerm;

import org.apache.commons.lang3.StringUtils;

public class IMAPClient extends JavaxReceiveClient {
    private final List<String> topLevelFolderNames = new ArrayList<>();
    private Folder inbox = null;
    private Folder root;

    IMAPClient(Connection connection) {
        super(connection);
        try {
            root = getDefaultFolder();
            // The list is read only once, so folders created later never appear in
            // topLevelFolderNames, which feeds only the missing-inbox error text. If several
            // children match "inbox" ignoring case, the last one listed wins.
            for (Folder folder : root.list()) {
                if ("inbox".equalsIgnoreCase(folder.getName())) {
                    inbox = folder;
                }
                topLevelFolderNames.add(folder.getName());
            }
        } catch (MessagingException ex) {
            throw MailException.create("cannot access root folder list", MailExceptionSignature.FOLDER_PATH);
        }
    }

    @Override
    boolean isReceivedBeforeDate(Message msg, Date comparedTo) throws MessagingException {
        // Uses the server's received date, not the sent date; the comparison is strict, so a
        // message received exactly at comparedTo is neither before nor after it.
        return msg.getReceivedDate().before(comparedTo);
    }
    @Override
    boolean isReceivedAfterDate(Message msg, Date comparedTo) throws MessagingException {
        return msg.getReceivedDate().after(comparedTo);
    }

    private Folder getRootFolder() {
        if (root != null) {
            assertStoreConnected();
            return root;
        }
        throw MailException.create("couldn't initialize root folder", MailExceptionSignature.FOLDER_PATH);
    }

    private Folder getInboxFolder() {
        if (inbox != null) {
            assertStoreConnected();
            return inbox;
        }
        // The error lists the top-level names so the caller can give an explicit root path
        // instead, such as "/INBOX".
        throw MailException.create("no default 'inbox' folder found, please specify folder " +
                "(top level folders are: " + StringUtils.join(topLevelFolderNames, ", ") + ")", MailExceptionSignature.FOLDER_PATH);
    }

    @Override
    Folder getFolder(String folderPath) {
        // Example: null or "" gives the inbox, "/" gives the root, "/Archive/2020" looks up
        // "Archive/2020" under the root, and "Work/Sub" looks up "Work/Sub" under the inbox.
        // StringUtils.split drops empty tokens, so "Work//Sub" is treated as "Work/Sub".
        if ((folderPath == null) || (folderPath.equals(""))) {
            return getInboxFolder();
        } else if (folderPath.equals("/")) {
            return getRootFolder();
        } else if (folderPath.startsWith("/")) {
            return findFolder(getRootFolder(), Arrays.asList(StringUtils.split(folderPath.substring(1), "/")));
        } else {
            return findFolder(getInboxFolder(), Arrays.asList(StringUtils.split(folderPath, "/")));
        }
    }

    @Override
    protected List<String> listFolders(String folderPath) throws MailException {
        // The prefix makes the returned names reusable as paths: "Work" and "Work/" both yield
        // entries like "Work/Sub" and "Work/Sub/Deep". A null or empty path (the inbox) yields
        // unprefixed names.
        try {
            String prefix = "";
            if (!isNullOrEmpty(folderPath)) {
                prefix = folderPath.endsWith("/") ? folderPath : folderPath + "/";
            }
            Folder folder = getFolder(folderPath);
            if (folder == null) {
                throw MailException.create("folder '" + folderPath + "' not found", MailExceptionSignature.FOLDER_PATH);
            }
            return listFolders(folder, prefix);
        } catch (MessagingException ex) {
            throw MailException.create("cannot retrieve list of Inbox subfolders", MailExceptionSignature.FOLDER_PATH);
        }
    }

    /**
     * Walks the tree depth-first with one server list call per folder, adding each folder's name
     * before its descendants. For example, with prefix "" this yields "A", "A/B", "A/B/C", "D".
     */
    protected List<String> listFolders(Folder rootFolder, String prefix) throws MessagingException {
        Folder[] allFolders = rootFolder.list();
        List<String> result = new ArrayList<>();
        for (Folder folder : allFolders) {
            result.add(prefix + folder.getName());
            result.addAll(listFolders(folder, prefix + folder.getName() + "/"));
        }
        return result;
    }

    protected Folder findFolder(Folder parentFolder, List<String> pathNames) throws MailException {
        try {
            // The names are joined into a single list pattern relative to the parent folder. Any
            // count other than exactly one match, including zero, gives null, which callers treat
            // as not found.
            Folder[] resultSet = parentFolder.list(
                    pathNames.stream().map(Object::toString).collect(Collectors.joining("/","",""))
            );
            if ((resultSet == null) || (resultSet.length != 1)) {
                return null;
            } else {
                return resultSet[0];
            }
        } catch (MessagingException ex) {
            throw MailException.create("cannot list subfolders of " + parentFolder.getFullName(), MailExceptionSignature.FOLDER_PATH);
        }
    }

    @Override
    protected void deleteFolder(String folder) throws MailException {
        try {
            Folder found = getFolder(folder);
            if (found == null) {
                throw MailException.create("folder '" + folder + "' not found", MailExceptionSignature.FOLDER_PATH);
            }
            // The true argument makes the delete also remove the folder's subfolders.
            found.delete(true);
        } catch (MessagingException ex) {
            throw MailException.create("cannot initialise parent folder", MailExceptionSignature.FOLDER_PATH);
        }
    }

    @Override
    protected boolean existsFolder(String folderPath) throws MailException {
        // Returns false for a missing path, but for a null or empty path it checks the inbox,
        // which throws instead of returning false when there is no inbox.
        Folder found = getFolder(folderPath);
        return (found != null);
    }

    @Override
    protected void createFolder(String folderPath) throws MailException {
        if (folderPath == null) {
            throw MailException.create("folderPath must not be null", MailExceptionSignature.FOLDER_PATH);
        } else {
            Folder parent;
            if (folderPath.startsWith("/")) {
                parent = getRootFolder();
            } else {
                parent = getInboxFolder();
            }
            // The whole path is split, including its leading slash; empty tokens are dropped, so
            // "/A/B" becomes [A, B] under the root, while "/" alone gives an empty list and
            // creates nothing.
            List<String> pathNames = Arrays.asList(StringUtils.split(folderPath, "/"));
            internalCreateFolder(parent, pathNames);
        }
    }

    /**
     * Takes one name at a time, reusing a segment that already exists and creating a missing one,
     * then recurses on the rest of the list. For "Work/2024" where Work exists, it descends into
     * Work, creates 2024 beneath it, then stops on the empty list. This is why creating an
     * existing path does nothing.
     */
    protected void internalCreateFolder(Folder parentFolder, List<String> pathNames) throws MailException {
        try {
            if (pathNames.size() == 0) {
                return;
            }
            Folder foundChild = findFolder(parentFolder, pathNames.subList(0, 1));
            if (foundChild != null) {
                internalCreateFolder(foundChild, pathNames.subList(1, pathNames.size()));
            } else {
                Folder createdFolder = parentFolder.getFolder(pathNames.get(0));
                // The new folder is created able to hold both messages and subfolders, so later
                // segments can be nested beneath it.
                boolean created = createdFolder.create(Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS);
                if (!created) {
                    throw MailException.create("cannot create subfolder '" + pathNames.get(0) + "' beneath '" + parentFolder.getFullName() + "'", MailExceptionSignature.FOLDER_PATH);
                }
                internalCreateFolder(createdFolder, pathNames.subList(1, pathNames.size()));
            }
        } catch (MessagingException ex) {
            throw MailException.create("cannot create subfolder '" + pathNames.get(0) + "' beneath '" + parentFolder.getFullName() + "'", MailExceptionSignature.FOLDER_PATH);
        }
    }

    @Override
    Message[] getMessages(Folder folder, Filter filter) throws MessagingException {
        if (filter != null) {
            logger.log(5L, "IMAPClient","getMessages", "query","searching folder");
            // With a filter, the folder's search method filters by the term built from it; without
            // one, every message is returned.
            return folder.search(constructSearchTerm(filter));
        } else {
            logger.log(5L, "IMAPClient","getMessages", "poll","polling folder");
            return folder.getMessages();
        }
    }

    @Override
    protected void moveMessage(ReceivedMail message, String targetFolder) throws MailException {
        IMAPFolder fromFolder = null;
        IMAPFolder toFolder = null;
        try {
            try {
                fromFolder = (IMAPFolder) getFolder(message.getFolder());
                fromFolder.open(Folder.READ_WRITE);
            } catch (MessagingException ex) {
                throw MailException.create("cannot open folder '" + message.getFolder() + "' for read/write", MailExceptionSignature.FOLDER_PATH);
            }
            try {
                toFolder = (IMAPFolder) getFolder(targetFolder);
                toFolder.open(Folder.READ_WRITE);
            } catch (MessagingException ex) {
                throw MailException.create("cannot open folder '" + targetFolder + "' for read/write", MailExceptionSignature.FOLDER_PATH);
            }
            // Finds the message by its Message-ID header, so every message in the source folder
            // that carries the same ID is moved together.
            Message[] messages = fromFolder.search(new MessageIDTerm(message.getId()));
            if ((messages == null) || (messages.length == 0)) {
                throw MailException.create("message not found in folder '" + message.getFolder() + "', cannot move to '" + targetFolder + "'", MailExceptionSignature.MESSAGE_NOTFOUND);
            }
            fromFolder.moveMessages(messages, toFolder);
            // Closing with true expunges the source folder, so the moved originals are removed
            // from it.
            fromFolder.close(true);
            toFolder.close();
        } catch (Exception ex) {
            // On any failure, whichever folder is still open is closed and close errors are
            // ignored, so the rethrown MOVE_GENERAL error keeps the original exception's class
            // name and message.
            try { if ((fromFolder != null) && (fromFolder.isOpen())) fromFolder.close(); } catch (Exception e) {}
            try { if ((toFolder != null) && (toFolder.isOpen())) toFolder.close(); } catch (Exception e) {}
            throw MailException.create(ex.getClass().getSimpleName() + ": " + ex.getMessage(), MailExceptionSignature.MOVE_GENERAL);
        }
    }
}

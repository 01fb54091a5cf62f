package ch.e2e.mailx;

import ch.e2e.bridge.server.Logger;
import ch.e2e.mailx.crypto.SignedContentExtractionResult;
import ch.e2e.mailx.crypto.SignedContentExtractor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.mail.util.MimeMessageParser;

/**
 * Abstract base class for mail clients
 */
abstract class AbstractMailClient {

    static final Logger logger = new Logger();

    /**
     * Determines whether a string is null or empty
     * @param s string to test
     * @return true if string is null or empty
     */
    static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Prevents loops over null lists
     *
     * @param iterable iterable to check for null
     * @return iterable or empty list
     */
    static <T> Iterable<T> safeIterable(Iterable<T> iterable) {
        // Returns the given iterable itself rather than a copy, and a shared empty list for null.
        if (iterable == null) {
            return Collections.emptyList();
        }
        return iterable;
    }

    /**
     * reads the given input stream and returns (binary) content
     *
     * @param is input stream with content
     * @return content
     * @throws java.io.IOException upon read error
     */
    protected static byte[] getContent(InputStream is) throws IOException {
        // Reads the whole stream into memory one byte at a time. The buffered wrapper keeps each
        // read() cheap. The given stream is not closed here.
        int ch;

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        BufferedInputStream isReader = new BufferedInputStream(is);
        BufferedOutputStream osWriter = new BufferedOutputStream(os);

        while ((ch = isReader.read()) != -1) {
            osWriter.write(ch);
        }

        // The flush must come before toByteArray, or bytes still held in the BufferedOutputStream
        // would be missing from the result.
        osWriter.flush();
        byte[] result = os.toByteArray();
        osWriter.close();

        return result;
    }

    /**
     * Copies content and closes both streams
     *
     * @param from input stream
     * @param to   output stream
     * @throws java.io.IOException upon read/write error
     */
    protected static void copy(InputStream from, OutputStream to) throws IOException {
        // A fresh 100000-byte buffer is allocated on every call.
        final int BUFF_SIZE = 100000;
        final byte[] buffer = new byte[BUFF_SIZE];
        try {
            while (true) {
                int amountRead = from.read(buffer);
                if (amountRead == -1) {
                    break;
                }
                to.write(buffer, 0, amountRead);
            }
        } finally {
            // Both streams are closed even when reading or writing fails. Exceptions from close
            // are swallowed, so only the original read/write exception reaches the caller.
            try {
                from.close();
                to.close();
            } catch (Exception ignored) {
                // ignored
            }
        }
    }

    /**
     * Strips MIME parameters, e.g. "text/plain; charset=UTF-8" gives "text/plain". Surrounding
     * blanks are not trimmed, and a null argument throws NullPointerException.
     */
    private static String getBaseMimeType(String fullMimeType) {
        int pos = fullMimeType.indexOf(';');
        if (pos >= 0) {
            return fullMimeType.substring(0, pos);
        }
        return fullMimeType;
    }

    /**
     * Assembles an embedded mail
     *
     * @param mimeContent MIME content as input stream (for mail construction from bodypart)
     * @param protocol    processing protocol to append entries to
     * @return embedded mail
     * @throws MailException upon processing problem
     */
    static ReceivedMail getEmbeddedMail(InputStream mimeContent, List<String> protocol) throws MailException {

        // Parses a message/rfc822 body with a null session. Every message and attachment found is
        // appended to the same protocol list, depth first.
        ReceivedMail mail = new ReceivedMail();

        try {
            MimeMessage mimeMessage = new MimeMessage(null, mimeContent);
            protocol.add("embedded message '" + mimeMessage.getMessageID() + " : " + mimeMessage.getSubject() + "'");
            // use apache commons parser to parse content
            MimeMessageParser parser = new MimeMessageParser(mimeMessage);
            parser.parse();

            mail.setSubject(parser.getSubject());

            // HTML is preferred: plain text is stored only when there is no HTML part, so at most
            // one of the two is set.
            if (parser.hasHtmlContent()) {
                mail.setHtmlTextContent(parser.getHtmlContent());
            } else if (parser.hasPlainContent()) {
                mail.setPlainTextContent(parser.getPlainContent());
            }
            mail.setSender(parser.getFrom());
            mail.setToRecipients(parser.getTo().stream().map(Address::toString).collect(Collectors.toList()));
            mail.setCcRecipients(parser.getCc().stream().map(Address::toString).collect(Collectors.toList()));
            mail.setBccRecipients(parser.getBcc().stream().map(Address::toString).collect(Collectors.toList()));
            mail.setId(mimeMessage.getMessageID());
            if (parser.hasAttachments()) {
                List<DataSource> attachmentList = parser.getAttachmentList();
                for (DataSource attachment : attachmentList) {
                    protocol.add("embedded message attachment '" + attachment.getContentType() + " : " + attachment.getName() + "'");
                    // Exact comparison: a content type that carries parameters does not match and
                    // is stored as an ordinary attachment.
                    if (attachment.getContentType().equals("message/rfc822")) {
                        // Recursive call for nested mails, sharing the caller's protocol list.
                        mail.addEmbeddedMail(getEmbeddedMail(attachment.getInputStream(), protocol));
                    } else {
                        Attachment att = new Attachment();
                        att.setFilename(attachment.getName());
                        att.setMimeType(attachment.getContentType());
                        att.setBinaryContent(getContent(attachment.getInputStream()));
                        mail.addAttachment(att);
                    }
                }
            }
        } catch (MessagingException ex) {
            throw MailException.create("Messaging Exception: " + ex.getMessage(), MailExceptionSignature.RETRIEVE_MESSAGING);
        } catch (Exception ex) {
            throw MailException.create(ex.getClass().getSimpleName() + ": " + ex.getMessage(), MailExceptionSignature.RETRIEVE_GENERAL);
        }
        return mail;
    }

    /**
     * Reads (iterates over) multipart content and stores it
     *
     * @param mail     received mail
     * @param content  content as MIME multi-part
     * @param rdFlags  read flags, use these to decide what to read
     * @throws Exception upon read error
     */
    protected void readContent(ReceivedMail mail, Multipart content, ReadFlags rdFlags) throws Exception {

        // Walks the parts in order. Multipart and signed parts recurse into this method with the
        // same mail, so nested content accumulates on one ReceivedMail.
        int length = content.getCount();
        for (int i = 0; i < length; ++i) {
            BodyPart bodyPart = content.getBodyPart(i);
            logger.log(5L, "readContent", "BodyPart", "Content-Type", bodyPart.getContentType());
            // A text part with a file name is an attachment, read further below.
            if (bodyPart.isMimeType("text/plain") && bodyPart.getFileName() == null) {
                mail.setPlainTextContent((String) bodyPart.getContent());
                mail.getReceiveStatus().getProtocol().add("setting string content");
                logger.log(5L, "readContent", "BodyPart", "READ", "string content");
            } else if (bodyPart.isMimeType("text/html") && bodyPart.getFileName() == null) {
                mail.setHtmlTextContent((String) bodyPart.getContent());
                mail.getReceiveStatus().getProtocol().add("setting html content");
                logger.log(5L, "readContent", "BodyPart", "READ", "html content");
            } else if (bodyPart.isMimeType("message/rfc822")) {
                // Null flags count as false. When both embedded mails and attachments are
                // requested, an rfc822 part is read as an embedded mail, not as an attachment.
                if (rdFlags.getWithEmbeddedMails() != null && rdFlags.getWithEmbeddedMails()) {
                    mail.getReceiveStatus().getProtocol().add("reading embedded mail " + bodyPart.getFileName());
                    mail.addEmbeddedMail(getEmbeddedMail(bodyPart.getInputStream(), mail.getReceiveStatus().getProtocol()));
                    logger.log(5L, "readContent", "BodyPart", "READ", "embedded mails");
                } else if (rdFlags.getWithAttachments() != null && rdFlags.getWithAttachments()) {
                    mail.getReceiveStatus().getProtocol().add("reading embedded mail as attachment " + bodyPart.getFileName());
                    mail.getAttachments().add(readAttachment(bodyPart));
                } else {
                    mail.getReceiveStatus().getProtocol().add("ignoring embedded mail " + bodyPart.getFileName());
                }
            } else if (bodyPart.isMimeType("multipart/signed")) {
                mail.getReceiveStatus().getProtocol().add("reading signed content");
                logger.log(5L, "readContent", "BodyPart", "READ", "multipart/signed");
                readSignedMultipartContent(mail, (MimeMultipart) bodyPart.getContent(), rdFlags);
            } else if (bodyPart.isMimeType("multipart/*")) {
                mail.getReceiveStatus().getProtocol().add("reading multipart content");
                logger.log(5L, "readContent", "BodyPart", "READ", "multipart");
                readContent(mail, (Multipart) bodyPart.getContent(), rdFlags);
            } else if (bodyPart.getFileName() != null) {
                // it's an attachment
                if (rdFlags.getWithAttachments() != null && rdFlags.getWithAttachments()) {
                    logger.log(5L, "readContent", "BodyPart", "READ", "attachment " + bodyPart.getFileName());
                    mail.getReceiveStatus().getProtocol().add("reading attachment " + bodyPart.getFileName());
                    mail.getAttachments().add(readAttachment(bodyPart));
                }
            } else {
                // still trying to set string or html content
                if (bodyPart.getContent() instanceof String) {
                    if (bodyPart.getContentType() != null && bodyPart.isMimeType("text/html")) {
                        mail.setHtmlTextContent((String) bodyPart.getContent());
                        mail.getReceiveStatus().getProtocol().add("setting html content");
                        logger.log(5L, "readContent", "BodyPart", "READ", "html content");
                    } else {
                        mail.setPlainTextContent((String) bodyPart.getContent());
                        mail.getReceiveStatus().getProtocol().add("setting string content");
                        logger.log(5L, "readContent", "BodyPart", "READ", "string content");
                    }
                } else if (bodyPart.getContent() instanceof Multipart) {
                    mail.getReceiveStatus().getProtocol().add("reading multipart content");
                    logger.log(5L, "readContent", "BodyPart", "READ", "multipart");
                    readContent(mail, (Multipart) bodyPart.getContent(), rdFlags);
                }
                // whatever else it is we couldn't handle
            }
        }
    }

    void readSignedMultipartContent(ReceivedMail mail, Multipart content, ReadFlags rdFlags) throws Exception {
        mail.getReceiveStatus().getProtocol().add("reading signed multipart content");
        logger.log(5L, "readSignedMultipartContent", "BodyPart", "READ", "multipart/signed");

        SignedContentExtractionResult result = SignedContentExtractor.extractSignedMultipartData((MimeMultipart) content, rdFlags.getVerifySignatures());

        // The mail is marked signed only after extraction returned. The extracted inner content is
        // then read with the same flags, so nested parts are handled recursively. A single signed
        // part is read as the only part of a multipart.
        mail.setSigned(true);
        mail.setSignatureVerificationResult(result.getVerificationResult());
        readContent(mail, result.getContent() instanceof Multipart ? (Multipart) result.getContent()
                : new MimeMultipart(content.getBodyPart(0)), rdFlags);
    }

    void readEncryptedMultipartContent(ReceivedMail mail, Multipart content, ReadFlags rdFlags) {
        // The encrypted parts are not read. The receive status is set to failed with an error
        // message, so callers see this mail as not successfully received.
        mail.setEncrypted(true);
        mail.getReceiveStatus().getProtocol().add("reading encrypted multipart content");
        mail.getReceiveStatus().setSuccess(false);
        mail.getReceiveStatus().setErrorMessage("reading encrypted multipart content not yet supported");
        logger.log(5L, "readEncryptedMultipartContent", "BodyPart", "READ", "multipart/encrypted");
    }

    static Attachment readAttachment(BodyPart bodyPart) throws IOException, MessagingException {
        Attachment attachment = new Attachment();
        String fileName = bodyPart.getFileName();
        // MimeUtility.decodeText turns RFC 2047 encoded words in the file name into plain text. A
        // part without a file name, such as an embedded mail, keeps a null file name.
        attachment.setFilename(fileName != null ? MimeUtility.decodeText(fileName) : null);
        // The stored MIME type is the full content type, parameters included. copy closes the
        // part's stream after reading.
        if (bodyPart.getContent() instanceof InputStream) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            AbstractMailClient.copy((InputStream) bodyPart.getContent(), content);
            attachment.setBinaryContent(content.toByteArray());
            attachment.setBinary(true);
            attachment.setMimeType(bodyPart.getContentType());
        } else if (bodyPart.getContent() instanceof String) {
            attachment.setStringContent((String) bodyPart.getContent());
            attachment.setBinary(false);
            attachment.setMimeType(bodyPart.getContentType());
        } else {
            // Content that is neither a stream nor a String is taken from the raw part stream and
            // stored as binary.
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            AbstractMailClient.copy(bodyPart.getInputStream(), content);
            attachment.setBinaryContent(content.toByteArray());
            attachment.setBinary(true);
            attachment.setMimeType(bodyPart.getContentType());
        }
        return attachment;
    }

    /**
     * Lists folders available in mailbox
     *
     * @param rootFolder root folder, if null the mailbox root folder is used
     * @return list of folders as full-qualified pathes, e.g. Posteingang/subfolder
     */
    protected List<String> listFolders(String rootFolder) throws MailException {
        // Default for every operation below: a subclass overrides what it supports, and calling
        // anything else throws with CLIENT_NOOP.
        throw MailException.create("subclasses must implement listFolders()", MailExceptionSignature.CLIENT_NOOP);
    }

    /**
     * create folder in root folder
     *
     * @param folder simple folder name, e.g. SomeFolder
     */
    protected void createFolder(String folder) throws MailException {
        throw MailException.create("subclasses must implement findOrCreateSubFolder()", MailExceptionSignature.CLIENT_NOOP);
    }

    /**
     * true if specified subfolder exists, false otherwise
     *
     * @param fullQualifiedFolderName name of subfolder in format /somefolder/anotherfolder
     * @return true if requested subfolder exists already
     */
    protected boolean existsFolder(String fullQualifiedFolderName) throws MailException {
        throw MailException.create("subclasses must implement existsSubFolder()", MailExceptionSignature.CLIENT_NOOP);
    }

    protected void deleteFolder(String fullQualifiedFolderName) throws MailException {
        throw MailException.create("subclasses must implement existsSubFolder()", MailExceptionSignature.CLIENT_NOOP);
    }

    /**
     * deletes message from it's containing folder
     *
     * @param message mail with id set
     */
    protected void deleteMessage(ReceivedMail message) throws MailException {
        throw MailException.create("subclasses must implement deleteMessage()", MailExceptionSignature.CLIENT_NOOP);
    }


    /**
     * deletes messages from their containing folder
     *
     * @param messages mails with id set
     */
    protected void deleteMessages(ReceivedMail[] messages) throws MailException {
        throw MailException.create("subclasses must implement deleteMessage()", MailExceptionSignature.CLIENT_NOOP);
    }

    /**
     * deletes messages in given folder matching the filter constraints
     *
     * @param filter constraints to match, e.g. received before or after date
     * @param folder fully qualified folder name, e.g. /INBOX/SomeSubFolder
     */
    protected void deleteMessages(Filter filter, String folder) throws MailException {
        throw MailException.create("subclasses must implement deleteMessages()", MailExceptionSignature.CLIENT_NOOP);
    }

    /**
     * reads/retrieves all messages in given folder
     *
     * @param rdFlags read flags
     * @param folder  folder to read from, null for inbox
     * @return list of read mails
     */
    protected ReceivedMail[] readMessages(ReadFlags rdFlags, String folder) throws MailException {
        throw MailException.create("subclasses must implement readMessages()", MailExceptionSignature.CLIENT_NOOP);
    }

    /**
     * Read mails from mailbox server
     * @param readFlags read flags
     * @param constraints filter constraints, not required for read of folder
     * @param folder fully qualified folder name, e.g. /INBOX/SomeSubFolder
     * @return mail(s) from inbox
     */
    protected ReceivedMail[] readMessages(ReadFlags readFlags, Filter constraints, String folder) throws MailException {
        throw MailException.create("subclasses must implement readMessages()", MailExceptionSignature.CLIENT_NOOP);
    }

    /**
     * Send mail over smtp
     * @param mail mail to send
     */
    protected void sendMessage(Mail mail) throws MailException {
        throw MailException.create("subclasses must implement sendMessage()", MailExceptionSignature.CLIENT_NOOP);
    }

    /**
     * Tests mail connection
     * @return true when success
     * @throws MailException upon failure
     */
    protected boolean testConnection() throws MailException {
        throw MailException.create("subclasses must implement testConnection()", MailExceptionSignature.CLIENT_NOOP);
    }

    /**
     * moves message from current to target folder
     *
     * @param message    message to move
     * @param fullQualifiedFolderName fully qualified folder name, e.g. /INBOX/SomeSubFolder
     */
    protected void moveMessage(ReceivedMail message, String fullQualifiedFolderName) throws MailException {
        throw MailException.create("subclasses must implement moveMessage()", MailExceptionSignature.CLIENT_NOOP);
    }
}

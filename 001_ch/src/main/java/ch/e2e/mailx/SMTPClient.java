package ch.e2e.mailx;

import ch.e2e.commons.ByteArrayDataSource;
import ch.e2e.commons.helper.SerializationHelper;

import com.sun.mail.smtp.SMTPTransport;

import java.util.Date;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.mail.util.IDNEmailAddressConverter;

public class SMTPClient extends JavaxClient {

    private final Connection connection;
    private final SMTPTransport transport;
    private final Session session;

    /**
     * creates a new SMTPClient with a transport for the SMTP server specified
     * with connection parameter. The transport is connected on first use.
     *
     * @param con
     * @throws MailException
     */
    public SMTPClient(Connection con) throws MailException {
        this.connection = con;
        this.session = getSession(connection);
        try {
            this.transport = (SMTPTransport) session.getTransport(connection.getProtocol());
        } catch (NoSuchProviderException ex) {
            throw MailException.create("error initializing SMTP transport, " + ex.getMessage(), ex, MailExceptionSignature.SEND_NO_SUCH_PROVIDER);
        }
    }

    @Override
    protected boolean testConnection() throws MailException {
        return getSMTPTransport().isConnected();
    }

    /**
     * returns the SMTP transport, connecting it first if it is not connected.
     *
     * @return connected transport
     * @throws MailException
     */
    private SMTPTransport getSMTPTransport() throws MailException {
        // open connection  
        if (!transport.isConnected()) {
            logger.log(4L, "getSMTPTransport(" + connection.getProtocol() + ")", "SMTPClient", "CONNECTING", connection.getKey());
            Authenticator authenticator = connection.getAuthenticator();

            // connect to SMTP server
            try {
                transport.setStartTLS(connection.isStartTls());
                if (authenticator != null) {
                    transport.connect(connection.getHost(), connection.getPort(), connection.getUser(), connection.getPassword());
                } else {
                    transport.connect(connection.getHost(), connection.getPort(), null, null);
                }
                return transport;
            } catch (MessagingException ex) {
                String message = ex.getClass().getSimpleName() + ": " + ex.getMessage();
                logger.log(4L, "getSMTPTransport(" + connection.getProtocol() + ")", connection.getProtocol().toUpperCase(), "CONNECTION_FAILED", connection.getKey());
                logger.log(3L, ex.getClass().getSimpleName(), connection.getProtocol().toUpperCase(), "TRANSPORT", message + " Stacktrace: " + SerializationHelper.serializeStacktrace(ex));
                throw MailException.create(message, ex, MailExceptionSignature.NET_CONNECTION);
            }
        }
        return transport;
    }

    /**
     * CONSIDER: move to Mail
     *
     * @param mail mail containing the recipients
     * @param msg MimeMessage to set recipients on
     * @throws MessagingException
     */
    private static void setRecipients(
            Mail mail,
            MimeMessage msg)
            throws MessagingException {

        msg.setRecipients(Message.RecipientType.TO,
                getAddressesForRecipients(mail.getToRecipients()));

        msg.setRecipients(Message.RecipientType.CC,
                getAddressesForRecipients(mail.getCcRecipients()));

        msg.setRecipients(Message.RecipientType.BCC,
                getAddressesForRecipients(mail.getBccRecipients()));
    }

    /**
     * CONSIDER: move to Mail
     *
     * @param rcpts list of address strings
     * @return array of Address objects
     * @throws AddressException
     */
    private static Address[] getAddressesForRecipients(
            List<String> rcpts)
            throws AddressException {
        final int length = rcpts.size();
        final Address[] result = new Address[length];

        for (int i = 0; i < length; i++) {

            result[i] = createInternetAddress(rcpts.get(i));
        }

        return result;
    }

    private static InternetAddress createInternetAddress(String addr) throws AddressException {
        return new InternetAddress(new IDNEmailAddressConverter().toASCII(addr));
    }

    /**
     * CONSIDER: move to Mail
     *
     * copies text content from the mail to the multipart.
     * If just plain text or html content is set, the multi part will contain
     * just one element. If both text and html are set, the multi part will
     * contain an 'alternative' multi part.
     *
     * @param mail
     * @param multipart
     * @throws MessagingException
     */
    private static void appendContent(
            Mail mail,
            Multipart multipart)
            throws MessagingException {
        MimeBodyPart text = new MimeBodyPart();
        MimeBodyPart html = new MimeBodyPart();
        if (mail.getHtmlTextContent() != null && mail.getPlainTextContent() != null) {
            MimeBodyPart wrap = new MimeBodyPart();

            html.setContent(mail.getHtmlTextContent(), "text/html");
            text.setText(mail.getPlainTextContent());
            MimeMultipart cover = new MimeMultipart("alternative");
            // the last alternative is the preferred one
            cover.addBodyPart(text);
            cover.addBodyPart(html);
            wrap.setContent(cover);
            multipart.addBodyPart(wrap);
        } else if (mail.getHtmlTextContent() != null) {
            html.setContent(mail.getHtmlTextContent(), "text/html");
            multipart.addBodyPart(html);
        } else if (mail.getPlainTextContent() != null) {
            text.setText(mail.getPlainTextContent());
            multipart.addBodyPart(text);
        } else {
            text.setText("no content");
            multipart.addBodyPart(text);
        }
    }

    /**
     * CONSIDER: move to Mail
     *
     * @param mail mail containing attachments.
     * Each binary attachment needs to have a filename and content as byte
     * array. For each non binary attachment a string content needs to be set.
     * @param multipart MimeMultipart to append attachments to
     * @throws MessagingException
     */
    private static void appendAttachments(
            Mail mail,
            MimeMultipart multipart)
            throws MessagingException {
        if (mail.getAttachments() != null) {
            for (Attachment attachment : mail.getAttachments()) {
                if (!attachment.isEmpty()) {
                    MimeBodyPart body = new MimeBodyPart();

                    if (attachment.isBinary()) {
                        String filename = attachment.getFilename() != null ? attachment.getFilename() : "null";
                        if (attachment.getBinaryContent() == null) {
                            logger.log(3L, "Attachment", "SMTPClient", "NULBINATT", "mail contains binary attachment without content");
                            throw MailException.create("mail contains binary attachment without content: " + filename, MailExceptionSignature.SEND_ATTNOCONTENT);
                        }
                        if (attachment.getFilename() == null) {
                            logger.log(3L, "Attachment", "SMTPClient", "FILENAME", "mail contains binary attachment without filename");
                            throw MailException.create("mail contains binary attachment without filename", MailExceptionSignature.SEND_ATTNOFILENAME);
                        }
                        body.setDataHandler(new DataHandler(
                                new ByteArrayDataSource(attachment.getBinaryContent(),
                                        attachment.getMimeType(),
                                        attachment.getFilename())));
                        body.setFileName(attachment.getFilename());
                    } else if (attachment.getStringContent() != null) {
                        body.setFileName(attachment.getFilename());
                        body.setText(attachment.getStringContent());
                    } else {
                        logger.log(3L, "Attachment", "SMTPClient", "NULTXTATT", "mail contains non-binary attachment without string content");
                        throw MailException.create("mail contains non-binary attachment without string content", MailExceptionSignature.SEND_ATTNOCONTENT);
                    }
                    if (attachment.getContentId() != null) {
                        body.setHeader("Content-ID", attachment.getContentId());
                    }
                    if (attachment.isInline()) {
                        body.setDisposition("inline");
                        multipart.setSubType("related");
                    }
                    multipart.addBodyPart(body);
                }
            }
        }
    }

    /**
     * creates a message based on input data and sends it.
     *
     * @param mail mail to send
     * @throws MailException
     */
    @Override
    protected void sendMessage(Mail mail)
            throws MailException {
        try {
            SMTPTransport transport = getSMTPTransport();

            logger.log(4L, "sendMessage(" + connection.getProtocol() + ")", "SMTPClient", "SEND_START", mail.getLogString());

            MimeMessage msg = new MimeMessage(session);
            MimeMultipart multipart = new MimeMultipart();

            // set sender
            if (mail.getSender() != null && !mail.getSender().isEmpty()) {
                msg.setFrom(createInternetAddress(mail.getSender()));
            }
            // set all recipients
            setRecipients(mail, msg);
            // set subject
            msg.setSubject(mail.getSubject());
            // set date
            msg.setSentDate(new Date());
            // extract message and data and add to multipart
            appendContent(mail, multipart);
            // extract attachments and add to multipart
            appendAttachments(mail, multipart);
            // add multipart to MimeMessage
            msg.setContent(multipart);
            // send message          
            transport.sendMessage(msg, msg.getAllRecipients());
            logger.log(4L, "sendMessage(" + connection.getProtocol() + ")", "SMTPClient", "SEND_OK", mail.getLogString());

        } catch (NoSuchProviderException ex) {
            final String message = ex.getMessage();
            logger.log(4L, "sendMessage(" + connection.getProtocol() + ")", "SMTPClient", "SEND_FAILED", mail.getLogString());
            logger.log(3L, ex.getClass().getSimpleName(), "SMTPClient", "EXC", message + " Stacktrace: " + SerializationHelper.serializeStacktrace(ex));
            throw MailException.create(message, ex, MailExceptionSignature.SEND_NO_SUCH_PROVIDER);
        } catch (AddressException ex) {
            final String message = ex.getMessage();
            logger.log(4L, "sendMessage(" + connection.getProtocol() + ")", "SMTPClient", "SEND_FAILED", mail.getLogString());
            logger.log(3L, ex.getClass().getSimpleName(), "SMTPClient", "EXC", message + " Stacktrace: " + SerializationHelper.serializeStacktrace(ex));

            throw MailException.create(message, ex, MailExceptionSignature.SEND_ADDRESS);
        } catch (MessagingException ex) {
            final String message = ex.getMessage();
            logger.log(4L, "sendMessage(" + connection.getProtocol() + ")", "SMTPClient", "SEND_FAILED", mail.getLogString());
            logger.log(3L, ex.getClass().getSimpleName(), "SMTPClient", "EXC", message + " Stacktrace: " + SerializationHelper.serializeStacktrace(ex));

            throw MailException.create(message, ex, MailExceptionSignature.SEND_GENERAL);
        }
    }
}

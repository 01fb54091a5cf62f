/*
 * Runs JavaMailAdapter's read path against an in-process GreenMail server that offers SMTP, POP3
 * and IMAP for one user. Before each test, two raw mails are appended over IMAP: INVOICE, unread,
 * then HELLO, already read. Their order is therefore fixed, and tests pick results by index. The
 * helpers flags and subjects build a ReadFlags and a Filter, call readMessages and reduce the
 * result to subjects, so each assertion shows which mails a criterion kept. Other tests append or
 * send more mails, then check parsed content, headers, raw text, the count limit, marking,
 * deletion and the error codes.
 */
package ch.e2e.mailx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.e2e.bridge.server.BridgeException;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The rules reads rest on: each Filter criterion, searched on the IMAP server and filtered in the
 * POP3 client, each ReadFlags option, and the error paths.
 */
class ReadRulesTest {

    /**
     * The count checks below rely on the server holding only the mails that fillInbox and the test
     * itself put in.
     */
    @RegisterExtension
    static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP_POP3_IMAP)
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("rules@localhost", "rules", "secret"));

    /**
     * Multipart/mixed with a plain text part and a base64 application/pdf attachment named
     * invoice.pdf; its date falls before day 10, so only the to-timestamp filter keeps it.
     */
    static final String INVOICE = "Received: from mx by localhost; Tue, 1 Dec 2026 10:00:00 +0000\r\n"
            + "Date: Tue, 1 Dec 2026 10:00:00 +0000\r\nFrom: alice@localhost\r\nTo: rules@localhost\r\n"
            + "Subject: Invoice 42\r\nMessage-ID: <m1@localhost>\r\nMIME-Version: 1.0\r\n"
            + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
            + "--b1\r\nContent-Type: text/plain\r\n\r\nplain text\r\n"
            + "--b1\r\nContent-Type: application/pdf; name=invoice.pdf\r\nContent-Disposition: attachment; filename=invoice.pdf\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\nJVBERi0=\r\n--b1--\r\n";
    /**
     * A single text/html part with no plain text; its sender is the only one outside localhost,
     * and its date falls after day 10.
     */
    static final String HELLO = "Received: from mx by localhost; Tue, 15 Dec 2026 10:00:00 +0000\r\n"
            + "Date: Tue, 15 Dec 2026 10:00:00 +0000\r\nFrom: carol@example.com\r\nTo: rules@localhost\r\n"
            + "Subject: Hello there\r\nMessage-ID: <m2@localhost>\r\nMIME-Version: 1.0\r\nContent-Type: text/html\r\n\r\n<p>hi</p>\r\n";
    /**
     * Nests a multipart/alternative inside multipart/mixed, followed by an XML attachment and an
     * attached message/rfc822 mail, to exercise alternative text, text attachments and embedded
     * mails.
     */
    static final String NESTED = "Received: from mx by localhost; Wed, 16 Dec 2026 10:00:00 +0000\r\n"
            + "Date: Wed, 16 Dec 2026 10:00:00 +0000\r\nFrom: dave@localhost\r\nTo: rules@localhost\r\n"
            + "Subject: Nested\r\nMessage-ID: <m3@localhost>\r\nMIME-Version: 1.0\r\n"
            + "Content-Type: multipart/mixed; boundary=\"b3\"\r\n\r\n"
            + "--b3\r\nContent-Type: multipart/alternative; boundary=\"b4\"\r\n\r\n"
            + "--b4\r\nContent-Type: text/plain\r\n\r\nalt plain\r\n--b4\r\nContent-Type: text/html\r\n\r\n<b>alt html</b>\r\n--b4--\r\n"
            + "--b3\r\nContent-Type: text/xml; name=data.xml\r\nContent-Disposition: attachment; filename=data.xml\r\n\r\n<a>b</a>\r\n"
            + "--b3\r\nContent-Type: message/rfc822\r\nContent-Disposition: attachment; filename=inner.eml\r\n\r\n"
            + "From: erin@localhost\r\nTo: dave@localhost\r\nSubject: Inner\r\nContent-Type: text/plain\r\n\r\ninner text\r\n--b3--\r\n";

    /**
     * IMAP and POP3 reach the same mailbox, so each criterion can be compared between the
     * server-side search and the client-side filter.
     */
    static final Connection IMAP = new Connection("localhost", 3143, "imap", "none", false, "rules", "secret", false);
    static final Connection POP3 = new Connection("localhost", 3110, "pop3", "none", false, "rules", "secret", false);

    /**
     * Puts a raw mail into the inbox over IMAP; its Date header becomes the received date.
     */
    static void append(String raw, boolean seen) throws Exception {
        // A plain JavaMail session of its own puts mails in, so filling the inbox does not depend
        // on the adapter under test.
        Session session = Session.getInstance(new Properties());
        Store store = session.getStore("imap");
        store.connect("localhost", 3143, "rules", "secret");
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        // The raw text is parsed from US-ASCII bytes, so the message keeps exactly the headers
        // written above, Date included, which the timestamp filters compare against.
        MimeMessage message = new MimeMessage(session, new ByteArrayInputStream(raw.getBytes(StandardCharsets.US_ASCII)));
        // The SEEN flag goes with the append; this is what lets the unread-only filter keep
        // INVOICE and drop HELLO.
        message.setFlag(Flags.Flag.SEEN, seen);
        inbox.appendMessages(new Message[]{message});
        store.close();
    }

    @BeforeEach
    void fillInbox() throws Exception {
        // INVOICE is always index 0 and HELLO index 1; mails appended or sent inside a test come
        // after them.
        append(INVOICE, false);
        append(HELLO, true);
    }

    /**
     * Attachments are switched on before the caller's consumer runs, so every read sees
     * attachments unless the consumer turns them off again.
     */
    static ReadFlags flags(Consumer<ReadFlags> set) {
        ReadFlags flags = new ReadFlags();
        flags.setWithAttachments(true);
        set.accept(flags);
        return flags;
    }

    static List<String> subjects(Connection connection, Consumer<Filter> set) {
        Filter filter = new Filter();
        set.accept(filter);
        // A null folder reads the inbox, where append put the mails; the result keeps server
        // order, so the lists compare in order.
        return Arrays.stream(JavaMailAdapter.readMessages(connection, flags(f -> f.setWithContent(true)), null, filter))
                .map(Mail::getSubject).collect(Collectors.toList());
    }

    /**
     * Midnight of the given day in the mails' month; day 10 lies between the two mails' dates, so
     * a from-timestamp of day 10 keeps only HELLO and a to-timestamp keeps only INVOICE.
     */
    static GregorianCalendar day(int dayOfDecember) {
        return new GregorianCalendar(2026, GregorianCalendar.DECEMBER, dayOfDecember);
    }

    @Test
    void filtersOnTheImapServer() {
        // The unread-only criterion is checked over IMAP only; the POP3 test has no such line.
        assertEquals(List.of("Invoice 42"), subjects(IMAP, f -> f.setUnreadOnly(true)));
        assertEquals(List.of("Hello there"), subjects(IMAP, f -> f.setFromTimestamp(day(10))));
        assertEquals(List.of("Invoice 42"), subjects(IMAP, f -> f.setToTimestamp(day(10))));
        assertEquals(List.of("Invoice 42"), subjects(IMAP, f -> f.setSubjectSubstring("voice")));
        assertEquals(List.of("Hello there"), subjects(IMAP, f -> f.setSubjectRegex("Hel+o.*")));
        assertEquals(List.of("Hello there"), subjects(IMAP, f -> f.setSender("carol@example.com")));
        assertEquals(List.of("Invoice 42"), subjects(IMAP, f -> f.setSenderRegex(".*alice.*")));
        assertEquals(List.of("Invoice 42"), subjects(IMAP, f -> f.setAttachmentNameRegex(".*\\.pdf")));
        // An empty filter keeps both mails, in append order.
        assertEquals(List.of("Invoice 42", "Hello there"), subjects(IMAP, f -> { }));
    }

    @Test
    void filtersInThePop3Client() {
        // The expectations match the IMAP test line by line, so client-side filtering has to agree
        // with the server search for each criterion.
        assertEquals(List.of("Hello there"), subjects(POP3, f -> f.setFromTimestamp(day(10))));
        assertEquals(List.of("Invoice 42"), subjects(POP3, f -> f.setToTimestamp(day(10))));
        assertEquals(List.of("Invoice 42"), subjects(POP3, f -> f.setSubjectSubstring("voice")));
        assertEquals(List.of("Hello there"), subjects(POP3, f -> f.setSubjectRegex("Hel+o.*")));
        assertEquals(List.of("Hello there"), subjects(POP3, f -> f.setSender("carol@example.com")));
        assertEquals(List.of("Invoice 42"), subjects(POP3, f -> f.setSenderRegex(".*alice.*")));
        assertEquals(List.of("Invoice 42"), subjects(POP3, f -> f.setAttachmentNameRegex(".*\\.pdf")));
    }

    @Test
    void leavesOutMailsWithoutSubjectWhenFilteringOnTheSubject() throws Exception {
        // A mail with no Subject header at all must be left out by both subject criteria, not
        // matched and not failing the read.
        append("From: erin@localhost\r\nTo: rules@localhost\r\n\r\nno subject\r\n", false);
        for (Connection connection : List.of(IMAP, POP3)) {
            // The protocol name is the assertion message, so a failure shows which connection
            // broke the rule.
            assertEquals(List.of("Invoice 42"), subjects(connection, f -> f.setSubjectSubstring("voice")), connection.getProtocol());
            assertEquals(List.of("Hello there"), subjects(connection, f -> f.setSubjectRegex("Hel+o.*")), connection.getProtocol());
        }
    }

    @Test
    void checksTheSenderRegexAfterTheSender() {
        // The two sender criteria must both hold: INVOICE passes the exact sender but fails the
        // regex, and HELLO fails the sender, so no mail is left on either protocol.
        for (Connection connection : List.of(POP3, IMAP)) {
            assertEquals(List.of(), subjects(connection, f -> {
                f.setSender("alice@localhost");
                f.setSenderRegex("^carol.*");
            }), connection.getProtocol());
        }
    }

    @Test
    void readsTextHtmlAndAlternativeContentWithAttachments() throws Exception {
        // NESTED becomes index 2, after the two mails from fillInbox.
        append(NESTED, false);
        ReceivedMail[] mails = JavaMailAdapter.readMessages(IMAP, flags(f -> f.setWithContent(true)), null);
        // Parts end in CRLF, so texts are trimmed before comparing.
        assertEquals("plain text", mails[0].getPlainTextContent().trim());
        Attachment pdf = mails[0].getAttachments().get(0);
        assertEquals("invoice.pdf", pdf.getFilename());
        assertTrue(pdf.isBinary());
        // The base64 body must be decoded to the bytes compared here, and the attachment must be
        // marked binary.
        assertArrayEquals("%PDF-".getBytes(StandardCharsets.US_ASCII), pdf.getBinaryContent());
        assertEquals("<p>hi</p>", mails[1].getHtmlTextContent().trim());
        // HELLO has only an HTML part, so its plain text stays null rather than empty.
        assertNull(mails[1].getPlainTextContent());
        assertEquals("alt plain", mails[2].getPlainTextContent().trim());
        assertEquals("<b>alt html</b>", mails[2].getHtmlTextContent().trim());
        Attachment xml = mails[2].getAttachments().get(0);
        // The text/xml attachment is read as a string, not as bytes.
        assertFalse(xml.isBinary());
        assertEquals("<a>b</a>", xml.getStringContent().trim());
        // With embedded mails off, the attached mail stays the second attachment under its file
        // name, and the embedded list stays empty.
        assertEquals("inner.eml", mails[2].getAttachments().get(1).getFilename());
        assertTrue(mails[2].getEmbeddedMails().isEmpty());

        ReadFlags withEmbeddedMails = flags(f -> {
            f.setWithContent(true);
            f.setWithEmbeddedMails(true);
        });
        // With embedded mails on, the attached mail leaves the attachment list for the embedded
        // list, so one of each remains.
        ReceivedMail overImap = JavaMailAdapter.readMessages(IMAP, withEmbeddedMails, null)[2];
        assertEquals(1, overImap.getAttachments().size());
        assertEquals(1, overImap.getEmbeddedMails().size());
        // GreenMail's IMAP server hands out an attached mail's body without its header, so what
        // the embedded mail holds is checked over POP3
        ReceivedMail embedded = JavaMailAdapter.readMessages(POP3, withEmbeddedMails, null)[2];
        assertEquals("Inner", embedded.getEmbeddedMails().get(0).getSubject());
        assertEquals("inner text", embedded.getEmbeddedMails().get(0).getPlainTextContent().trim());

        // an attached mail without a file name is an attachment without one
        append("From: erin@localhost\r\nSubject: Forward\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b5\"\r\n\r\n"
                + "--b5\r\nContent-Type: message/rfc822\r\n\r\nSubject: Inner\r\n\r\ninner text\r\n--b5--\r\n", false);
        // Index 3 is the forward just appended; the read must succeed, and if it does not, the
        // status's error message becomes the assertion message.
        ReceivedMail forward = JavaMailAdapter.readMessages(POP3, flags(f -> f.setWithContent(true)), null)[3];
        assertTrue(forward.getReceiveStatus().isSuccess(), forward.getReceiveStatus().getErrorMessage());
        assertNull(forward.getAttachments().get(0).getFilename());

        // A default ReadFlags reads neither content nor attachments, so the text is null and the
        // attachment list is empty.
        ReceivedMail bare = JavaMailAdapter.readMessages(IMAP, new ReadFlags(), null)[0];
        assertNull(bare.getPlainTextContent());
        assertTrue(bare.getAttachments().isEmpty());
    }

    @Test
    void readsASentTextAttachmentAsAnAttachment() {
        // The mail is built in memory and sent over SMTP without credentials, then read back over
        // POP3.
        Mail mail = new Mail();
        mail.addToRecipient("rules@localhost");
        mail.setPlainTextContent("body");
        mail.setHtmlTextContent("<i>body</i>");
        Attachment notes = new Attachment();
        notes.setFilename("notes.txt");
        notes.setStringContent("a note");
        mail.addAttachment(notes);
        JavaMailAdapter.sendMessage(new Connection("localhost", 3025, "smtp", "none", false, null, null, false), mail);

        // Index 2, because the two mails from fillInbox come first.
        ReceivedMail read = JavaMailAdapter.readMessages(POP3, flags(f -> f.setWithContent(true)), null)[2];
        assertEquals("body", read.getPlainTextContent());
        assertEquals("<i>body</i>", read.getHtmlTextContent());
        assertEquals(1, read.getAttachments().size());
        assertEquals("notes.txt", read.getAttachments().get(0).getFilename());
        // The text attachment has to come back as a string attachment of its own, apart from the
        // plain and HTML bodies it was sent with.
        assertEquals("a note", read.getAttachments().get(0).getStringContent());
        assertFalse(read.getAttachments().get(0).isBinary());
    }

    @Test
    void readsHeadersRawTextAndAtMostMaxCount() {
        ReceivedMail[] mails = JavaMailAdapter.readMessages(IMAP, flags(f -> {
            f.setWithHeaders(true);
            f.setWithRawContents(true);
            // A maximum of 1 caps the result at the first mail, INVOICE.
            f.setMaxResultCount(1);
        }), null);
        assertEquals(1, mails.length);
        assertTrue(mails[0].getHeaders().stream().anyMatch(h -> h.getName().equals("Subject") && h.getValue().equals("Invoice 42")));
        assertTrue(new String(mails[0].getRawMessageText(), StandardCharsets.US_ASCII).contains("Subject: Invoice 42"));
        // Default flags leave the raw message text null.
        assertNull(JavaMailAdapter.readMessages(IMAP, new ReadFlags(), null)[0].getRawMessageText());
    }

    @Test
    void marksAsReadAndDeletesOnTheServer() {
        // Marking as read sets the flag on the server, so a following unread-only search finds
        // nothing.
        ReceivedMail[] marked = JavaMailAdapter.readMessages(IMAP, flags(f -> f.setMarkAsRead(true)), null);
        assertTrue(marked[0].getReceiveStatus().isMarkedAsRead());
        assertEquals(List.of(), subjects(IMAP, f -> f.setUnreadOnly(true)));

        // Deleting on the server is reported per mail, and a later read finds the inbox empty.
        ReceivedMail[] deleted = JavaMailAdapter.readMessages(IMAP, flags(f -> f.setDeleteOnServer(true)), null);
        assertTrue(deleted[1].getReceiveStatus().isDeletedOnServer());
        assertEquals(0, JavaMailAdapter.readMessages(IMAP, new ReadFlags(), null).length);
    }

    @Test
    void failsOnPop3FoldersUnknownFoldersUnknownProtocolsAndEmptyBinaryAttachments() {
        // POP3 has no folders, so naming one fails with a BridgeException carrying this exact
        // message.
        BridgeException pop3Folder = assertThrows(BridgeException.class, () -> JavaMailAdapter.readMessages(POP3, new ReadFlags(), "Work"));
        assertEquals("POP3 protocol does not support folders", pop3Folder.getMessage());

        MailException unknownFolder = assertThrows(MailException.class, () -> JavaMailAdapter.deleteFolder(IMAP, "Nope"));
        // Failures come back as MailException with a two-digit code: an unknown folder gives 09,
        // an unknown protocol 08, and a send with an empty binary attachment 02.
        assertEquals("09", unknownFolder.getCode());

        Connection carrierPigeon = new Connection("localhost", 1, "carrier-pigeon", "none", false, "rules", "secret", false);
        assertEquals("08", assertThrows(MailException.class, () -> JavaMailAdapter.testConnection(carrierPigeon)).getCode());

        Mail mail = new Mail();
        mail.addToRecipient("rules@localhost");
        Attachment empty = new Attachment();
        empty.setFilename("empty.bin");
        // Marked binary with no content set.
        empty.setBinary(true);
        mail.addAttachment(empty);
        Connection smtp = new Connection("localhost", 3025, "smtp", "none", false, null, null, false);
        assertEquals("02", assertThrows(MailException.class, () -> JavaMailAdapter.sendMessage(smtp, mail)).getCode());
        // The failed send delivers nothing, so the server holds only the two appended mails.
        assertEquals(2, greenMail.getReceivedMessages().length);
    }
}

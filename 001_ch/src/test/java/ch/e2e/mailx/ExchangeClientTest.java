/*
 * Runs each mail operation of JavaMailAdapter over Exchange Web Services against an EwsServer that
 * is started on a free port before every test and stopped after it. The server's TLS certificate
 * comes from TlsKeystoreTest.certificates. The JVM-wide trust store properties are set once, when
 * the class loads, so the adapter's HTTPS calls accept that certificate. Tests send mails through
 * the adapter, read them back with ReadFlags and Filter, and check folders, moves and deletions by
 * the subjects that remain.
 */
package ch.e2e.mailx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.e2e.stubs.ews.EwsServer;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.MessageBody;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each mail operation over Exchange Web Services, through JavaMailAdapter, against the EWS stand-in
 * started here; the JVM trusts its certificate through javax.net.ssl.trustStore.
 */
class ExchangeClientTest {

    /**
     * Static initializer: makeCertificate runs when the class loads, so the trust store properties
     * are set before any test opens a TLS connection.
     */
    static final Path DIR = makeCertificate();

    private EwsServer server;
    private Connection connection;

    static Path makeCertificate() {
        Path dir = TlsKeystoreTest.certificates();
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.jks").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        return dir;
    }

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the server take a free port, which getPort reports; each test talks to a
        // server started for it alone.
        server = new EwsServer(0, DIR.resolve("server.p12"), "changeit".toCharArray());
        // The port travels inside the host string as localhost:port, and the separate port
        // argument is null.
        connection = new Connection("localhost:" + server.getPort(), null, "exchange", "none", true, "bob@e2e.test", "secret", false);
    }

    @AfterEach
    void stopServer() throws Exception {
        server.stop();
    }

    private void send(String subject, String sender, Attachment... attachments) {
        Mail mail = new Mail();
        mail.setSender(sender);
        mail.addToRecipient("bob@e2e.test");
        mail.setSubject(subject);
        mail.setPlainTextContent("text of " + subject);
        Arrays.stream(attachments).forEach(mail::addAttachment);
        JavaMailAdapter.sendMessage(connection, mail);
    }

    /**
     * Reads bodies and attachments too; tests pass null as the folder to read where send delivered
     * the mails, and null as the filter to read all of them.
     */
    private ReceivedMail[] read(String folder, Filter filter) {
        ReadFlags flags = new ReadFlags();
        flags.setWithContent(true);
        flags.setWithAttachments(true);
        return JavaMailAdapter.readMessages(connection, flags, folder, filter);
    }

    private List<String> subjects(String folder, Filter filter) {
        return Arrays.stream(read(folder, filter)).map(Mail::getSubject).collect(Collectors.toList());
    }

    @Test
    void connects() {
        assertTrue(JavaMailAdapter.testConnection(connection));
    }

    @Test
    void sendsAndReadsMailsWithAttachmentsHeadersAndRawText() {
        Attachment attachment = new Attachment();
        attachment.setFilename("data.bin");
        attachment.setBinary(true);
        attachment.setBinaryContent(new byte[]{1, 2, 3});
        send("first", "alice@e2e.test", attachment);
        send("second", "alice@e2e.test");
        ReadFlags flags = new ReadFlags();
        flags.setWithContent(true);
        flags.setWithAttachments(true);
        flags.setWithHeaders(true);
        flags.setWithRawContents(true);
        ReceivedMail[] mails = JavaMailAdapter.readMessages(connection, flags, null);
        // Mails come back in the order they were sent, which later tests rely on when they pick
        // mails by index.
        assertEquals(List.of("first", "second"), Arrays.stream(mails).map(Mail::getSubject).collect(Collectors.toList()));
        assertEquals("alice@e2e.test", mails[0].getSender());
        assertEquals(List.of("bob@e2e.test"), mails[0].getToRecipients());
        assertEquals("text of first", mails[0].getPlainTextContent());
        assertEquals("data.bin", mails[0].getAttachments().get(0).getFilename());
        assertArrayEquals(new byte[]{1, 2, 3}, mails[0].getAttachments().get(0).getBinaryContent());
        // withHeaders fills getHeaders and withRawContents fills getRawMessageText; both are
        // checked here for the subject line.
        assertTrue(mails[0].getHeaders().stream().anyMatch(h -> h.getName().equals("Subject") && h.getValue().equals("first")));
        assertTrue(new String(mails[0].getRawMessageText()).contains("Subject: first"));

        // The same flags with maxResultCount 1 cut the two mails down to one.
        flags.setMaxResultCount(1);
        assertEquals(1, JavaMailAdapter.readMessages(connection, flags, null).length);
    }

    @Test
    void readsAnAttachedMailAsAnEmbeddedMail() throws Exception {
        // This mail is built and sent with the EWS library itself, so that its first attachment
        // carries the content type message/rfc822.
        ExchangeService service = new ExchangeService();
        service.setCredentials(new WebCredentials("bob@e2e.test", "secret"));
        service.setUrl(new URI("https://localhost:" + server.getPort() + "/EWS/Exchange.asmx"));
        EmailMessage forward = new EmailMessage(service);
        forward.setSubject("forward");
        forward.getToRecipients().add("bob@e2e.test");
        forward.setBody(MessageBody.getMessageBodyFromText("see the attached mail"));
        FileAttachment attached = forward.getAttachments().addFileAttachment("inner.eml", "Subject: Inner\r\n\r\ninner text\r\n".getBytes(StandardCharsets.US_ASCII));
        attached.setContentType("message/rfc822");
        forward.getAttachments().addFileAttachment("data.bin", new byte[]{1});
        forward.send();

        // embedded mails alone, without attachments
        ReadFlags flags = new ReadFlags();
        // Only withEmbeddedMails is set: the rfc822 attachment comes back as an embedded mail with
        // subject Inner, while the attachment list stays empty, data.bin included.
        flags.setWithEmbeddedMails(true);
        ReceivedMail mail = JavaMailAdapter.readMessages(connection, flags, null)[0];
        assertEquals("Inner", mail.getEmbeddedMails().get(0).getSubject());
        assertTrue(mail.getAttachments().isEmpty());
    }

    @Test
    void readsThroughAFilterOnTheServerAndInTheClient() {
        send("report 1", "alice@e2e.test");
        send("note", "carol@e2e.test");
        Filter later = new Filter();
        GregorianCalendar tomorrow = new GregorianCalendar();
        tomorrow.add(GregorianCalendar.DAY_OF_MONTH, 1);
        later.setFromTimestamp(tomorrow);
        // A fromTimestamp of tomorrow matches neither mail sent a moment ago.
        assertEquals(List.of(), subjects(null, later));
        Filter substring = new Filter();
        // The uppercase substring still finds report 1, so the subject match ignores case.
        substring.setSubjectSubstring("REPORT");
        assertEquals(List.of("report 1"), subjects(null, substring));
        Filter sender = new Filter();
        sender.setSender("carol@e2e.test");
        assertEquals(List.of("note"), subjects(null, sender));
        Filter senderRegex = new Filter();
        senderRegex.setSenderRegex("alice@.*");
        assertEquals(List.of("report 1"), subjects(null, senderRegex));
        // Both report 1 and note contain an o, yet only report 1 is returned, because the sender
        // regex set before still applies: the conditions of one Filter combine.
        senderRegex.setSubjectRegex(".*o.*");
        assertEquals(List.of("report 1"), subjects(null, senderRegex));
    }

    @Test
    void marksMailsAsReadOnTheServer() {
        send("unread", "alice@e2e.test");
        Filter unread = new Filter();
        unread.setUnreadOnly(true);
        ReadFlags flags = new ReadFlags();
        flags.setMarkAsRead(true);
        // Reading with markAsRead flags the returned mail as read, and the later unread-only read
        // finds nothing, so the mark reached the server.
        ReceivedMail[] marked = JavaMailAdapter.readMessages(connection, flags, null, unread);
        assertTrue(marked[0].getReceiveStatus().isMarkedAsRead());
        assertEquals(List.of(), subjects(null, unread));
    }

    @Test
    void createsChecksListsAndDeletesFolders() {
        // Creating the nested path also yields the parent: the listing then holds Projects and
        // Projects/2026.
        JavaMailAdapter.createFolder(connection, "Projects/2026");
        assertTrue(JavaMailAdapter.existsFolder(connection, "Projects/2026"));
        assertEquals(List.of("Projects", "Projects/2026"), List.of(JavaMailAdapter.listFolders(connection, null)));
        // null and an empty string give the same listing.
        assertEquals(List.of("Projects", "Projects/2026"), List.of(JavaMailAdapter.listFolders(connection, "")));
        JavaMailAdapter.deleteFolder(connection, "Projects");
        assertFalse(JavaMailAdapter.existsFolder(connection, "Projects"));
        // Folder names are kept as given: /Top exists afterwards, and Top does not.
        JavaMailAdapter.createFolder(connection, "/Top");
        assertTrue(JavaMailAdapter.existsFolder(connection, "/Top"));
        assertFalse(JavaMailAdapter.existsFolder(connection, "Top"));
    }

    @Test
    void movesAMailIntoAFolder() {
        send("to move", "alice@e2e.test");
        JavaMailAdapter.createFolder(connection, "Archive");
        // The mail from the first read is moved; afterwards a read with a null folder finds
        // nothing, and a read of Archive finds it.
        JavaMailAdapter.moveMessage(connection, read(null, null)[0], "Archive");
        assertEquals(List.of(), subjects(null, null));
        assertEquals(List.of("to move"), subjects("Archive", null));
    }

    @Test
    void deletesOneMailAListAndTheMailsMatchingAFilter() {
        for (String subject : List.of("a", "b", "c", "report 1", "report 2", "keep")) {
            send(subject, "alice@e2e.test");
        }
        ReceivedMail[] mails = read(null, null);
        // Of the six mails sent, a is deleted alone, b and c as an array, and the two report mails
        // through the subject filter, which leaves keep.
        JavaMailAdapter.deleteMessage(connection, mails[0]);
        JavaMailAdapter.deleteMessages(connection, new ReceivedMail[]{mails[1], mails[2]});
        Filter reports = new Filter();
        reports.setSubjectSubstring("report");
        JavaMailAdapter.deleteMessages(connection, reports, null);
        assertEquals(List.of("keep"), subjects(null, null));
    }

    @Test
    void refusesAnEmptyUser() {
        Connection noUser = new Connection("localhost:" + server.getPort(), null, "exchange", "none", true, "", "secret", false);
        // An empty user is refused with an IllegalArgumentException instead of a boolean result.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> JavaMailAdapter.testConnection(noUser));
        assertEquals("null or empty user is not allowed", refused.getMessage());
    }
}

/*
 * Drives the Executer classes through Host against an in-process GreenMail that offers SMTP and
 * IMAP. host.record turns Connection, ReadFlags, Mail, Filter and ReceivedMail objects into
 * RecordItems of the matching ch_e2e_mailx_* type. host.call runs an executer on these items, and
 * host.mails and host.strings turn the returned items back into Java values. The helpers send and
 * read wrap the executers that send a mail and read a folder. Each test chains sends, reads and
 * folder or delete calls, then checks what the mailbox holds.
 */
package ch.e2e.bridge.wrapper.libjavamail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.e2e.bridge.server.dataitem.ArrayItem;
import ch.e2e.bridge.server.dataitem.Item;
import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.mailx.Attachment;
import ch.e2e.mailx.Connection;
import ch.e2e.mailx.Filter;
import ch.e2e.mailx.Mail;
import ch.e2e.mailx.ReadFlags;
import ch.e2e.mailx.ReceivedMail;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Each Executer_* call through the stand-in host, against an in-process GreenMail.
 */
class AddOnTest {

    /**
     * Counts below assume the mailbox holds only the mails the test itself sent.
     */
    @RegisterExtension
    static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP_IMAP)
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("addon@localhost", "addon", "secret"));

    /**
     * Host also supplies the session that ArrayItems are created in.
     */
    private final Host host = new Host();

    private RecordItem imap() {
        // A fresh record is built on each call, so no item is shared between executer calls.
        return host.record(new Connection("localhost", 3143, "imap", "none", false, "addon", "secret", false), ch_e2e_mailx_Connection.class);
    }

    private RecordItem flags() {
        ReadFlags flags = new ReadFlags();
        flags.setWithContent(true);
        flags.setWithAttachments(true);
        return host.record(flags, ch_e2e_mailx_ReadFlags.class);
    }

    private void send(String subject, boolean withAttachment) throws Exception {
        Mail mail = new Mail();
        mail.setSender("sender@localhost");
        mail.addToRecipient("addon@localhost");
        mail.setSubject(subject);
        mail.setPlainTextContent("body of " + subject);
        if (withAttachment) {
            Attachment attachment = new Attachment();
            attachment.setFilename("data.bin");
            attachment.setMimeType("application/octet-stream");
            attachment.setBinary(true);
            attachment.setBinaryContent(new byte[]{1, 2, 3});
            mail.addAttachment(attachment);
        }
        RecordItem smtp = host.record(new Connection("localhost", 3025, "smtp", "none", false, "addon", "secret", false), ch_e2e_mailx_Connection.class);
        // The sending executer takes the connection record and then the mail record.
        host.call(new Executer_422957015("libjavamail"), smtp, host.record(mail, ch_e2e_mailx_Mail.class));
    }

    private ReceivedMail[] read(String folder) throws Exception {
        // The folder is passed as a plain Item, or as null for the inbox; read("Archive") below
        // shows that a named folder is read instead.
        return host.mails(host.call(new Executer_1483656890("libjavamail"), imap(), flags(), folder == null ? null : new Item(folder)));
    }

    @Test
    void testsTheConnection() throws Exception {
        // The connection test answers with its result as the string of the first returned item.
        assertEquals("true", host.call(new Executer__454066667("libjavamail"), imap()).getItem(0).getValueAsString());
    }

    @Test
    void sendsAndReadsAMailWithAttachment() throws Exception {
        send("with attachment", true);
        ReceivedMail[] mails = read(null);
        assertEquals(1, mails.length);
        assertEquals("with attachment", mails[0].getSubject());
        assertEquals("sender@localhost", mails[0].getSender());
        assertTrue(mails[0].getPlainTextContent().startsWith("body of with attachment"));
        assertEquals("data.bin", mails[0].getAttachments().get(0).getFilename());
        assertArrayEquals(new byte[]{1, 2, 3}, mails[0].getAttachments().get(0).getBinaryContent());
        assertTrue(mails[0].getReceiveStatus().isSuccess());
    }

    @Test
    void readsThroughAFilter() throws Exception {
        send("first", false);
        send("second", false);
        Filter filter = new Filter();
        filter.setSubjectSubstring("sec");
        // This read also takes the filter record as a fourth argument, after the null folder.
        ReceivedMail[] mails = host.mails(host.call(new Executer__5982460("libjavamail"), imap(), flags(), null,
                host.record(filter, ch_e2e_mailx_Filter.class)));
        assertEquals(1, mails.length);
        assertEquals("second", mails[0].getSubject());
    }

    @Test
    void createsChecksListsAndDeletesAFolder() throws Exception {
        host.call(new Executer__283545730("libjavamail"), imap(), new Item("Projects/2026"));
        // Creating the nested Projects/2026 also makes its parent Projects exist.
        assertEquals("true", host.call(new Executer__2086417216("libjavamail"), imap(), new Item("Projects")).getItem(0).getValueAsString());
        assertEquals(List.of("Projects", "Projects/2026"), host.strings(host.call(new Executer_810803076("libjavamail"), imap(), null)));
        // A null second argument and an empty Item list the same folders, nested one included, in
        // this order.
        assertEquals(List.of("Projects", "Projects/2026"), host.strings(host.call(new Executer_810803076("libjavamail"), imap(), new Item(""))));
        // Deleting Projects also removes Projects/2026, as the empty list below shows.
        host.call(new Executer__1604615379("libjavamail"), imap(), new Item("Projects"));
        assertEquals("false", host.call(new Executer__2086417216("libjavamail"), imap(), new Item("Projects")).getItem(0).getValueAsString());
        assertEquals(List.of(), host.strings(host.call(new Executer_810803076("libjavamail"), imap(), null)));
    }

    @Test
    void movesAMailIntoAFolder() throws Exception {
        send("to move", false);
        host.call(new Executer__283545730("libjavamail"), imap(), new Item("Archive"));
        // The record of the mail just read tells the move which mail to take.
        host.call(new Executer__226032185("libjavamail"), imap(), host.record(read(null)[0], ch_e2e_mailx_ReceivedMail.class), new Item("Archive"));
        assertEquals(0, read(null).length);
        assertEquals("to move", read("Archive")[0].getSubject());
    }

    @Test
    void deletesOneMail() throws Exception {
        send("keep", false);
        send("drop", false);
        // Index 1 is "drop", since the mails arrive in the order they were sent.
        host.call(new Executer_916589446("libjavamail"), imap(), host.record(read(null)[1], ch_e2e_mailx_ReceivedMail.class));
        ReceivedMail[] left = read(null);
        assertEquals(1, left.length);
        assertEquals("keep", left[0].getSubject());
    }

    @Test
    void deletesAListOfMails() throws Exception {
        send("one", false);
        send("two", false);
        send("three", false);
        ReceivedMail[] mails = read(null);
        ArrayItem list = ItemFactory.createArrayItem(host.session);
        // The first and third mails go in as an ArrayItem of ReceivedMail records, leaving only
        // the second.
        list.setValues(new ReceivedMail[]{mails[0], mails[2]}, ch_e2e_mailx_ReceivedMail.class);
        host.call(new Executer__853098657("libjavamail"), imap(), list);
        ReceivedMail[] left = read(null);
        assertEquals(1, left.length);
        assertEquals("two", left[0].getSubject());
    }

    @Test
    void deletesTheMailsMatchingAFilter() throws Exception {
        send("report 1", false);
        send("note", false);
        send("report 2", false);
        Filter filter = new Filter();
        filter.setSubjectRegex("report \\d");
        // The regex matches both reports but not "note", so one call deletes both.
        host.call(new Executer__1051996629("libjavamail"), imap(), host.record(filter, ch_e2e_mailx_Filter.class), null);
        // a filter that matches nothing leaves the inbox as it was
        host.call(new Executer__1051996629("libjavamail"), imap(), host.record(filter, ch_e2e_mailx_Filter.class), null);
        ReceivedMail[] left = read(null);
        // Only the mail the regex does not match remains.
        assertEquals(1, left.length);
        assertEquals("note", left[0].getSubject());
    }
}

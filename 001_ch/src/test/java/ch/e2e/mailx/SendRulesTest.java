/*
 * Sends one mail through JavaMailAdapter.sendMessage to GreenMail's SMTP server. It has plain and
 * HTML text, a text attachment, an inline PNG with a Content-ID and an Attachment with nothing
 * set. The received message is then checked through its jakarta.mail content type, part count and
 * raw text. A second send of a mail with no text or attachments checks the placeholder body.
 */
package ch.e2e.mailx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * How a mail is put together when sent: alternative text, text and inline attachments.
 */
class SendRulesTest {

    @RegisterExtension
    static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    static final Connection SMTP = new Connection("localhost", 3025, "smtp", "none", false, null, null, false);

    @Test
    void sendsAlternativeTextWithTextAndInlineAttachments() throws Exception {
        Mail mail = new Mail();
        mail.setSender("sender@localhost");
        mail.addToRecipient("to@localhost");
        mail.addCcRecipient("cc@localhost");
        mail.setSubject("parts");
        mail.setPlainTextContent("plain body");
        mail.setHtmlTextContent("<p>html body</p>");
        Attachment text = new Attachment();
        text.setFilename("notes.txt");
        text.setStringContent("text attachment");
        mail.addAttachment(text);
        Attachment logo = new Attachment();
        logo.setFilename("logo.png");
        logo.setMimeType("image/png");
        logo.setBinary(true);
        logo.setBinaryContent(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        logo.setContentId("<logo@localhost>");
        logo.setInline(true);
        mail.addAttachment(logo);
        // An Attachment with nothing set is added as well; the three top-level parts expected
        // below are counted with it present.
        mail.addAttachment(new Attachment());
        JavaMailAdapter.sendMessage(SMTP, mail);

        // The domain lookup returns the To recipient's copy; index 0 is the first mail sent.
        MimeMessage sent = greenMail.getReceivedMessagesForDomain("to@localhost")[0];
        String raw = GreenMailUtil.getWholeMessage(sent);
        // The outer part must be multipart/related, with the alternative text nested inside it.
        assertTrue(sent.getContentType().startsWith("multipart/related"), sent.getContentType());
        assertTrue(raw.contains("multipart/alternative"), raw);
        assertTrue(raw.contains("plain body") && raw.contains("<p>html body</p>"), raw);
        // the preferred alternative comes last
        assertTrue(raw.indexOf("plain body") < raw.indexOf("<p>html body</p>"), raw);
        assertTrue(raw.contains("filename=notes.txt") && raw.contains("text attachment"), raw);
        assertTrue(raw.contains("Content-ID: <logo@localhost>") && raw.contains("Content-Disposition: inline; filename=logo.png"), raw);
        // Three top-level parts with four attachments added, the empty one included.
        assertEquals(3, ((jakarta.mail.Multipart) sent.getContent()).getCount());
        // Two delivered copies, one for the To and one for the Cc recipient.
        assertEquals(2, greenMail.getReceivedMessages().length);

        Mail empty = new Mail();
        empty.addToRecipient("to@localhost");
        JavaMailAdapter.sendMessage(SMTP, empty);
        // A mail without text or attachments is still sent, with a body containing "no content".
        assertTrue(GreenMailUtil.getWholeMessage(greenMail.getReceivedMessagesForDomain("to@localhost")[1]).contains("no content"));
    }
}

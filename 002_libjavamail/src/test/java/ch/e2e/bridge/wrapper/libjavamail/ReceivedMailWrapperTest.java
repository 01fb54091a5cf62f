/*
 * Fills a ReceivedMail with one value of each kind it carries (strings, a recipient list, a date,
 * headers, a nested mail, receive status, signature result and raw bytes). It turns the mail into
 * a record through the ch_e2e_mailx_ReceivedMail wrapper, then builds a new object from that
 * record. A second Session does the rebuilding, so the checks see only what the record itself
 * holds.
 */
package ch.e2e.bridge.wrapper.libjavamail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.commons.MailHeader;
import ch.e2e.mailx.ReceivedMail;
import ch.e2e.mailx.crypto.SignatureVerificationResult;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReceivedMailWrapperTest {

    @Test
    void keepsEveryPartOfAReceivedMailThroughItsRecord() {
        // The inner mail needs only a subject; reading that subject back from the copy shows that
        // embedded mails travel as nested records.
        ReceivedMail inner = new ReceivedMail();
        inner.setSubject("inner");
        ReceivedMail mail = new ReceivedMail();
        mail.setId("<id@localhost>");
        mail.setSubject("outer");
        mail.addCcRecipient("cc@localhost");
        // A fixed millisecond value, so the rebuilt date can be compared with equals.
        mail.setReceiveDate(new Date(1_000_000L));
        mail.setHeaders(List.of(new MailHeader("X-Test", "yes")));
        mail.addEmbeddedMail(inner);
        // The receive status is changed in place through its getter, so getProtocol must return a
        // list that accepts add.
        mail.getReceiveStatus().setSuccess(true);
        mail.getReceiveStatus().getProtocol().add("read");
        mail.getReceiveStatus().setMarkedAsRead(true);
        mail.setSigned(true);
        SignatureVerificationResult signature = new SignatureVerificationResult();
        // Only the error message is set, so the copy is expected to report that it is not
        // verified.
        signature.setErrorMessage("verification failed");
        mail.setSignatureVerificationResult(signature);
        // The final check compares this byte by content with assertArrayEquals, since arrays
        // compare by identity in equals.
        mail.setRawMessageText(new byte[]{42});

        RecordItem record = new Session().fillWrapper(mail, ch_e2e_mailx_ReceivedMail.class).getRecordItem();
        ReceivedMail copy = (ReceivedMail) new Session().createObject(record, ch_e2e_mailx_ReceivedMail.class);

        assertEquals("<id@localhost>", copy.getId());
        assertEquals("outer", copy.getSubject());
        assertEquals(List.of("cc@localhost"), copy.getCcRecipients());
        assertEquals(new Date(1_000_000L), copy.getReceiveDate());
        assertEquals("yes", copy.getHeaders().get(0).getValue());
        assertEquals("inner", copy.getEmbeddedMails().get(0).getSubject());
        assertTrue(copy.getReceiveStatus().isSuccess());
        assertTrue(copy.getReceiveStatus().isMarkedAsRead());
        assertEquals(List.of("read"), copy.getReceiveStatus().getProtocol());
        assertTrue(copy.isSigned());
        assertFalse(copy.getSignatureVerificationResult().isVerified());
        assertEquals("verification failed", copy.getSignatureVerificationResult().getErrorMessage());
        assertArrayEquals(new byte[]{42}, copy.getRawMessageText());
    }
}

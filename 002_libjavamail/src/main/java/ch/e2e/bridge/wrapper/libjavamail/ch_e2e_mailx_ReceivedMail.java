/*
 * Extends the mail wrapper with the fields of a received mail, stored in record slots 8 to 18: id,
 * receive and sent dates, header list, embedded mails, receive status, folder, signed and
 * encrypted flags, signature result and raw message bytes. fill first lets the superclass copy its
 * part, then fills these slots; fillAttributes does the same in reverse onto a new received mail
 * from createObject. Nested objects go through the session: lists are converted element by element
 * with the header or received-mail wrapper, and the status and signature result get their own
 * record items in slots 13 and 17. Embedded mails reuse this class, so a mail can contain mails.
 */
package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.CyclicDependencyException;
import ch.e2e.bridge.server.Wrapper;
import ch.e2e.bridge.server.dataitem.ArrayItem;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.mailx.MailReceiveStatus;
import ch.e2e.mailx.crypto.SignatureVerificationResult;

import java.util.Date;

public class ch_e2e_mailx_ReceivedMail extends ch_e2e_mailx_Mail {
    private Class originalClass = ch.e2e.mailx.ReceivedMail.class;
    /**
     * Set during fill so that re-entering this same wrapper, for example through an embedded mail
     * that leads back to it, throws CyclicDependencyException.
     */
    private boolean fill = false;
    /**
     * Lazily built caches of the header and embedded-mail lists, replaced together with the record
     * by the setters.
     */
    private java.util.List headers;
    private java.util.List embeddedMails;

    public ch_e2e_mailx_ReceivedMail(Session session) {
        super(session);
    }

    public ch_e2e_mailx_ReceivedMail(RecordItem item, Session session) {
        super(item, session);
    }

    @Override
    public void fill(Object object) {
        if (object != null) {
            if (fill) {
                throw new CyclicDependencyException(originalClass);
            } else {
                fill = true;
            }
            // The superclass copies the shared mail fields before this class writes slot 8 and up.
            super.fill(object);
            ch.e2e.mailx.ReceivedMail source = (ch.e2e.mailx.ReceivedMail) object;
            setId(source.getId());
            setReceiveDate(source.getReceiveDate());
            setSentDate(source.getSentDate());
            setHeaders(source.getHeaders());
            setEmbeddedMails(source.getEmbeddedMails());
            setReceiveStatus(source.getReceiveStatus());
            setFolder(source.getFolder());
            setSigned(source.isSigned());
            setEncrypted(source.isEncrypted());
            setSignatureVerificationResult(source.getSignatureVerificationResult());
            setRawMessageText(source.getRawMessageText());
            // Cleared only after all eleven received-mail setters return.
            fill = false;
        }
    }

    @Override
    public Object createObject() {
        return new ch.e2e.mailx.ReceivedMail();
    }

    @Override
    public void fillAttributes(Object object) {
        // Superclass attributes are copied first, then the received-mail fields.
        super.fillAttributes(object);
        ch.e2e.mailx.ReceivedMail target = (ch.e2e.mailx.ReceivedMail) object;
        target.setId(getId());
        target.setReceiveDate(getReceiveDate());
        target.setSentDate(getSentDate());
        target.setHeaders(getHeaders());
        target.setEmbeddedMails(getEmbeddedMails());
        target.setReceiveStatus(getReceiveStatus());
        target.setFolder(getFolder());
        target.setSigned(isSigned());
        target.setEncrypted(isEncrypted());
        target.setSignatureVerificationResult(getSignatureVerificationResult());
        target.setRawMessageText(getRawMessageText());
    }

    public String getFullQualifiedModelName() {
        return "urn:ch.e2e.mail.MailClient.ch.e2e.mailx.ReceivedMail";
    }

    private String getId() {
        return getRecordItem().getStringItem(8) == null ? null : getRecordItem().getStringItem(8).getValueAsString();
    }

    private void setId(String value) {
        setValue(8, value);
    }

    private Date getReceiveDate() {
        // Converts the date-time item in slot 9 to java.util.Date; null when the slot holds no
        // such item.
        return getRecordItem().getDateTimeItem(9) == null ? null : (Date) getRecordItem().getDateTimeItem(9).getValueAsDateTime(Date.class);
    }

    private void setReceiveDate(Date value) {
        setValue(9, value);
    }

    private Date getSentDate() {
        return getRecordItem().getDateTimeItem(10) == null ? null : (Date) getRecordItem().getDateTimeItem(10).getValueAsDateTime(Date.class);
    }

    private void setSentDate(Date value) {
        setValue(10, value);
    }

    private java.util.List getHeaders() {
        if (headers == null) {
            ArrayItem arrayItem = getRecordItem().getArrayItem(11);
            // Each element of array 11 is converted through the header wrapper class; null when
            // the record has no array there.
            headers = arrayItem == null ? null : (java.util.List) arrayItem.fillArrayClass(java.util.List.class, ch_e2e_commons_MailHeader.class);
        }
        return headers;
    }

    private void setHeaders(java.util.List values) {
        headers = values;
        ArrayItem arrayItem = getRecordItem().getArrayItemCreateIfNotExists(11);
        arrayItem.setValues(values, ch_e2e_commons_MailHeader.class);
    }

    private java.util.List getEmbeddedMails() {
        if (embeddedMails == null) {
            ArrayItem arrayItem = getRecordItem().getArrayItem(12);
            // Elements are converted with this same wrapper class, so each embedded mail is itself
            // a full received mail with its own embedded list.
            embeddedMails = arrayItem == null ? null : (java.util.List) arrayItem.fillArrayClass(java.util.List.class, ch_e2e_mailx_ReceivedMail.class);
        }
        return embeddedMails;
    }

    private void setEmbeddedMails(java.util.List values) {
        embeddedMails = values;
        ArrayItem arrayItem = getRecordItem().getArrayItemCreateIfNotExists(12);
        arrayItem.setValues(values, ch_e2e_mailx_ReceivedMail.class);
    }

    private MailReceiveStatus getReceiveStatus() {
        // Not cached: each call asks the session to build a fresh status object from record item
        // 13, or returns null when there is none.
        RecordItem item = getRecordItem(13);
        return item == null ? null : (MailReceiveStatus) getSession().createObject(item, ch_e2e_mailx_MailReceiveStatus.class);
    }

    private void setReceiveStatus(MailReceiveStatus value) {
        // A null status writes nothing, so whatever slot 13 already held stays in place.
        if (value != null) {
            try {
                // If the session already has a wrapper for this status, that wrapper is refilled
                // and its record is put into slot 13; otherwise the session fills a wrapper into a
                // slot-13 record created here.
                Wrapper fieldWrapper = getSession().getWrapper(value);
                if (fieldWrapper == null) {
                    getSession().fillWrapper(value, getRecordItem().getRecordItemCreateIfNotExists(13), ch_e2e_mailx_MailReceiveStatus.class);
                } else {
                    fieldWrapper.fill(value);
                    getRecordItem().setItem(13L, fieldWrapper.getRecordItem(), true);
                }
            } catch (CyclicDependencyException e) {
                // A cycle found in the nested fill is passed to setClassAnd with this class and
                // the same exception is rethrown.
                e.setClassAnd(originalClass);
                throw e;
            }
        }
    }

    private String getFolder() {
        return getRecordItem().getStringItem(14) == null ? null : getRecordItem().getStringItem(14).getValueAsString();
    }

    private void setFolder(String value) {
        setValue(14, value);
    }

    private boolean isSigned() {
        return booleanValue(15);
    }

    private void setSigned(boolean value) {
        setValue(15, value);
    }

    private boolean isEncrypted() {
        return booleanValue(16);
    }

    private void setEncrypted(boolean value) {
        setValue(16, value);
    }

    private SignatureVerificationResult getSignatureVerificationResult() {
        RecordItem item = getRecordItem(17);
        return item == null ? null : (SignatureVerificationResult) getSession().createObject(item, ch_e2e_mailx_crypto_SignatureVerificationResult.class);
    }

    private void setSignatureVerificationResult(SignatureVerificationResult value) {
        // Same pattern as the receive status, using slot 17 and the signature-result wrapper.
        if (value != null) {
            try {
                Wrapper fieldWrapper = getSession().getWrapper(value);
                if (fieldWrapper == null) {
                    getSession().fillWrapper(value, getRecordItem().getRecordItemCreateIfNotExists(17), ch_e2e_mailx_crypto_SignatureVerificationResult.class);
                } else {
                    fieldWrapper.fill(value);
                    getRecordItem().setItem(17L, fieldWrapper.getRecordItem(), true);
                }
            } catch (CyclicDependencyException e) {
                e.setClassAnd(originalClass);
                throw e;
            }
        }
    }

    private byte[] getRawMessageText() {
        return byteValues(18);
    }

    private void setRawMessageText(byte[] values) {
        setValue(18, values);
    }

}

/*
 * Carries the read options of a mail request between a domain options object and a record item,
 * using nine slots: slot 0 holds the maximum result count, slots 1 to 8 the delete, mark-read,
 * content, attachments, embedded-mail, header, raw-content and signature-check flags. fill copies
 * all nine from the source into the record, createObject provides an empty options object, and
 * fillAttributes writes the slot values back onto it. Every value is boxed, so an option can be
 * absent as well as set: each getter returns null when its slot holds no item.
 */
package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.CyclicDependencyException;
import ch.e2e.bridge.server.Wrapper;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;

public class ch_e2e_mailx_ReadFlags extends Wrapper {
    private Class originalClass = ch.e2e.mailx.ReadFlags.class;
    /**
     * Set for the duration of fill; a re-entrant fill on this same wrapper throws
     * CyclicDependencyException instead of recursing.
     */
    private boolean fill = false;

    public ch_e2e_mailx_ReadFlags(Session session) {
        super(session);
    }

    public ch_e2e_mailx_ReadFlags(RecordItem item, Session session) {
        super(item, session);
    }

    @Override
    public void fill(Object object) {
        // A null source writes nothing and does not touch the guard.
        if (object != null) {
            if (fill) {
                throw new CyclicDependencyException(originalClass);
            } else {
                fill = true;
            }
            super.fill(object);
            ch.e2e.mailx.ReadFlags source = (ch.e2e.mailx.ReadFlags) object;
            setMaxResultCount(source.getMaxResultCount());
            setDeleteOnServer(source.getDeleteOnServer());
            setMarkAsRead(source.getMarkAsRead());
            setWithContent(source.getWithContent());
            setWithAttachments(source.getWithAttachments());
            setWithEmbeddedMails(source.getWithEmbeddedMails());
            setWithHeaders(source.getWithHeaders());
            setWithRawContents(source.getWithRawContents());
            setVerifySignatures(source.getVerifySignatures());
            // Reset only after all nine options are stored.
            fill = false;
        }
    }

    @Override
    public Object createObject() {
        return new ch.e2e.mailx.ReadFlags();
    }

    @Override
    public void fillAttributes(Object object) {
        super.fillAttributes(object);
        // Each target setter receives the boxed getter result, so a slot with no item passes null
        // straight through to the options object.
        ch.e2e.mailx.ReadFlags target = (ch.e2e.mailx.ReadFlags) object;
        target.setMaxResultCount(getMaxResultCount());
        target.setDeleteOnServer(getDeleteOnServer());
        target.setMarkAsRead(getMarkAsRead());
        target.setWithContent(getWithContent());
        target.setWithAttachments(getWithAttachments());
        target.setWithEmbeddedMails(getWithEmbeddedMails());
        target.setWithHeaders(getWithHeaders());
        target.setWithRawContents(getWithRawContents());
        target.setVerifySignatures(getVerifySignatures());
    }

    public String getFullQualifiedModelName() {
        // Fixed URN joining the mail client model name with the options class name.
        return "urn:ch.e2e.mail.MailClient.ch.e2e.mailx.ReadFlags";
    }

    private Integer getMaxResultCount() {
        // Example: with an integer item of 10 in slot 0 this returns 10; with no item it returns
        // null rather than any default count.
        return getRecordItem().getIntegerItem(0) == null ? null : getRecordItem().getIntegerItem(0).getValueAsInteger();
    }

    private void setMaxResultCount(Integer value) {
        setValue(0, value);
    }

    private Boolean getDeleteOnServer() {
        // Null here means the option was never given, a different value from an explicit false.
        return getRecordItem().getBooleanItem(1) == null ? null : getRecordItem().getBooleanItem(1).getValueAsBoolean();
    }

    private void setDeleteOnServer(Boolean value) {
        setValue(1, value);
    }

    private Boolean getMarkAsRead() {
        return getRecordItem().getBooleanItem(2) == null ? null : getRecordItem().getBooleanItem(2).getValueAsBoolean();
    }

    private void setMarkAsRead(Boolean value) {
        setValue(2, value);
    }

    private Boolean getWithContent() {
        return getRecordItem().getBooleanItem(3) == null ? null : getRecordItem().getBooleanItem(3).getValueAsBoolean();
    }

    private void setWithContent(Boolean value) {
        setValue(3, value);
    }

    private Boolean getWithAttachments() {
        return getRecordItem().getBooleanItem(4) == null ? null : getRecordItem().getBooleanItem(4).getValueAsBoolean();
    }

    private void setWithAttachments(Boolean value) {
        setValue(4, value);
    }

    private Boolean getWithEmbeddedMails() {
        return getRecordItem().getBooleanItem(5) == null ? null : getRecordItem().getBooleanItem(5).getValueAsBoolean();
    }

    private void setWithEmbeddedMails(Boolean value) {
        setValue(5, value);
    }

    private Boolean getWithHeaders() {
        return getRecordItem().getBooleanItem(6) == null ? null : getRecordItem().getBooleanItem(6).getValueAsBoolean();
    }

    private void setWithHeaders(Boolean value) {
        setValue(6, value);
    }

    private Boolean getWithRawContents() {
        return getRecordItem().getBooleanItem(7) == null ? null : getRecordItem().getBooleanItem(7).getValueAsBoolean();
    }

    private void setWithRawContents(Boolean value) {
        setValue(7, value);
    }

    private Boolean getVerifySignatures() {
        // Last slot, 8; the nine indices run without gaps from 0.
        return getRecordItem().getBooleanItem(8) == null ? null : getRecordItem().getBooleanItem(8).getValueAsBoolean();
    }

    private void setVerifySignatures(Boolean value) {
        setValue(8, value);
    }

}

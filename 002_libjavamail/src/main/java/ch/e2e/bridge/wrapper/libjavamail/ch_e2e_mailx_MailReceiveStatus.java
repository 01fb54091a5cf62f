/*
 * Mirrors a mail-receive status object into a record item and back, keeping six values in fixed
 * slots 0 to 5: success, protocol lines, error message, stack trace, deleted-on-server and
 * marked-as-read. fill copies a source object into those slots, createObject makes an empty status
 * object, and fillAttributes copies the slot values back onto it. The two string lists are also
 * cached in fields, so their getters read the record only while the cache is null, and their
 * setters update cache and record together.
 */
package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.CyclicDependencyException;
import ch.e2e.bridge.server.Wrapper;
import ch.e2e.bridge.server.dataitem.ArrayItem;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;

public class ch_e2e_mailx_MailReceiveStatus extends Wrapper {
    private Class originalClass = ch.e2e.mailx.MailReceiveStatus.class;
    /**
     * Set while fill is running; a second fill on this same wrapper before the first one ends is
     * treated as a cycle and throws.
     */
    private boolean fill = false;
    /**
     * Cache of the list in slot 1; it stays null until read or set, so the first getProtocol
     * builds it from the array item.
     */
    private java.util.List protocol;
    private java.util.List stacktrace;

    public ch_e2e_mailx_MailReceiveStatus(Session session) {
        super(session);
    }

    public ch_e2e_mailx_MailReceiveStatus(RecordItem item, Session session) {
        super(item, session);
    }

    @Override
    public void fill(Object object) {
        // A null source leaves the record untouched and skips the cycle guard entirely.
        if (object != null) {
            if (fill) {
                throw new CyclicDependencyException(originalClass);
            } else {
                fill = true;
            }
            super.fill(object);
            ch.e2e.mailx.MailReceiveStatus source = (ch.e2e.mailx.MailReceiveStatus) object;
            setSuccess(source.isSuccess());
            setProtocol(source.getProtocol());
            setErrorMessage(source.getErrorMessage());
            setStacktrace(source.getStacktrace());
            setDeletedOnServer(source.isDeletedOnServer());
            setMarkedAsRead(source.isMarkedAsRead());
            // Cleared only after all six setters finish, so any nested fill that reaches this
            // wrapper during them throws.
            fill = false;
        }
    }

    @Override
    public Object createObject() {
        return new ch.e2e.mailx.MailReceiveStatus();
    }

    @Override
    public void fillAttributes(Object object) {
        super.fillAttributes(object);
        ch.e2e.mailx.MailReceiveStatus target = (ch.e2e.mailx.MailReceiveStatus) object;
        target.setSuccess(isSuccess());
        target.setProtocol(getProtocol());
        target.setErrorMessage(getErrorMessage());
        target.setStacktrace(getStacktrace());
        target.setDeletedOnServer(isDeletedOnServer());
        target.setMarkedAsRead(isMarkedAsRead());
    }

    public String getFullQualifiedModelName() {
        return "urn:ch.e2e.mail.MailClient.ch.e2e.mailx.MailReceiveStatus";
    }

    private boolean isSuccess() {
        return booleanValue(0);
    }

    private void setSuccess(boolean value) {
        setValue(0, value);
    }

    /**
     * Returns the cached list if present; otherwise converts array item 1 to a List of strings, or
     * yields null when the record has no array there.
     */
    private java.util.List getProtocol() {
        if (protocol == null) {
            ArrayItem arrayItem = getRecordItem().getArrayItem(1);
            protocol = arrayItem == null ? null : (java.util.List) arrayItem.fillArrayClassWithString(java.util.List.class);
        }
        return protocol;
    }

    private void setProtocol(java.util.List values) {
        protocol = values;
        // Creates the slot-1 array when absent, so values can be stored even on a fresh record.
        ArrayItem arrayItem = getRecordItem().getArrayItemCreateIfNotExists(1);
        arrayItem.setValues(values);
    }

    private String getErrorMessage() {
        // Returns null when slot 2 holds no string item.
        return getRecordItem().getStringItem(2) == null ? null : getRecordItem().getStringItem(2).getValueAsString();
    }

    private void setErrorMessage(String value) {
        setValue(2, value);
    }

    private java.util.List getStacktrace() {
        if (stacktrace == null) {
            ArrayItem arrayItem = getRecordItem().getArrayItem(3);
            // Same lazy conversion as the protocol list, using array item 3.
            stacktrace = arrayItem == null ? null : (java.util.List) arrayItem.fillArrayClassWithString(java.util.List.class);
        }
        return stacktrace;
    }

    private void setStacktrace(java.util.List values) {
        stacktrace = values;
        ArrayItem arrayItem = getRecordItem().getArrayItemCreateIfNotExists(3);
        arrayItem.setValues(values);
    }

    private boolean isDeletedOnServer() {
        return booleanValue(4);
    }

    private void setDeletedOnServer(boolean value) {
        setValue(4, value);
    }

    private boolean isMarkedAsRead() {
        return booleanValue(5);
    }

    private void setMarkedAsRead(boolean value) {
        setValue(5, value);
    }

}

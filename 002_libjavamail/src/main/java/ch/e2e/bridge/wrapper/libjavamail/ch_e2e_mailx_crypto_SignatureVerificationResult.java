/*
 * Maps a signature verification result to a two-slot record: slot 0 holds whether the signature
 * verified, slot 1 an error message. fill copies both from a source result, guarded against
 * re-entry, and fillAttributes writes them back onto a result made by createObject. The
 * received-mail wrapper hands its signature result to the session with this class.
 */
package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.CyclicDependencyException;
import ch.e2e.bridge.server.Wrapper;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;

public class ch_e2e_mailx_crypto_SignatureVerificationResult extends Wrapper {
    private Class originalClass = ch.e2e.mailx.crypto.SignatureVerificationResult.class;
    private boolean fill = false;

    public ch_e2e_mailx_crypto_SignatureVerificationResult(Session session) {
        super(session);
    }

    public ch_e2e_mailx_crypto_SignatureVerificationResult(RecordItem item, Session session) {
        super(item, session);
    }

    @Override
    public void fill(Object object) {
        if (object != null) {
            // Re-entry on this same wrapper during fill throws rather than recursing.
            if (fill) {
                throw new CyclicDependencyException(originalClass);
            } else {
                fill = true;
            }
            super.fill(object);
            ch.e2e.mailx.crypto.SignatureVerificationResult source = (ch.e2e.mailx.crypto.SignatureVerificationResult) object;
            setVerified(source.isVerified());
            setErrorMessage(source.getErrorMessage());
            // Reset after both values are stored.
            fill = false;
        }
    }

    @Override
    public Object createObject() {
        return new ch.e2e.mailx.crypto.SignatureVerificationResult();
    }

    @Override
    public void fillAttributes(Object object) {
        super.fillAttributes(object);
        ch.e2e.mailx.crypto.SignatureVerificationResult target = (ch.e2e.mailx.crypto.SignatureVerificationResult) object;
        target.setVerified(isVerified());
        target.setErrorMessage(getErrorMessage());
    }

    public String getFullQualifiedModelName() {
        return "urn:ch.e2e.mail.MailClient.ch.e2e.mailx.crypto.SignatureVerificationResult";
    }

    private boolean isVerified() {
        return booleanValue(0);
    }

    private void setVerified(boolean value) {
        setValue(0, value);
    }

    private String getErrorMessage() {
        // Null when slot 1 holds no string item.
        return getRecordItem().getStringItem(1) == null ? null : getRecordItem().getStringItem(1).getValueAsString();
    }

    private void setErrorMessage(String value) {
        setValue(1, value);
    }

}

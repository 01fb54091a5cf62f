/*
 * Represents one mail as received. It adds to the inherited Mail fields a server id, receive and
 * sent dates, headers, nested mails, the folder, signing and encryption state, raw message bytes
 * and a MailReceiveStatus. The header and embedded-mail lists and the status start as empty
 * instances, so a fresh object can be filled through add calls and status setters without setup.
 * toString builds a sectioned text dump: headers, signature outcome, attachments, embedded mails
 * rendered recursively, raw message text when present, and the receive status. Error, protocol and
 * stack-trace lines appear in that dump only on failure.
 */
package ch.e2e.mailx;

import ch.e2e.commons.MailHeader;
import ch.e2e.commons.helper.SerializationHelper;
import ch.e2e.mailx.crypto.SignatureVerificationResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReceivedMail extends Mail {

    private String id;

    private Date receiveDate;

    private Date sentDate;

    private List<MailHeader> headers = new ArrayList<>();

    /**
     * Embedded mails are full ReceivedMail objects, so nesting can go to any depth and toString
     * recurses into each.
     */
    private List<ReceivedMail> embeddedMails = new ArrayList<>();

    /**
     * Starts non-null; toString dereferences it without a check, so storing null through the
     * setter makes toString throw.
     */
    private MailReceiveStatus receiveStatus = new MailReceiveStatus();

    private String folder;

    private boolean signed = false;

    private boolean encrypted = false;

    /**
     * Read by toString only when signed is true, and must be non-null in that case.
     */
    private SignatureVerificationResult signatureVerificationResult;

    /**
     * The byte array reference is stored and returned as is, so later changes by the caller show
     * through.
     */
    private byte[] rawMessageText;

    public String getFolder() {
        return folder;
    }

    public void setFolder(final String folder) {
        this.folder = folder;
    }

    public MailReceiveStatus getReceiveStatus() {
        return receiveStatus;
    }

    public void setReceiveStatus(final MailReceiveStatus receiveStatus) {
        this.receiveStatus = receiveStatus;
    }

    public void setRawMessageText(byte[] rawMessage) {
        this.rawMessageText = rawMessage;
    }

    public byte[] getRawMessageText() {
        return this.rawMessageText;
    }

    public String getId() {
        return this.id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public Date getSentDate() {
        return this.sentDate;
    }

    public void setSentDate(final Date sentDate) {
        this.sentDate = sentDate;
    }

    public Date getReceiveDate() {
        return this.receiveDate;
    }

    public void setReceiveDate(final Date receiveDate) {
        this.receiveDate = receiveDate;
    }

    public List<ReceivedMail> getEmbeddedMails() {
        return this.embeddedMails;
    }

    /**
     * Replaces the list outright; a null list makes addEmbeddedMail and toString throw.
     */
    public void setEmbeddedMails(final List<ReceivedMail> embeddedMails) {
        this.embeddedMails = embeddedMails;
    }

    /**
     * Appends to the current list, which must be mutable; the default ArrayList is.
     */
    public void addEmbeddedMail(final ReceivedMail embedded) {
        this.embeddedMails.add(embedded);
    }

    public void setHeaders(List<MailHeader> headers) {
        this.headers = headers;
    }

    public List<MailHeader> getHeaders() {
        return this.headers;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public SignatureVerificationResult getSignatureVerificationResult() {
        return signatureVerificationResult;
    }

    public void setSignatureVerificationResult(SignatureVerificationResult signatureVerificationResult) {
        this.signatureVerificationResult = signatureVerificationResult;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(final boolean encrypted) {
        this.encrypted = encrypted;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(super.toString());

        // Headers
        sb.append(", Headers{");
        // Every header, including the last, is followed by a comma and space, e.g. two headers
        // give "A=1, B=2, }".
        for (final MailHeader header : headers) {
            sb.append(header.getName()).append("=").append(header.getValue()).append(", ");
        }
        sb.append("}\n");

        // Signature
        sb.append(", Signature{");
        sb.append("signed=").append(signed).append(", ");
        if (signed) {
            // Throws NullPointerException if signed is true but no verification result was set.
            sb.append("verified=").append(signatureVerificationResult.isVerified()).append(", ");
            if (!signatureVerificationResult.isVerified()) {
                sb.append("message=").append(signatureVerificationResult.getErrorMessage()).append(", ");
            }
        }
        sb.append("}\n");

        // Attachments
        sb.append(", Attachments{");
        // attachments is inherited from Mail; entries are numbered from 0 and separated by a
        // single space.
        for (int i = 0; i < attachments.size(); i++) {
            final Attachment attachment = attachments.get(i);
            if (i > 0) {
                sb.append(" ");
            }
            sb.append("Attachment ").append(i).append(": [").append(attachment.toString()).append("]");
        }
        sb.append("}\n");

        // Embedded mails
        sb.append(", Embedded Mails{");
        for (int i = 0; i < embeddedMails.size(); i++) {
            final Mail mail = embeddedMails.get(i);
            if (i > 0) {
                sb.append(" ");
            }
            // Each embedded mail prints its own full sections inside the brackets, through its own
            // toString.
            sb.append("Mail ").append(i).append(": [").append(mail.toString()).append("]");
        }
        sb.append("}\n");

        // Raw message
        if (rawMessageText != null) {
            sb.append(", Raw Message{");
            // Bytes are decoded as UTF-8 for display whatever charset the message declares;
            // invalid sequences become replacement characters.
            sb.append(new String(rawMessageText, StandardCharsets.UTF_8));
            sb.append("}\n");
        }

        // Status
        sb.append(", Status{ success: ").append(receiveStatus.isSuccess());
        // A successful status prints only "success: true"; error details follow only on failure.
        if (!receiveStatus.isSuccess()) {
            sb.append(", error: ").append(receiveStatus.getErrorMessage());
            // Protocol lines are passed to serializeStringList with a newline separator and are
            // printed even when the list is empty.
            sb.append("\n, protocol: [").append(SerializationHelper.serializeStringList(receiveStatus.getProtocol(), "\n")).append("]");
            // An empty stack-trace list leaves the stacktrace part out entirely.
            if (receiveStatus.getStacktrace() != null && receiveStatus.getStacktrace().size() > 0) {
                sb.append("\n, stacktrace: [").append(SerializationHelper.serializeStringList(receiveStatus.getStacktrace(), "\n")).append("]");
            }
        }
        sb.append("}\n");

        return sb.toString();
    }
}

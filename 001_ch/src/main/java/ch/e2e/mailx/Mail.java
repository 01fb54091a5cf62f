/*
 * Carries the sender, three recipient lists, subject, plain and HTML bodies and attachments of a
 * mail, filled through setters and add methods. Each list field starts as an empty ArrayList, and
 * the setters pass their argument through nonNull, so the add methods and getLogString can use the
 * lists without null checks. getLogString gives a short line for logs, and toString gives a longer
 * dump that includes both bodies.
 */
package ch.e2e.mailx;

import java.util.ArrayList;
import java.util.List;

/**
 * A mail to send, and the base of a received one. Recipient lists and attachments are never null:
 * a null given to a setter becomes an empty list.
 */
public class Mail {

    private String sender;

    private List<String> toRecipients = new ArrayList<>();

    private List<String> ccRecipients = new ArrayList<>();

    private List<String> bccRecipients = new ArrayList<>();

    private String subject;

    private String plainTextContent;

    private String htmlTextContent;

    protected List<Attachment> attachments = new ArrayList<>();

    /**
     * Returns the given list itself, not a copy, so a caller that keeps the list it passed to a
     * setter still changes the mail through it; only null is replaced, by a new empty list. If
     * that list is unmodifiable, such as one from List.of, the add methods fail on it.
     */
    private static <T> List<T> nonNull(List<T> list) {
        return list != null ? list : new ArrayList<>();
    }

    public String getSender() {
        return sender;
    }

    public void setSender(final String sender) {
        this.sender = sender;
    }

    public List<String> getToRecipients() {
        return toRecipients;
    }

    public void setToRecipients(final List<String> toRecipients) {
        this.toRecipients = nonNull(toRecipients);
    }

    public void addToRecipient(final String recipient) {
        this.toRecipients.add(recipient);
    }

    public List<String> getCcRecipients() {
        return ccRecipients;
    }

    public void setCcRecipients(final List<String> ccRecipients) {
        this.ccRecipients = nonNull(ccRecipients);
    }

    public void addCcRecipient(final String recipient) {
        this.ccRecipients.add(recipient);
    }

    public List<String> getBccRecipients() {
        return bccRecipients;
    }

    public void setBccRecipients(final List<String> bccRecipients) {
        this.bccRecipients = nonNull(bccRecipients);
    }

    public void addBccRecipient(final String recipient) {
        this.bccRecipients.add(recipient);
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(final String subject) {
        this.subject = subject;
    }

    public String getPlainTextContent() {
        return plainTextContent;
    }

    public void setPlainTextContent(final String plainTextContent) {
        this.plainTextContent = plainTextContent;
    }

    public String getHtmlTextContent() {
        return htmlTextContent;
    }

    public void setHtmlTextContent(final String htmlTextContent) {
        this.htmlTextContent = htmlTextContent;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(final List<Attachment> attachments) {
        this.attachments = nonNull(attachments);
    }

    public void addAttachment(final Attachment attachment) {
        this.attachments.add(attachment);
    }

    /**
     * One line for the log: sender, recipients, subject and the number of attachments.
     */
    public String getLogString() {
        // Bodies are left out and attachments are only counted; for example, two attachments give
        // attachments: 2.
        return "from: " + sender + ", to: " + toRecipients + ", cc: " + ccRecipients + ", bcc: " + bccRecipients
                + ", subject: '" + subject + "', attachments: " + attachments.size();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Mail{");
        sb.append("sender=").append(sender);
        sb.append(", to=").append(toRecipients);
        sb.append(", cc=").append(ccRecipients);
        sb.append(", bcc=").append(bccRecipients);
        sb.append(", subject=").append(subject);
        // The header part closes with a brace and a newline before the bodies. The text reads
        // Mail{sender=…, subject=…}, then a line starting ", PlainText{" and one starting ",
        // HtmlText{", each ending in a newline.
        sb.append("}\n");
        sb.append(", PlainText{").append(plainTextContent).append("}\n");
        sb.append(", HtmlText{").append(htmlTextContent).append("}\n");
        return sb.toString();
    }
}

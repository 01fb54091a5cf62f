/*
 * Holds optional mail search criteria as plain fields with getters and setters and no validation:
 * an unread-only flag, a time window, a subject substring, a sender and three pattern strings.
 * When a Filter is passed to IMAPClient.getMessages, the folder is searched with a term built from
 * it; with no Filter, every message in the folder is returned.
 */
package ch.e2e.mailx;

import java.util.GregorianCalendar;

/**
 * Filter options for search etc.
 */
public class Filter {
    /**
     * Boolean rather than boolean so the flag can be left unset as null; the fields have package
     * access, so classes in this package can read them without the getters.
     */
    Boolean unreadOnly;
    /**
     * The setters store the caller's calendar objects as they are, so changing a calendar after
     * setting it also changes this filter's time window.
     */
    GregorianCalendar fromTimestamp;
    GregorianCalendar toTimestamp;
    String subjectSubstring;
    String sender;
    String senderRegex;
    String subjectRegex;
    String attachmentNameRegex;

    public Boolean getUnreadOnly() {
        return unreadOnly;
    }

    public void setUnreadOnly(Boolean unreadOnly) {
        this.unreadOnly = unreadOnly;
    }

    public GregorianCalendar getFromTimestamp() {
        return fromTimestamp;
    }

    public void setFromTimestamp(GregorianCalendar fromTimestamp) {
        this.fromTimestamp = fromTimestamp;
    }

    public GregorianCalendar getToTimestamp() {
        return toTimestamp;
    }

    public void setToTimestamp(GregorianCalendar toTimestamp) {
        this.toTimestamp = toTimestamp;
    }

    public String getSubjectSubstring() {
        return subjectSubstring;
    }

    public void setSubjectSubstring(String subjectSubstring) {
        this.subjectSubstring = subjectSubstring;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSenderRegex() {
        return senderRegex;
    }

    public void setSenderRegex(String senderRegex) {
        this.senderRegex = senderRegex;
    }

    public String getSubjectRegex() {
        return subjectRegex;
    }

    public void setSubjectRegex(String subjectRegex) {
        this.subjectRegex = subjectRegex;
    }

    public String getAttachmentNameRegex() {
        return attachmentNameRegex;
    }

    public void setAttachmentNameRegex(String attachmentNameRegex) {
        this.attachmentNameRegex = attachmentNameRegex;
    }

}

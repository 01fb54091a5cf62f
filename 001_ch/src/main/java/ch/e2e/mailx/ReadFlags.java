/*
 * Carries optional read criteria for a receive client: a result limit, whether to delete on the
 * server or mark as read, and which parts of each mail to include. Every option is a nullable
 * wrapper, so a null field means the option was never set. The getters for the content options
 * (content, attachments, embedded mails, headers, raw contents, signature verification) fold null
 * into false. maxResultCount, deleteOnServer and markAsRead are returned raw, so callers must
 * handle null for those three.
 */
package ch.e2e.mailx;

/**
 * Class to be used to provide additional read criteria of clients.
 */
public class ReadFlags {

    /**
     * No range check: zero or negative counts are stored unchanged.
     */
    private Integer maxResultCount;

    private Boolean deleteOnServer;

    private Boolean markAsRead;

    private Boolean withContent;

    private Boolean withAttachments;

    private Boolean withEmbeddedMails;

    private Boolean withHeaders;

    private Boolean withRawContents;

    private Boolean verifySignatures;


    public Integer getMaxResultCount() {
        return maxResultCount;
    }

    public void setMaxResultCount(final Integer maxResultCount) {
        this.maxResultCount = maxResultCount;
    }

    /**
     * May return null; unboxing it directly in a condition would throw NullPointerException.
     */
    public Boolean getDeleteOnServer() {
        return deleteOnServer;
    }

    public void setDeleteOnServer(final Boolean deleteOnServer) {
        this.deleteOnServer = deleteOnServer;
    }

    public Boolean getMarkAsRead() {
        return markAsRead;
    }

    public void setMarkAsRead(final Boolean markAsRead) {
        this.markAsRead = markAsRead;
    }

    public Boolean getWithContent() {
        // Null-safe: an unset flag reads as false, so only an explicit true enables it.
        return withContent != null && withContent;
    }

    public void setWithContent(final Boolean withContent) {
        this.withContent = withContent;
    }

    public Boolean getWithAttachments() {
        return withAttachments != null && withAttachments;
    }

    public void setWithAttachments(final Boolean withAttachments) {
        this.withAttachments = withAttachments;
    }

    public Boolean getWithEmbeddedMails() {
        return withEmbeddedMails != null && withEmbeddedMails;
    }

    public void setWithEmbeddedMails(final Boolean withEmbeddedMails) {
        this.withEmbeddedMails = withEmbeddedMails;
    }

    public Boolean getWithHeaders() {
        return withHeaders != null && withHeaders;
    }

    public void setWithHeaders(final Boolean withHeaders) {
        this.withHeaders = withHeaders;
    }

    public Boolean getWithRawContents() {
        return withRawContents != null && withRawContents;
    }

    public void setWithRawContents(final Boolean withRawContents) {
        this.withRawContents = withRawContents;
    }

    public Boolean getVerifySignatures() {
        return verifySignatures != null && verifySignatures;
    }

    public void setVerifySignatures(final Boolean verifySignatures) {
        this.verifySignatures = verifySignatures;
    }
}

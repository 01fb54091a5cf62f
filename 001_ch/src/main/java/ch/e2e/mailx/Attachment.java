/*
 * Describes one mail attachment as a mutable bean. The binary flag decides whether binaryContent
 * or stringContent is its payload, and contentId and inline describe how the mail body refers to
 * it. Callers fill it through the setters and read it back through the getters; isEmpty tells them
 * when nothing was set.
 */
package ch.e2e.mailx;

/**
 * A file of a mail: binary content, or string content for a text attachment.
 */
public class Attachment {

    private String filename;

    private String mimeType;

    private byte[] binaryContent;

    private String stringContent;

    /**
     * Selects the payload: toString measures binaryContent when true and stringContent when false,
     * whichever of the two is actually set.
     */
    private boolean binary;

    private String contentId;

    private boolean inline;

    public String getFilename() {
        return filename;
    }

    public void setFilename(final String filename) {
        this.filename = filename;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(final String mimeType) {
        this.mimeType = mimeType;
    }

    public byte[] getBinaryContent() {
        return binaryContent;
    }

    public void setBinaryContent(final byte[] binaryContent) {
        this.binaryContent = binaryContent;
    }

    public String getStringContent() {
        return stringContent;
    }

    public void setStringContent(final String stringContent) {
        this.stringContent = stringContent;
    }

    public boolean isBinary() {
        return binary;
    }

    public void setBinary(final boolean binary) {
        this.binary = binary;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(final String contentId) {
        this.contentId = contentId;
    }

    public boolean isInline() {
        return inline;
    }

    public void setInline(final boolean inline) {
        this.inline = inline;
    }

    /**
     * True when neither a filename nor any content is set; such an attachment is not sent.
     */
    public boolean isEmpty() {
        return filename == null && binaryContent == null && stringContent == null;
    }

    @Override
    public String toString() {
        // The size counts bytes or characters by the binary flag, and is 0 when that content is
        // null; for example, binary true with a 3-byte array gives size=3 even if stringContent is
        // also set.
        return "filename=" + filename + ", mimeType=" + mimeType + ", binary=" + binary
                + ", size=" + (binary ? (binaryContent != null ? binaryContent.length : 0)
                        : (stringContent != null ? stringContent.length() : 0))
                + ", contentId=" + contentId + ", inline=" + inline;
    }
}

package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.CyclicDependencyException;
import ch.e2e.bridge.server.Wrapper;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.mailx.Attachment;

/**
 * Attachment Wrapper between Java Mail client plugin end external client.
 */
public class ch_e2e_mailx_Attachment extends Wrapper {

    /**
     * Passed to CyclicDependencyException so the error names the wrapped Attachment type.
     */
    private Class originalClass = Attachment.class;
    /**
     * Set for the duration of fill. A nested fill of this same wrapper throws instead of
     * recursing.
     */
    private boolean fill = false;

    public ch_e2e_mailx_Attachment(Session session) {
        super(session);
    }

    public ch_e2e_mailx_Attachment(RecordItem recordItem, Session session) {
        super(recordItem, session);
    }

    /**
     * Creates the Attachment object is necessary.
     * This object will be fill afterwords with values from the wrapper.
     */
    public Object createObject() {
        return new Attachment();
    }

    /**
     * Initializes the wrapper with the values of the object.
     * After this an RecordItem is available which may be used to send data to the client.
     */
    @Override
    public void fill(Object object) {
        // A null attachment writes nothing and skips the cycle check.
        if (object == null) return;

        //Testing if object fill already started.
        if (fill) throw new CyclicDependencyException(originalClass);
        fill = true;

        //Handle value (if extends)
        super.fill(object);

        // The base part is already written before this cast, so a wrong type fails with part of
        // the record filled.
        Attachment attrClass = (Attachment) object;

        // Fills all fields in the wrapper record item
        //Binary flag
        setBinary(attrClass.isBinary());

        //Filename
        setFilename(attrClass.getFilename());

        //binary content
        setBinaryContent(attrClass.getBinaryContent());

        //Text content
        setStringContent(attrClass.getStringContent());

        //MIME type
        setMimeType(attrClass.getMimeType());

        //ID
        setContentId(attrClass.getContentId());

        //Inline
        setInline(attrClass.isInline());

        // If record item data is needed, the record item is available by calling : getRecordItem().
        // Probably some fields are already filled by SuperWrapper (e.g. object reference hash).

        //end of fill
        fill = false;
    }

    /**
     * fillAttributes will fill an Attachment object with content from a record item (contains
     * e.g. data from ipc client).
     *
     * @param object must be an instance of Attachment.
     */
    @Override
    public void fillAttributes(Object object) {
        //Own fields (wrapper->object)
        super.fillAttributes(object);

        Attachment attrClass = (Attachment) object;
        // Fills all fields in attachment object
        //Binary flag
        attrClass.setBinary(isBinary());

        //Filename
        attrClass.setFilename(getFilename());

        //binary content
        attrClass.setBinaryContent(getBinaryContent());

        //Text content
        attrClass.setStringContent(getStringContent());

        //MIME type
        attrClass.setMimeType(getMimeType());

        //ID
        attrClass.setContentId(getContentId());

        //Inline
        attrClass.setInline(isInline());

    }

    /**
     * For deserialization a wrapper can find the correct wrapper class by its name.
     */
    public String getFullQualifiedModelName() {
        // Must match the name the client uses for this type: the fixed prefix plus the wrapped
        // class name.
        return "urn:ch.e2e.mail.MailClient.ch.e2e.mailx.Attachment";
    }

    //Record item getters and setters

    private boolean isBinary() {
        // Slot layout: 0 binary flag, 1 filename, 2 bytes, 3 text, 4 MIME type, 5 content ID, 6
        // inline flag. Flags come from the base helper as primitives, so an absent slot cannot
        // read as null.
        return booleanValue(0);
    }

    private void setBinary(boolean binary) {
        setValue(0, binary);
    }

    private String getFilename() {
        // Absent string slots read as null, so the matching field on the object becomes null.
        return getRecordItem().getStringItem(1) == null ?
                null : getRecordItem().getStringItem(1).getValueAsString();
    }

    private void setFilename(String filename) {
        setValue(1, filename);
    }

    private byte[] getBinaryContent() {
        // Raw bytes are kept in slot 2, separate from the text content in slot 3.
        return byteValues(2);
    }

    private void setBinaryContent(byte[] binaryContent) {
        setValue(2, binaryContent);
    }

    private String getStringContent() {
        return getRecordItem().getStringItem(3) == null ?
                null : getRecordItem().getStringItem(3).getValueAsString();
    }

    private void setStringContent(String textContent) {
        setValue(3, textContent);
    }

    private String getMimeType() {
        return getRecordItem().getStringItem(4) == null ?
                null : getRecordItem().getStringItem(4).getValueAsString();
    }

    private void setMimeType(String mimeType) {
        setValue(4, mimeType);
    }

    private String getContentId() {
        return getRecordItem().getStringItem(5) == null ?
                null : getRecordItem().getStringItem(5).getValueAsString();
    }

    private void setContentId(String id) {
        setValue(5, id);
    }

    private boolean isInline() {
        return booleanValue(6);
    }

    private void setInline(boolean inline) {
        setValue(6, inline);
    }
}

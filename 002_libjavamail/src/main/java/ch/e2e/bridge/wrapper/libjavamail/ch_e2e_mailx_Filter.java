package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.CyclicDependencyException;
import ch.e2e.bridge.server.Wrapper;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.mailx.Filter;

import java.util.GregorianCalendar;

/**
 * Filter Wrapper between Java Mail client plugin end external client.
 */
public class ch_e2e_mailx_Filter extends Wrapper {

    /**
     * Passed to CyclicDependencyException so the error names Filter.
     */
    private Class originalClass = Filter.class;
    /**
     * Set for the duration of fill. A nested fill of this same wrapper throws instead of
     * recursing.
     */
    private boolean fill = false;

    public ch_e2e_mailx_Filter(Session session) {
        super(session);
    }

    public ch_e2e_mailx_Filter(RecordItem recordItem, Session session) {
        super(recordItem, session);
    }

    /**
     * Creates the Filter object is necessary.
     * This object will be fill afterwords with values from the wrapper.
     */
    public Object createObject() {
        return new Filter();
    }

    /**
     * Initializes the wrapper with the values of the object.
     * After this an RecordItem is available which may be used to send data to the client.
     */
    @Override
    public void fill(Object object) {
        // A null filter writes nothing and skips the cycle check.
        if (object == null) return;

        //Testing if object fill already started.
        if (fill) throw new CyclicDependencyException(originalClass);
        fill = true;

        //Handle value (if extends)
        super.fill(object);

        // A non-Filter object fails here with ClassCastException, after the base part has already
        // been written.
        Filter attrClass = (Filter) object;

        // Fills all fields in the wrapper record item
        //UnreadOnly
        setUnreadOnly(attrClass.getUnreadOnly());

        //FromTimestamp
        setFromTimestamp(attrClass.getFromTimestamp());

        //ToTimestamp
        setToTimestamp(attrClass.getToTimestamp());

        //SubjectSubstring
        setSubjectSubstring(attrClass.getSubjectSubstring());

        //Sender
        setSender(attrClass.getSender());

        //SenderRegex
        setSenderRegex(attrClass.getSenderRegex());

        //Subject regex
        setSubjectRegex(attrClass.getSubjectRegex());

        //Attachment name regex
        setAttachmentNameRegex(attrClass.getAttachmentNameRegex());

        // If record item data is needed, the record item is available by calling : getRecordItem().
        // Probably some fields are already filled by SuperWrapper (e.g. object reference hash).

        //end of fill
        fill = false;
    }

    /**
     * fillAttributes will fill an Filter object with content from a record item (contains
     * e.g. data from ipc client).
     *
     * @param object must be an instance of Filter.
     */
    @Override
    public void fillAttributes(Object object) {
        //Own fields (wrapper->object)
        super.fillAttributes(object);

        Filter attrClass = (Filter) object;
        // Fills all fields in filter object
        //UnreadOnly
        attrClass.setUnreadOnly(getUnreadOnly());

        //FromTimestamp
        attrClass.setFromTimestamp(getFromTimestamp());

        //ToTimestamp
        attrClass.setToTimestamp(getToTimestamp());

        //SubjectSubstring
        attrClass.setSubjectSubstring(getSubjectSubstring());

        //Sender
        attrClass.setSender(getSender());

        //SenderRegex
        attrClass.setSenderRegex(getSenderRegex());

        //Subject regex
        attrClass.setSubjectRegex(getSubjectRegex());

        //Attachment name regex
        attrClass.setAttachmentNameRegex(getAttachmentNameRegex());
    }

    /**
     * For deserialization a wrapper can find the correct wrapper class by its name.
     */
    public String getFullQualifiedModelName() {
        // Lookup key for deserialization: the fixed prefix plus the wrapped class name.
        return "urn:ch.e2e.mail.MailClient.ch.e2e.mailx.Filter";
    }

    //Record item getters and setters

    private Boolean getUnreadOnly() {
        // Boolean, not boolean: an absent slot 0 gives null, so unset stays distinct from false.
        return getRecordItem().getBooleanItem(0) == null ?
                null : getRecordItem().getBooleanItem(0).getValueAsBoolean();
    }

    private void setUnreadOnly(Boolean unreadOnly) {
        setValue(0, unreadOnly);
    }

    private GregorianCalendar getFromTimestamp() {
        // Slots 1 and 2 hold the from and to timestamps. Each is read as a GregorianCalendar, or
        // null when the slot is absent.
        return getRecordItem().getDateTimeItem(1) == null ?
                null : (GregorianCalendar) getRecordItem().getDateTimeItem(1).getValueAsDateTime
                (GregorianCalendar.class);
    }

    private void setFromTimestamp(GregorianCalendar timestamp) {
        // From and to are stored as given; nothing here checks that from comes before to.
        setValue(1, timestamp);
    }

    private GregorianCalendar getToTimestamp() {
        return getRecordItem().getDateTimeItem(2) == null ?
                null : (GregorianCalendar) getRecordItem().getDateTimeItem(2).getValueAsDateTime
                (GregorianCalendar.class);
    }

    private void setToTimestamp(GregorianCalendar timestamp) {
        setValue(2, timestamp);
    }

    private String getSubjectSubstring() {
        // Slot layout continues: 3 subject substring, 4 sender, 5 sender regex, 6 subject regex, 7
        // attachment name regex. Absent slots read as null.
        return getRecordItem().getStringItem(3) == null ?
                null : getRecordItem().getStringItem(3).getValueAsString();
    }

    private void setSubjectSubstring(String subjectSubstring) {
        setValue(3, subjectSubstring);
    }

    private String getSender() {
        return getRecordItem().getStringItem(4) == null ?
                null : getRecordItem().getStringItem(4).getValueAsString();
    }

    private void setSender(String sender) {
        setValue(4, sender);
    }

    private String getSenderRegex() {
        return getRecordItem().getStringItem(5) == null ?
                null : getRecordItem().getStringItem(5).getValueAsString();
    }

    private void setSenderRegex(String senderRegex) {
        // The regex strings are only copied here, never compiled, so an invalid pattern passes
        // through unchanged.
        setValue(5, senderRegex);
    }

    private String getSubjectRegex() {
        return getRecordItem().getStringItem(6) == null ?
                null : getRecordItem().getStringItem(6).getValueAsString();
    }

    private void setSubjectRegex(String subjectRegex) {
        setValue(6, subjectRegex);
    }

    private String getAttachmentNameRegex() {
        return getRecordItem().getStringItem(7) == null ?
                null : getRecordItem().getStringItem(7).getValueAsString();
    }

    private void setAttachmentNameRegex(String attachmentNameRegex) {
        setValue(7, attachmentNameRegex);
    }

}

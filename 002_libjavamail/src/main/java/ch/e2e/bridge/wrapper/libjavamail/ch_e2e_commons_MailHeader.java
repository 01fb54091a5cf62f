package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.CyclicDependencyException;
import ch.e2e.bridge.server.Wrapper;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.commons.MailHeader;

/**
 * Mail Header Wrapper between Java Mail client plugin end external client.
 */
public class ch_e2e_commons_MailHeader extends Wrapper {

    /**
     * Passed to CyclicDependencyException so the error names the wrapped MailHeader type, not this
     * wrapper.
     */
    private Class originalClass = MailHeader.class;
    /**
     * True only while fill is running. If fill on this wrapper starts again before the first call
     * returns, the object graph has looped back here.
     */
    private boolean fill = false;

    public ch_e2e_commons_MailHeader(Session session) {
        super(session);
    }

    public ch_e2e_commons_MailHeader(RecordItem recordItem, Session session) {
        super(recordItem, session);
    }

    /**
     * Creates the MailHeader object is necessary.
     * This object will be fill afterwords with values from the wrapper.
     */
    public Object createObject() {
        return new MailHeader();
    }

    /**
     * Initializes the wrapper with the values of the object.
     * After this an RecordItem is available which may be used to send data to the client.
     */
    @Override
    public void fill(Object object) {
        // A null object leaves the record item untouched and skips the cycle check.
        if (object == null) return;

        //Testing if object fill already started.
        if (fill) throw new CyclicDependencyException(originalClass);
        fill = true;

        //Handle value (if extends)
        super.fill(object);

        // A non-MailHeader object fails here with ClassCastException, after the base part has
        // already been written.
        MailHeader attrClass = (MailHeader) object;

        // Fills all fields in the wrapper record item
        //Name field
        setName(attrClass.getName());

        //Value field
        setValue(attrClass.getValue());

        // If record item data is needed, the record item is available by calling : getRecordItem().
        // Probably some fields are already filled by SuperWrapper (e.g. object reference hash).

        //end of fill
        fill = false;
    }

    /**
     * fillAttributes will fill an MailHeader object with content from a record item (contains e.g. data from ipc
     * client).
     *
     * @param object must be an instance of MailHeader.
     */
    @Override
    public void fillAttributes(Object object) {
        //Own fields (wrapper->object)
        super.fillAttributes(object);

        MailHeader attrClass = (MailHeader) object;
        // Fills all fields in mail header object

        attrClass.setName(getName());

        attrClass.setValue(getValue());

    }

    /**
     * For deserialization a wrapper can find the correct wrapper class by its name.
     */
    public String getFullQualifiedModelName() {
        // Lookup key for deserialization: the fixed prefix followed by the wrapped type's full
        // class name. Changing either part means this wrapper can no longer be found by name.
        return "urn:ch.e2e.mail.MailClient.ch.e2e.commons.MailHeader";
    }

    //Record item getters and setters
    private String getName() {
        // Name sits in slot 0 and value in slot 1. Both directions must use the same slots, or a
        // round trip swaps or loses fields. An absent slot reads as null.
        return getRecordItem().getStringItem(0) == null ?
                null : getRecordItem().getStringItem(0).getValueAsString();
    }

    private void setName(String name) {
        setValue(0, name);
    }

    private String getValue() {
        return getRecordItem().getStringItem(1) == null ?
                null : getRecordItem().getStringItem(1).getValueAsString();
    }

    private void setValue(String value) {
        setValue(1, value);
    }

}

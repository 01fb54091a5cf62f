package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.CyclicDependencyException;
import ch.e2e.bridge.server.Wrapper;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.mailx.ConnectionProxy;

/**
 * Connection proxy Wrapper between Java Mail client plugin end external client.
 */
public class ch_e2e_mailx_ConnectionProxy extends Wrapper {

    /**
     * Passed to CyclicDependencyException so the error names ConnectionProxy.
     */
    private Class originalClass = ConnectionProxy.class;
    /**
     * True only while fill runs, so a second fill of this wrapper before the first returns throws.
     */
    private boolean fill = false;

    public ch_e2e_mailx_ConnectionProxy(Session session) {
        super(session);
    }

    public ch_e2e_mailx_ConnectionProxy(RecordItem recordItem, Session session) {
        super(recordItem, session);
    }

    /**
     * Creates the ConnectionProxy object is necessary.
     * This object will be fill afterwords with values from the wrapper.
     */
    public Object createObject() {
        return new ConnectionProxy();
    }

    /**
     * Initializes the wrapper with the values of the object.
     * After this an RecordItem is available which may be used to send data to the client.
     */
    @Override
    public void fill(Object object) {
        // A null proxy writes nothing and skips the cycle check.
        if (object == null) return;

        if (fill) throw new CyclicDependencyException(originalClass);
        fill = true;

        super.fill(object);
        ConnectionProxy attrClass = (ConnectionProxy) object;

        // Fills all fields in the wrapper record item
        setUser(attrClass.getUser());

        setPassword(attrClass.getPassword());

        setDomain(attrClass.getDomain());

        setHost(attrClass.getHost());

        setPort(attrClass.getPort());
        // If record item data is needed, the record item is available by calling : getRecordItem().
        // Probably some fields are already filled by SuperWrapper (e.g. object reference hash).

        fill = false;
    }

    /**
     * fillAttributes will fill an ConnectionProxy object with content from a record item (contains
     * e.g. data from ipc client).
     *
     * @param object must be an instance of ConnectionProxy.
     */
    @Override
    public void fillAttributes(Object object) {
        super.fillAttributes(object);

        // The base part is already applied before this cast, so a wrong type fails after part of
        // the object is set.
        ConnectionProxy attrClass = (ConnectionProxy) object;
        // Fills all fields in connection proxy object
        attrClass.setUser(getUser());

        attrClass.setPassword(getPassword());

        attrClass.setDomain(getDomain());

        attrClass.setHost(getHost());

        attrClass.setPort(getPort());
    }

    /**
     * For deserialization a wrapper can find the correct wrapper class by its name.
     */
    public String getFullQualifiedModelName() {
        // Lookup key for deserialization: the fixed prefix plus the wrapped class name.
        return "urn:ch.e2e.mail.MailClient.ch.e2e.mailx.ConnectionProxy";
    }

    private String getUser() {
        // Slot layout: 0 user, 1 password, 2 domain, 3 host, 4 port. Absent string slots read as
        // null.
        return getRecordItem().getStringItem(0) == null ?
                null : getRecordItem().getStringItem(0).getValueAsString();
    }

    private void setUser(String user) {
        setValue(0, user);
    }

    private String getPassword() {
        return getRecordItem().getStringItem(1) == null ?
                null : getRecordItem().getStringItem(1).getValueAsString();
    }

    private void setPassword(String password) {
        setValue(1, password);
    }

    private String getDomain() {
        return getRecordItem().getStringItem(2) == null ?
                null : getRecordItem().getStringItem(2).getValueAsString();
    }

    private void setDomain(String domain) {
        setValue(2, domain);
    }

    private String getHost() {
        return getRecordItem().getStringItem(3) == null ?
                null : getRecordItem().getStringItem(3).getValueAsString();
    }

    private void setHost(String host) {
        setValue(3, host);
    }

    private Integer getPort() {
        // Port is nullable: an absent slot 4 gives null, unlike the int port of Connection.
        return getRecordItem().getIntegerItem(4) == null ?
                null : getRecordItem().getIntegerItem(4).getValueAsInteger();
    }

    private void setPort(Integer port) {
        setValue(4, port);
    }


}

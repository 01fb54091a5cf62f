package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.CyclicDependencyException;
import ch.e2e.bridge.server.Wrapper;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.mailx.Connection;
import ch.e2e.mailx.ConnectionProxy;

/**
 * Connection Wrapper between Java Mail client plugin end external client.
 */
public class ch_e2e_mailx_Connection extends Wrapper {

    /**
     * Passed to CyclicDependencyException, and added to one raised while filling the proxy.
     */
    private Class originalClass = Connection.class;
    /**
     * Guards against re-entering fill on this wrapper, for example through a proxy graph that
     * refers back.
     */
    private boolean fill = false;

    public ch_e2e_mailx_Connection(Session session) {
        super(session);
    }

    public ch_e2e_mailx_Connection(RecordItem recordItem, Session session) {
        super(recordItem, session);
    }

    /**
     * Creates the Connection object is necessary.
     * This object will be fill afterwords with values from the wrapper.
     */
    public Object createObject() {
        return new Connection();
    }

    /**
     * Initializes the wrapper with the values of the object.
     * After this an RecordItem is available which may be used to send data to the client.
     */
    @Override
    public void fill(Object object) {
        // A null connection writes nothing and leaves the guard unset.
        if (object == null) return;

        if (fill) throw new CyclicDependencyException(originalClass);
        fill = true;

        // Base-class fields are written first; this class then uses slots 0 to 10.
        super.fill(object);
        Connection attrClass = (Connection) object;

        // Fills all fields in the wrapper record item
        setHost(attrClass.getHost());

        setUser(attrClass.getUser());

        setPassword(attrClass.getPassword());

        setProtocol(attrClass.getProtocol());

        // Port is a primitive int here, while the proxy's port is a nullable Integer.
        setPort(attrClass.getPort());

        setSecurity(attrClass.getSecurity());

        setVerifyHost(attrClass.isVerifyHost());

        setDebug(attrClass.isDebug());

        setExchangeVersion(attrClass.getExchangeVersion());

        setTimeoutSeconds(attrClass.getTimeoutSeconds());

        // The proxy is stored as a nested record in slot 10, not as a plain value.
        setProxy(attrClass.getProxy());
        // If record item data is needed, the record item is available by calling : getRecordItem().
        // Probably some fields are already filled by SuperWrapper (e.g. object reference hash).

        fill = false;
    }

    /**
     * fillAttributes will fill an Connection object with content from a record item (contains
     * e.g. data from ipc client).
     *
     * @param object must be an instance of Connection.
     */
    @Override
    public void fillAttributes(Object object) {
        super.fillAttributes(object);

        Connection attrClass = (Connection) object;
        // Fills all fields in connection object
        attrClass.setHost(getHost());

        attrClass.setUser(getUser());

        attrClass.setPassword(getPassword());

        attrClass.setProtocol(getProtocol());

        attrClass.setPort(getPort());

        attrClass.setSecurity(getSecurity());

        attrClass.setVerifyHost(isVerifyHost());

        attrClass.setDebug(isDebug());

        attrClass.setExchangeVersion(getExchangeVersion());

        attrClass.setTimeoutSeconds(getTimeoutSeconds());

        // Builds a new ConnectionProxy from slot 10, or sets null when that slot is absent.
        attrClass.setProxy(getProxy());
    }

    /**
     * For deserialization a wrapper can find the correct wrapper class by its name.
     */
    public String getFullQualifiedModelName() {
        // Lookup key for deserialization: the fixed prefix plus the wrapped class name.
        return "urn:ch.e2e.mail.MailClient.ch.e2e.mailx.Connection";
    }

    //Record item getters and setters
    private String getHost() {
        // Slot layout: 0 host, 1 user, 2 password, 3 protocol, 4 port, 5 security, 6 verify-host
        // flag, 7 debug flag, 8 exchange version, 9 timeout, 10 proxy record.
        return getRecordItem().getStringItem(0) == null ?
                null : getRecordItem().getStringItem(0).getValueAsString();
    }

    private void setHost(String host) {
        setValue(0, host);
    }

    private String getUser() {
        return getRecordItem().getStringItem(1) == null ?
                null : getRecordItem().getStringItem(1).getValueAsString();
    }

    private void setUser(String user) {
        setValue(1, user);
    }

    private String getPassword() {
        return getRecordItem().getStringItem(2) == null ?
                null : getRecordItem().getStringItem(2).getValueAsString();
    }

    private void setPassword(String password) {
        setValue(2, password);
    }

    private String getProtocol() {
        return getRecordItem().getStringItem(3) == null ?
                null : getRecordItem().getStringItem(3).getValueAsString();
    }

    private void setProtocol(String protocol) {
        setValue(3, protocol);
    }

    private int getPort() {
        // Read through the base helper as int, so an absent slot gives no null.
        return intValue(4);
    }

    private void setPort(int port) {
        setValue(4, port);
    }

    private String getSecurity() {
        return getRecordItem().getStringItem(5) == null ?
                null : getRecordItem().getStringItem(5).getValueAsString();
    }

    private void setSecurity(String security) {
        setValue(5, security);
    }

    private boolean isVerifyHost() {
        return booleanValue(6);
    }

    private void setVerifyHost(boolean verifyHost) {
        setValue(6, verifyHost);
    }

    private boolean isDebug() {
        return booleanValue(7);
    }

    private void setDebug(boolean debug) {
        setValue(7, debug);
    }

    private String getExchangeVersion() {
        return getRecordItem().getStringItem(8) == null ?
                null : getRecordItem().getStringItem(8).getValueAsString();
    }

    private void setExchangeVersion(String exchangeVersion) {
        setValue(8, exchangeVersion);
    }

    private Integer getTimeoutSeconds() {
        // Timeout stays nullable: an absent slot 9 gives null, unlike port in slot 4.
        return getRecordItem().getIntegerItem(9) == null ?
                null : getRecordItem().getIntegerItem(9).getValueAsInteger();
    }

    private void setTimeoutSeconds(Integer timeoutSeconds) {
        setValue(9, timeoutSeconds);
    }

    private ConnectionProxy getProxy() {
        // The session turns the nested record into a ConnectionProxy through its wrapper class.
        RecordItem record = getRecordItem(10);
        return record == null ? null : (ConnectionProxy) getSession().createObject(record,
                ch_e2e_mailx_ConnectionProxy.class);
    }

    private void setProxy(ConnectionProxy proxy) {
        // A null proxy writes nothing, so whatever slot 10 already holds stays as it is.
        if (proxy == null) return;
        try {
            // If the session already has a wrapper for this proxy instance, it is refilled and its
            // record reused, so a shared proxy maps to one record.
            Wrapper outerWrapper = getSession().getWrapper(proxy);
            if (outerWrapper == null) {
                // No wrapper yet, so the session fills a new one into slot 10, which is created if
                // missing.
                getSession().fillWrapper(proxy, getRecordItem().getRecordItemCreateIfNotExists(10),
                        ch_e2e_mailx_ConnectionProxy.class);
            } else {
                outerWrapper.fill(proxy);
                // Attaches the existing wrapper's record as slot 10 of this record.
                getRecordItem().setItem(10L, outerWrapper.getRecordItem(), true);
            }
        } catch (CyclicDependencyException e) {
            // Records Connection on the exception via setClassAnd before rethrowing, so the error
            // also names this type.
            e.setClassAnd(originalClass);
            throw e;
        }
    }

}

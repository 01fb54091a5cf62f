/*
 * Stand-in for the Bridge server's API: the Bridge server is a host program that can't be had
 * here. Copies one object to and from a record; subclasses name the slots.
 */
package ch.e2e.bridge.server;

import ch.e2e.bridge.server.dataitem.Item;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;

public abstract class Wrapper {
    private final RecordItem recordItem;
    private final Session session;

    public Wrapper(Session session) {
        this(new RecordItem(session), session);
    }

    public Wrapper(RecordItem recordItem, Session session) {
        this.recordItem = recordItem;
        this.session = session;
    }

    public abstract Object createObject();

    /**
     * Copies the object into the record.
     */
    public void fill(Object object) {
    }

    /**
     * Copies the record into the object.
     */
    public void fillAttributes(Object object) {
    }

    public RecordItem getRecordItem() {
        return recordItem;
    }

    public RecordItem getRecordItem(int index) {
        return (RecordItem) recordItem.getItem(index);
    }

    public Session getSession() {
        return session;
    }

    public void setValue(int index, Object value) {
        recordItem.setItem(index, value == null ? null : new Item(value), true);
    }

    public boolean booleanValue(int index) {
        Item item = recordItem.getItem(index);
        return item != null && Boolean.TRUE.equals(item.getValueAsBoolean());
    }

    public int intValue(int index) {
        Item item = recordItem.getItem(index);
        return item == null || item.getValueAsInteger() == null ? 0 : item.getValueAsInteger();
    }

    public byte[] byteValues(int index) {
        Item item = recordItem.getItem(index);
        return item == null ? null : (byte[]) item.getValue();
    }
}

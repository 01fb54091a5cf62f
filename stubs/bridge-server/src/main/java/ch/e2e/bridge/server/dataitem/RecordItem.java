/*
 * Stand-in for the Bridge server's API: the Bridge server is a host program that can't be had
 * here. A record: items by index, where an absent index reads as null.
 */
package ch.e2e.bridge.server.dataitem;

import ch.e2e.bridge.server.session.Session;

import java.util.ArrayList;
import java.util.List;

public class RecordItem extends Item {
    private final List<Item> items = new ArrayList<>();
    private final Session session;

    public RecordItem(Session session) {
        super(null);
        this.session = session;
    }

    public Item getItem(long index) {
        return index < items.size() ? items.get((int) index) : null;
    }

    public void addItem(Item item) {
        items.add(item);
    }

    /**
     * Puts the item at the index; an item already there stays unless replace is set.
     */
    public void setItem(long index, Item item, boolean replace) {
        while (items.size() <= index) {
            items.add(null);
        }
        if (replace || items.get((int) index) == null) {
            items.set((int) index, item);
        }
    }

    public Item getStringItem(long index) {
        return getItem(index);
    }

    public Item getIntegerItem(long index) {
        return getItem(index);
    }

    public Item getBooleanItem(long index) {
        return getItem(index);
    }

    public Item getDateTimeItem(long index) {
        return getItem(index);
    }

    public ArrayItem getArrayItem(long index) {
        return (ArrayItem) getItem(index);
    }

    public ArrayItem getArrayItemCreateIfNotExists(long index) {
        setItem(index, ItemFactory.createArrayItem(session), false);
        return getArrayItem(index);
    }

    public RecordItem getRecordItemCreateIfNotExists(long index) {
        setItem(index, new RecordItem(session), false);
        return (RecordItem) getItem(index);
    }
}

/*
 * Stand-in for the Bridge server's API: the Bridge server is a host program that can't be had
 * here. Turns records into objects and back, keeping the wrapper of each object so that a
 * write-back lands in the record the object came from.
 */
package ch.e2e.bridge.server.session;

import ch.e2e.bridge.server.Wrapper;
import ch.e2e.bridge.server.dataitem.RecordItem;

import java.util.IdentityHashMap;
import java.util.Map;

public class Session {
    private final Map<Object, Wrapper> wrappers = new IdentityHashMap<>();

    /**
     * A new object filled from the record.
     */
    public Object createObject(RecordItem record, Class<?> wrapperClass) {
        Wrapper wrapper = newWrapper(wrapperClass, record);
        Object object = wrapper.createObject();
        wrapper.fillAttributes(object);
        wrappers.put(object, wrapper);
        return object;
    }

    /**
     * Copies the object into the record of its wrapper, made anew for an object not seen before.
     */
    public Wrapper fillWrapper(Object object, Class<?> wrapperClass) {
        Wrapper wrapper = wrappers.get(object);
        if (wrapper == null) {
            return fillWrapper(object, new RecordItem(this), wrapperClass);
        }
        wrapper.fill(object);
        return wrapper;
    }

    public Wrapper fillWrapper(Object object, RecordItem record, Class<?> wrapperClass) {
        Wrapper wrapper = newWrapper(wrapperClass, record);
        wrappers.put(object, wrapper);
        wrapper.fill(object);
        return wrapper;
    }

    public Wrapper getWrapper(Object object) {
        return wrappers.get(object);
    }

    private Wrapper newWrapper(Class<?> wrapperClass, RecordItem record) {
        try {
            return (Wrapper) wrapperClass.getConstructor(RecordItem.class, Session.class).newInstance(record, this);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("cannot make wrapper " + wrapperClass.getName(), ex);
        }
    }
}

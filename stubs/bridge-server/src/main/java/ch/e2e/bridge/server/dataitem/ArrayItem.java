/*
 * Stand-in for the Bridge server's API: the Bridge server is a host program that can't be had
 * here. An array of values, or of records that a wrapper class copies objects to and from.
 */
package ch.e2e.bridge.server.dataitem;

import ch.e2e.bridge.server.session.Session;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayItem extends Item {
    private final List<Item> elements = new ArrayList<>();
    private final Session session;

    ArrayItem(Session session) {
        super(null);
        this.session = session;
    }

    public void setValues(Object[] values) {
        setValues(values == null ? null : Arrays.asList(values));
    }

    public void setValues(List<?> values) {
        elements.clear();
        for (Object value : values == null ? List.of() : values) {
            elements.add(new Item(value));
        }
    }

    public void setValues(Object[] values, Class<?> wrapperClass) {
        setValues(values == null ? null : Arrays.asList(values), wrapperClass);
    }

    public void setValues(List<?> values, Class<?> wrapperClass) {
        elements.clear();
        for (Object value : values == null ? List.of() : values) {
            elements.add(session.fillWrapper(value, wrapperClass).getRecordItem());
        }
    }

    /**
     * The elements as an array of elementClass, each made from its record through the wrapper.
     */
    public Object getValues(Class<?> elementClass, Class<?> wrapperClass) {
        Object result = Array.newInstance(elementClass, elements.size());
        for (int i = 0; i < elements.size(); i++) {
            Array.set(result, i, session.createObject((RecordItem) elements.get(i), wrapperClass));
        }
        return result;
    }

    public Object fillArrayClassWithString(Class<?> listClass) {
        List<String> result = new ArrayList<>();
        for (Item element : elements) {
            result.add(element.getValueAsString());
        }
        return result;
    }

    public Object fillArrayClass(Class<?> listClass, Class<?> wrapperClass) {
        return new ArrayList<>(Arrays.asList((Object[]) getValues(Object.class, wrapperClass)));
    }

}

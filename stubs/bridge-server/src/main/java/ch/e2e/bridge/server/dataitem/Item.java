/*
 * Stand-in for the Bridge server's API: the Bridge server is a host program that can't be had
 * here. One value of a record: a string, number, boolean, date or bytes.
 */
package ch.e2e.bridge.server.dataitem;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Item {
    private Object value;

    public Item(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getValueAsString() {
        return value == null ? null : value.toString();
    }

    public Integer getValueAsInteger() {
        return value == null ? null : ((Number) value).intValue();
    }

    public Boolean getValueAsBoolean() {
        return (Boolean) value;
    }

    /**
     * The date as a Date, or as a GregorianCalendar when that class is asked for.
     */
    public Object getValueAsDateTime(Class<?> type) {
        Date date = value instanceof Calendar ? ((Calendar) value).getTime() : (Date) value;
        if (date == null || !Calendar.class.isAssignableFrom(type)) {
            return date;
        }
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return calendar;
    }
}

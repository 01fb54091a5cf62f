package ch.e2e.commons.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SerializationHelper {

    /**
     * converts a list of things to a string. the object.toString() function must have been implemented
     */
    public static <T> String serializeList(List<T> theList) {
        if (theList != null)
            return theList.stream().map(Object::toString).collect(Collectors.joining(",", "[", "]"));
        else
            return "[]";
    }

    /**
     * converts the stacktrace of an exception to a list of readable elements
     */
    public static List<String> stackTraceToArray(Exception ex) {
        List<String> result = new ArrayList<>();
        for (StackTraceElement el : ex.getStackTrace()) {
            result.add(el.toString());
        }
        return result;
    }

    /**
     * converts the stacktrace of an exception to a string
     */
    public static String serializeStacktrace(Exception ex) {
        StringBuilder sb = new StringBuilder("\n");
        for (StackTraceElement el : ex.getStackTrace()) {
            sb.append(el.toString()).append("\n");
        }
        return sb.toString();
    }

    /**
     * converts an array of things to a string. the object.toString() function must have been implemented
     */
    public static String serializeArray(Object[] arr) {
        StringBuilder sb = new StringBuilder("[");
        boolean firstObj = true;
        for (Object obj : arr) {
            if (firstObj)
                firstObj = false;
            else
                sb.append(",");
            sb.append(obj.toString());
        }
        return sb.append("]").toString();
    }

    /**
     * converts a list of strings to a string, using the given item separator
     */
    public static String serializeStringList(List<String> arr, String itemSeparator) {
        StringBuilder sb = new StringBuilder("[");
        boolean firstObj = true;
        for (String obj : arr) {
            if (firstObj)
                firstObj = false;
            else
                sb.append(itemSeparator);
            sb.append(obj);
        }
        return sb.append("]").toString();
    }

}

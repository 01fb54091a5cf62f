package ch.e2e.adapters;

import ch.e2e.bridge.server.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * contains helper methods for working with collections, arrays and file IO
 */
public class AbstractJavaAdapterTest {
    protected static final Logger logger = new Logger();

    /**
     * converts a collection of things to a string. the object.toString() function must have been implemented
     */
    protected static <T> String collectionToString(Collection<T> collection) {
        return collectionToString(collection, ",");
    }

    /**
     * converts a collection of things to a string. the object.toString() function must have been implemented
     * works like the default java Arrays.toString() but uses a configurable delimiter
     */
    protected static <T> String collectionToString(Collection<T> collection, String delimiter) {
        if (collection != null)
            return collection.stream().map(Object::toString).collect(Collectors.joining(delimiter, "[", "]"));
        else
            return "[]";
    }

    /**
     * converts an array of things to a string. the object.toString() function must have been implemented
     */
    protected static String arrayToString(Object[] arr) {
        return arrayToString(arr, ",");
    }

    /**
     * converts an array of things to a string. the object.toString() function must have been implemented
     * works like the default java Arrays.toString() but uses a configurable delimiter
     */
    protected static String arrayToString(Object[] arr, String delimiter) {
        StringBuilder sb = new StringBuilder("[");
        boolean firstObj = true;
        for (Object obj : arr) {
            if (firstObj)
                firstObj = false;
            else
                sb.append(delimiter);
            sb.append(obj.toString());
        }
        return sb.append("]").toString();
    }

    /**
     * reads a file to string
     */
    protected static String readFile(String fileName) throws IOException {
        return new String(Files.readAllBytes(Paths.get(fileName)));
    }

    /**
     * writes a string to a file
     */
    protected static void writeFile(String fileName, String content) throws IOException {
        Files.write(Paths.get(fileName), content.getBytes(), StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
    }
}

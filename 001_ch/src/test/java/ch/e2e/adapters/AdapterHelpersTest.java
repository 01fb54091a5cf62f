/*
 * Tests the protected static helpers of the three abstract adapter base classes by reaching them
 * through small nested subclasses. One test checks how exceptions are wrapped into BridgeException
 * and written to standard error. The other checks the string forms of collections and arrays, and
 * a file write and read.
 */
package ch.e2e.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.e2e.bridge.server.BridgeException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class AdapterHelpersTest {

    /**
     * Subclassing only opens access to the protected static helper; the class has no state.
     */
    static class Facade extends AbstractJavaAdapterFacade {
        static BridgeException wrap(Exception ex) {
            return wrapAsBridgeException(ex);
        }
    }

    static class Implementation extends AbstractJavaAdapterImplementation {
        static BridgeException wrap(Exception ex) {
            return wrapAsBridgeException(ex);
        }

        static void log(Exception ex) {
            logException(ex);
        }
    }

    static class Helpers extends AbstractJavaAdapterTest {
        static String strings(List<Integer> values, Object[] array) {
            return collectionToString(values, ";") + collectionToString(null) + arrayToString(array);
        }

        /**
         * The second write replaces the first, so the read returns only "second".
         */
        static String roundTrip(Path file) throws Exception {
            writeFile(file.toString(), "first");
            writeFile(file.toString(), "second");
            return readFile(file.toString());
        }
    }

    @Test
    void wrapsAndLogsExceptions() {
        // logException writes to System.err, so the stream is swapped for a buffer and put back in
        // finally, even when an assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            IllegalStateException cause = new IllegalStateException("boom");
            BridgeException wrapped = Facade.wrap(cause);
            assertEquals("boom", wrapped.getMessage());
            assertSame(cause, wrapped.getCause());
            // The code and domain come from the caller: this test's class name and the name of
            // this test method.
            assertEquals(AdapterHelpersTest.class.getName(), wrapped.getCode());
            assertEquals("wrapsAndLogsExceptions", wrapped.getDomain());
            // An exception that already is a BridgeException comes back as the same object, not
            // wrapped again.
            assertSame(wrapped, Implementation.wrap(wrapped));
            Implementation.log(new IllegalArgumentException("bad", cause));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("java.lang.IllegalArgumentException: bad"), log.toString());
        assertTrue(log.toString().contains("caused by"), log.toString());
    }

    @Test
    void turnsCollectionsAndArraysIntoStringsAndReadsAndWritesFiles() throws Exception {
        // collectionToString joins with the given separator inside brackets, a null collection
        // gives [], and arrayToString joins with commas.
        assertEquals("[1;2][][a,b]", Helpers.strings(List.of(1, 2), new Object[]{"a", "b"}));
        assertEquals("second", Helpers.roundTrip(Files.createTempDirectory("adapter").resolve("file.txt")));
    }
}

/*
 * Checks that a logger obtained from SLF4J's LoggerFactory writes through BridgeServerLogger to
 * System.err and honours its static level. With the level at warning, info is dropped, while warn
 * with filled placeholders and error with an exception are written, the latter with a stack trace
 * marker. resetLevel puts the level back to info after each test, so no later test inherits the
 * warning level.
 */
package org.slf4j.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BridgeServerLoggerAdapterTest {

    @AfterEach
    void resetLevel() {
        BridgeServerLogger.setLevelInfo();
    }

    @Test
    void logsThroughLoggerFactoryAtAndAboveTheThreshold() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped for an autoflushing buffer and restored in the finally block, so a
        // failure cannot leave other tests writing into the buffer.
        System.setErr(new PrintStream(log, true));
        try {
            BridgeServerLogger.setLevelWarning();
            Logger logger = LoggerFactory.getLogger("mail.test");
            logger.info("info {}", "hidden");
            logger.warn("warn {} {}", "shown", 1);
            logger.error("error", new IllegalStateException("boom"));
        } finally {
            System.setErr(err);
        }
        String written = log.toString();
        assertFalse(written.contains("hidden"), written);
        // Each line is the logger name, "SLF4J:" and the message with both placeholders filled.
        assertTrue(written.contains("mail.test SLF4J: warn shown 1"), written);
        assertTrue(written.contains("mail.test SLF4J: error"), written);
        assertTrue(written.contains("STACKTRACE"), written);
    }
}

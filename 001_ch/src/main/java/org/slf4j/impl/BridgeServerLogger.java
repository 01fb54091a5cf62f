/*
 * Passes log records to the inherited five-argument log call, filtering them by one level shared
 * by every instance through the static LEVEL field. The static setters change verbosity for all
 * loggers at once. A record that carries a thrown exception produces a second call with its stack
 * trace on one line.
 */
package org.slf4j.impl;

import ch.e2e.bridge.server.Logger;

import java.util.Arrays;
import java.util.stream.Collectors;

public class BridgeServerLogger extends Logger {
   protected String name;
   protected static long LEVEL = 4L;

   public static void setLevelInfo() {
      LEVEL = 4L;
   }

   public static void setLevelError() {
      LEVEL = 2L;
   }

   public static void setLevelWarning() {
      LEVEL = 3L;
   }

   public static void setLevelDebug() {
      LEVEL = 5L;
   }

   public static void setLevelNone() {
      LEVEL = 0L;
   }

   public BridgeServerLogger(final String name) {
      this.name = name;
   }

   /**
    * Check if a message of the given level would be logged, based on the globally configured level.
    *
    * @param level level of the message
    */
   public boolean isLoggable(final Level level) {
      // Higher numbers are more verbose: with LEVEL 4, INFO (4) passes and DEBUG (5) is refused,
      // and LEVEL 0 refuses every level defined in Level.
      return LEVEL >= level.getLevel();
   }

   public String getName() {
      return this.name;
   }

   private String serializeStacktrace(final StackTraceElement[] trace) {
      return Arrays.stream(trace)
                   .map(Object::toString)
                   .collect(Collectors.joining(" -> ", "", ""));
   }

   public void log(final LogRecord record) {
      // Falls back to "log" when the record has no source method name.
      final String category = record.getSourceMethodName() != null ? record.getSourceMethodName() : "log";
      this.log(record.getLevel().getLevel(), category, record.getLoggerName(), "SLF4J", record.getMessage());
      if(record.getThrown() != null && record.getThrown().getStackTrace() != null) {
         // Frames are joined with " -> " into a single message, sent with the same level and
         // category as the text.
         this.log(record.getLevel().getLevel(), category, record.getLoggerName(), "STACKTRACE", this.serializeStacktrace(record.getThrown().getStackTrace()));
      }
   }
}

/*
 * Carries one log event from the slf4j adapter to the bridge server's logger: level, formatted
 * message, logger name, calling method and throwable, all fixed at construction. sourceMethodName
 * is null when no calling frame was found, and thrown is null when no throwable was given.
 */
package org.slf4j.impl;

/**
 * One slf4j call on its way into the Bridge server's log.
 */
public class LogRecord {

   private final Level level;
   private final String message;
   private final String loggerName;
   private final String sourceMethodName;
   private final Throwable thrown;

   public LogRecord(final Level level, final String message, final String loggerName, final String sourceMethodName, final Throwable thrown) {
      this.level = level;
      this.message = message;
      this.loggerName = loggerName;
      this.sourceMethodName = sourceMethodName;
      this.thrown = thrown;
   }

   public Level getLevel() {
      return this.level;
   }

   public String getMessage() {
      return this.message;
   }

   public String getLoggerName() {
      return this.loggerName;
   }

   public String getSourceMethodName() {
      return this.sourceMethodName;
   }

   public Throwable getThrown() {
      return this.thrown;
   }
}

/*
 * Implements every slf4j logging method by turning its message and throwable into a
 * FormattingTuple and passing that, with a fixed Level, to the private log method. That method
 * asks the wrapped BridgeServerLogger whether the level is enabled. Only then does it look up the
 * calling method on the stack and hand a LogRecord to the same logger. The is...Enabled methods
 * ask the same logger, so a guard before an expensive call agrees with what log will do.
 * MarkerIgnoringBase supplies the Marker variants, which drop the marker.
 */
package org.slf4j.impl;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * slf4j logger over a BridgeServerLogger: a call at a level the logger accepts becomes a
 * LogRecord, with the message formatted from slf4j's {} placeholders.
 */
public class BridgeServerLoggerAdapter extends MarkerIgnoringBase {

   private final BridgeServerLogger logger;

   public BridgeServerLoggerAdapter(final BridgeServerLogger logger) {
      this.logger = logger;
      // name is the field inherited from the slf4j base class; it is copied once, and every
      // LogRecord carries it.
      this.name = logger.getName();
   }

   private void log(final Level level, final FormattingTuple tuple) {
      // Checked before the stack walk, so a disabled level costs no stack inspection; the tuple,
      // however, was already formatted by the calling method.
      if (this.logger.isLoggable(level)) {
         // The first frame whose class is not this adapter is the code that called trace, debug
         // and so on, so its method name becomes sourceMethodName; it is null if no such frame
         // exists.
         final String method = StackWalker.getInstance().walk(frames -> frames
               .filter(frame -> !frame.getClassName().equals(BridgeServerLoggerAdapter.class.getName()))
               .findFirst().map(StackWalker.StackFrame::getMethodName).orElse(null));
         this.logger.log(new LogRecord(level, tuple.getMessage(), this.name, method, tuple.getThrowable()));
      }
   }

   @Override
   public boolean isTraceEnabled() {
      return this.logger.isLoggable(Level.TRACE);
   }

   @Override
   public void trace(final String msg) {
      // The message is taken as is: {} is not replaced and no throwable is attached.
      log(Level.TRACE, new FormattingTuple(msg));
   }

   @Override
   public void trace(final String format, final Object arg) {
      log(Level.TRACE, MessageFormatter.format(format, arg));
   }

   @Override
   public void trace(final String format, final Object arg1, final Object arg2) {
      // MessageFormatter puts each argument into the next {} of the format; for example, ("sent {}
      // of {}", 3, 5) gives "sent 3 of 5". A Throwable given as the last argument, with no
      // placeholder left for it, becomes the record's thrown value.
      log(Level.TRACE, MessageFormatter.format(format, arg1, arg2));
   }

   @Override
   public void trace(final String format, final Object... arguments) {
      log(Level.TRACE, MessageFormatter.arrayFormat(format, arguments));
   }

   @Override
   public void trace(final String msg, final Throwable t) {
      // The message is not formatted; the null means no arguments, and t is passed on as the
      // record's thrown value.
      log(Level.TRACE, new FormattingTuple(msg, null, t));
   }

   @Override
   public boolean isDebugEnabled() {
      return this.logger.isLoggable(Level.DEBUG);
   }

   @Override
   public void debug(final String msg) {
      log(Level.DEBUG, new FormattingTuple(msg));
   }

   @Override
   public void debug(final String format, final Object arg) {
      log(Level.DEBUG, MessageFormatter.format(format, arg));
   }

   @Override
   public void debug(final String format, final Object arg1, final Object arg2) {
      log(Level.DEBUG, MessageFormatter.format(format, arg1, arg2));
   }

   @Override
   public void debug(final String format, final Object... arguments) {
      log(Level.DEBUG, MessageFormatter.arrayFormat(format, arguments));
   }

   @Override
   public void debug(final String msg, final Throwable t) {
      log(Level.DEBUG, new FormattingTuple(msg, null, t));
   }

   @Override
   public boolean isInfoEnabled() {
      return this.logger.isLoggable(Level.INFO);
   }

   @Override
   public void info(final String msg) {
      log(Level.INFO, new FormattingTuple(msg));
   }

   @Override
   public void info(final String format, final Object arg) {
      log(Level.INFO, MessageFormatter.format(format, arg));
   }

   @Override
   public void info(final String format, final Object arg1, final Object arg2) {
      log(Level.INFO, MessageFormatter.format(format, arg1, arg2));
   }

   @Override
   public void info(final String format, final Object... arguments) {
      log(Level.INFO, MessageFormatter.arrayFormat(format, arguments));
   }

   @Override
   public void info(final String msg, final Throwable t) {
      log(Level.INFO, new FormattingTuple(msg, null, t));
   }

   @Override
   public boolean isWarnEnabled() {
      // slf4j's warn level maps to Level.WARNING, the name the bridge's Level uses.
      return this.logger.isLoggable(Level.WARNING);
   }

   @Override
   public void warn(final String msg) {
      log(Level.WARNING, new FormattingTuple(msg));
   }

   @Override
   public void warn(final String format, final Object arg) {
      log(Level.WARNING, MessageFormatter.format(format, arg));
   }

   @Override
   public void warn(final String format, final Object arg1, final Object arg2) {
      log(Level.WARNING, MessageFormatter.format(format, arg1, arg2));
   }

   @Override
   public void warn(final String format, final Object... arguments) {
      log(Level.WARNING, MessageFormatter.arrayFormat(format, arguments));
   }

   @Override
   public void warn(final String msg, final Throwable t) {
      log(Level.WARNING, new FormattingTuple(msg, null, t));
   }

   @Override
   public boolean isErrorEnabled() {
      return this.logger.isLoggable(Level.ERROR);
   }

   @Override
   public void error(final String msg) {
      log(Level.ERROR, new FormattingTuple(msg));
   }

   @Override
   public void error(final String format, final Object arg) {
      log(Level.ERROR, MessageFormatter.format(format, arg));
   }

   @Override
   public void error(final String format, final Object arg1, final Object arg2) {
      log(Level.ERROR, MessageFormatter.format(format, arg1, arg2));
   }

   @Override
   public void error(final String format, final Object... arguments) {
      log(Level.ERROR, MessageFormatter.arrayFormat(format, arguments));
   }

   @Override
   public void error(final String msg, final Throwable t) {
      log(Level.ERROR, new FormattingTuple(msg, null, t));
   }
}

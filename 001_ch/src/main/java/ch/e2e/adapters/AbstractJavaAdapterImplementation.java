/*
 * Gives adapter implementations two ways to report a Java exception at log level 3:
 * wrapAsBridgeException logs it and returns a BridgeException carrying the message, the original
 * exception and its top frame's class and method, while logException writes the same two log
 * entries and returns nothing. Both build the trace text with stacktraceToString.
 */
package ch.e2e.adapters;

import ch.e2e.bridge.server.BridgeException;
import ch.e2e.bridge.server.Logger;

/**
 * base class for adapter implementations, stacktraces are wrapped in a simple bridge exception
 */
public abstract class AbstractJavaAdapterImplementation {
    protected static Logger logger = new Logger();

    /**
     * do some logging and wrap the exception as bridge exception.
     *
     */
    protected static BridgeException wrapAsBridgeException(Exception ex){
        // Passing a BridgeException returns that same object without logging.
        if (ex instanceof BridgeException){
            return (BridgeException)ex;
        }

        String clazz = ex.getStackTrace()[0].getClassName();
        String method = ex.getStackTrace()[0].getMethodName();
        logger.log(3L,"JavaException",clazz,method, ex.getClass().getName()+": "+ex.getMessage());
        StringBuilder sb = new StringBuilder(System.lineSeparator());

        stacktraceToString(ex, sb);
        logger.log(3L,"JavaException",ex.getClass().getName(),"STACK_TRACE",sb.toString());
        return new BridgeException(ex.getMessage(),ex,clazz,method);
    }

    /**
     * logs an exception and its stacktrace.
     */
    protected static void logException(Exception ex){
        // Logs as wrapAsBridgeException does, but with no BridgeException shortcut, so a
        // BridgeException is logged too.
        String clazz = ex.getStackTrace()[0].getClassName();
        String method = ex.getStackTrace()[0].getMethodName();
        logger.log(3L,"JavaException",clazz,method, ex.getClass().getName()+": "+ex.getMessage());
        StringBuilder sb = new StringBuilder(System.lineSeparator());
        stacktraceToString(ex, sb);
        logger.log(3L,"JavaException",ex.getClass().getName(),"STACK_TRACE",sb.toString());
    }

    private static void stacktraceToString(Throwable ex, StringBuilder sb) {
        for (StackTraceElement el : ex.getStackTrace()){
            sb.append(el.toString()).append(System.lineSeparator());
        }
        // Example: an exception with cause C yields its own frames, a blank line, 'caused by',
        // then C's frames, each followed by a line separator.
        if (ex.getCause()!=null){
            sb.append(System.lineSeparator()).append("caused by").append(System.lineSeparator());
            stacktraceToString(ex.getCause(), sb);
        }
    }
}

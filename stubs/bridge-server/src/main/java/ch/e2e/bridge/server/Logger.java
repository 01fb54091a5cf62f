/*
 * Stand-in for the Bridge server's API: the Bridge server is a host program that can't be had
 * here. Its log is plain standard error, one line per entry.
 */
package ch.e2e.bridge.server;

public class Logger {

    public void log(long level, String category, String source, String code, String message) {
        System.err.println("[" + level + "] " + category + " " + source + " " + code + ": " + message);
    }
}

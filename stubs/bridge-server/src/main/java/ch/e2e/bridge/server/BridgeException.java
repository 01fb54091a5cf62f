/*
 * Stand-in for the Bridge server's API: the Bridge server is a host program that can't be had
 * here. An error with a code and an optional domain.
 */
package ch.e2e.bridge.server;

public class BridgeException extends RuntimeException {
    private final String code;
    private final String domain;

    public BridgeException() {
        this(null, null, null, null);
    }

    public BridgeException(String message, String code) {
        this(message, null, code, null);
    }

    public BridgeException(String message, Throwable cause, String code) {
        this(message, cause, code, null);
    }

    public BridgeException(String message, String code, String domain) {
        this(message, null, code, domain);
    }

    public BridgeException(String message, Throwable cause, String code, String domain) {
        super(message, cause);
        this.code = code;
        this.domain = domain;
    }

    public String getCode() {
        return code;
    }

    public String getDomain() {
        return domain;
    }
}

/*
 * A BridgeException for a protocol name outside the allowed list; its message is rebuilt on every
 * getMessage call.
 */
package ch.e2e.commons;

import ch.e2e.bridge.server.BridgeException;

import java.util.List;

public class ProtocolNotSupportedException extends BridgeException {
    private final String wrongProtocol;
    private final List<String> allowedProtocols;

    public ProtocolNotSupportedException(String wrongProtocol, List<String> allowedProtocols) {
        this.wrongProtocol = wrongProtocol;
        this.allowedProtocols = allowedProtocols;
    }

    @Override
    public String getMessage() {
        StringBuilder message = new StringBuilder();
        message.append("The protocol '");
        message.append(wrongProtocol);
        message.append("' is not implemented. Please use one of [");
        for (String protocol : allowedProtocols) {
            message.append(protocol).append(", ");
        }
        // Swaps the trailing ', ' for '].', so 'x' with [imap, pop3] reads: The protocol 'x' is
        // not implemented. Please use one of [imap, pop3].
        message.replace(message.length() - 2, message.length(), "].");
        return message.toString();
    }
}

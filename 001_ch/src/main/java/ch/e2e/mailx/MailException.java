/*
 * Builds mail-client exceptions whose error identity comes from a MailExceptionSignature, a domain
 * plus a code. The two static create factories depend on a flag computed once when the class
 * loads, telling whether BridgeException offers constructors that take the domain as a separate
 * argument. If it does, code and domain are passed separately through the private constructors.
 * Otherwise both are folded into one code string of the form domain:code and passed through the
 * public constructors, which take that ready-made code string.
 */
package ch.e2e.mailx;

import ch.e2e.bridge.server.BridgeException;

/**
 * An exception thrown by e2e mail client
 *
 */
public class MailException extends BridgeException {

    /**
     * Flag indicating that {@link BridgeException} contains constructors supporting error domains.
     * Otherwise domain+code is passed as a combined String code.
     */
    private static final boolean withDomainConstructors = hasDomainConstructors();

    public MailException(final String message, final String code) {
        super(message, code);
    }

    public MailException(final String message, final Throwable cause, final String code) {
        super(message, cause, code);
    }

    /**
     * Private because these call the four- and five-argument super constructors, which exist only
     * when withDomainConstructors is true; create checks the flag before using them.
     */
    private MailException(final String message, final MailExceptionSignature sig) {
        super(message, sig.getCode(), sig.getDomain());
    }

    private MailException(final String message, final Throwable cause, final MailExceptionSignature sig) {
        super(message, cause, sig.getCode(), sig.getDomain());
    }

    public static MailException create(final String message, final MailExceptionSignature sig) {
        if (withDomainConstructors) {
            return new MailException(message, sig);
        } else {
            // Fallback encoding: for SEND_ADDRESS the code passed on becomes JMAIL:04.
            return new MailException(message, sig.getDomain() + ":" + sig.getCode());
        }
    }

    public static MailException create(final String message, final Throwable cause, final MailExceptionSignature sig) {
        if (withDomainConstructors) {
            return new MailException(message, cause, sig);
        } else {
            return new MailException(message, cause, sig.getDomain() + ":" + sig.getCode());
        }
    }

    /**
     * Reflection probe that returns true only if both domain-taking BridgeException constructors
     * are found; if either is missing the exception is caught and the result is false.
     */
    private static boolean hasDomainConstructors() {
        try {
            BridgeException.class.getConstructor(String.class, String.class, String.class);
            BridgeException.class.getConstructor(String.class, Throwable.class, String.class, String.class);
            return true;
        } catch (NoSuchMethodException | NoSuchMethodError e) {
            return false;
        }
    }
}

/*
 * Lists the protocol identifiers, including secure variants and UNKNOWN.
 */
package ch.e2e.mailx;

/**
 * Protocol identifiers.
 *
 */
public enum Protocol {
    POP3,
    POP3S,
    IMAP,
    IMAPS,
    SMTP,
    SMTPS,
    EXCHANGE,
    OFFICE356,
    UNKNOWN
}

/*
 * Mail server protocols selectable on the command line.
 */
package ch.e2e.mailx;

public enum CliProtocol {
    pop3,
    pop3s,
    imap,
    imaps,
    smtp,
    smtps,
    exchange,
    office365
}

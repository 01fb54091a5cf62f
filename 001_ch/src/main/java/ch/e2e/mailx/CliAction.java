/*
 * Actions the command-line tool can perform.
 */
package ch.e2e.mailx;

public enum CliAction {
    connect,
    send,
    receive,
    listfolders
}

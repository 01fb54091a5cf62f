/*
 * Connection security modes selectable on the command line.
 */
package ch.e2e.mailx;

public enum CliSecurity {
    none,
    ssl,
    starttls
}

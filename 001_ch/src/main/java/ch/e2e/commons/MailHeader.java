/*
 * Holds one mail header as a mutable name and value pair; both stay null after the no-argument
 * constructor until a setter fills them.
 */
package ch.e2e.commons;

/**
 * One header line of a mail.
 */
public class MailHeader {

    private String name;

    private String value;

    public MailHeader() {
    }

    public MailHeader(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }
}

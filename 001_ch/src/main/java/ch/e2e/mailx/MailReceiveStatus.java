/*
 * Holds the outcome of receiving one mail: a success flag, an error message, lines of protocol and
 * stack-trace text, and whether the mail was deleted on the server or marked as read. The two list
 * getters create an empty list on demand and keep it. As a result they never return null, even
 * after a setter has stored null. ReceivedMail.toString reads this object to print the receive
 * status.
 */
package ch.e2e.mailx;

import java.util.ArrayList;
import java.util.List;

public class MailReceiveStatus {


    /**
     * Defaults to false, so a status counts as a failure until setSuccess(true) is called.
     */
    private boolean success;


    private List<String> protocol;


    private String errorMessage;


    private List<String> stacktrace;

    /**
     * Both action flags start false and stay so unless a setter changes them.
     */
    private boolean deletedOnServer = false;

    private boolean markedAsRead = false;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(final boolean success) {
        this.success = success;
    }

    /**
     * The returned list is the stored one, so callers can append protocol lines to it directly.
     */
    public List<String> getProtocol() {
        if (this.protocol == null) {
            this.protocol = new ArrayList<>();
        }

        return protocol;
    }

    public void setProtocol(final List<String> protocol) {
        this.protocol = protocol;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public List<String> getStacktrace() {
        if (this.stacktrace == null) {
            this.stacktrace = new ArrayList<>();
        }

        return stacktrace;
    }

    public void setStacktrace(final List<String> stacktrace) {
        this.stacktrace = stacktrace;
    }

    public boolean isDeletedOnServer() {
        return deletedOnServer;
    }

    public void setDeletedOnServer(final boolean deletedOnServer) {
        this.deletedOnServer = deletedOnServer;
    }

    public boolean isMarkedAsRead() {
        return markedAsRead;
    }

    public void setMarkedAsRead(final boolean markedAsRead) {
        this.markedAsRead = markedAsRead;
    }
}

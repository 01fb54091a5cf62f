package ch.e2e.mailx.crypto;

/**
 * Outcome of a signature check: verified starts false, errorMessage tells why it failed.
 */
public class SignatureVerificationResult {

    private boolean verified;

    private String errorMessage;

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}

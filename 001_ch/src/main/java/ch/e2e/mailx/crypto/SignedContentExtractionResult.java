/*
 * Pairs content extracted from a signed message with the result of checking its signature.
 */
package ch.e2e.mailx.crypto;

public class SignedContentExtractionResult {

    private Object content;
    /**
     * Starts as a fresh result, so callers can set fields on it without checking for null.
     */
    private SignatureVerificationResult verificationResult = new SignatureVerificationResult();

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public SignatureVerificationResult getVerificationResult() {
        return verificationResult;
    }

    public void setVerificationResult(SignatureVerificationResult verificationResult) {
        this.verificationResult = verificationResult;
    }

}

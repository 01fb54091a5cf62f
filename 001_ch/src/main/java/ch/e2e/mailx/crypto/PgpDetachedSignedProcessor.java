/*
 * Checks a detached OpenPGP signature against content, using keys from a supplied public key ring
 * collection, and reports the outcome in a SignatureVerificationResult instead of throwing. The
 * signature stream is decoded and, if it is wrapped in a compressed packet, unwrapped. Its first
 * signature is then set up with the public key whose ID it names. The content is fed to that
 * signature byte by byte before verify is called. Any exception ends as an error message on the
 * returned result and is logged with its stack trace.
 */
package ch.e2e.mailx.crypto;

import ch.e2e.bridge.server.Logger;
import ch.e2e.commons.helper.SerializationHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

public class PgpDetachedSignedProcessor {

    private static final Logger logger = new Logger();

    /**
     * Returns normally in every case, so the caller must check isVerified and the error message.
     */
    static SignatureVerificationResult verifySignature(
            InputStream content,
            InputStream signature,
            PGPPublicKeyRingCollection pgpPubRingCollection) {

        SignatureVerificationResult result = new SignatureVerificationResult();

        // With no keys nothing can be checked, so it returns at once with only an error message
        // set.
        if (pgpPubRingCollection == null) {
            result.setErrorMessage("no PGP public keys provided");
            return result;
        }

        try {
            // Accepts both ASCII-armored and binary signature data, because PGPUtil detects which
            // one it is.
            signature = PGPUtil.getDecoderStream(signature);

            // read the signature data
            JcaPGPObjectFactory pgpFact = new JcaPGPObjectFactory(signature);
            PGPSignatureList signatures;

            Object o = pgpFact.nextObject();
            // Signature packets may arrive inside a compressed packet, so a new factory reads the
            // list from its decompressed stream. Any other object type fails the cast and lands in
            // the generic catch.
            if (o instanceof PGPCompressedData) {
                PGPCompressedData compressedData = (PGPCompressedData) o;

                pgpFact = new JcaPGPObjectFactory(compressedData.getDataStream());

                signatures = (PGPSignatureList) pgpFact.nextObject();
            } else {
                signatures = (PGPSignatureList) o;
            }

            // init verifier
            InputStream dIn = new BufferedInputStream(content);
            // Only the first signature in the list is checked, and its key ID picks the public key
            // from the collection.
            PGPSignature sig = signatures.get(0);
            PGPPublicKey key = pgpPubRingCollection.getPublicKey(sig.getKeyID());
            // The named provider must be registered; SignedContentExtractor adds BC in its static
            // block.
            sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider("BC"), key);

            // feed verifier
            int ch;
            // read() returns -1 at end of stream, which ends the loop; the buffer keeps
            // single-byte reads cheap.
            while ((ch = dIn.read()) >= 0) {
                sig.update((byte) ch);
            }
            // Closing the buffered wrapper also closes the caller's content stream.
            dIn.close();

            // verify signature
            result.setVerified(sig.verify());
            // A failed check still gets a message, so the caller can report the reason.
            if (!result.isVerified()) {
                result.setErrorMessage("verification failed");
            }
        } catch (IOException ex) {
            result.setErrorMessage(ex.getClass().getSimpleName() + ": " + ex.getMessage());
            logger.log(3L, "IO", "PgpDetachedSignedProcessor", "verify", ex.getClass().getName() + ": " + ex.getMessage());
            logger.log(3L, "IO", "PgpDetachedSignedProcessor", "verify", SerializationHelper.serializeStacktrace(ex));
        } catch (PGPException ex) {
            result.setErrorMessage(ex.getClass().getSimpleName() + ": " + ex.getMessage());
            logger.log(3L, "PGP", "PgpDetachedSignedProcessor", "verify", ex.getClass().getName() + ": " + ex.getMessage());
            logger.log(3L, "PGP", "PgpDetachedSignedProcessor", "verify", SerializationHelper.serializeStacktrace(ex));
        } catch (Exception ex) {
            result.setErrorMessage(ex.getClass().getSimpleName() + ": " + ex.getMessage());
            logger.log(3L, "JAVA", "PgpDetachedSignedProcessor", "verify", ex.getClass().getName() + ": " + ex.getMessage());
            logger.log(3L, "JAVA", "PgpDetachedSignedProcessor", "verify", SerializationHelper.serializeStacktrace(ex));
        }

        return result;
    }
}

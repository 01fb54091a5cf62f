package ch.e2e.mailx.crypto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

/**
 * Reads a PGP clear-signed message (RFC 4880, 7): the armour headers and dash-escaping are taken
 * off the signed text, and the signature that follows it is checked against that text.
 */
public class PgpClearSignedProcessor {

    private static final String BEGIN_MESSAGE = "-----BEGIN PGP SIGNED MESSAGE-----";
    private static final String BEGIN_SIGNATURE = "-----BEGIN PGP SIGNATURE-----";
    private static final String END_SIGNATURE = "-----END PGP SIGNATURE-----";

    /**
     * @param message         the raw message, text before the armour is skipped
     * @param pubKeyRings     public keys for the check, may be null
     * @param verifySignature whether the signature is checked at all
     * @return the signed text as content, and the check's result when asked for
     */
    public static SignedContentExtractionResult extractMessage(InputStream message, PGPPublicKeyRingCollection pubKeyRings, boolean verifySignature) throws Exception {
        String[] lines = new String(message.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n", -1);
        int i = 0;
        while (i < lines.length && !lines[i].trim().equals(BEGIN_MESSAGE)) {
            i++;
        }
        // armour headers such as "Hash: SHA256" run up to the first empty line
        while (i < lines.length && !lines[i].trim().isEmpty()) {
            i++;
        }
        i++;
        List<String> text = new ArrayList<>();
        while (i < lines.length && !lines[i].trim().equals(BEGIN_SIGNATURE)) {
            text.add(lines[i].startsWith("- ") ? lines[i].substring(2) : lines[i]);
            i++;
        }
        if (i >= lines.length) {
            throw new IllegalArgumentException("no PGP signature found after the signed text");
        }
        StringBuilder signature = new StringBuilder();
        for (; i < lines.length; i++) {
            signature.append(lines[i]).append("\n");
            if (lines[i].trim().equals(END_SIGNATURE)) {
                break;
            }
        }

        SignedContentExtractionResult result = new SignedContentExtractionResult();
        result.setContent(String.join("\r\n", text));
        if (verifySignature) {
            // the signed data is the text with trailing blanks cut from each line and CRLF line
            // ends, without the line end before the signature
            List<String> canonical = new ArrayList<>();
            for (String line : text) {
                canonical.add(line.replaceAll("[ \t\r]+$", ""));
            }
            result.setVerificationResult(PgpDetachedSignedProcessor.verifySignature(
                    new ByteArrayInputStream(String.join("\r\n", canonical).getBytes(StandardCharsets.UTF_8)),
                    new ByteArrayInputStream(signature.toString().getBytes(StandardCharsets.US_ASCII)),
                    pubKeyRings));
        }
        return result;
    }
}

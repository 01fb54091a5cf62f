package ch.e2e.mailx.crypto;

import ch.e2e.bridge.server.Logger;
import ch.e2e.commons.ssl.MailAdapterTrustManager;
import ch.e2e.mailx.MailException;
import ch.e2e.mailx.MailExceptionSignature;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.util.Store;

public class SignedContentExtractor {

    private static final Logger logger = new Logger();

    /**
     * name of the BouncyCastle security provider.
     */
    private static final String BC = BouncyCastleProvider.PROVIDER_NAME;

    // extract "protocol" attribute of Content-Type
    private static final Pattern PROTOCOL_PATTERN = Pattern.compile(".*protocol=\"([^\"]+)\".*", Pattern.DOTALL);

    /**
     * extract S/MIME signed content from given multipart, optionally verifying
     * the signature.
     *
     * @param mimeMultipart
     * @param verifySignature
     * @return
     * @throws IOException
     * @throws MessagingException
     */
    private static SignedContentExtractionResult extractSmimeSignedData(MimeMultipart mimeMultipart, boolean verifySignature) throws IOException, MessagingException {
        SMIMESigned signedData;
        SignedContentExtractionResult result = new SignedContentExtractionResult();

        try {
            logger.log(5L, "SignedContentExtractor", "extractSmimeSignedData", "parsing", "parsing S/MIME signed content ...");
            signedData = new SMIMESigned(mimeMultipart);
            logger.log(5L, "SignedContentExtractor", "extractSmimeSignedData", "parsing", "... done");
        } catch (Exception ex) {
            // FIXME: resolve this catch-all catch clause
            throw MailException.create(ex.getClass().getSimpleName() + ": " + ex.getMessage(), MailExceptionSignature.SECURITY_SIGNATURE);
        }

        if (verifySignature) {
            int signerCount = 0;

            try {
                // certificates and crls passed in the signature
                Store certs = signedData.getCertificates();
                SignerInformationStore signers = signedData.getSignerInfos();
                Collection signerCollection = signers.getSigners();
                // a signature without signers verifies nothing
                result.getVerificationResult().setVerified(!signerCollection.isEmpty());
                // read once for all signers: the JVM's trust anchors and the certificates carried
                Set<TrustAnchor> anchors = trustAnchors();
                CertStore carried = new JcaCertStoreBuilder().addCertificates(certs).build();

                for (Object o : signerCollection) {
                    signerCount++;

                    SignerInformation signer = (SignerInformation) o;
                    Collection certCollection = certs.getMatches(signer.getSID());

                    Iterator certIt = certCollection.iterator();
                    X509Certificate cert = new JcaX509CertificateConverter().setProvider(BC).getCertificate((X509CertificateHolder) certIt.next());

                    // the certificate the message carries must chain to one the JVM trusts,
                    // else building the path throws and the signature counts as not verified
                    X509CertSelector target = new X509CertSelector();
                    target.setCertificate(cert);
                    PKIXBuilderParameters trust = new PKIXBuilderParameters(anchors, target);
                    trust.setRevocationEnabled(false);
                    trust.addCertStore(carried);
                    CertPathBuilder.getInstance("PKIX").build(trust);

                    result.getVerificationResult().setVerified(result.getVerificationResult().isVerified() && signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert)));
                }
            } catch (Exception ex) {
                result.getVerificationResult().setVerified(false);
                logger.log(3L, "SignedContentExtractor", "extractSmimeSignedData", "verify", ex.getClass().getSimpleName() + ": " + ex.getMessage());
            }

            if (result.getVerificationResult().isVerified()) {
                logger.log(5L, "SignedContentExtractor", "extractSmimeSignedData", "verify", "" + signerCount + " signature(s) verified");
            } else {
                logger.log(3L, "SignedContentExtractor", "extractSmimeSignedData", "verify", "not all " + signerCount + " signature(s) verified");
            }

        }

        result.setContent(signedData.getContent().getContent());
        return result;
    }

    /**
     * the certificates of the JVM's trust store: the file javax.net.ssl.trustStore names, else
     * the JDK's cacerts.
     */
    private static Set<TrustAnchor> trustAnchors() throws GeneralSecurityException {
        Set<TrustAnchor> anchors = new HashSet<>();
        for (X509Certificate trusted : MailAdapterTrustManager.trustManager(null).getAcceptedIssuers()) {
            anchors.add(new TrustAnchor(trusted, null));
        }
        return anchors;
    }

    public static SignedContentExtractionResult extractPgpSignedData(MimeMessage message, boolean verifySignature) throws Exception {
        return PgpClearSignedProcessor.extractMessage(message.getRawInputStream(), pubKeyRings, verifySignature);
    }

    /**
     * extract content of mult part with Content-Type application/pgp-signature.
     * The signature can optionally be verified.
     *
     * @param mimeMultipart
     * @param verifySignature
     * @param pubKeyRings public keys used for verification
     * @return
     * @throws Exception
     */
    private static SignedContentExtractionResult extractPgpSignedData(MimeMultipart mimeMultipart, boolean verifySignature, PGPPublicKeyRingCollection pubKeyRings) throws Exception {

        MimeBodyPart bodyPart;
        MimeBodyPart sigPart;
        SignedContentExtractionResult result = new SignedContentExtractionResult();

        bodyPart = (MimeBodyPart) mimeMultipart.getBodyPart(0);
        sigPart = (MimeBodyPart) mimeMultipart.getBodyPart(1);

        // block used for signature verification
        if (verifySignature) {
            logger.log(5L, "SignedContentExtractor", "extractPgpSignedData", "verify", "attempt to verify signature");
            try {
                DirectByteArrayOutputStream bodyOutputStream = new DirectByteArrayOutputStream(1 * 1024 * 1024);
                bodyPart.writeTo(bodyOutputStream);
                ByteArrayInputStream bodyInputStream = new ByteArrayInputStream(bodyOutputStream.getArray(), 0, bodyOutputStream.size());

                result.setVerificationResult(PgpDetachedSignedProcessor.verifySignature(bodyInputStream, sigPart.getInputStream(), pubKeyRings));
            } catch (Exception ex) {
                logger.log(3L, "SignedContentExtractor", "extractPgpSignedData", "verify", ex.getClass().getSimpleName() + ": " + ex.getMessage());
                result.getVerificationResult().setErrorMessage(ex.getClass().getSimpleName() + ": " + ex.getMessage());
                result.getVerificationResult().setVerified(false);
            }
        }

        result.setContent(bodyPart.getContent());
        return result;
    }

    private static PGPPublicKeyRingCollection pubKeyRings = null;

    public static void loadKeys(String pubKeysFile) {

        try (InputStream keyStream = new FileInputStream(pubKeysFile)) {
            pubKeyRings = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(keyStream), new JcaKeyFingerprintCalculator());
        } catch (IOException ex) {
            logger.log(2L, "SignedContentExtractor", "IO", "KEYFILE", "specified public key ring file '" + pubKeysFile + "' cannot be read: " + ex.getMessage());
            throw MailException.create("specified public key ring file '" + pubKeysFile + "' cannot be read: " + ex.getMessage(), ex, MailExceptionSignature.SECURITY_PGPPUBKEYS);
        } catch (PGPException ex) {
            logger.log(2L, "SignedContentExtractor", "PGP", "KEYFILE", "specified public key ring file '" + pubKeysFile + "' is not valid: " + ex.getMessage());
            throw MailException.create("specified public key ring file '" + pubKeysFile + "' is not valid: " + ex.getMessage(), ex, MailExceptionSignature.SECURITY_PGPPUBKEYS);
        }
    }

    private static String extractProtocol(String preamble, String contentType) {

        Matcher matcher;

        if (preamble != null) {
            // prefer preamble for protocol extraction
            matcher = PROTOCOL_PATTERN.matcher(preamble);

            if (!matcher.matches()) {
                // try Content-Type as fallback
                matcher = PROTOCOL_PATTERN.matcher(contentType);
            }
        } else {
            // extract protocol from Content-Type
            matcher = PROTOCOL_PATTERN.matcher(contentType);
        }

        // quit if protocol cannot be extracted
        if (!matcher.matches()) {
            throw new IllegalArgumentException("cannot extract signature protocol from preamble or content type");
        }

        return matcher.group(1);
    }

    /**
     * extract data from old-style signed multipart. The data is tested for the
     * attribute 'protocol' in the preamble or, as fallback, the content type,
     * which determines the signing technology. The signature is verified only
     * if verifySignature is set.
     *
     * @param mimeMultipart signed multipart
     * @param verifySignature whether the signature is to be verified
     * @return SignedContentExtractionResult with attribute content containing
     * the signed content and the verification result.
     * @throws Exception
     */
    public static SignedContentExtractionResult extractSignedMultipartData(MimeMultipart mimeMultipart, boolean verifySignature) throws Exception {

        final String PROTOCOL_PGP = "application/pgp-signature";
        final String PROTOCOL_SMIME_X = "application/x-pkcs7-signature";
        final String PROTOCOL_SMIME = "application/pkcs7-signature";

        String protocol;

        protocol = extractProtocol(mimeMultipart.getPreamble(), mimeMultipart.getContentType());
        logger.log(5L, "SignedContentExtractor", "extractSignedMultipartData", "PROTOCOL", protocol);

        if (protocol.equals(PROTOCOL_SMIME) || protocol.equals(PROTOCOL_SMIME_X)) {
            return extractSmimeSignedData(mimeMultipart, verifySignature);
        } else if (protocol.equals(PROTOCOL_PGP)) {
            return extractPgpSignedData(mimeMultipart, verifySignature, pubKeyRings);
        } else {
            throw new IllegalArgumentException("multipart preamble specifies unsupported protocol: " + protocol);
        }
    }

    static {
        // add BC security provider
        Security.addProvider(new BouncyCastleProvider());
    }

}

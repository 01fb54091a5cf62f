/*
 * Runs the add-on against an in-process GreenMail server with IMAPS and POP3, using key material
 * made when the class loads. One RSA key pair and two self-signed certificates over it go into
 * three store files in a temp directory: a PKCS12 keystore for the TLS server, a JKS trust store
 * holding that server's certificate, and a JKS store holding the signer's certificate. Each test
 * puts raw mails straight into one mailbox and reads them back through the Host with content and
 * signature checks on. Trust material is loaded through further add-on calls between reads, so the
 * same mails are read before and after. The javax.net.ssl.trustStore property is process-wide: one
 * test sets it through trustTheSigner, and the mixed-signature test clears it before its first
 * read.
 */
package ch.e2e.bridge.wrapper.libjavamail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.e2e.bridge.server.dataitem.Item;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.mailx.Connection;
import ch.e2e.mailx.MailException;
import ch.e2e.mailx.ReadFlags;
import ch.e2e.mailx.ReceivedMail;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Trusting a TLS server from a keystore, and reading signed mails with their signatures
 * verified, each loaded through the add-on. Keys and certificates are made here.
 */
class SecurityAddOnTest {

    /**
     * Assigned in the static block; every store file and key ring written by this class goes here.
     */
    static final Path DIR;
    /**
     * The single key pair signs both certificates and every S/MIME signature, so SERVER_CERT and
     * SIGNER_CERT share one public key. Field initialisers run in textual order before the static
     * block, so both certificates exist when the block stores them.
     */
    static final KeyPair SERVER_KEY = rsa();
    static final X509Certificate SERVER_CERT = certificate("CN=localhost", SERVER_KEY);
    /**
     * Differs from SERVER_CERT only in its name; it is trusted only once signers.jks is made the
     * JVM trust store.
     */
    static final X509Certificate SIGNER_CERT = certificate("CN=signer", SERVER_KEY);

    static {
        try {
            DIR = Files.createTempDirectory("security");
            KeyStore server = KeyStore.getInstance("PKCS12");
            // load(null, null) initialises an empty store; entries can't be added to a KeyStore
            // that was never loaded.
            server.load(null, null);
            // Private key and one-certificate chain under one alias, with the same password used
            // for the entry and for the store file.
            server.setKeyEntry("greenmail", SERVER_KEY.getPrivate(), "changeit".toCharArray(), new Certificate[]{SERVER_CERT});
            KeyStore trust = KeyStore.getInstance("JKS");
            trust.load(null, null);
            // Holds only the public certificate, which is what a client needs to accept the
            // server's self-signed chain.
            trust.setCertificateEntry("greenmail", SERVER_CERT);
            try (OutputStream out = new FileOutputStream(DIR.resolve("server.p12").toFile())) {
                server.store(out, "changeit".toCharArray());
            }
            try (OutputStream out = new FileOutputStream(DIR.resolve("trust.jks").toFile())) {
                trust.store(out, "changeit".toCharArray());
            }
            KeyStore signers = KeyStore.getInstance("JKS");
            signers.load(null, null);
            signers.setCertificateEntry("signer", SIGNER_CERT);
            try (OutputStream out = new FileOutputStream(DIR.resolve("signers.jks").toFile())) {
                signers.store(out, "changeit".toCharArray());
            }
            // The static block runs before the greenMail field below is initialised, so this
            // keystore path is in place before the extension sets up its servers.
            System.setProperty("greenmail.tls.keystore.file", DIR.resolve("server.p12").toString());
        } catch (Exception ex) {
            // Any failure here fails class initialisation, so every test in the class errors
            // rather than running with missing stores.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The two setups listen on the ports used below: 3993 for IMAPS and 3110 for POP3. One user is
     * configured, with login sig and password secret, and every mail is delivered to that user's
     * mailbox.
     */
    @RegisterExtension
    static final GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup[]{ServerSetupTest.IMAPS, ServerSetupTest.POP3})
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("sig@localhost", "sig", "secret"));

    /**
     * JUnit Jupiter makes a new test instance per test method by default, so each test gets its
     * own Host and Session.
     */
    private final Host host = new Host();

    /**
     * Checked exceptions are rethrown unchecked so that the static field initialisers can call
     * this.
     */
    static KeyPair rsa() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Self-signed: the subject is also the issuer, and the certificate is signed with the pair's
     * own private key. Every certificate gets serial 1. Validity runs from 86,400,000 ms (24
     * hours) before now to 24 hours after now.
     */
    static X509Certificate certificate(String name, KeyPair key) {
        try {
            X500Name subject = new X500Name(name);
            long now = System.currentTimeMillis();
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
                    new Date(now - 86_400_000L), new Date(now + 86_400_000L), subject, key.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Places the message directly in the mailbox without sending it over SMTP, which is not among
     * the server setups.
     */
    private void deliver(String raw) {
        greenMail.getUserManager().getUserByEmail("sig@localhost").deliver(GreenMailUtil.newMimeMessage(raw));
    }

    /**
     * Inputs in order are the connection record, the flags record and an absent third item. The
     * output's first item is turned back into ReceivedMail objects.
     */
    private ReceivedMail[] read(Connection connection) throws Exception {
        ReadFlags flags = new ReadFlags();
        flags.setWithContent(true);
        flags.setVerifySignatures(true);
        RecordItem record = host.record(connection, ch_e2e_mailx_Connection.class);
        return host.mails(host.call(new Executer_1483656890("libjavamail"), record, host.record(flags, ch_e2e_mailx_ReadFlags.class), null));
    }

    /**
     * Signed mails are read over POP3, which parses each mail from its raw text: GreenMail's IMAP
     * server hands out the signed part's bytes changed, so no S/MIME digest would match.
     */
    private ReceivedMail[] readSigned() throws Exception {
        return read(new Connection("localhost", 3110, "pop3", "none", true, "sig", "secret", false));
    }

    /**
     * Lines end in CRLF, and the trailing empty line ends the header block, so the caller appends
     * the body directly. For example, header("over tls", "text/plain") + "hello\r\n" is a complete
     * one-line mail.
     */
    private static String header(String subject, String contentType) {
        return "From: signer@localhost\r\nTo: sig@localhost\r\nSubject: " + subject + "\r\nMIME-Version: 1.0\r\nContent-Type: " + contentType + "\r\n\r\n";
    }

    /**
     * A multipart/mixed entity with a single text/plain part. Both the S/MIME and the PGP/MIME
     * mails sign this same shape.
     */
    private static String signedPart(String text) {
        return "Content-Type: multipart/mixed; boundary=\"inner\"\r\n\r\n--inner\r\nContent-Type: text/plain\r\n\r\n" + text + "\r\n--inner--\r\n";
    }

    /**
     * The raw text of a mail whose S/MIME signed part is the given MIME entity.
     */
    private static String smimeSigned(String entity) throws Exception {
        SMIMESignedGenerator smime = new SMIMESignedGenerator();
        // The signer info takes the shared private key and SIGNER_CERT. addCertificates embeds
        // that certificate in the signature, but it still has to be trusted before the signature
        // counts as verified.
        smime.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", SERVER_KEY.getPrivate(), SIGNER_CERT));
        smime.addCertificates(new JcaCertStore(List.of(SIGNER_CERT)));
        // Parsing the entity text as a body part turns its leading lines into part headers and the
        // rest into content.
        MimeBodyPart content = new MimeBodyPart(new ByteArrayInputStream(entity.getBytes(StandardCharsets.US_ASCII)));
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setSubject("smime");
        // generate wraps the content in a multipart/signed body. saveChanges then updates the
        // message headers (such as Content-Type) to match before writeTo serialises them.
        message.setContent(smime.generate(content));
        message.saveChanges();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        message.writeTo(raw);
        return raw.toString(StandardCharsets.US_ASCII);
    }

    private static String armored(PGPKeyPair key, int type, byte[] data) throws Exception {
        PGPSignatureGenerator generator = new PGPSignatureGenerator(
                new JcaPGPContentSignerBuilder(key.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256), key.getPublicKey());
        generator.init(type, key.getPrivateKey());
        generator.update(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the armour stream writes the armour tail, so out is read only after the try
        // block ends.
        try (ArmoredOutputStream armour = new ArmoredOutputStream(out)) {
            generator.generate().encode(armour);
        }
        return out.toString(StandardCharsets.US_ASCII);
    }

    /**
     * S/MIME signers are trusted through the JVM's trust store.
     */
    private static void trustTheSigner() {
        // A process-wide setting that stays in force for later tests in the same JVM until it is
        // cleared.
        System.setProperty("javax.net.ssl.trustStore", DIR.resolve("signers.jks").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    private static Path publicKeyRing(PGPKeyPair key) throws Exception {
        // Each call writes to a fresh, randomly named file under DIR, so a wrong ring and the
        // right ring never overwrite each other.
        Path file = Files.createTempFile(DIR, "pubring", ".gpg");
        // Builds a positively self-certified key ring with one user id. Only the public ring is
        // encoded, so the null secret-key encryptor has no effect on the written file.
        PGPKeyRingGenerator generator = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, key, "signer@localhost",
                new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1), null, null,
                new JcaPGPContentSignerBuilder(key.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256), null);
        Files.write(file, generator.generatePublicKeyRing().getEncoded());
        return file;
    }

    @Test
    void trustsTheServerFromTheLoadedKeystore() throws Exception {
        deliver(header("over tls", "text/plain") + "hello\r\n");
        Connection imaps = new Connection("localhost", 3993, "imaps", "none", true, "sig", "secret", false);
        // The first read fails because neither the default trust store nor signers.jks holds the
        // server's self-signed certificate. String.valueOf keeps the check from throwing when the
        // exception has no message.
        Exception untrusted = assertThrows(Exception.class, () -> read(imaps));
        assertTrue(String.valueOf(untrusted.getMessage()).contains("PKIX path building failed"), untrusted.toString());
        // Passes the trust store path and its password as two plain items. After this call the
        // same connection reads successfully, so the loaded store stays in effect after the call
        // returns.
        host.call(new Executer_1318411089("libjavamail"), new Item(DIR.resolve("trust.jks").toString()), new Item("changeit"));
        assertEquals("over tls", read(imaps)[0].getSubject());
    }

    @Test
    void verifiesSmimePgpMimeAndClearSignedMails() throws Exception {
        String smimeRaw = smimeSigned(signedPart("smime signed text"));
        // The second copy differs by a single letter inside the signed text, so its content no
        // longer matches the signed digest while the signature itself is unchanged.
        deliver(smimeRaw);
        deliver(smimeRaw.replace("smime signed text", "smime signed texT"));

        // A PGP key of its own, unrelated to the S/MIME key pair.
        PGPKeyPair pgp = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa(), new Date());
        String part = signedPart("pgp mime text");
        // The bytes signed are exactly part: the CRLF before each --outer belongs to the boundary,
        // so the text between the boundaries equals what armored signed.
        deliver(header("pgp mime", "multipart/signed; micalg=pgp-sha256; protocol=\"application/pgp-signature\"; boundary=\"outer\"")
                + "--outer\r\n" + part + "\r\n--outer\r\nContent-Type: application/pgp-signature\r\n\r\n"
                + armored(pgp, PGPSignature.BINARY_DOCUMENT, part.getBytes(StandardCharsets.US_ASCII)) + "\r\n--outer--\r\n");
        // A clear-signed body: every line that starts with "-" is written as "- -" in the mail,
        // but the signature covers the unescaped text.
        String clear = "clear signed text\r\n-dash line";
        deliver(header("clear signed", "text/plain") + "-----BEGIN PGP SIGNED MESSAGE-----\r\nHash: SHA256\r\n\r\n"
                + clear.replace("\r\n-", "\r\n- -") + "\r\n"
                + armored(pgp, PGPSignature.CANONICAL_TEXT_DOCUMENT, clear.getBytes(StandardCharsets.US_ASCII)));
        // Encrypted content is included to check the receive status it produces; it is the fifth
        // mail, at index 4.
        deliver(header("encrypted", "multipart/encrypted; protocol=\"application/pgp-encrypted\"; boundary=\"enc\"")
                + "--enc\r\nContent-Type: application/pgp-encrypted\r\n\r\nVersion: 1\r\n--enc\r\nContent-Type: application/octet-stream\r\n\r\nxx\r\n--enc--\r\n");

        // Without a JVM trust store override, the S/MIME signer is untrusted even if another test
        // set signers.jks first.
        System.clearProperty("javax.net.ssl.trustStore");
        // Indices follow delivery order: 0 S/MIME, 1 altered S/MIME, 2 PGP/MIME, 3 clear-signed, 4
        // encrypted.
        ReceivedMail[] unverified = readSigned();
        assertTrue(unverified[0].isSigned());
        assertFalse(unverified[0].getSignatureVerificationResult().isVerified());
        assertTrue(unverified[2].isSigned());
        assertFalse(unverified[2].getSignatureVerificationResult().isVerified());
        // With no key ring loaded yet, the clear-signed mail reports this exact message.
        assertEquals("no PGP public keys provided", unverified[3].getSignatureVerificationResult().getErrorMessage());

        // A ring for a freshly generated key holds no key matching the signature, so the
        // clear-signed mail still fails to verify.
        host.call(new Executer__513316106("libjavamail"), new Item(publicKeyRing(new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa(), new Date())).toString()));
        assertFalse(readSigned()[3].getSignatureVerificationResult().isVerified());

        // Both the matching ring and the trusted signer must be in place before this read for
        // mails 0, 2 and 3 to verify.
        host.call(new Executer__513316106("libjavamail"), new Item(publicKeyRing(pgp).toString()));
        trustTheSigner();
        ReceivedMail[] mails = readSigned();
        assertTrue(mails[0].getSignatureVerificationResult().isVerified());
        assertEquals("smime signed text", mails[0].getPlainTextContent().trim());
        assertTrue(mails[1].isSigned());
        assertFalse(mails[1].getSignatureVerificationResult().isVerified());
        assertTrue(mails[2].getSignatureVerificationResult().isVerified(), mails[2].getSignatureVerificationResult().getErrorMessage());
        assertEquals("pgp mime text", mails[2].getPlainTextContent().trim());
        assertTrue(mails[3].getSignatureVerificationResult().isVerified(), mails[3].getSignatureVerificationResult().getErrorMessage());
        // Both sides drop any "-" that follows a CRLF. The expected text becomes "clear signed
        // text\r\ndash line", so the check passes whether the second line reads "-dash line" or
        // "dash line".
        assertEquals(clear.replace("\r\n-", "\r\n"), mails[3].getPlainTextContent().replace("\r\n-", "\r\n"));
        assertFalse(mails[4].getReceiveStatus().isSuccess());
        assertEquals("reading encrypted multipart content not yet supported", mails[4].getReceiveStatus().getErrorMessage());

        // This file is never created.
        String missing = DIR.resolve("missing.gpg").toString();
        MailException failed = assertThrows(MailException.class, () -> host.call(new Executer__513316106("libjavamail"), new Item(missing)));
        // A missing key ring file surfaces as a MailException with code "21".
        assertEquals("21", failed.getCode());
    }

    @Test
    void readsASignedSingleTextPart() throws Exception {
        // Here the signed entity is a bare text/plain part rather than a multipart.
        deliver(smimeSigned("Content-Type: text/plain\r\n\r\nSingle part S/MIME."));
        // The trust store must be set before reading, or the signature would not verify.
        trustTheSigner();
        ReceivedMail mail = readSigned()[0];
        assertTrue(mail.getReceiveStatus().isSuccess(), mail.getReceiveStatus().getErrorMessage());
        assertTrue(mail.getSignatureVerificationResult().isVerified());
        // Compared without trimming, so the text must come back exactly as signed.
        assertEquals("Single part S/MIME.", mail.getPlainTextContent());
    }
}

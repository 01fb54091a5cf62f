/*
 * Makes a self-signed localhost certificate with the JDK's keytool and points GreenMail's TLS
 * keystore system property at it before the servers start. It keeps a JKS trust store holding the
 * same certificate. The test runs the command line through CliTest with --verify. Without the
 * trust store, the IMAPS connect fails with a PKIX error. With it, connects over IMAPS and POP3S
 * and a send over SMTPS succeed. The order of the static fields matters: TRUST_STORE must be
 * initialized before the extension field creates the servers.
 */
package ch.e2e.mailx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import picocli.CommandLine;

/**
 * Trusting GreenMail's self-signed certificate for localhost from a keystore, with host
 * verification on. Trust is static, so each trust test class runs in a JVM of its own.
 */
class TlsKeystoreTest {

    /**
     * Declared above the extension, so static initialization creates the certificate and sets the
     * property before GreenMail reads it.
     */
    static final Path TRUST_STORE = makeCertificate();

    @RegisterExtension
    static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTPS_POP3S_IMAPS)
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("bob@localhost", "bob", "secret"));

    /**
     * Points GreenMail at a certificate for localhost and returns a JKS trust store that holds it.
     */
    static Path makeCertificate() {
        Path dir = certificates();
        // The property is JVM-wide, so it also reaches TlsTrustedHostTest's servers when both
        // classes share a JVM.
        System.setProperty("greenmail.tls.keystore.file", dir.resolve("server.p12").toString());
        return dir.resolve("trust.jks");
    }

    /**
     * Makes, with keytool, a folder with a server keystore (server.p12) holding a self-signed
     * certificate for localhost, and a JKS trust store (trust.jks) holding that certificate; both
     * with the password changeit.
     */
    static Path certificates() {
        try {
            Path dir = Files.createTempDirectory("tls");
            // The SAN entry for localhost is what lets host verification match the name the client
            // connects to.
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost", "-validity", "2", "-keystore", dir.resolve("server.p12").toString(),
                    "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit");
            // The certificate is exported to a file because importcert reads it from one.
            keytool("-exportcert", "-alias", "server", "-keystore", dir.resolve("server.p12").toString(),
                    "-storepass", "changeit", "-file", dir.resolve("server.crt").toString());
            // Without -noprompt, keytool would wait for a yes on the import.
            keytool("-importcert", "-noprompt", "-alias", "server", "-file", dir.resolve("server.crt").toString(),
                    "-keystore", dir.resolve("trust.jks").toString(), "-storetype", "JKS", "-storepass", "changeit");
            return dir;
        } catch (IOException | InterruptedException ex) {
            // Wrapped unchecked so the method can run from a static field initializer.
            throw new IllegalStateException(ex);
        }
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        // keytool is taken from the running JDK's home, so no PATH lookup is needed.
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        // Output is merged and read to the end before waitFor, so keytool cannot block on a full
        // pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        // A nonzero exit fails the setup.
        assertEquals(0, process.waitFor());
    }

    @Test
    void trustsTheServerOnlyWithItsCertificateInTheKeystore() {
        String[] imaps = {"-p", "imaps", "--port", "3993", "-U", "bob", "-P", "secret", "-a", "connect", "--verify"};
        // Without --keystore, verification uses the default trust, which lacks the self-signed
        // certificate; picocli wraps the failure, and its cause names PKIX.
        CommandLine.ExecutionException untrusted = assertThrows(CommandLine.ExecutionException.class, () -> CliTest.run(imaps));
        assertTrue(untrusted.getCause().getMessage().contains("PKIX"), untrusted.getCause().getMessage());

        String keystore = TRUST_STORE.toString();
        CliTest.run("-p", "imaps", "--port", "3993", "-U", "bob", "-P", "secret", "-a", "connect", "--verify", "--keystore", keystore, "--keystorepwd", "changeit");
        CliTest.run("-p", "pop3s", "--port", "3995", "-U", "bob", "-P", "secret", "-a", "connect", "--verify", "--keystore", keystore, "--keystorepwd", "changeit");
        CliTest.run("-p", "smtps", "--port", "3465", "-a", "send", "--to", "bob@localhost", "--verify", "--keystore", keystore, "--keystorepwd", "changeit");
        // Only the SMTPS send delivers a mail; the connects deliver none.
        assertEquals(1, greenMail.getReceivedMessages().length);
    }
}

/*
 * Runs connects over IMAPS and POP3S and a send over SMTPS through the command line without
 * --verify, expecting each to succeed against GreenMail's self-signed certificate. It then checks
 * that the JVM's default SSLSocketFactory still creates sockets.
 */
package ch.e2e.mailx;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Without host verification, the program's default, the server's own host is trusted.
 */
class TlsTrustedHostTest {

    static {
        // Runs before the extension field, so GreenMail starts with the generated keystore; only
        // the property it sets is needed here.
        TlsKeystoreTest.makeCertificate();
    }

    @RegisterExtension
    static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTPS_POP3S_IMAPS)
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("bob@localhost", "bob", "secret"));

    @Test
    void trustsTheHostItConnectsToWhenNotVerifying() {
        CliTest.run("-p", "imaps", "--port", "3993", "-U", "bob", "-P", "secret", "-a", "connect");
        CliTest.run("-p", "pop3s", "--port", "3995", "-U", "bob", "-P", "secret", "-a", "connect");
        CliTest.run("-p", "smtps", "--port", "3465", "-a", "send", "--to", "bob@localhost");
        // The one delivered mail comes from the SMTPS send.
        assertEquals(1, greenMail.getReceivedMessages().length);

        // a connection over ssl names the program's factory as the JVM's default one
        assertDoesNotThrow(() -> SSLSocketFactory.getDefault().createSocket().close());
    }
}

/*
 * Runs Cli.main with real arguments against a GreenMail server that offers SMTP, POP3 and IMAP on
 * the test ports 3025, 3110 and 3143 and knows one user, bob with password secret. run captures
 * what the program prints. as adds the protocol, port and login, and sendTwo drops two mails for
 * bob through SMTP before the receive tests read them back.
 */
package ch.e2e.mailx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import picocli.CommandLine;

/**
 * The command-line program, run as main runs it, against an in-process GreenMail.
 */
class CliTest {

    @RegisterExtension
    static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP_POP3_IMAP)
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("bob@localhost", "bob", "secret"));

    /**
     * Runs the program and returns what it printed on standard output.
     */
    static String run(String... args) {
        // System.out is swapped for a buffer while main runs and restored in finally, so a failing
        // main still leaves the real stream in place and its exception reaches the test.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            List<String> all = new ArrayList<>(List.of(args));
            // Every run targets localhost with -s none and --nodebug, so callers pass only the
            // protocol, port, action and their own options.
            all.addAll(List.of("-H", "localhost", "-s", "none", "--nodebug"));
            Cli.main(all.toArray(new String[0]));
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    static String[] as(String protocol, int port, String... more) {
        List<String> args = new ArrayList<>(List.of("-p", protocol, "--port", String.valueOf(port), "-U", "bob", "-P", "secret"));
        args.addAll(List.of(more));
        return args.toArray(new String[0]);
    }

    private void sendTwo() {
        // No subject is given, so each mail carries the program's default subject, which the
        // receive test checks.
        run("-p", "smtp", "--port", "3025", "-a", "send", "--to", "bob@localhost", "--sender", "alice@localhost");
        run("-p", "smtp", "--port", "3025", "-a", "send", "--to", "bob@localhost", "--sender", "alice@localhost");
    }

    @Test
    void connectsOverEachProtocolAndFailsOnAWrongPort() {
        run(as("smtp", 3025, "-a", "connect"));
        run(as("imap", 3143, "-a", "connect"));
        run(as("pop3", 3110, "-a", "connect"));
        // Nothing listens on port 3199, so main throws, and picocli wraps the program's
        // MailException in its ExecutionException.
        CommandLine.ExecutionException failed = assertThrows(CommandLine.ExecutionException.class,
                () -> run("-p", "imap", "--port", "3199", "-U", "nobody", "-P", "secret", "-a", "connect"));
        assertInstanceOf(MailException.class, failed.getCause());
        assertTrue(failed.getCause().getMessage().contains("Couldn't connect"), failed.getCause().getMessage());
    }

    @Test
    void receivesOverImapAndPop3WithMaxCountAndDate() {
        sendTwo();
        String imap = run(as("imap", 3143, "-a", "receive", "-m", "5"));
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of matches: two mails give three parts, hence 2.
        assertEquals(2, imap.split("sender=alice@localhost, to=\\[bob@localhost\\]", -1).length - 1, imap);
        assertTrue(imap.contains("subject=Test Mail from JavaMailAdapter"), imap);
        String pop3 = run(as("pop3", 3110, "-a", "receive", "-m", "1"));
        assertEquals(1, pop3.split("sender=alice@localhost", -1).length - 1, pop3);
        String tomorrow = LocalDate.now().plusDays(1).toString();
        // A fromDate of tomorrow excludes both mails, so nothing is printed at all.
        assertEquals("", run(as("imap", 3143, "-a", "receive", "-m", "5", "--fromDate", tomorrow)));
    }

    @Test
    void listsImapFoldersButNotPop3() {
        // The folder is made through the adapter directly, and the IMAP listing then prints it
        // alone on a line.
        JavaMailAdapter.createFolder(new Connection("localhost", 3143, "imap", "none", false, "bob", "secret", false), "Work");
        assertEquals("Work", run(as("imap", 3143, "-a", "listfolders")).trim());
        CommandLine.ExecutionException failed = assertThrows(CommandLine.ExecutionException.class,
                () -> run(as("pop3", 3110, "-a", "listfolders")));
        assertInstanceOf(MailException.class, failed.getCause());
    }
}

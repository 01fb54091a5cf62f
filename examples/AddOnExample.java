/*
 * Runs each add-on operation once against a live mail server named on the command line, printing
 * every result. A fixed sequence tests the connection, creates and checks a folder, sends three
 * mails to the user's own address, reads them with and without a filter, moves one, deletes
 * another, reads the folder, deletes by list and by filter, and removes the folder. Optional
 * trailing arguments load a keystore and a PGP key ring. Every record and call shares one Session.
 * step prints and swallows errors, so a failed step leaves an empty output and the later steps
 * still run.
 */
import ch.e2e.bridge.server.JavaAddOn;
import ch.e2e.bridge.server.dataitem.ArrayItem;
import ch.e2e.bridge.server.dataitem.Item;
import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.bridge.wrapper.libjavamail.*;
import ch.e2e.mailx.Attachment;
import ch.e2e.mailx.Connection;
import ch.e2e.mailx.Filter;
import ch.e2e.mailx.Mail;
import ch.e2e.mailx.ReadFlags;
import ch.e2e.mailx.ReceivedMail;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Does the host's part for the add-on: builds each input record from objects through the
 * wrappers, calls execute on each Executer_* class and prints what it returns.
 *
 * Arguments: host readProtocol readPort sendProtocol sendPort user password
 *            [keystore keystorePassword [pgpKeyRingFile]]
 */
public class AddOnExample {
    /**
     * Folder name shared by the create, check, move, read-folder and delete-folder steps.
     */
    private static final String FOLDER = "AddOnExample";

    private final Session session = new Session();

    public static void main(String[] args) {
        new AddOnExample().run(args);
    }

    private void run(String[] args) {
        String host = args[0];
        String user = args[5];
        String password = args[6];
        // args[1] and args[2] give the read protocol and port; args[3] and args[4] give the send
        // protocol and port. A non-numeric port makes Integer.valueOf throw, and fewer than seven
        // arguments stop run with an index error before any step.
        Connection read = new Connection(host, Integer.valueOf(args[2]), args[1], "none", false, user, password, false);
        Connection send = new Connection(host, Integer.valueOf(args[4]), args[3], "none", false, user, password, false);
        ReadFlags flags = new ReadFlags();
        flags.setWithContent(true);
        flags.setWithAttachments(true);
        // The same flags serve every read, so each read returns at most 10 mails, with content and
        // attachments.
        flags.setMaxResultCount(10);

        step("test connection", new Executer__454066667("libjavamail"), record(read, ch_e2e_mailx_Connection.class));
        step("create folder", new Executer__283545730("libjavamail"), record(read, ch_e2e_mailx_Connection.class), new Item(FOLDER));
        step("check folder", new Executer__2086417216("libjavamail"), record(read, ch_e2e_mailx_Connection.class), new Item(FOLDER));
        // All three subjects start with "Example", which the later filter delete relies on; only
        // the first contains "attachment", so only it gets an attachment.
        for (String subject : List.of("Example with attachment", "Example second", "Example third")) {
            step("send mail '" + subject + "'", new Executer_422957015("libjavamail"),
                    record(send, ch_e2e_mailx_Connection.class), record(mail(user, subject), ch_e2e_mailx_Mail.class));
        }
        // If the read failed, output has no mail array; mails then returns an empty array and the
        // loop below does nothing.
        ReceivedMail[] inbox = mails(step("read", new Executer_1483656890("libjavamail"),
                record(read, ch_e2e_mailx_Connection.class), record(flags, ch_e2e_mailx_ReadFlags.class), null));
        Filter withAttachment = new Filter();
        withAttachment.setSubjectSubstring("attachment");
        // The third input is absent and the fourth is the filter, so this read returns only mails
        // whose subject contains "attachment".
        step("read with filter", new Executer__5982460("libjavamail"), record(read, ch_e2e_mailx_Connection.class),
                record(flags, ch_e2e_mailx_ReadFlags.class), null, record(withAttachment, ch_e2e_mailx_Filter.class));
        step("list folders", new Executer_810803076("libjavamail"), record(read, ch_e2e_mailx_Connection.class), null);
        // The mail with the attachment moves to FOLDER and the second mail is deleted. The third
        // stays in the inbox until the filter delete removes it.
        for (ReceivedMail mail : inbox) {
            if ("Example with attachment".equals(mail.getSubject())) {
                step("move mail", new Executer__226032185("libjavamail"), record(read, ch_e2e_mailx_Connection.class),
                        record(mail, ch_e2e_mailx_ReceivedMail.class), new Item(FOLDER));
            } else if ("Example second".equals(mail.getSubject())) {
                step("delete mail", new Executer_916589446("libjavamail"), record(read, ch_e2e_mailx_Connection.class),
                        record(mail, ch_e2e_mailx_ReceivedMail.class));
            }
        }
        // Unlike the first read, the third input names FOLDER, so this reads the moved mail back
        // from there.
        ReceivedMail[] moved = mails(step("read folder", new Executer_1483656890("libjavamail"),
                record(read, ch_e2e_mailx_Connection.class), record(flags, ch_e2e_mailx_ReadFlags.class), new Item(FOLDER)));
        ArrayItem list = ItemFactory.createArrayItem(session);
        // The mails just read from the folder become one array item, which the next step takes as
        // its second input.
        list.setValues(moved, ch_e2e_mailx_ReceivedMail.class);
        step("delete mails", new Executer__853098657("libjavamail"), record(read, ch_e2e_mailx_Connection.class), list);
        Filter example = new Filter();
        example.setSubjectSubstring("Example");
        // The filter matches every subject containing "Example", which covers all three sent mails
        // that are still left.
        step("delete mails by filter", new Executer__1051996629("libjavamail"), record(read, ch_e2e_mailx_Connection.class),
                record(example, ch_e2e_mailx_Filter.class), null);
        step("read after deleting", new Executer_1483656890("libjavamail"),
                record(read, ch_e2e_mailx_Connection.class), record(flags, ch_e2e_mailx_ReadFlags.class), null);
        step("delete folder", new Executer__1604615379("libjavamail"), record(read, ch_e2e_mailx_Connection.class), new Item(FOLDER));
        step("list folders", new Executer_810803076("libjavamail"), record(read, ch_e2e_mailx_Connection.class), null);
        // A length above 8 means both args[7] and args[8] exist. With exactly eight arguments, the
        // keystore path is ignored because no password follows it.
        if (args.length > 8) {
            step("load keystore", new Executer_1318411089("libjavamail"), new Item(args[7]), new Item(args[8]));
        }
        if (args.length > 9) {
            step("load PGP key ring", new Executer__513316106("libjavamail"), new Item(args[9]));
        }
    }

    private static Mail mail(String user, String subject) {
        Mail mail = new Mail();
        // A bare user name gets "@localhost", so "user" becomes "user@localhost". Sender and
        // recipient are the same address, so each sent mail lands in the account that is read.
        String address = user.contains("@") ? user : user + "@localhost";
        mail.setSender(address);
        mail.addToRecipient(address);
        mail.setSubject(subject);
        mail.setPlainTextContent("Hello from the add-on example");
        if (subject.contains("attachment")) {
            Attachment attachment = new Attachment();
            attachment.setFilename("hello.bin");
            attachment.setMimeType("application/octet-stream");
            attachment.setBinary(true);
            // The attachment is marked binary and carries the UTF-8 bytes of a short text.
            attachment.setBinaryContent("attached text".getBytes(StandardCharsets.UTF_8));
            mail.addAttachment(attachment);
        }
        return mail;
    }

    private RecordItem record(Object object, Class<?> wrapperClass) {
        return session.fillWrapper(object, wrapperClass).getRecordItem();
    }

    /**
     * Calls the add-on with the inputs in order, a null input standing for an absent item, and
     * prints what it returns: a boolean, strings, or mails through their toString.
     */
    private RecordItem step(String name, JavaAddOn addOn, Item... inputs) {
        RecordItem input = new RecordItem(session);
        for (Item item : inputs) {
            input.addItem(item);
        }
        RecordItem output = new RecordItem(session);
        System.out.println("== " + name);
        try {
            addOn.execute(input, output, session);
            Item result = output.getItem(0);
            // Both "list folders" steps match this prefix, so their string array is printed as a
            // list instead of being converted to mails.
            if (result instanceof ArrayItem && name.startsWith("list")) {
                System.out.println(((ArrayItem) result).fillArrayClassWithString(List.class));
            } else if (result instanceof ArrayItem) {
                // Any other array is taken to hold mails; each mail prints through its toString,
                // followed by the count.
                for (ReceivedMail mail : mails(output)) {
                    System.out.print(mail);
                }
                System.out.println(mails(output).length + " mail(s)");
            } else {
                // A step that leaves no first output item prints "done"; any other single item
                // prints as its string value.
                System.out.println(result == null ? "done" : result.getValueAsString());
            }
        } catch (Exception ex) {
            // Printing the exception instead of rethrowing it lets run go on to the next step. The
            // output returned may then be empty.
            System.out.println("error: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
        return output;
    }

    private static ReceivedMail[] mails(RecordItem output) {
        // Returning an empty array when the first item is null lets callers loop over the result
        // of a failed step.
        ArrayItem array = (ArrayItem) output.getItem(0);
        return array == null ? new ReceivedMail[0]
                : (ReceivedMail[]) array.getValues(ReceivedMail.class, ch_e2e_mailx_ReceivedMail.class);
    }
}

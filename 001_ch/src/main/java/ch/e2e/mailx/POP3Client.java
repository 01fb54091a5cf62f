/*
 * Receives mail over POP3 by specializing JavaxReceiveClient, where the only mailbox is INBOX. A
 * request for any named folder, or for a move, is rejected with a FOLDER_PATH MailException.
 * getMessages loads every message in the folder and then narrows the set on the client side with
 * the inherited filter method. The date checks overridden here rely on resolveReceivedDate. That
 * method prefers the message's own received date and otherwise takes the latest date parsed from
 * the Received headers. When no date can be resolved, both checks answer true, so such a message
 * is not dropped by a date criterion.
 */
package ch.e2e.mailx;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Client for retrieving mails from POP3 server.
 *
 */
public class POP3Client extends JavaxReceiveClient {

    /**
     * Pattern for the date part of a Received header; no Locale is given, so parsing day and month
     * names follows the JVM default locale.
     */
    private static final String RECEIVED_HEADER_DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss Z";
    /**
     * Group 1 captures everything after the first semicolon, e.g. the date part of "from a by b;
     * <date>"; a header without a semicolon does not match.
     */
    private static final String RECEIVED_HEADER_REGEXP = "^[^;]+;(.+)$";


    public POP3Client(final Connection connection) {
        super(connection);
    }


    @Override
    protected Folder getDefaultFolder() throws MessagingException {
        assertStoreConnected();
        return getStore().getFolder("INBOX");
    }

    @Override
    Folder getFolder(final String folderPath) throws MessagingException {
        // Any non-null path is rejected, even "INBOX" itself; only null selects the inbox.
        if (folderPath != null) {
            throw MailException.create("POP3 protocol does not support folders", MailExceptionSignature.FOLDER_PATH);
        }

        assertStoreConnected();
        return getStore().getFolder("INBOX");
    }

    @Override
    boolean isReceivedBeforeDate(final Message msg, final Date comparedTo) throws MessagingException {
        // The formatter is used here only to render both dates in the log line.
        final SimpleDateFormat sdf = new SimpleDateFormat(RECEIVED_HEADER_DATE_FORMAT);
        // Casts to MimeMessage, so any other Message subtype would raise ClassCastException.
        final Date received = resolveReceivedDate((MimeMessage) msg);
        if (received != null) {
            // Strict comparison: a received date equal to comparedTo yields false.
            final boolean result = received.before(comparedTo);
            logger.log(2L, "POP3Client", "isReceivedBeforeDate", "RESULT",
                    sdf.format(received) + " is before " + sdf.format(comparedTo) + "?  " + result);
            return result;
        } else {
            logger.log(2L, "POP3Client", "isReceivedBeforeDate", "NODATE",
                    "Unable to determine received date, returning true to prevent filtering");
            // True here means a message without a resolvable date is kept rather than filtered
            // out.
            return true;
        }
    }

    @Override
    boolean isReceivedAfterDate(final Message msg, final Date comparedTo) throws MessagingException {
        final SimpleDateFormat sdf = new SimpleDateFormat(RECEIVED_HEADER_DATE_FORMAT);
        final Date received = resolveReceivedDate((MimeMessage) msg);
        if (received != null) {
            final boolean result = received.after(comparedTo);
            logger.log(2L, "POP3Client", "isReceivedAfterDate", "RESULT",
                    sdf.format(received) + " is after " + sdf.format(comparedTo) + "?  " + result);
            return result;
        } else {
            logger.log(2L, "POP3Client", "isReceivedAfterDate", "NODATE",
                    "Unable to determine received date, returning true to prevent filtering");
            return true;
        }
    }


    @Override
    Message[] getMessages(final Folder folder, final Filter filter) throws MessagingException {
        // Get all the messages...
        logger.log(5L, "POP3Client", "getMessages", "get", "reading folder");
        // All messages are fetched first; any narrowing happens afterwards in memory.
        Message[] messages = folder.getMessages();
        logger.log(5L, "POP3Client", "getMessages", "received",
                "received " + messages.length + " messages");

        // ... and manually filter them.
        if (filter != null) {
            logger.log(5L, "POP3Client", "getMessages", "filter", "applying filters");
            messages = filter(messages, filter);
            logger.log(5L, "POP3Client", "getMessages", "filtered",
                    "filtering leaves " + messages.length + " messages");
        }
        // With a null filter the full folder contents are returned unchanged.
        return messages;
    }


    @Override
    protected void moveMessage(final ReceivedMail message, final String targetFolder) throws MailException {
        // Always throws, for every target folder including INBOX.
        throw MailException.create("POP3 protocol supports 'INBOX' folder only, moving to other folders is not possible",
                MailExceptionSignature.FOLDER_PATH);
    }


    /**
     * Resolve the received date of a message, falling back to the most recent date from all "Received" headers.
     *
     * @param message The message to resolve the date for
     * @return The received date, the current time if there are no "Received" headers,
     *         or null if no parseable date was found in them.
     * @throws MessagingException
     */
    private Date resolveReceivedDate(final MimeMessage message) throws MessagingException {
        // Use the received date if available, otherwise parse the "Received" headers manually.

        if (message.getReceivedDate() != null) {
            // getReceivedDate is called twice; the first call only tests for null.
            return message.getReceivedDate();
        }

        final String[] receivedHeaders = message.getHeader("Received");
        if (receivedHeaders == null) {
            // With no Received headers at all, the current time is returned rather than null, so a
            // before-date check against an earlier date yields false.
            return Calendar.getInstance().getTime();
        }

        // Fetch the most recent date from the received headers
        final SimpleDateFormat sdf = new SimpleDateFormat(RECEIVED_HEADER_DATE_FORMAT);
        // finalDate is then reset to the epoch (0 ms), so any parsed date after it replaces it; a
        // parsed date at or before the epoch never sets found.
        Date finalDate = Calendar.getInstance().getTime();
        // Set final date to earliest possible date, so that it can be
        // replaced with any other extracted date from received headers
        finalDate.setTime(0);
        boolean found = false;
        for (final String receivedHeader : receivedHeaders) {
            // matches() requires the whole header to fit the pattern, not just a part of it.
            final Pattern pattern = Pattern.compile(RECEIVED_HEADER_REGEXP);
            final Matcher matcher = pattern.matcher(receivedHeader);
            if (matcher.matches()) {
                String regexpMatch = matcher.group(1);
                if (regexpMatch != null) {
                    regexpMatch = regexpMatch.trim();
                    try {
                        // DateFormat.parse reads from the start of the text and ignores trailing
                        // characters, such as a comment after the zone offset.
                        final Date parsedDate = sdf.parse(regexpMatch);
                        logger.log(5L, "POP3Client", "resolveReceivedDate",
                                "PARSED", "Parsed received date");
                        // Keeps the latest date regardless of header order; e.g. headers parsed as
                        // 10:05 then 10:00 leave 10:05.
                        if (parsedDate.after(finalDate)) {
                            finalDate = parsedDate;
                            found = true; // At least one date within received headers has successfully been found
                            logger.log(5L, "POP3Client", "resolveReceivedDate",
                                    "FINAL", "(Re-)Setting final date to " + sdf.format(finalDate));
                        } else {
                            logger.log(5L, "POP3Client", "resolveReceivedDate",
                                    "FINAL", "keeping final date " + sdf.format(finalDate));
                        }
                    } catch (final ParseException e) {
                        // An unparseable header is logged and skipped; the remaining headers still
                        // count.
                        logger.log(2L, "POP3Client", "resolveReceivedDate",
                                "PARSE", "Unable to parse received date from header " + regexpMatch);
                    }
                } else {
                    logger.log(2L, "POP3Client", "resolveReceivedDate", "PARSE",
                        "Unable to match received date in header string " + receivedHeader);
                }
            }
        }

        // null only when Received headers exist but none yielded a date after the epoch; both date
        // checks then return true.
        return found ? finalDate : null;
    }
}

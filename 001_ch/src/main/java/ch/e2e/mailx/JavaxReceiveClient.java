/*
 * Reads, filters and deletes mail through a JavaMail store. Subclasses supply folder lookup,
 * message retrieval and received-date checks. The store is created and connected lazily on first
 * use and is reconnected when found disconnected. Each read or delete opens a folder, works on its
 * messages and closes it again, expunging only when messages were flagged deleted. Reading
 * converts each Message into a ReceivedMail as the ReadFlags ask, applies the attachment-name
 * check in memory, then sets SEEN and DELETED according to the flags and whether the conversion
 * succeeded.
 */
package ch.e2e.mailx;

import ch.e2e.bridge.server.BridgeException;
import ch.e2e.commons.MailHeader;
import ch.e2e.commons.MatchAllTerm;
import ch.e2e.commons.helper.SerializationHelper;
import ch.e2e.mailx.crypto.SignedContentExtractionResult;
import ch.e2e.mailx.crypto.SignedContentExtractor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.function.Predicate;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.FromTerm;
import javax.mail.search.MessageIDTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.SearchTerm;

/**
 * Base for protocol-specific receiving clients. Subclasses resolve folders, fetch candidate
 * messages and compare received dates. This class handles the store connection, conversion to
 * ReceivedMail, flag updates and deletion.
 */
abstract class JavaxReceiveClient extends JavaxClient {

	/**
	 * Stays null until getStore first runs; later calls reuse the same instance even after a
	 * disconnect, which assertStoreConnected repairs by reconnecting it.
	 */
	private Store store;
	private final Session session;
	private final Connection connection;

	JavaxReceiveClient(Connection connection) {
		super();
		this.connection = connection;
		// The session comes from the superclass for this connection; JavaMail debug output follows
		// the connection's debug flag, the same flag that enables the extra logging in
		// readMessages.
		this.session = this.getSession(connection);
		this.session.setDebug(connection.isDebug());
	}

	/**
	 * createStore both creates and connects the store, so the first call may open a network
	 * connection and may throw MailException.
	 */
	Store getStore() {
		if (this.store == null) {
			this.store = this.createStore(connection);
		}
		return store;
	}
	
	/**
	 * If getStore has just created the store, it is already connected and nothing more happens
	 * here. Otherwise a dropped connection is reopened on the same Store, using explicit host,
	 * port, user and password when an authenticator is configured, or the session's defaults when
	 * none is.
	 */
	protected void assertStoreConnected() {
		if (!getStore().isConnected()) {
			try {
				if (connection.getAuthenticator() != null) {
					this.store.connect(connection.getHost(), connection.getPort(), connection.getUser(),
							connection.getPassword());
				} else {
					this.store.connect();
				}
			} catch (Exception ex) {
				// A partly opened store is closed so the failure leaves no live connection behind;
				// errors from that close are dropped in favour of the original exception.
				if (this.store.isConnected()) {
					try {
						this.store.close();
					} catch (Exception ex2) {
						/* ex2 cannot be handled because we will throw the original ex anyways */
					}
				}
				// The simple class name prefixes the text, so an AuthenticationFailedException
				// with text 'bad login' becomes 'AuthenticationFailedException: bad login'.
				String message = ex.getClass().getSimpleName() + ": " + ex.getMessage();

				logger.log(4L, "createStore(" + connection.getProtocol() + ")",
						connection.getProtocol().toUpperCase(), "CONNECTION_FAILED", connection.getKey());

				logger.log(3L, ex.getClass().getSimpleName(),
						connection.getProtocol().toUpperCase(), "TRANSPORT",
						message + " Stacktrace: " + SerializationHelper.serializeStacktrace(ex));

				throw MailException.create(message, ex, MailExceptionSignature.NET_CONNECTION);
			}
			// connect can return without an exception yet leave the store disconnected; that case
			// is reported with the same NET_CONNECTION signature.
			if (!this.store.isConnected()) {
				String message = "store.isConnected() returned false";
				throw MailException.create(message, MailExceptionSignature.NET_CONNECTION);
			}
		}
	}

	// ---------------------------------------------------------------------------
	// Überschreibt die Methode aus der Bridge
	// ---------------------------------------------------------------------------
	@Override
	protected boolean testConnection() throws MailException {
		// Returns true whenever it returns at all: a failed connect throws MailException from
		// assertStoreConnected, and after a successful connect the store field is non-null.
		this.assertStoreConnected();
		return this.getStore() != null;
	}

	/**
	 * Assigns the store field before connecting so the catch block can close it on failure. If
	 * session.getStore itself throws, the field remains null and the null check skips the close.
	 */
	private Store createStore(Connection connection) throws MailException {
		try {
			this.store = this.session.getStore(connection.getProtocol());
			if (connection.getAuthenticator() != null) {
				this.store.connect(connection.getHost(), connection.getPort(), connection.getUser(),
						connection.getPassword());
			} else {
				this.store.connect();
			}
		} catch (Exception ex) {
			if (this.store != null && this.store.isConnected()) {
				try {
					this.store.close();
				} catch (Exception ex2) {
					/* ex2 cannot be handled because we will throw the original ex anyways */
				}
			}
			String message = ex.getClass().getSimpleName() + ": " + ex.getMessage();

			logger.log(4L, "createStore(" + connection.getProtocol() + ")",
					connection.getProtocol().toUpperCase(), "CONNECTION_FAILED", connection.getKey());

			logger.log(3L, ex.getClass().getSimpleName(), connection.getProtocol().toUpperCase(),
					"TRANSPORT", message + " Stacktrace: " + SerializationHelper.serializeStacktrace(ex));

			throw MailException.create(message, ex, MailExceptionSignature.NET_CONNECTION);
		}
		if (!this.store.isConnected()) {
			String message = "store.isConnected() returned false";
			throw MailException.create(message, MailExceptionSignature.NET_CONNECTION);
		}

		return this.store;
	}

	/**
	 * Builds one AND-combined search term from the set fields of a non-null filter. Date bounds
	 * are inclusive (GE/LE). The subject and sender regex criteria are custom terms whose match() runs
	 * per message.
	 */
	static SearchTerm constructSearchTerm(Filter filter) {
		
		// Starts as null; each criterion that is set is ANDed onto the previous result, giving a
		// left-nested chain. For example, fromTimestamp plus unreadOnly yields
		// AndTerm(ReceivedDateTerm GE, FlagTerm(SEEN, false)).
		SearchTerm result = null;
		
		if (filter.fromTimestamp != null) {
			result = new ReceivedDateTerm(ReceivedDateTerm.GE, filter.fromTimestamp.getTime());
			logger.log(5L, "ReceivedDateTerm", "SearchTerm", "RECEIVED_FROM", filter.fromTimestamp.getTime().toString());
		}
		if (filter.toTimestamp != null) {
			SearchTerm to = new ReceivedDateTerm(ReceivedDateTerm.LE, filter.toTimestamp.getTime());
			result = (result != null) ? new AndTerm(result, to) : to;
			logger.log(5L, "ReceivedDateTerm", "SearchTerm", "RECEIVED_TO", filter.toTimestamp.getTime().toString());
		}
		// A null unreadOnly is treated like false, so no flag criterion is added.
		if (filter.unreadOnly != null && filter.unreadOnly) {
			Flags seen = new Flags(Flags.Flag.SEEN);
			// A FlagTerm with value false matches messages whose SEEN flag is not set, that is,
			// unread ones.
			FlagTerm unseenFlagTerm = new FlagTerm(seen, false);
			result = (result != null) ? new AndTerm(result, unseenFlagTerm) : unseenFlagTerm;
			logger.log(5L, "FlagTerm", "SearchTerm", "UNREAD_ONLY", "true");
		}
		if (filter.subjectSubstring != null) {
			// Case-sensitive substring test on the subject. A missing subject never matches, and a
			// MessagingException while reading the subject counts as no match.
			SearchTerm st = new SearchTerm() {
				public boolean match(Message msg) {
					try {
						if (msg.getSubject() == null || !msg.getSubject().contains(filter.subjectSubstring)) {
							return false;
						}
						return true;
					} catch (MessagingException ex) {
						ex.printStackTrace();
						return false;
					}
				}
			};
			result = (result != null) ? new AndTerm(result, st) : st;
			logger.log(5L, "SubjectTerm", "SearchTerm", "SUBJECT_SUBSTRING", ".*" + filter.subjectSubstring + ".*");
		}
		if (filter.subjectRegex != null) {
			SearchTerm st = new SearchTerm() {
				public boolean match(Message msg) {
					try {
						// String.matches must match the whole subject, so the regex 'Invoice' does
						// not match 'Invoice 42'; a prefix match needs 'Invoice.*'.
						if (msg.getSubject() == null || !msg.getSubject().matches(filter.subjectRegex)) {
							return false;
						}
						return true;
					} catch (MessagingException ex) {
						ex.printStackTrace();
						return false;
					}
				}
			};
			result = (result != null) ? new AndTerm(result, st) : st;
			logger.log(5L, "SubjectTerm", "SearchTerm", "SUBJECT_REGEX", filter.subjectRegex);
		}
		// An unparseable sender is logged and skipped, so the search runs without a sender
		// criterion instead of failing.
		if (filter.sender != null) {
			try {
				FromTerm ft = new FromTerm(new InternetAddress(filter.sender));
				result = (result != null) ? new AndTerm(result, ft) : ft;
			} catch (AddressException ex) {
				logger.log(2L, "JavaxReceiveClient", "constructSearchTerm", "sender",
						"'" + filter.sender + "' is not a valid email address: " + ex.getMessage());
			}
		}
		if (filter.senderRegex != null) {
			SearchTerm st = new SearchTerm() {
				public boolean match(Message msg) {
					try {
						// Tests the full string form of each From address, which for an
						// InternetAddress includes the personal name when present, so the regex
						// must allow for it; one matching address is enough.
						return Arrays.stream(msg.getFrom()).anyMatch(addr -> addr.toString().matches(filter.senderRegex));
					} catch (MessagingException ex) {
						ex.printStackTrace();
						return false;
					}
				}
			};
			result = (result != null) ? new AndTerm(result, st) : st;
			logger.log(5L, "FromTerm", "SearchTerm", "SENDER_REGEX", filter.senderRegex);
		}
		// With no criteria set, this returns a term that matches everything rather than null.
		// attachmentNameRegex is never part of the server search term.
		if (result == null) {
			return new MatchAllTerm();
		}
		return result;
	}

	// ---------------------------------------------------------------------------
	// Methoden für Folder
	// ---------------------------------------------------------------------------

	protected Folder getDefaultFolder() throws MessagingException {
		this.assertStoreConnected();
		return this.getStore().getDefaultFolder();
	}

	/**
	 * Resolves a folder path for the concrete protocol; readMessages and the delete methods pass
	 * the path through unchanged, including null.
	 */
	abstract Folder getFolder(String folderPath) throws MessagingException;

	// ---------------------------------------------------------------------------
	// Methoden für Message
	// ---------------------------------------------------------------------------
	abstract boolean isReceivedBeforeDate(Message message, Date date) throws MessagingException;

	/**
	 * Used by isFiltered for the fromTimestamp bound; isReceivedBeforeDate serves the toTimestamp
	 * bound in the same way.
	 */
	abstract boolean isReceivedAfterDate(Message message, Date date) throws MessagingException;

	/**
	 * Returns true when the message must be dropped. Checks run in a fixed order and the first
	 * failing criterion decides; each null criterion is skipped, so an empty filter keeps every
	 * message. Unlike constructSearchTerm, an invalid sender address here throws AddressException
	 * out of the method.
	 */
	private boolean isFiltered(Message msg, Filter constraints) throws MessagingException {
		if (constraints.getUnreadOnly() != null && constraints.getUnreadOnly()) {
			// constraints.unreadOnly == true and message is read
			if (msg.getFlags().contains(Flags.Flag.SEEN)) {
				return true;
			}
		}
		if (constraints.getFromTimestamp() != null) {
			// constraints.fromTimestamp != null and message is not in interval
			if (!this.isReceivedAfterDate(msg, constraints.getFromTimestamp().getTime())) {
				return true;
			}
		}
		if (constraints.getToTimestamp() != null) {
			// constraints.toTimestamp != null and message is not in interval
			if (!this.isReceivedBeforeDate(msg, constraints.getToTimestamp().getTime())) {
				return true;
			}
		}
		if (constraints.getSubjectSubstring() != null) {
			// Same subject rules as the search term: a null subject fails, and the substring test
			// is case-sensitive.
			if (msg.getSubject() == null || !msg.getSubject().contains(constraints.getSubjectSubstring())) {
				return true;
			}
		}
		if (constraints.getSubjectRegex() != null) {
			if (msg.getSubject() == null || !msg.getSubject().matches(constraints.getSubjectRegex())) {
				return true;
			}
		}
		if (constraints.getSender() != null) {
			Address sender = new InternetAddress(constraints.sender);
			boolean senderFound = false;
			for (Address addr : msg.getFrom()) {
				// InternetAddress equality compares the address itself rather than the display
				// name.
				if (addr.equals(sender)) {
					senderFound = true;
					break;
				}
				this.logger.log(5L, "MailClientJavax", "filter", "sender",
						addr.toString() + " does not equal " + sender.toString());
			}
			if (!senderFound) {
				return true;
			}
		}
		if (constraints.getSenderRegex() != null) {
			boolean senderFound = false;
			for (Address addr : msg.getFrom()) {
				if (addr.toString().matches(constraints.getSenderRegex())) {
					senderFound = true;
					break;
				}
				this.logger.log(5L, "MailClientJavax", "filter", "senderRegex",
						addr.toString() + " does not match " + constraints.getSenderRegex());
			}
			// The sender regex is the last criterion, so its outcome is returned directly.
			return !senderFound;
		}
		return false;
	}

	/**
	 * Keeps the messages that isFiltered does not reject, in their original order. An empty input
	 * yields an empty array, and a MessagingException from any check aborts the whole call.
	 */
	protected Message[] filter(Message[] received, Filter constraints) throws MessagingException {

		ArrayList<Message> filtered = new ArrayList<Message>();

		for (Message msg : received) {
			this.logger.log(5L, "MailClientJavax", "filter", "apply", "applying filter");
			if (!this.isFiltered(msg, constraints)) {
				filtered.add(msg);
			}
		}
		Message[] result = new Message[filtered.size()];
		filtered.toArray(result);
		return result;
	}
	
	/**
	 * Supplies the candidate messages of an already opened folder for the given filter. The filter
	 * may be null when readMessages was called without one; readMessages and deleteMessages both
	 * call this after opening the folder.
	 */
	abstract Message[] getMessages(Folder folder, Filter filter) throws MessagingException;

	/**
	 * Works on the already converted mail and looks only at attachmentNameRegex. A mail passes
	 * when the filter or the regex is null. With a regex, the mail needs at least one attachment
	 * whose filename fully matches: '.*\.pdf' keeps a mail with 'a.pdf' and drops one with only
	 * 'a.txt' or no attachments. An exception while checking is logged and the mail passes.
	 */
	Predicate<ReceivedMail> getClientSideFilter(Filter filter) {
		return mail -> {
			if (filter != null && filter.attachmentNameRegex != null) {
				try {
					if (mail.getAttachments().size() == 0) return false;
					boolean hitFound = false;
					for (Attachment att : mail.getAttachments()) {
						if (att.getFilename() != null && att.getFilename().matches(filter.getAttachmentNameRegex())) {
							hitFound = true;
							break;
						}
					}
					if (!hitFound) {
						return false;
					}
				} catch (Exception ex) {
					this.logger.log(2L, "JavaxReceiveClient", "getClientSideFilter", "attachmentRegex", "attachment regex filter cannot be applied, assuming match: " + ex.getMessage());
				}
			}
			return true;
		};
	}
	
	// ---------------------------------------------------------------------------
	// Serializer und Parser
	// ---------------------------------------------------------------------------
	protected String serializeFlags(ReadFlags flags) {
		// Renders the read flags for the debug log in a fixed bracketed form.
		StringBuffer sb = new StringBuffer("[");
		sb.append("VerifySignatures: ").append(flags.getVerifySignatures());
		sb.append(", WithContent: ").append(flags.getWithContent());
		sb.append(", WithRawContents: ").append(flags.getWithRawContents());
		sb.append(", WithHeaders: ").append(flags.getWithHeaders());
		sb.append(", WithAttachments: ").append(flags.getWithAttachments());
		sb.append(", WithEmbeddedMails: ").append(flags.getWithEmbeddedMails());
		sb.append(", DeleteOnServer: ").append(flags.getDeleteOnServer());
		sb.append(", MaxResultCount: ").append(flags.getMaxResultCount());
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Null-safe renderers for serializeFilter: strings and dates print 'null' when absent, while a
	 * null Boolean prints 'false'.
	 */
	protected String nvl(String arg) {
		return arg != null ? arg : "null";
	}

	protected String nvl(Boolean arg) {
		return arg != null && arg ? "true" : "false";
	}

	protected String nvl(GregorianCalendar arg) {
		return arg != null ? arg.getTime().toString() : "null";
	}

	/**
	 * Expects a non-null filter; readMessages logs 'no filter' instead of calling this with null.
	 */
	protected String serializeFilter(Filter filter) {
		StringBuffer sb = new StringBuffer("[");
		sb.append("Sender: ").append(this.nvl(filter.getSender()));
		sb.append(", SubjectRegex: ").append(this.nvl(filter.getSubjectRegex()));
		sb.append(", SubjectSubstring: ").append(this.nvl(filter.getSubjectSubstring()));
		sb.append(", AttachmentNameRegex: ").append(this.nvl(filter.getAttachmentNameRegex()));
		sb.append(", FromTimestamp: ").append(this.nvl(filter.getFromTimestamp()));
		sb.append(", ToTimestamp: ").append(this.nvl(filter.getToTimestamp()));
		sb.append(", UnreadOnly: ").append(this.nvl(filter.getUnreadOnly()));
		sb.append("]");
		return sb.toString();
	}

	// ---------------------------------------------------------------------------
	// Methoden für Mails
	// ---------------------------------------------------------------------------
	@Override
	protected ReceivedMail[] readMessages(ReadFlags flags, String folderPath) throws MailException {
		// Reads without a filter: getClientSideFilter then passes every mail, and the null filter
		// is handed on to getMessages.
		return this.readMessages(flags, null, folderPath);
	}

	@Override
	protected ReceivedMail[] readMessages(ReadFlags flags, Filter filter, String folderPath) throws MailException {
		// Operation, flags and filter are logged only when the connection is in debug mode.
		if (connection.isDebug()) {
			logger.log(5L, "JavaxReceiveClient", "readMessages", "OPCALL",
					"reading messages from " + (folderPath != null ? folderPath : "Inbox"));
			logger.log(5L, "JavaxReceiveClient", "readMessages", "FLAGS", this.serializeFlags(flags));
			logger.log(5L, "JavaxReceiveClient", "readMessages", "FILTER",
					filter != null ? this.serializeFilter(filter) : "no filter");
		}

		Folder inbox = null;
		try {
			ArrayList<ReceivedMail> mails = new ArrayList<ReceivedMail>();
			inbox = this.getFolder(folderPath);
			boolean deleteOnServer = flags.getDeleteOnServer() != null ? flags.getDeleteOnServer().booleanValue()
					: false;
			boolean markAsRead = flags.getMarkAsRead() != null ? flags.getMarkAsRead().booleanValue() : false;
			this.logger.log(5L, "JavaxReceiveClient", "readMessages", "open", "opening folder");
			// The folder is opened writable only when flags will be changed; otherwise read-only
			// access leaves the folder untouched.
			inbox.open(deleteOnServer || markAsRead ? Folder.READ_WRITE : Folder.READ_ONLY);
			// A missing, zero or negative MaxResultCount means no limit. With 5, the loop stops
			// once five mails have passed the client-side filter, since rejected mails are not
			// counted.
			int maxItems = flags.getMaxResultCount() != null && flags.getMaxResultCount() > 0
					? flags.getMaxResultCount()
					: Integer.MAX_VALUE;
			Message[] messages = this.getMessages(inbox, filter);
			this.logger.log(5L, "JavaxReceiveClient", "readMessages", "received",
					"received " + messages.length + " messages");
			for (Message msg : messages) {
				if (mails.size() >= maxItems) {
					break;
				}
				// Conversion failures are recorded in the mail's receive status rather than
				// thrown, so the loop continues; only exceptions escaping convertMessage end the
				// whole read.
				ReceivedMail mail = this.convertMessage(msg, flags, folderPath);
				if (this.getClientSideFilter(filter).test(mail)) {
					if (markAsRead) {
						// The flag is set to the conversion outcome: a successfully converted
						// message is marked SEEN, while one that failed has SEEN cleared.
						msg.setFlag(Flags.Flag.SEEN, mail.getReceiveStatus().isSuccess());
					}
					mail.getReceiveStatus().setMarkedAsRead(markAsRead && mail.getReceiveStatus().isSuccess());
					if (deleteOnServer) {
						// Only successfully converted messages are flagged DELETED; the expunge
						// happens when the folder closes below.
						msg.setFlag(Flags.Flag.DELETED, mail.getReceiveStatus().isSuccess());
					}
					mail.getReceiveStatus().setDeletedOnServer(deleteOnServer && mail.getReceiveStatus().isSuccess());
					mails.add(mail);
				}
			}
			// Passing deleteOnServer expunges the flagged messages on close; with false, nothing
			// is removed.
			inbox.close(deleteOnServer);
			ReceivedMail[] result = new ReceivedMail[mails.size()];
			mails.toArray(result);
			return result;
		} catch (Exception ex) {
			// Any failure, including a MailException from raw content retrieval, is logged. The
			// folder is then closed without expunge and a BridgeException with code 'MSG' is
			// thrown, so mails already converted in this call are not returned.
			String message = ex.getMessage();
			this.logger.log(2L, ex.getClass().getSimpleName(), "JavaxReceiveClient", "EXC",
					message + " Stacktrace: " + SerializationHelper.serializeStacktrace(ex));
			closeIfOpen(inbox);
			throw new BridgeException(message,  ex, "MSG");
    	}
	}

	private ReceivedMail convertMessage(Message message, ReadFlags flags, String folderPath) throws MessagingException {
		ReceivedMail mail = new ReceivedMail();
		// The status starts as success and each later step appends to its protocol list. A content
		// failure flips it to false, which readMessages uses to decide SEEN and DELETED.
		mail.getReceiveStatus().setSuccess(true);
		mail.getReceiveStatus().getProtocol().add("reading envelope attributes");
		/**
		 * Die Message-ID wird mit führenden oder folgenden WhiteSpaces geliefert. Das
		 * bricht alle Skripts die den Wert in &lt; ... &gt; parsen wollen.
		 */
		if (message instanceof MimeMessage) {
			String id = ((MimeMessage) message).getMessageID();
			if (id != null) {
				// The trimmed value is stored, while the protocol entry records the ID as
				// delivered.
				mail.setId(id.replaceAll("^\\s+|\\s+$", ""));
				mail.getReceiveStatus().getProtocol().add("populated id '" + id + "'");
			}
		}

		// Each recipient list is null when that header is absent; present addresses are stored in
		// their full string form, display name included.
		Address[] to = message.getRecipients(Message.RecipientType.TO);
		if (to != null) {
			for (Address recipient : to) {
				mail.addToRecipient(recipient.toString());
				mail.getReceiveStatus().getProtocol().add("added TO '" + recipient.toString() + "'");
			}
		}
		Address[] cc = message.getRecipients(Message.RecipientType.CC);
		if (cc != null) {
			for (Address recipient : cc) {
				mail.addCcRecipient(recipient.toString());
				mail.getReceiveStatus().getProtocol().add("added CC '" + recipient.toString() + "'");
			}
		}
		Address[] bcc = message.getRecipients(Message.RecipientType.BCC);
		if (bcc != null) {
			for (Address recipient : bcc) {
				mail.addBccRecipient(recipient.toString());
				mail.getReceiveStatus().getProtocol().add("added BCC '" + recipient.toString() + "'");
			}
		}
		if (message.getFrom() != null) {
			// Only the first InternetAddress in From becomes the sender, stored as the bare
			// address without its personal name; other address types are skipped.
			for (Address address : message.getFrom()) {
				if (address instanceof InternetAddress) {
					String from = ((InternetAddress) address).getAddress();
					mail.setSender(from);
					mail.getReceiveStatus().getProtocol().add("added FROM '" + from + "'");
					break;
				}
			}
		}
		mail.setSubject(message.getSubject());
		mail.setFolder(folderPath);
		mail.setReceiveDate(message.getReceivedDate());
		mail.setSentDate(message.getSentDate());

		mail.getReceiveStatus().getProtocol().add("populated subject '" + message.getSubject() + "'");

		// Headers are copied in the order the message enumerates them, with duplicates kept.
		if ((flags.getWithHeaders() != null) && flags.getWithHeaders()) {
			Enumeration<?> headers = message.getAllHeaders();
			while (headers.hasMoreElements()) {
				Header h = (Header) headers.nextElement();
				mail.getHeaders().add(new MailHeader(h.getName(), h.getValue()));
				mail.getReceiveStatus().getProtocol()
						.add("populated header '" + h.getName() + ":" + h.getValue() + "'");
			}
		}

		if ((flags.getWithContent() != null) && flags.getWithContent()) {
			try {
				mail.getReceiveStatus().getProtocol().add("getting message content ...");
				// The dispatch order matters: signed and encrypted multiparts go first, then text
				// parts carrying a PGP clear-signature marker, then any other multipart, then
				// plain strings. Any exception in this block, including a failed cast when content
				// has an unexpected type, is caught below and recorded in the status instead of
				// being thrown.
				Object content = getMessageContent(message);
				if (message.isMimeType("multipart/signed")) {
					readSignedMultipartContent(mail, (MimeMultipart) content, flags);
				} else if (message.isMimeType("multipart/encrypted")) {
					readEncryptedMultipartContent(mail, (MimeMultipart) content, flags);
				} else if ((message.isMimeType("text/plain") || message.isMimeType("text/html"))
						&& (((String) content).contains("-----BEGIN PGP SIGNED MESSAGE-----"))
						&& (message instanceof MimeMessage)) {
					readPgpClearSignedContent(mail, (MimeMessage) message, flags);
				} else if (content instanceof MimeMultipart) {
					mail.getReceiveStatus().getProtocol().add("attemping to parse multipart content ...");
					readContent(mail, (MimeMultipart) content, flags);
				} else if (content instanceof String) {
					if (message.isMimeType("text/html")) {
						mail.setHtmlTextContent((String) content);
						mail.getReceiveStatus().getProtocol().add("populated html content");
					} else {
						mail.setPlainTextContent((String) content);
						mail.getReceiveStatus().getProtocol().add("populated string content");
					}
				} else {
					// Content of any other kind, such as an InputStream for an unknown MIME type,
					// marks the mail as failed, naming the content type and the Java class.
					mail.getReceiveStatus().setSuccess(false);
					mail.getReceiveStatus().setErrorMessage("unrecognized content type: " + message.getContentType()
							+ ", contained in " + content.getClass().getName());
				}
			} catch (Exception ex) {
				mail.getReceiveStatus().setErrorMessage(ex.getClass().getSimpleName() + ": " + ex.getMessage());
				mail.getReceiveStatus().setStacktrace(SerializationHelper.stackTraceToArray(ex));
				mail.getReceiveStatus().setSuccess(false);
			}
		}

		if ((flags.getWithRawContents() != null) && flags.getWithRawContents()) {
			// Raw content is fetched even when content parsing failed; a failure here throws and
			// so aborts the surrounding readMessages call.
			mail.setRawMessageText(getRawMessageText(message));
		}

		return mail;
	}

	/**
	 * Serializes the whole message, headers and body, through writeTo into a byte array.
	 */
	private static byte[] getRawMessageText(Message message) throws MailException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			message.writeTo(out);
			return out.toByteArray();
		} catch (Exception ex) {
			String messageStr = "error loading raw message text, " + ex.getClass().getSimpleName() + ": "
					+ ex.getMessage();
			throw MailException.create(messageStr, ex, MailExceptionSignature.RETRIEVE_RAW);
		}
	}

	private static Object getMessageContent(Message message) throws MessagingException, IOException {
		Object content;
		try {
			content = message.getContent();
		} catch (MessagingException e) {
			// When the store reports it cannot load the BODYSTRUCTURE, copying into a new
			// MimeMessage fetches the full message and parses it locally. The check compares the
			// exception text exactly, ignoring case.
			if ((message instanceof MimeMessage) && "Unable to load BODYSTRUCTURE".equalsIgnoreCase(e.getMessage())) {
				content = new MimeMessage((MimeMessage) message).getContent();
			} else {
				String messageStr = "Error extracting message content: " + e.getMessage();
				logger.log(2L, e.getClass().getSimpleName(), "MailClientJavax", "CONTENT",
						messageStr + " Stacktrace: " + SerializationHelper.serializeStacktrace(e));
				throw MailException.create(messageStr, e, MailExceptionSignature.ATTRIBUTE_INVALID);
			}
		}
		return content;
	}

	private void readPgpClearSignedContent(ReceivedMail mail, MimeMessage message, ReadFlags flags) throws Exception {
		mail.getReceiveStatus().getProtocol().add("reading clearsigned text content");
		logger.log(5L, "readPgpClearSignedContent", "BodyPart", "READ", "text");
		// The VerifySignatures flag is passed to the extractor, and the verification result it
		// returns is stored on the mail.
		SignedContentExtractionResult signedResult = SignedContentExtractor.extractPgpSignedData(message,
				flags.getVerifySignatures());
		mail.setSigned(true);
		mail.setSignatureVerificationResult(signedResult.getVerificationResult());
		// The content's mime type decides the target field. Any other type leaves both text fields
		// unset, although the mail is still marked signed.
		if (message.isMimeType("text/plain")) {
			mail.setPlainTextContent((String) signedResult.getContent());
			mail.getReceiveStatus().getProtocol().add("setting string content");
			logger.log(5L, "readPgpClearSignedContent", "content", "READ", "string content");
		} else if (message.isMimeType("text/html")) {
			mail.setHtmlTextContent((String) signedResult.getContent());
			mail.getReceiveStatus().getProtocol().add("setting html content");
			logger.log(5L, "readPgpClearSignedContent", "content", "READ", "html content");
		}
	}

	// ---------------------------------------------------------------------------
	// Löschmethoden
	// ---------------------------------------------------------------------------

	@Override
	protected void deleteMessage(ReceivedMail message) throws MailException {
		// Looks the message up again by its Message-ID in the folder it was read from, so the mail
		// needs an ID and a folder as set by readMessages; every match is flagged and expunged.
		Folder fromFolder = null;
		try {
			try {
				fromFolder = this.getFolder(message.getFolder());
				// An open failure is reported as FOLDER_PATH without the underlying exception
				// attached.
				fromFolder.open(Folder.READ_WRITE);
			} catch (MessagingException ex) {
				throw MailException.create("cannot open folder '" + message.getFolder() + "' for read/write",
						MailExceptionSignature.FOLDER_PATH);
			}
			Message[] messages = fromFolder.search(new MessageIDTerm(message.getId()));
			if (messages == null || messages.length == 0) {
				throw MailException.create(
						"message not found in folder '" + message.getFolder() + "', cannot delete",
						MailExceptionSignature.MESSAGE_NOTFOUND);
			}
			for (Message m : messages) {
				m.setFlag(Flags.Flag.DELETED, true);
			}
			// close(true) expunges the flagged messages.
			fromFolder.close(true);
		} catch (Exception ex) {
			closeIfOpen(fromFolder);
			// Errors already raised as MailException, such as not found, keep their signature; all
			// others are wrapped as DELETE_GENERAL.
			if (ex instanceof MailException) {
				throw (MailException) ex;
			}
			throw MailException.create(ex.getClass().getSimpleName() + ": " + ex.getMessage(),
					MailExceptionSignature.DELETE_GENERAL);
		}
	}

	/**
	 * Closes a folder that a failed operation left open, without expunging.
	 */
	private static void closeIfOpen(Folder folder) {
		// Close errors are swallowed so the caller's original exception is the one reported.
		try {
			if (folder != null && folder.isOpen()) {
				folder.close(false);
			}
		} catch (MessagingException ignored) {
		}
	}

	@Override
	protected void deleteMessages(ReceivedMail[] messages) throws MailException {
		// Deletes one mail at a time, each with its own folder open and close. The first failure
		// stops the loop, and mails handled before it stay deleted.
		for (ReceivedMail message : messages) {
			this.deleteMessage(message);
		}
	}

	@Override
	protected void deleteMessages(Filter filter, String folderPath) throws MailException {
		Folder folder;
		try {
			// A folder lookup failure is reported as FOLDER_PATH before anything is opened.
			folder = this.getFolder(folderPath);
		} catch (MessagingException ex) {
			throw MailException.create("cannot get inbox folder", MailExceptionSignature.FOLDER_PATH);
		}
		this.deleteMessages(folder, filter);
	}

	private void deleteMessages(Folder folder, Filter filter) throws MailException {
		try {
			// Selects through getMessages with the filter, without the client-side attachment-name
			// check or result limit that readMessages adds. It expunges only when at least one
			// message was flagged.
			folder.open(Folder.READ_WRITE);
			Message[] messages = this.getMessages(folder, filter);
			if (messages != null && messages.length > 0) {
				for (Message m : messages) {
					m.setFlag(Flags.Flag.DELETED, true);
				}
				folder.close(true);
			} else {
				folder.close(false);
			}
		} catch (MessagingException ex) {
			closeIfOpen(folder);
			throw MailException.create("cannot delete messages: " + ex.getMessage(),
					MailExceptionSignature.DELETE_GENERAL);
		}
	}

}

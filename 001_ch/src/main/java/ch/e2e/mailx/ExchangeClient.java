/*
 * Implements the mail client operations on top of the Exchange Web Services library: it builds an
 * ExchangeService from a checked Connection, then sends mail, manages folders addressed by
 * slash-separated paths, and reads, moves and deletes messages. Each mailbox operation, apart from
 * the connection test itself, first calls assertServiceConnected, which probes the Inbox and
 * rebuilds the service when the probe fails, and then does its main work while holding one shared
 * lock. Paths starting with '/' resolve from the mailbox root and all others from the Inbox.
 * Reading combines a server-side search on date, subject, unread state and sender with client-side
 * regex predicates applied to each converted ReceivedMail, and marking as read or deleting happens
 * per message only after those predicates pass.
 */
package ch.e2e.mailx;

import ch.e2e.bridge.server.BridgeException;
import ch.e2e.bridge.server.Logger;
import ch.e2e.commons.ByteArrayDataSource;
import ch.e2e.commons.MailClientConstants;
import ch.e2e.commons.MailHeader;
import ch.e2e.commons.Pair;
import ch.e2e.commons.helper.SerializationHelper;
import ch.e2e.commons.ssl.MailAdapterTrustManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.mail.internet.MimeMultipart;

import microsoft.exchange.webservices.data.autodiscover.IAutodiscoverRedirectionUrl;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.misc.TraceFlags;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.enumeration.search.SortDirection;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.credential.WebProxyCredentials;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.InternetMessageHeader;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.complex.MimeContent;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.apache.commons.lang3.StringUtils;

public class ExchangeClient extends AbstractMailClient {

  private static final Logger logger = new Logger();

  /**
   * Not final because assertServiceConnected swaps in a freshly built service when the Inbox probe
   * fails; the swap happens under lock so no operation runs against a half-replaced instance.
   */
  private ExchangeService exchangeService;

  /**
   * Monitor guarding exchangeService and every call made on it; Java monitors are re-entrant, so a
   * method holding it can call testConnection or readMessages, which take it again.
   */
  private final Object lock = new Object();

  /**
   * Kept so the service can be rebuilt with the same settings; for the office365 protocol its host
   * has already been overwritten by the constructor.
   */
  private final Connection connection;

  /**
   * Building the service validates the connection and may run autodiscovery, so a bad
   * configuration or an unreachable server fails here rather than on first use.
   */
  ExchangeClient(Connection connection) {
    if ("office365".equals(connection.getProtocol())) {
      logger.log(
          4L,
          "ExchangeClient",
          "URL_OFFICE365",
          "ENDPOINT",
          "setting connection host to outlook.office365.com"
      );

      // The host is replaced before createExchangeService runs, so the office365 branch there
      // always builds its endpoint URL from this fixed host, whatever host was configured.
      connection.setHost("outlook.office365.com");
    }

    this.connection = connection;

    exchangeService = createExchangeService(connection);

    // Host verification is relaxed only when the connection asks for it, and it uses the host as
    // it stands after the office365 override above.
    if (!connection.isVerifyHost()) {
      MailAdapterTrustManager.trustHost(connection.getHost());
    }
  }

  /**
   * Autodiscover callback that accepts a redirect only when its scheme is https and stops a
   * redirect loop; a fresh instance is created for each autodiscover call, so remembered URLs
   * never carry over between service builds.
   */
  private static class RedirectionUrlCallback implements IAutodiscoverRedirectionUrl {
    /**
     * Every redirect URL seen during one autodiscover run; a second visit to the same URL counts
     * as a cycle.
     */
    Set<String> seenUrls = new HashSet<>();

    public boolean autodiscoverRedirectionUrlValidationCallback(String redirectionUrl) {
      logger.log(
          4L,
          "ExchangeClient",
          "URL_AUTODISCOVER",
          "REDIRECTED",
          "Got redirect to: " + redirectionUrl
      );

      // A repeat URL aborts autodiscovery with a network-connection MailException instead of
      // returning false, so the loop ends right away.
      if (seenUrls.contains(redirectionUrl)) {
        throw MailException.create(
            "Detected cyclic redirection to "
                + redirectionUrl
                + ". This can be caused by server certificates not being trusted.", MailExceptionSignature.NET_CONNECTION
        );
      }

      seenUrls.add(redirectionUrl);

      try {
        URI redirectionUri = new URI(redirectionUrl);

        // Only the exact scheme "https" is accepted, so an http redirect is refused; a URI with no
        // scheme gives a null here, and the resulting exception is wrapped by the catch below.
        return redirectionUri.getScheme().equals("https");
      } catch (Exception ex) {
        throw MailException.create(ex.getClass().getSimpleName() + ": " + ex.getMessage(), ex, MailExceptionSignature.NET_CONNECTION);
      }
    }
  }

  /**
   * Rejects a configuration before any service object exists: protocol must be exchange or
   * office365, the version must be in the allowed list, user and password must be non-empty, and a
   * proxy, if given, needs a host.
   */
  private static void validateMailConnection(Connection connection) {
    if (connection == null) {
      throw new IllegalArgumentException("null connection is not allowed");
    }
    if (!"exchange".equals(connection.getProtocol())
        && !"office365".equals(connection.getProtocol())) {
      throw new IllegalArgumentException(
          "protocol is "
              + connection.getProtocol() + ", but must be " + "exchange" + " or "
              + "office365"
      );
    }

    // Checked against the allowed list here so the error names every accepted value before
    // getExchangeVersion maps the string.
    if (!MailClientConstants.ALLOWED_EXCHANGE_VERSIONS.contains(connection.getExchangeVersion())) {
      throw new IllegalArgumentException(
          "exchange version  is " + connection.getExchangeVersion() + ", but must be one of "
              + StringUtils.join(
              MailClientConstants.ALLOWED_EXCHANGE_VERSIONS, ", "
          )
      );
    }

    if (isNullOrEmpty(connection.getUser())) {
      throw new IllegalArgumentException("null or empty user is not allowed");
    }
    if (isNullOrEmpty(connection.getPassword())) {
      throw new IllegalArgumentException("null or empty password is not allowed");
    }
    // Only the proxy host is required; port, user, password and domain may be null, and
    // setupWebProxy picks a constructor to match.
    if (connection.getProxy() != null) {
      ConnectionProxy proxy = connection.getProxy();
      if (proxy.getHost() == null) {
        throw new IllegalArgumentException("proxy host must not be null");
      }
    }
  }

  /**
   * Picks one of four WebProxy constructors. Credentials are added only when a proxy user is set,
   * and the port only when it is non-null. For example, host plus port with no user gives
   * WebProxy(host, port).
   */
  private static WebProxy setupWebProxy(ConnectionProxy spec) {
    WebProxyCredentials creds = null;
    if (spec.getUser() != null) {
      creds =
          new WebProxyCredentials(spec.getUser(), spec.getPassword(), spec.getDomain());
    }
    if (spec.getPort() == null) {
      if (creds == null) {
        return new WebProxy(spec.getHost());
      } else {
        return new WebProxy(spec.getHost(), creds);
      }
    } else {
      if (creds == null) {
        return new WebProxy(spec.getHost(), spec.getPort());
      } else {
        return new WebProxy(spec.getHost(), spec.getPort(), creds);
      }
    }
  }

  // maps the configured version string to an ExchangeVersion, rejecting unknown values
  private static ExchangeVersion getExchangeVersion(Connection connection) {
    switch (connection.getExchangeVersion()) {
      case "2007_SP1":
        return ExchangeVersion.Exchange2007_SP1;
      case "2010":
        return ExchangeVersion.Exchange2010;
      case "2010_SP1":
        return ExchangeVersion.Exchange2010_SP1;
      case "2010_SP2":
        return ExchangeVersion.Exchange2010_SP2;

      default:
        throw new IllegalArgumentException(
            "exchangeVersion "
                + connection.getExchangeVersion()
                + " is not valid. Possible values are: "
                + StringUtils.join(MailClientConstants.ALLOWED_EXCHANGE_VERSIONS, ", ")
        );
    }
  }

  /**
   * Builds and configures a service: it validates, sets tracing, user agent, timeout, credentials
   * and proxy, then fixes the endpoint either as a static URL or through autodiscovery. URI errors
   * become a message naming the bad host, MailExceptions from the redirect callback pass through
   * unchanged, and anything else is reported as an autodiscovery failure.
   */
  private static ExchangeService createExchangeService(Connection connection)
      throws MailException {
    validateMailConnection(connection);

    ExchangeService exchangeService = new ExchangeService(getExchangeVersion(connection));

    if (connection.isDebug()) {
      exchangeService.setTraceEnabled(true);
      exchangeService.setTraceFlags(EnumSet.allOf(TraceFlags.class));
    }

    exchangeService.setUserAgent("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)");

    // The configured timeout is in seconds and the service takes milliseconds, so 30 becomes
    // 30000; zero or a negative value leaves the library default.
    if (connection.getTimeoutSeconds() > 0) {
      exchangeService.setTimeout(connection.getTimeoutSeconds() * 1000);
    }

    exchangeService.setCredentials(new WebCredentials(connection.getUser(),
        connection.getPassword()
    ));

    if (connection.getProxy() != null) {
      exchangeService.setWebProxy(setupWebProxy(connection.getProxy()));
    }

    try {
      // Endpoint choice: office365 always uses the fixed host; otherwise a host that is non-blank
      // after trimming and not "autodiscover" (in any case) gives a static EWS URL built from the
      // untrimmed host, and a missing, blank or " Autodiscover " host falls through to
      // autodiscovery.
      if ("office365".equals(connection.getProtocol())) {

        logger.log(4L,
            "ExchangeClient",
            "URL_OFFICE365",
            "ENDPOINT",
            "connecting to https://" + connection.getHost() + "/EWS/Exchange.asmx"
        );

        exchangeService.setUrl(new URI("https://" + connection.getHost() + "/EWS/Exchange.asmx"));
      } else if (connection.getHost() != null
          && !connection.getHost().trim().equals("")
          && !connection.getHost().trim().equalsIgnoreCase("autodiscover")) {

        logger.log(4L,
            "ExchangeClient",
            "URL_STATIC",
            "ENDPOINT",
            "connecting to https://" + connection.getHost() + "/EWS/Exchange.asmx"
        );

        exchangeService.setUrl(new URI("https://" + connection.getHost() + "/EWS/Exchange.asmx"));
      } else {
        logger.log(4L,
            "ExchangeClient",
            "URL_AUTODISCOVER",
            "ENABLE",
            "attempting autodiscover"
        );

        // Autodiscovery starts from the user name, treated as the mailbox address, and every
        // redirect it meets goes through a new RedirectionUrlCallback.
        exchangeService.autodiscoverUrl(connection.getUser(), new RedirectionUrlCallback());
      }
      return exchangeService;
    } catch (URISyntaxException ex) {
      throw MailException.create("provided host '" + connection.getHost()
          + "' does no make for a valid URL: '" + "https://" + connection.getHost()
          + "/EWS/Exchange.asmx'", ex, MailExceptionSignature.NET_CONNECTION);
    } catch (Exception ex) {
      // Keeps the network-connection signature and message already set by the redirect callback
      // instead of rewrapping them as a generic autodiscovery failure.
      if (ex instanceof MailException) {
        throw (MailException) ex;
      }
      throw MailException.create("autodiscovery failed", ex, MailExceptionSignature.NET_CONNECTION);
    }
  }

  /**
   * Treats a thrown probe failure the same as a false result and rebuilds the service under the
   * lock. The rebuild can itself throw, for example when autodiscovery fails, and that exception
   * reaches the caller of the mailbox operation.
   */
  private void assertServiceConnected() {
    boolean connected = false;
    try {
      connected = testConnection();
    } catch (MailException ignored) {
    }

    if (!connected) {
      synchronized (lock) {
        exchangeService = createExchangeService(connection);
      }
    }
  }


  /**
   * Binds to the Inbox while asking only for its id, which is a cheap round trip that proves the
   * endpoint and credentials work; it never returns false, because any failure is logged and
   * thrown as a network-connection MailException.
   */
  @Override
  protected boolean testConnection() throws MailException {
    synchronized (lock) {
      try {
        logger.log(4L,
            "ExchangeClient",
            "CONNECT",
            "INBOX",
            "attempting to bind to Inbox"
        );

        Folder.bind(exchangeService, WellKnownFolderName.Inbox, PropertySet.IdOnly);
      } catch (Exception ex) {

        logger.log(3L,
            "ExchangeClient",
            "CONNECT",
            "INBOX",
            "could not establish binding to Inbox"
        );

        throw MailException.create("connection test to Inbox failed", ex, MailExceptionSignature.NET_CONNECTION);
      }
    }
    return true;
  }

  /**
   * Converts the Mail and sends it under the lock. Any failure, including an unsupported
   * attachment rejected during conversion, is logged together with the mail's text form and stack
   * trace, then rethrown as a send error that keeps the original message.
   */
  @Override
  protected void sendMessage(Mail mail) throws MailException {
    assertServiceConnected();
    synchronized (lock) {
      try {
        logger.log(4L, "sendMessage(" + connection.getProtocol() + ")",
            "ExchangeClient",
            "SEND_START",
            "attempting to send email"
        );

        EmailMessage emailMessage = mailToMessage(exchangeService, mail);

        emailMessage.send();

        logger.log(4L, "sendMessage(" + connection.getProtocol() + ")",
            "ExchangeClient",
            "SEND_OK",
            "mail successfully sent"
        );
      } catch (Exception ex) {
        String message = ex.getMessage();

        logger.log(4L, "sendMessage(" + connection.getProtocol() + ")",
            "ExchangeClient",
            "SEND_FAILED",
            "mail sending failed: " + mail.toString()
        );

        logger.log(3L,
            ex.getClass().getSimpleName(),
            "ExchangeClient",
            "EXC",
            message + " Stacktrace: " + SerializationHelper.serializeStacktrace(ex)
        );

        throw MailException.create(message, ex, MailExceptionSignature.SEND_GENERAL);
      }
    }
  }


  /**
   * Copies the sender, all three recipient lists, subject, one body and the attachments onto a new
   * EmailMessage bound to the given service. Null recipient or attachment lists are passed through
   * safeIterable before looping.
   */
  private static EmailMessage mailToMessage(ExchangeService service, Mail mail) throws Exception {
    EmailMessage m = new EmailMessage(service);

    // A non-null sender is written to both From and Sender; with a null sender neither is set on
    // the message.
    if (mail.getSender() != null) {
      m.setFrom(new EmailAddress(mail.getSender()));
    }

    if (mail.getSender() != null) {
      m.setSender(new EmailAddress(mail.getSender()));
    }

    for (String address : safeIterable(mail.getToRecipients())) {
      m.getToRecipients().add(address);
    }

    for (String address : safeIterable(mail.getCcRecipients())) {
      m.getCcRecipients().add(address);
    }

    for (String address : safeIterable(mail.getBccRecipients())) {
      m.getBccRecipients().add(address);
    }

    m.setSubject(mail.getSubject());
    MessageBody b = new MessageBody();
    b.setBodyType(BodyType.Text);


    // messageBody understands only one part. If we have more, prefer a html text part
    if (mail.getHtmlTextContent() != null) {
      b.setBodyType(BodyType.HTML);
      b.setText(mail.getHtmlTextContent());
    } else if (mail.getPlainTextContent() != null) {
      b.setText(mail.getPlainTextContent());
    }

    // When the mail has neither HTML nor plain text, the body still gets set, as a plain-text body
    // with no text.
    m.setBody(b);

    // Each attachment needs a filename and binary content; the first one that lacks either aborts
    // the whole conversion with IllegalArgumentException, so no partial message is sent.
    for (Attachment attachment : safeIterable(mail.getAttachments())) {
      if (attachment.getFilename() != null && attachment.isBinary()) {
        FileAttachment fa = m.getAttachments().addFileAttachment(attachment.getFilename(),
            attachment.getBinaryContent()
        );
        if (attachment.isInline()) {
          fa.setIsInline(true);
        }
        if (attachment.getContentId() != null) {
          fa.setContentId(attachment.getContentId());
        }
      } else {
        throw new IllegalArgumentException("currently, only binary file attachments are supported under exchange protocol");
      }
    }

    return m;
  }

  /**
   * Ensures every folder along the path exists, creating the missing ones; null, or a path with no
   * names such as "/" or "//", is rejected with a folder-path error.
   */
  @Override
  protected void createFolder(String folderPath) throws MailException {
    assertServiceConnected();
    synchronized (lock) {
      if (folderPath == null) {
        throw MailException.create("folderPath must not be null", MailExceptionSignature.FOLDER_PATH);
      }
      List<String> pathNames;
      FolderId parent;

      // StringUtils.split drops empty tokens, so "/Archive//2020/" gives ["Archive", "2020"] under
      // the mailbox root, while "Projects/A" gives ["Projects", "A"] under the Inbox.
      if (folderPath.startsWith("/")) {

        // paths starting with '/' are relative to root
        pathNames = Arrays.asList(StringUtils.split(folderPath.substring(1), "/"));
        parent = FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.MsgFolderRoot);

      } else {

        pathNames = Arrays.asList(StringUtils.split(folderPath, "/"));
        parent = FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Inbox);
      }

      if (pathNames.size() == 0) {

        throw MailException.create("couldn't find any folders in path " + folderPath, MailExceptionSignature.FOLDER_PATH);
      }

      findOrCreateSubFolder(exchangeService, parent, pathNames);
    }
  }

  /**
   * Any failure while resolving, whether a missing or ambiguous name or a server error, yields
   * false. A null or empty path resolves straight to the Inbox, so it yields true.
   */
  @Override
  protected boolean existsFolder(String folderPath) throws MailException {
    assertServiceConnected();
    synchronized (lock) {
      try {
        return resolveFolderPath(folderPath) != null;
      } catch (Exception ex) {
        // folder not found
        return false;
      }
    }
  }


  /**
   * Walks pathNames one level at a time below currentFolder. At each level it looks up the display
   * name, creates the folder when it is absent, fails when the name matches more than one folder,
   * and recurses on the rest of the list. It returns the id of the deepest folder, or
   * currentFolder when the list is empty.
   */
  private static FolderId findOrCreateSubFolder(
      ExchangeService service,
      FolderId currentFolder,
      List<String> pathNames
  ) {
    if (pathNames.size() == 0) {
      return currentFolder;
    }
    FindFoldersResults findResults;
    try {
      // A page size of 2 is enough to tell zero, one or several matches apart without fetching
      // every folder that shares the name.
      findResults = service.findFolders(currentFolder, new SearchFilter.IsEqualTo(FolderSchema.DisplayName, pathNames.get(0)), new FolderView(2));
    } catch (Exception ex) {

      throw MailException.create("searching for subfolders of '"
          + currentFolder
          + "' throws exception "
          + ex.getClass().getName()
          + ": "
          + ex.getMessage(), MailExceptionSignature.FOLDER_PATH);
    }
    ArrayList<Folder> subFolders = findResults.getFolders();
    // A newly saved folder has its id filled in by save, and that id becomes the parent for the
    // remaining names. Once one level is created, every deeper level is searched under a folder
    // that starts empty and so gets created as well.
    if (subFolders == null || subFolders.size() == 0) {


      // subfolder not found, create it
      try {
        Folder newFolder = new Folder(service);
        newFolder.setDisplayName(pathNames.get(0));
        newFolder.save(currentFolder);
        // continue descending into the new folder
        return findOrCreateSubFolder(service,
            newFolder.getId(),
            pathNames.subList(1, pathNames.size())
        );
      } catch (Exception ex) {

        throw MailException.create(
            "creating subfolder '" + pathNames.get(0) + "' in folder '" + currentFolder.getFolderName()
                .name() + "' throws exception " + ex.getClass().getName() + ": " + ex.getMessage(),
            MailExceptionSignature.FOLDER_PATH
        );
      }

    } else {

      // subfolder found
      if (subFolders.size() > 1) {
        // Duplicate display names under one parent make the path ambiguous, so this stops instead
        // of picking one of them.
        throw MailException.create("found more than one folder '" + pathNames.get(0) + "'", MailExceptionSignature.FOLDER_PATH);
      } else if (pathNames.size() == 1) {
        // we're there
        return subFolders.get(0).getId();
      } else {

        // descend recursively into the found subfolder
        return findOrCreateSubFolder(service,
            subFolders.get(0).getId(),
            pathNames.subList(1, pathNames.size())
        );
      }
    }
  }

  /**
   * Turns a slash path into a FolderId without creating anything. Null or empty means the Inbox; a
   * leading '/' searches from the mailbox root, anything else from the Inbox. A name that is
   * missing or ambiguous at any level throws a folder-path MailException from getDeepestFolderId.
   */
  protected FolderId resolveFolderPath(String folderPath) {
    if (folderPath == null || folderPath.equals("")) {
      // use inbox with null path
      return FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Inbox);
    }
    // could be relative to 'MsgFolderRoot' or 'Inbox'
    if (folderPath.startsWith("/")) {
      // relative to root, strip leading '/' for search
      return getDeepestFolderId(
          exchangeService,
          FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.MsgFolderRoot),
          folderPath.substring(1)
      );
    } else {
      // relative to Inbox
      return getDeepestFolderId(
          exchangeService,
          FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Inbox),
          folderPath
      );
    }
  }

  /**
   * Hard-deletes the resolved folder. The path is resolved outside the try, so a missing or
   * ambiguous folder surfaces with the resolver's own message, while a failed delete call is
   * reported as "couldn't delete folder".
   */
  @Override
  protected void deleteFolder(String folderPath) throws MailException {
    assertServiceConnected();
    synchronized (lock) {
      if (folderPath == null) {
        throw MailException.create("folderPath must not be null", MailExceptionSignature.FOLDER_PATH);
      }
      FolderId toDelete = resolveFolderPath(folderPath);
      try {
        if (toDelete != null) {
          exchangeService.deleteFolder(toDelete, DeleteMode.HardDelete);
        }
      } catch (Exception ex) {
        throw MailException.create("couldn't delete folder '" + folderPath + "'", MailExceptionSignature.FOLDER_PATH);
      }
    }
  }

  /**
   * Resolves one path segment per call: it splits the path, finds the first name below the parent,
   * and recurses with the remaining names joined back with '/'. For example, "A/B" under the root
   * finds A, then calls itself with "B" under A's id. An empty path returns the parent unchanged.
   */
  private static FolderId getDeepestFolderId(
      ExchangeService service,
      FolderId parentFolderId,
      String path
  ) throws MailException {
    List<String> pathNames = Arrays.asList(StringUtils.split(path, "/"));
    FindFoldersResults findResults;
    if (pathNames.size() == 0) {
      return parentFolderId;
    }
    // With no parent id, the first name is searched under the Inbox.
    if (parentFolderId == null) {
      try {
        findResults = service.findFolders(WellKnownFolderName.Inbox,
            new SearchFilter.IsEqualTo(FolderSchema.DisplayName, pathNames.get(0)),
            new FolderView(2)
        );
      } catch (Exception ex) {
        throw MailException.create("couldn't find folder '" + pathNames.get(0) + "' under root folder", MailExceptionSignature.FOLDER_PATH);
      }
    } else {
      try {
        findResults =
            service.findFolders(parentFolderId,
                new SearchFilter.IsEqualTo(FolderSchema.DisplayName, pathNames.get(0)),
                new FolderView(2)
            );
      } catch (Exception ex) {
        throw MailException.create("couldn't find folder '"
            + pathNames.get(0)
            + "' under folder '"
            + parentFolderId
            + "'",
            MailExceptionSignature.FOLDER_PATH
        );
      }
    }

    ArrayList<Folder> parentFoldersList = findResults.getFolders();
    if (parentFoldersList == null || parentFoldersList.size() == 0) {
      throw MailException.create("couldn't find folder '" + pathNames.get(0) + "'", MailExceptionSignature.FOLDER_PATH);
    }
    if (parentFoldersList.size() > 1) {
      throw MailException.create("found more than one folder '" + pathNames.get(0) + "'", MailExceptionSignature.FOLDER_PATH);
    }
    // found parent folder
    if (pathNames.size() == 1) {
      // last folder
      return parentFoldersList.get(0).getId();
    } else {
      // The rest of the path is rejoined into a string and split again on the next call, so each
      // level sees a path relative to the folder just found.
      return getDeepestFolderId(service,
          parentFoldersList.get(0).getId(),
          StringUtils.join(pathNames.subList(1, pathNames.size()), "/")
      );
    }
  }

  /**
   * Lists every folder below the given one at any depth, each prefixed with the given path plus
   * '/'. For example, "Projects" with children X and X/Y gives "Projects/X" and "Projects/X/Y". A
   * null or empty argument lists from the Inbox with no prefix, and every failure is reported as a
   * folder-path error.
   */
  @Override
  protected List<String> listFolders(String folder) throws MailException {
    assertServiceConnected();
    synchronized (lock) {
      try {
        String prefix = "";
        if (!isNullOrEmpty(folder)) {
          // A trailing slash is kept as given instead of doubled, so "Projects/" and "Projects"
          // give the same prefix.
          prefix = folder.endsWith("/") ? folder : folder + "/";
        }
        return listFolders(resolveFolderPath(folder), prefix);
      } catch (Exception ex) {
        throw MailException.create(ex.getMessage(), ex, MailExceptionSignature.FOLDER_PATH);
      }
    }
  }

  /**
   * Depth-first pre-order walk: each child is added, then its own subtree, and each level issues
   * one shallow find call with an unbounded page size.
   */
  private List<String> listFolders(FolderId parent, String prefix) throws Exception {
    List<String> folders = new ArrayList<>();
    FolderView folderView = new FolderView(Integer.MAX_VALUE);
    folderView.setTraversal(FolderTraversal.Shallow);
    FindFoldersResults findResults = exchangeService.findFolders(parent, folderView);
    for (Folder folder : findResults.getFolders()) {
      String folderName = prefix + folder.getDisplayName();
      folders.add(folderName);
      folders.addAll(listFolders(folder.getId(), folderName + "/"));
    }

    return folders;
  }

  /**
   * Builds an AND of the server-side conditions in the filter (received-date range, subject
   * substring, unread-only, exact sender). The collection is created lazily, so it stays null when
   * the filter is null or sets none of these fields, and that null is handed on as the search
   * filter.
   */
  private static SearchFilter.SearchFilterCollection constructSearchFilterCollection(Filter constraints) {

    SearchFilter.SearchFilterCollection result = null;
    if (constraints != null) {

      if (constraints.fromTimestamp != null) {

        result = new SearchFilter.SearchFilterCollection(LogicalOperator.And);
        // The lower bound is inclusive; with both bounds set, a message received exactly at either
        // timestamp still matches.
        result.add(new SearchFilter.IsGreaterThanOrEqualTo(ItemSchema.DateTimeReceived, constraints.fromTimestamp.getTime()));
      }

      if (constraints.toTimestamp != null) {

        if (result == null) {
          result = new SearchFilter.SearchFilterCollection(LogicalOperator.And);
        }
        result.add(new SearchFilter.IsLessThanOrEqualTo(ItemSchema.DateTimeReceived,
            constraints.toTimestamp.getTime()
        ));
      }

      if (constraints.subjectSubstring != null) {
        if (result == null) {
          result = new SearchFilter.SearchFilterCollection(LogicalOperator.And);
        }
        result.add(new SearchFilter.ContainsSubstring(ItemSchema.Subject, constraints.subjectSubstring));
      }

      // unreadOnly is a Boolean, so null and false both mean no read-state condition.
      if (constraints.unreadOnly != null && constraints.unreadOnly) {
        if (result == null) {
          result = new SearchFilter.SearchFilterCollection(LogicalOperator.And);
        }
        result.add(new SearchFilter.IsEqualTo(EmailMessageSchema.IsRead, false));
      }
      if (constraints.sender != null) {
        if (result == null) {
          result = new SearchFilter.SearchFilterCollection(LogicalOperator.And);
        }
        result.add(new SearchFilter.IsEqualTo(EmailMessageSchema.From,
            new EmailAddress(constraints.sender)
        ));
      }
    }

    return result;
  }

  /**
   * True when the filter has any regex field; these cannot be expressed as an EWS search and need
   * each message to be fetched and tested locally.
   */
  private boolean isClientSideFilter(Filter filter) {
    return filter != null && (filter.subjectRegex != null ||
        filter.senderRegex != null ||
        filter.attachmentNameRegex != null);
  }

  /**
   * Builds a predicate that applies the subject, sender and attachment-name regexes in that order
   * and stops at the first that rejects. An exception while testing a rule is logged and that rule
   * counts as passed, so the mail is kept. A null filter accepts every mail.
   */
  private Predicate<ReceivedMail> getClientSideFilter(final Filter filter) {

    // apply client-side filters
    return receivedMail -> {

      // regex on subject
      if (filter != null && filter.subjectRegex != null) {
        try {
          // String.matches needs the whole subject to match, so "Invoice" rejects "Invoice 42"
          // while "Invoice.*" accepts it.
          boolean allowed =
              receivedMail.getSubject().matches(filter.subjectRegex);

          if (!allowed) {

            logger.log(5L,
                "ExchangeClient",
                "applyClientSideFilters",
                "subjectRegex",
                receivedMail.getSubject() + " does not match " + filter.subjectRegex
            );
            return false;
          }
        } catch (Exception ex) {

          // This covers both an invalid pattern and a null subject: either way the mail is not
          // rejected by this rule.
          logger.log(2L,
              "ExchangeClient",
              "applyClientSideFilters",
              "subjectRegex",
              "subject regex filter cannot be applied, assuming match: " + ex.getMessage()
          );
        }
      }

      // regex on sender
      if (filter != null && filter.senderRegex != null) {
        try {
          boolean allowed =
              receivedMail.getSender().matches(filter.senderRegex);

          if (!allowed) {

            logger.log(5L,
                "ExchangeClient",
                "applyClientSideFilters",
                "senderRegex",
                receivedMail.getSender() + " does not match " + filter.senderRegex
            );
            return false;
          } else {
            logger.log(5L,
                "ExchangeClient",
                "applyClientSideFilters",
                "senderRegex",
                receivedMail.getSender() + " matches " + filter.senderRegex
            );
          }
        } catch (Exception ex) {

          logger.log(2L,
              "ExchangeClient",
              "applyClientSideFilters",
              "senderRegex",
              "sender regex filter cannot be applied, assuming match: " + ex.getMessage()
          );
        }
      }

      // at least one attachment's name must match the regex
      if (filter != null && filter.attachmentNameRegex != null) {
        try {

          // With an attachment regex set, a mail with no attachments is rejected outright. A null
          // attachment list throws here instead and, through the catch below, counts as a match.
          if (receivedMail.getAttachments().size() == 0) {
            return false;
          }

          boolean hitFound = false;
          for (Attachment att : receivedMail.getAttachments()) {
            if (att.getFilename() != null && att.getFilename()
                .matches(filter.getAttachmentNameRegex())
                ) {
              hitFound = true;
              break;
            } else {

              logger.log(5L,
                  "ExchangeClient",
                  "applyClientSideFilters",
                  "attachmentNameRegex",
                  (att.getFilename() != null ? att.getFilename() : "null")
                      + " does not match " + filter.attachmentNameRegex
              );
            }
          }

          // The loop stops at the first filename that fully matches; attachments with null
          // filenames never count as a hit.
          if (!hitFound) {
            return false;
          }

        } catch (Exception ex) {

          logger.log(2L,
              "ExchangeClient",
              "applyClientSideFilters",
              "attachmentRegex",
              "attachment regex filter cannot be applied, assuming match: " + ex.getMessage()
          );
        }
      }

      return true;

    };

  }

  /**
   * The envelope properties are always requested, and headers, body, attachments and MIME content
   * are added only when the flags ask for them. Asking for embedded mails alone still adds the
   * attachment properties, since embedded mails are read from the attachments.
   */
  private static PropertySet getPropertySet(ReadFlags flags) throws MailException {
    PropertySet theSet =
        new PropertySet(EmailMessageSchema.BccRecipients,
            EmailMessageSchema.CcRecipients,
            EmailMessageSchema.Id,
            EmailMessageSchema.DateTimeReceived,
            EmailMessageSchema.DateTimeSent,
            EmailMessageSchema.ToRecipients,
            EmailMessageSchema.From,
            EmailMessageSchema.Subject
        );

    try {
      if (flags.getWithHeaders()) {
        theSet.add(EmailMessageSchema.InternetMessageHeaders);
      }

      if (flags.getWithContent()) {
        theSet.add(EmailMessageSchema.Body);
      }

      // Both flags need the attachment collection, and messageToMail decides later which
      // attachments are actually processed.
      if (flags.getWithAttachments() || flags.getWithEmbeddedMails()) {
        theSet.add(EmailMessageSchema.HasAttachments);
        theSet.add(EmailMessageSchema.Attachments);
      }

      if (flags.getWithRawContents()) {
        theSet.add(EmailMessageSchema.MimeContent);
      }

      return theSet;
    } catch (Exception ex) {
      throw MailException.create("error setting property flags: " + ex.getMessage(), ex, MailExceptionSignature.ATTRIBUTE_INVALID);

    }
  }

  /**
   * Reads without any filter, so every message in the folder qualifies, up to the flags' result
   * limit.
   */
  @Override
  protected ReceivedMail[] readMessages(ReadFlags flags, String folderPath) throws BridgeException {
    return readMessages(flags, null, folderPath);
  }

  /**
   * Fetches and converts messages under the lock, keeps those passing the client-side predicate,
   * and then marks and deletes each kept message as the flags ask. A marking or deletion failure
   * is recorded in that mail's receive status instead of aborting, while a failure in the
   * predicate stage aborts the whole read.
   */
  @Override
  protected ReceivedMail[] readMessages(ReadFlags flags, Filter filter, String folderPath)
      throws MailException {
    assertServiceConnected();
    ReceivedMail[] mails;
    synchronized (lock) {

      PropertySet props = getPropertySet(flags);

      FolderId folderId = resolveFolderPath(folderPath);
      List<Pair<EmailMessage, ReceivedMail>> emailMessages =
          internalReadMessages(folderId, flags, filter, props);
      List<ReceivedMail> received = new ArrayList<>();

      Predicate<ReceivedMail> clientSideFilter = getClientSideFilter(filter);

      for (Pair<EmailMessage, ReceivedMail> message : emailMessages) {
        ReceivedMail receivedMail = message.getSecond();
        boolean filterPassed;
        try {
          // The folder is recorded as the caller passed it, including a leading '/' or null, not
          // as the resolved FolderId.
          receivedMail.setFolder(folderPath);

          filterPassed = clientSideFilter.test(receivedMail);

          if (filterPassed) {
            received.add(receivedMail);
          }

        } catch (Exception ex) {
          throw MailException.create("cannot convert MS-Exchange message to Mail object", ex, MailExceptionSignature.RETRIEVE_CONVERT);
        }

        // Marking and deleting apply only to mails that passed the predicate, so messages filtered
        // out are left untouched on the server. Marking comes before deletion, so a mail asked for
        // both is marked read and then hard-deleted.
        if (flags.getMarkAsRead() != null && flags.getMarkAsRead() && filterPassed) {
          try {
            message.getFirst().setIsRead(true);
            message.getFirst().update(ConflictResolutionMode.AutoResolve);
            receivedMail.getReceiveStatus().getProtocol().add("marked message as read on server");
            receivedMail.getReceiveStatus().setMarkedAsRead(true);
          } catch (Exception ex) {
            receivedMail.getReceiveStatus().getProtocol().add("marking message as read failed");
            receivedMail.getReceiveStatus().setSuccess(false);
            receivedMail.getReceiveStatus()
                .setErrorMessage(ex.getClass().getSimpleName() + ": " + ex.getMessage());
            receivedMail.getReceiveStatus().setStacktrace(SerializationHelper.stackTraceToArray(ex));
          }
        }

        // A hard delete removes the message outright; the returned ReceivedMail still carries its
        // contents and records the deletion in its receive status.
        if (flags.getDeleteOnServer() != null && flags.getDeleteOnServer() && filterPassed) {
          try {
            message.getFirst().delete(DeleteMode.HardDelete);
            receivedMail.getReceiveStatus().getProtocol().add("deleted message on server");
            receivedMail.getReceiveStatus().setDeletedOnServer(true);
          } catch (Exception ex) {
            receivedMail.getReceiveStatus().getProtocol().add("deleting message failed");
            receivedMail.getReceiveStatus().setSuccess(false);
            receivedMail.getReceiveStatus()
                .setErrorMessage(ex.getClass().getSimpleName() + ": " + ex.getMessage());
            receivedMail.getReceiveStatus().setStacktrace(SerializationHelper.stackTraceToArray(ex));
          }
        }
      }

      mails = received.toArray(new ReceivedMail[0]);
    }

    return mails;
  }

  /**
   * Finds matching items in two steps: one search call collects item ids, then each id is bound on
   * its own with the requested properties and converted. A failed bind is retried with
   * envelope-only properties and flagged as a partial result, and an item that fails both times is
   * logged and left out of the list.
   */
  private List<Pair<EmailMessage, ReceivedMail>> internalReadMessages(
      FolderId folderId,
      ReadFlags flags,
      Filter constraints,
      PropertySet propSet
  ) throws MailException {
    // A null or non-positive limit means no limit: null or 0 gives Integer.MAX_VALUE, while 50
    // gives at most 50 items.
    int maxItems = flags.getMaxResultCount() != null && flags.getMaxResultCount() > 0 ?
        flags.getMaxResultCount() : Integer.MAX_VALUE;

    SearchFilter.SearchFilterCollection filter = constructSearchFilterCollection(constraints);

    FindItemsResults<Item> findResults;
    try {

      ItemView itemView = new ItemView(maxItems);
      // Sorted oldest first, so with a limit of 50 the 50 oldest matching messages are returned.
      itemView.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Ascending);
      findResults = exchangeService.findItems(folderId, filter, itemView);
    } catch (Exception ex) {
      throw MailException.create("error retrieving list of mails from folder: " + ex.getMessage(), ex, MailExceptionSignature.RETRIEVE_LIST);
    }

    ArrayList<Pair<EmailMessage, ReceivedMail>> messages = new ArrayList<>();

    // An empty result skips the id loop and returns an empty list rather than failing.
    if (findResults != null && findResults.getItems() != null && findResults.getItems().size() > 0) {
      List<ItemId> ids = new ArrayList<>();
      try {

        for (Item item : safeIterable(findResults.getItems())) {
          ids.add(item.getId());
        }
      } catch (Exception ex) {
        throw MailException.create("Could not access IDs of retrieved items", MailExceptionSignature.RETRIEVE_LIST);
      }
      if (ids.size() > 0) {
        for (ItemId itemId : ids) {
          try {


            // The cast assumes every item found is an EmailMessage; a non-message item fails here
            // and takes the envelope-only retry path below.
            EmailMessage msg = (EmailMessage) exchangeService.bindToItem(itemId, propSet);
            messages.add(new Pair<>(msg, messageToMail(msg, flags)));
          } catch (Exception ignored) {
            try {

              // retry with less complete property set
              ReadFlags envelopeOnly = getEnvelopeOnlyFlags();

              // The retry asks only for what getEnvelopeOnlyFlags leaves enabled, so the result
              // has the envelope and is marked unsuccessful even though the bind worked.
              EmailMessage msg = (EmailMessage) exchangeService.bindToItem(itemId, getPropertySet(envelopeOnly));
              ReceivedMail rec = messageToMail(msg, envelopeOnly);
              rec.getReceiveStatus().setSuccess(false);
              rec.getReceiveStatus().setErrorMessage("could retrieve email envelope only");

              logger.log(3L,
                  "Java",
                  "JavaMail",
                  "BIND_ERROR",
                  "could only bind using envelope properties to " + rec.toString()
              );
              messages.add(new Pair<>(msg, rec));
            } catch (Exception ex) {
              // failed completely, skip this one
              logger.log(2L,
                  "Java",
                  "JavaMail",
                  "BIND_ERROR",
                  "cannot bind to item " + itemId.toString()
              );
            }
          }
        }
      }
    }

    return messages;
  }

  /**
   * Turns off content, attachments, embedded mails and deletion; every other flag keeps whatever a
   * new ReadFlags holds.
   */
  private ReadFlags getEnvelopeOnlyFlags() {
    ReadFlags flags = new ReadFlags();
    flags.setDeleteOnServer(false);
    flags.setWithAttachments(false);
    flags.setWithContent(false);
    flags.setWithEmbeddedMails(false);
    return flags;
  }

  /**
   * Copies the envelope, then headers, body, attachments and raw MIME as the flags request,
   * logging each step in the receive status. A failure after the headers leaves a partial mail
   * marked unsuccessful with the error and stack trace. Header reading sits outside the try, so a
   * failure there propagates, which internalReadMessages answers with its envelope-only retry.
   */
  private ReceivedMail messageToMail(EmailMessage message, ReadFlags flags)
      throws ServiceLocalException {
    ReceivedMail mail = new ReceivedMail();

    mail.setBccRecipients(emailAddressCollectionToStringList(message.getBccRecipients()));

    mail.setCcRecipients(emailAddressCollectionToStringList(message.getCcRecipients()));

    mail.setSender(message.getFrom() != null ? message.getFrom().getAddress() : null);

    if (message.getId() != null) {
      mail.setId(message.getId().getUniqueId());
    } else {
      // A missing id is stored as the literal text "null", which later id-based binds in
      // moveMessage or deleteMessage would use as given.
      mail.setId("null");
    }

    mail.setReceiveDate(message.getDateTimeReceived());
    mail.setSentDate(message.getDateTimeSent());

    mail.setSubject(message.getSubject());

    mail.setToRecipients(emailAddressCollectionToStringList(message.getToRecipients()));

    mail.setReceiveStatus(new MailReceiveStatus());
    mail.getReceiveStatus().setSuccess(true);
    mail.getReceiveStatus().getProtocol().add("populated envelope");

    // The header list is created only when headers were requested; otherwise the mail's headers
    // are left unset.
    if (flags.getWithHeaders()) {
      mail.setHeaders(new ArrayList<>());

      for (InternetMessageHeader header : safeIterable(message.getInternetMessageHeaders())) {
        MailHeader mh = new MailHeader();
        mh.setName(header.getName());
        mh.setValue(header.getValue());
        mail.getHeaders().add(mh);
        mail.getReceiveStatus()
            .getProtocol()
            .add("populated header '" + header.getName() + " : " + header.getValue() + "'");
      }
    }

    // Body type decides the target field: an HTML body goes only to the HTML content and any other
    // type only to the plain text.
    try {
      if (flags.getWithContent()) {
        if (message.getBody().getBodyType().equals(BodyType.HTML)) {
          mail.setHtmlTextContent(message.getBody().toString());
          mail.getReceiveStatus().getProtocol().add("populated html content");
        } else {
          mail.setPlainTextContent(message.getBody().toString());
          mail.getReceiveStatus().getProtocol().add("populated plain text content");
        }
      }

      // With attachments requested every attachment is processed; with only embedded mails
      // requested, only item attachments are, since those are the only ones that can hold a
      // message.
      if (flags.getWithAttachments() || flags.getWithEmbeddedMails()) {
        AttachmentCollection attachments = message.getAttachments();
        mail.getReceiveStatus().getProtocol().add("attempting to retrieve attachments");
        for (microsoft.exchange.webservices.data.property.complex.Attachment attachment : safeIterable(attachments)) {
          // with embedded mails alone, only item attachments are read
          if (flags.getWithAttachments() || attachment instanceof ItemAttachment) {
            processAttachment(attachment, mail, flags);
          }
        }
      }

      if (flags.getWithRawContents()) {
        mail.setRawMessageText(message.getMimeContent().getContent());
        mail.getReceiveStatus().getProtocol().add("populated raw message content");
      }
    } catch (Exception ex) {
      // partial success
      mail.getReceiveStatus().setErrorMessage(ex.getClass().getSimpleName() + ": " + ex.getMessage());
      mail.getReceiveStatus().setStacktrace(SerializationHelper.stackTraceToArray(ex));
      mail.getReceiveStatus().setSuccess(false);
    }

    return mail;
  }

  /**
   * Sorts one Exchange attachment into the mail: a file attachment becomes a binary Attachment or,
   * for a signed .p7m part, is parsed as signed MIME content; an item attachment becomes an
   * embedded mail or a binary Attachment holding its MIME bytes. Any other kind marks the mail
   * unsuccessful with an error but does not throw.
   */
  private void processAttachment(
      microsoft.exchange.webservices.data.property.complex.Attachment attachment,
      ReceivedMail mail, ReadFlags flags
  ) throws Exception {
    if (attachment instanceof FileAttachment) {
      FileAttachment fileAttachment = (FileAttachment) attachment;

      mail.getReceiveStatus()
          .getProtocol()
          .add("attempting to retrieve file attachment '" + attachment.getName() + "'");

      // The content has to be loaded from the server before getContent returns the bytes used
      // below.
      fileAttachment.load();

      // check for a signed .p7m attachment
      if ("multipart/signed".equals(attachment.getContentType()) && attachment.getName()
          .toLowerCase()
          .endsWith(".p7m")) {
        // possibly a signed mime
        extractSignedData(fileAttachment, mail, flags);
      } else {
        Attachment a = new Attachment();
        a.setFilename(fileAttachment.getName());
        a.setBinaryContent(fileAttachment.getContent());
        a.setMimeType(fileAttachment.getContentType());
        a.setContentId(fileAttachment.getContentId());
        a.setBinary(true);

        mail.addAttachment(a);
      }

    } else if (attachment instanceof ItemAttachment) {
      ItemAttachment itemAttachment = (ItemAttachment) attachment;

      mail.getReceiveStatus()
          .getProtocol()
          .add("attempting to retrieve item attachment '" + itemAttachment.getName() + "'");

      itemAttachment.load(ItemSchema.MimeContent);

      // An rfc822 item becomes an embedded mail only when embedded mails were requested. With only
      // attachments requested it falls to the next branch and is kept as a raw binary attachment.
      if ("message/rfc822".equals(itemAttachment.getContentType()) && (flags.getWithEmbeddedMails() != null)
          && flags.getWithEmbeddedMails()) {
        // This is an attached rfc822 message -> embedded mail
        mail.addEmbeddedMail(getEmbeddedMail(itemAttachment.getItem()
                .getMimeContent(),
            mail.getReceiveStatus().getProtocol()
        ));
      } else if (flags.getWithAttachments()) {
        // No filename is set for an item attachment, so it carries only its MIME type, content id
        // and MIME bytes.
        Attachment a = new Attachment();
        a.setMimeType(itemAttachment.getContentType());
        a.setContentId(itemAttachment.getContentId());
        a.setBinaryContent(itemAttachment.getItem().getMimeContent().getContent());
        a.setBinary(true);
        mail.addAttachment(a);
      }

    } else {
      // The error message is overwritten rather than appended, so with several unsupported
      // attachments only the last one is named.
      mail.getReceiveStatus()
          .setErrorMessage(
              "could not load attachment '"
                  + attachment.getName() + "', unsupported content type: '"
                  + attachment.getContentType() + "'"
          );
      mail.getReceiveStatus().setSuccess(false);
    }
  }

  /**
   * Wraps the attachment bytes and content type in a data source so MimeMultipart can parse the
   * signed structure, and then hands the parsed parts to readSignedMultipartContent to fill the
   * mail.
   */
  private void extractSignedData(
      FileAttachment fileAttachment,
      ReceivedMail mail,
      ReadFlags flags
  ) throws Exception {
    ByteArrayDataSource dataSource = new ByteArrayDataSource(fileAttachment.getContent(),
        fileAttachment.getContentType()
    );
    readSignedMultipartContent(mail, new MimeMultipart(dataSource), flags);
  }

  /**
   * Feeds an item attachment's MIME bytes to the stream-based getEmbeddedMail, passing along the
   * parent's protocol list so that parsing steps are recorded on the parent mail.
   */
  private static ReceivedMail getEmbeddedMail(MimeContent mimeContent, List<String> protocol) {
    InputStream is = new ByteArrayInputStream(mimeContent.getContent());
    return getEmbeddedMail(is, protocol);
  }

  /**
   * Keeps only the bare address of each entry and drops display names; a null item list gives an
   * empty list through safeIterable.
   */
  private static List<String> emailAddressCollectionToStringList(
      EmailAddressCollection addressCollection
  ) {
    List<String> stringList = new ArrayList<>();

    for (EmailAddress address : safeIterable(addressCollection.getItems())) {
      stringList.add(address.getAddress());

    }

    return stringList;
  }

  /**
   * Rebinds the message by its stored unique id and moves it to the resolved folder; a null or
   * empty target resolves to the Inbox. Any failure, including an unknown id or an unresolvable
   * path, becomes a move error.
   */
  @Override
  protected void moveMessage(ReceivedMail mail, String targetFolder)
      throws MailException {
    assertServiceConnected();
    synchronized (lock) {
      try {
        // Only the id is fetched because move and delete need nothing else from the message.
        PropertySet propSet = new PropertySet(BasePropertySet.IdOnly);

        // bind to message using only id property
        EmailMessage message = EmailMessage.bind(exchangeService, new ItemId(mail.getId()), propSet);

        FolderId toFolderId = resolveFolderPath(targetFolder);

        message.move(toFolderId);
      } catch (Exception ex) {
        throw MailException.create(ex.getClass().getSimpleName() + ": " + ex.getMessage(), MailExceptionSignature.MOVE_GENERAL);
      }
    }
  }

  /**
   * Hard-deletes one message found by its stored unique id; failures are reported as delete errors
   * that carry the exception class and message.
   */
  @Override
  protected void deleteMessage(ReceivedMail mail) throws MailException {
    assertServiceConnected();
    synchronized (lock) {
      try {
        PropertySet propSet = new PropertySet(BasePropertySet.IdOnly);

        // bind to message using only id property
        EmailMessage message = EmailMessage.bind(exchangeService, new ItemId(mail.getId()), propSet);

        message.delete(DeleteMode.HardDelete);
      } catch (Exception ex) {
        throw MailException.create(ex.getClass().getSimpleName() + ": " + ex.getMessage(), MailExceptionSignature.DELETE_GENERAL);
      }
    }
  }

  /**
   * Deletes the messages one at a time in array order; the first failure stops the loop, so
   * earlier messages stay deleted and later ones are left on the server.
   */
  @Override
  protected void deleteMessages(ReceivedMail[] mails)
      throws MailException {
    assertServiceConnected();
    synchronized (lock) {
      try {
        PropertySet propSet = new PropertySet(BasePropertySet.IdOnly);

        // bind to message using only id property
        for (ReceivedMail mail : mails) {
          EmailMessage message = EmailMessage.bind(exchangeService, new ItemId(mail.getId()), propSet);
          message.delete(DeleteMode.HardDelete);
        }
      } catch (Exception ex) {
        throw MailException.create(ex.getClass().getSimpleName() + ": " + ex.getMessage(), MailExceptionSignature.DELETE_GENERAL);
      }
    }
  }

  /**
   * Both the client-side and server-side deletion paths run under the lock held here; the
   * client-side path re-enters it through readMessages.
   */
  @Override
  protected void deleteMessages(Filter filter, String folderPath) throws MailException {
    assertServiceConnected();
    synchronized (lock) {
      deleteMatchingMessages(filter, folderPath);
    }
  }

  /**
   * Chooses how to delete: with any regex in the filter, each message is fetched and tested
   * locally and deleted one by one; otherwise the server-side search picks the messages and one
   * batch call deletes them. A null filter has no regex, so it takes the batch path.
   */
  private void deleteMatchingMessages(Filter filter, String folderPath) throws MailException {

    // apply client side filters
    if (isClientSideFilter(filter)) {
      ReadFlags flags = new ReadFlags();
      // Attachments are fetched only when the attachment-name regex needs them; subject and sender
      // come from the envelope that is always read.
      flags.setWithAttachments(filter.attachmentNameRegex != null);
      flags.setDeleteOnServer(true);
      flags.setMaxResultCount(Integer.MAX_VALUE);

      ReceivedMail[] deleted = this.readMessages(flags, filter, folderPath);

      logger.log(4L, "Java", "JavaMail", "DELETE", "deleted " + deleted.length + " message on server");

    } else {

      // delete all matching on exchange server
      deleteServerMatchingMessages(filter, folderPath);
    }
  }

  /**
   * Finds every item in the resolved folder that matches the server-side conditions, with no
   * limit, and hard-deletes them in one batch. With a null filter, or one that sets no server-side
   * field, the search filter is null and the find returns every item in the folder.
   */
  private void deleteServerMatchingMessages(Filter filter, String folderPath) throws MailException {
    FolderId folderId = resolveFolderPath(folderPath);
    SearchFilter.SearchFilterCollection searchFilter = constructSearchFilterCollection(filter);

    try {

      FindItemsResults<Item> findResults =
          exchangeService.findItems(folderId, searchFilter, new ItemView(Integer.MAX_VALUE));

      if (findResults != null && findResults.getItems() != null && findResults.getItems().size() > 0) {

        List<ItemId> ids = new ArrayList<>();
        for (Item item : safeIterable(findResults.getItems())) {
          ids.add(item.getId());
        }
        // The trailing null arguments pass no choice for the library's optional send-cancellation
        // and affected-task parameters; all collected ids go in a single request.
        exchangeService.deleteItems(safeIterable(ids), DeleteMode.HardDelete, null, null);
      }
    } catch (Exception ex) {
      throw MailException.create("error deleting mails: " + ex.getMessage(), ex, MailExceptionSignature.DELETE_GENERAL);
    }
  }

}

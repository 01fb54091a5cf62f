/*
 * Stands in for an Exchange server, which can't be had here: a small Exchange Web Services
 * endpoint over HTTPS that holds one mailbox in memory and answers the SOAP requests the
 * library's ExchangeClient sends (through ews-java-api), plus the autodiscover requests for the
 * user's mail domain. Every answer is computed from the mailbox.
 */
package ch.e2e.stubs.ews;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.Message.RecipientType;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves one mailbox held only in memory, lost on stop, behind a Jetty HTTPS connector that starts
 * in the constructor. Unlike Exchange, it never reads or checks credentials. Each SOAP operation
 * is answered straight from the folder and item maps under one lock. Only the operations named in
 * ews are known; any other becomes a SOAP fault.
 */
public class EwsServer {

    private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
    private static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
    private static final Pattern ADDRESS = Pattern.compile("[^<>\\s\"]+@[^<>\\s\"]+");

    private final Server server = new Server();
    private final ServerConnector connector;
    private final AtomicLong ids = new AtomicLong();
    private final Map<String, Folder> folders = new LinkedHashMap<>();
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, Folder> wellKnown = new LinkedHashMap<>();

    private static final class Folder {
        final String id;
        String name;
        Folder parent;

        Folder(String id, String name, Folder parent) {
            this.id = id;
            this.name = name;
            this.parent = parent;
        }
    }

    private static final class Attachment {
        String id;
        String name;
        String contentType;
        String contentId;
        boolean inline;
        byte[] content = new byte[0];
        // an attached mail (message/rfc822) once delivered: served as an item attachment
        boolean item;
    }

    private static final class Item {
        String id;
        int version = 1;
        Folder folder;
        String subject;
        String from;
        List<String> to = new ArrayList<>();
        List<String> cc = new ArrayList<>();
        List<String> bcc = new ArrayList<>();
        boolean html;
        String body = "";
        Instant received;
        Instant sent;
        boolean read;
        List<String[]> headers = new ArrayList<>();
        List<Attachment> attachments = new ArrayList<>();
        byte[] mime;
    }

    /**
     * An EWS error for one response message.
     */
    private static final class EwsError extends Exception {
        final String code;

        EwsError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Arguments: port, PKCS12 keystore with the server's key and certificate, its password
     * (default changeit).
     */
    public static void main(String[] args) throws Exception {
        EwsServer server = new EwsServer(Integer.parseInt(args[0]), Paths.get(args[1]),
                (args.length > 2 ? args[2] : "changeit").toCharArray());
        System.out.println("EWS stand-in listening on https://localhost:" + server.getPort() + "/EWS/Exchange.asmx");
    }

    public EwsServer(int port, Path keystore, char[] password) throws Exception {
        // Only these four distinguished folders exist. Any other DistinguishedFolderId, such as
        // deleteditems, gets ErrorFolderNotFound, although Exchange knows many more.
        Folder root = folder("msgfolderroot", "Top of Information Store", null);
        folder("inbox", "Inbox", root);
        folder("drafts", "Drafts", root);
        folder("sentitems", "Sent Items", root);
        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setKeyStoreType("PKCS12");
        tls.setKeyStorePath(keystore.toString());
        tls.setKeyStorePassword(new String(password));
        connector = new ServerConnector(server, tls);
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                EwsServer.this.handle(request, response, callback);
                return true;
            }
        });
        server.start();
    }

    public int getPort() {
        return connector.getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    private Folder folder(String wellKnownName, String name, Folder parent) {
        Folder folder = new Folder(wellKnownName + "-" + ids.incrementAndGet(), name, parent);
        folders.put(folder.id, folder);
        wellKnown.put(wellKnownName, folder);
        return folder;
    }

    private void handle(Request request, Response response, Callback callback) {
        byte[] answer;
        int status = 200;
        try {
            String path = request.getHttpURI().getPath().toLowerCase(Locale.ROOT);
            if (path.equals("/autodiscover/autodiscover.xml")) {
                // the probe for enabled endpoints: the SOAP autodiscover service is on
                response.getHeaders().put("X-SOAP-Enabled", "True");
                answer = new byte[0];
            } else {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Element body = child(factory.newDocumentBuilder().parse(Content.Source.asInputStream(request)).getDocumentElement(), "Body");
                Element operation = children(body, null).get(0);
                String xml = path.equals("/autodiscover/autodiscover.svc")
                        ? autodiscover(request.getHeaders().get("Host"))
                        : ews(operation);
                answer = xml.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            status = 500;
            answer = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                    + "<faultcode>s:Client</faultcode><faultstring>" + esc(String.valueOf(ex)) + "</faultstring>"
                    + "</s:Fault></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        }
        response.setStatus(status);
        response.getHeaders().put("Content-Type", "text/xml; charset=utf-8");
        response.write(true, ByteBuffer.wrap(answer), callback);
    }

    /**
     * Answers GetUserSettings with this server's own EWS URL, as reached by the caller.
     */
    private static String autodiscover(String host) {
        // The answer is NoError for any user and any requested settings, and it holds only the two
        // EWS URLs built from the Host header. Exchange answers each requested setting instead.
        String url = "https://" + host + "/EWS/Exchange.asmx";
        StringBuilder settings = new StringBuilder();
        for (String name : new String[]{"InternalEwsUrl", "ExternalEwsUrl"}) {
            settings.append("<a:UserSetting i:type=\"StringSetting\"><a:Name>").append(name).append("</a:Name><a:Value>")
                    .append(esc(url)).append("</a:Value></a:UserSetting>");
        }
        return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:a=\"http://schemas.microsoft.com/exchange/2010/Autodiscover\""
                + " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><s:Header></s:Header><s:Body>"
                + "<a:GetUserSettingsResponseMessage><a:Response><a:ErrorCode>NoError</a:ErrorCode><a:ErrorMessage></a:ErrorMessage>"
                + "<a:UserResponses><a:UserResponse><a:ErrorCode>NoError</a:ErrorCode><a:ErrorMessage></a:ErrorMessage>"
                + "<a:UserSettingErrors></a:UserSettingErrors><a:UserSettings>" + settings + "</a:UserSettings></a:UserResponse>"
                + "</a:UserResponses></a:Response></a:GetUserSettingsResponseMessage></s:Body></s:Envelope>";
    }

    private synchronized String ews(Element request) throws Exception {
        String operation = request.getLocalName();
        List<String> messages = new ArrayList<>();
        switch (operation) {
            case "GetFolder":
                for (Element id : children(child(request, "FolderIds"), null)) {
                    messages.add(respond(operation, () -> "<m:Folders>" + folderXml(folder(id)) + "</m:Folders>"));
                }
                break;
            case "FindFolder":
                for (Element id : children(child(request, "ParentFolderIds"), null)) {
                    messages.add(respond(operation, () -> findFolder(request, folder(id))));
                }
                break;
            case "CreateFolder": {
                Element parentId = children(child(request, "ParentFolderId"), null).get(0);
                for (Element created : children(child(request, "Folders"), null)) {
                    messages.add(respond(operation, () -> {
                        Folder folder = new Folder("folder-" + ids.incrementAndGet(), text(child(created, "DisplayName")), folder(parentId));
                        folders.put(folder.id, folder);
                        return "<m:Folders><t:Folder>" + idXml("FolderId", folder.id, 1) + "</t:Folder></m:Folders>";
                    }));
                }
                break;
            }
            case "DeleteFolder":
                for (Element id : children(child(request, "FolderIds"), null)) {
                    messages.add(respond(operation, () -> {
                        Folder deleted = folder(id);
                        folders.values().removeIf(folder -> within(folder, deleted));
                        items.values().removeIf(item -> within(item.folder, deleted));
                        return "";
                    }));
                }
                break;
            case "FindItem":
                for (Element id : children(child(request, "ParentFolderIds"), null)) {
                    messages.add(respond(operation, () -> findItem(request, folder(id))));
                }
                break;
            case "GetItem": {
                Set<String> fields = fields(child(request, "ItemShape"));
                for (Element id : children(child(request, "ItemIds"), null)) {
                    messages.add(respond(operation, () -> "<m:Items>" + itemXml(item(id), fields) + "</m:Items>"));
                }
                break;
            }
            case "GetAttachment":
                for (Element id : children(child(request, "AttachmentIds"), null)) {
                    // The AttachmentShape is ignored, and the content is always included.
                    messages.add(respond(operation, () -> "<m:Attachments>" + attachmentXml(attachment(id.getAttribute("Id")), true) + "</m:Attachments>"));
                }
                break;
            case "CreateItem":
                for (Element created : children(child(request, "Items"), null)) {
                    messages.add(respond(operation, () -> createItem(request, created)));
                }
                break;
            case "CreateAttachment": {
                Element parentId = child(request, "ParentItemId");
                for (Element created : children(child(request, "Attachments"), null)) {
                    messages.add(respond(operation, () -> {
                        Item item = item(parentId);
                        Attachment attachment = attachment(created);
                        item.attachments.add(attachment);
                        item.version++;
                        return "<m:Attachments><t:FileAttachment><t:AttachmentId Id=\"" + esc(attachment.id) + "\" RootItemId=\""
                                + esc(item.id) + "\" RootItemChangeKey=\"" + item.version + "\"/></t:FileAttachment></m:Attachments>";
                    }));
                }
                break;
            }
            case "SendItem":
                for (Element id : children(child(request, "ItemIds"), null)) {
                    messages.add(respond(operation, () -> {
                        // The item goes into this mailbox's own inbox, not to its recipients.
                        // SaveItemToFolder is ignored, so no copy lands in Sent Items.
                        deliver(item(id));
                        return "";
                    }));
                }
                break;
            case "UpdateItem":
                for (Element change : children(child(request, "ItemChanges"), null)) {
                    messages.add(respond(operation, () -> {
                        Item item = item(child(change, "ItemId"));
                        // Only IsRead is applied; every other field update in the change is
                        // dropped. The sent ChangeKey and the conflict resolution are never
                        // checked, so the reply always reports zero conflicts.
                        for (Element isRead : descendants(child(change, "Updates"), "IsRead")) {
                            item.read = Boolean.parseBoolean(text(isRead));
                        }
                        item.version++;
                        return "<m:Items><t:Message>" + idXml("ItemId", item.id, item.version) + "</t:Message></m:Items>"
                                + "<m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>";
                    }));
                }
                break;
            case "DeleteItem":
                for (Element id : children(child(request, "ItemIds"), null)) {
                    messages.add(respond(operation, () -> {
                        // The item is removed outright whatever the DeleteType, where Exchange
                        // would move it to Deleted Items for MoveToDeletedItems.
                        items.remove(item(id).id);
                        return "";
                    }));
                }
                break;
            case "MoveItem": {
                Element target = children(child(request, "ToFolderId"), null).get(0);
                for (Element id : children(child(request, "ItemIds"), null)) {
                    messages.add(respond(operation, () -> {
                        Item item = item(id);
                        item.folder = folder(target);
                        item.version++;
                        return "<m:Items><t:Message>" + idXml("ItemId", item.id, item.version) + "</t:Message></m:Items>";
                    }));
                }
                break;
            }
            default:
                throw new IllegalArgumentException("operation " + operation + " is not supported");
        }
        // The version header is fixed at Exchange2010_SP2, whatever version the request asked for.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Header><h:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"3\" MajorBuildNumber=\"0\" MinorBuildNumber=\"0\""
                + " Version=\"Exchange2010_SP2\" xmlns:h=\"" + TYPES + "\"/></s:Header><s:Body><m:" + operation + "Response"
                + " xmlns:m=\"" + MESSAGES + "\" xmlns:t=\"" + TYPES + "\"><m:ResponseMessages>" + String.join("", messages)
                + "</m:ResponseMessages></m:" + operation + "Response></s:Body></s:Envelope>";
    }

    private interface Answer {
        String get() throws Exception;
    }

    private static String respond(String operation, Answer answer) throws Exception {
        String element = "m:" + operation + "ResponseMessage";
        try {
            String content = answer.get();
            return "<" + element + " ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + content + "</" + element + ">";
        } catch (EwsError error) {
            return "<" + element + " ResponseClass=\"Error\"><m:MessageText>" + esc(error.getMessage()) + "</m:MessageText><m:ResponseCode>"
                    + error.code + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></" + element + ">";
        }
    }

    // ---------------------------------------------------------------------------------------------
    // folders

    private Folder folder(Element id) throws EwsError {
        Folder folder = "DistinguishedFolderId".equals(id.getLocalName())
                ? wellKnown.get(id.getAttribute("Id")) : folders.get(id.getAttribute("Id"));
        if (folder == null || !folders.containsKey(folder.id)) {
            throw new EwsError("ErrorFolderNotFound", "The specified folder could not be found in the store.");
        }
        return folder;
    }

    private static boolean within(Folder folder, Folder ancestor) {
        for (Folder f = folder; f != null; f = f.parent) {
            if (f == ancestor) {
                return true;
            }
        }
        return false;
    }

    private String folderXml(Folder folder) {
        List<Item> contained = items.values().stream().filter(item -> item.folder == folder).collect(Collectors.toList());
        // Every folder reports FolderClass IPF.Note and ChangeKey 1, unlike Exchange, whose
        // folders carry their own class and change key.
        return "<t:Folder>" + idXml("FolderId", folder.id, 1)
                + (folder.parent == null ? "" : idXml("ParentFolderId", folder.parent.id, 1))
                + "<t:FolderClass>IPF.Note</t:FolderClass><t:DisplayName>" + esc(folder.name) + "</t:DisplayName>"
                + "<t:TotalCount>" + contained.size() + "</t:TotalCount><t:ChildFolderCount>"
                + folders.values().stream().filter(f -> f.parent == folder).count() + "</t:ChildFolderCount><t:UnreadCount>"
                + contained.stream().filter(item -> !item.read).count() + "</t:UnreadCount></t:Folder>";
    }

    private String findFolder(Element request, Folder parent) throws EwsError {
        Element restriction = child(request, "Restriction");
        List<Folder> found = new ArrayList<>();
        for (Folder folder : folders.values()) {
            if (folder.parent == parent && (restriction == null
                    || matches(children(restriction, null).get(0), field -> "DisplayName".equals(field) ? folder.name : null))) {
                found.add(folder);
            }
        }
        return "<m:RootFolder" + page(child(request, "IndexedPageFolderView"), found) + "<t:Folders>"
                + found.stream().map(this::folderXml).collect(Collectors.joining()) + "</t:Folders></m:RootFolder>";
    }

    /**
     * Narrows the list to the view's page and writes the root folder's paging attributes.
     */
    private static String page(Element view, List<?> found) {
        int total = found.size();
        int offset = view == null || view.getAttribute("Offset").isEmpty() ? 0 : Integer.parseInt(view.getAttribute("Offset"));
        int max = view == null || view.getAttribute("MaxEntriesReturned").isEmpty()
                ? Integer.MAX_VALUE : Integer.parseInt(view.getAttribute("MaxEntriesReturned"));
        List<?> shown = new ArrayList<>(found.subList(Math.min(offset, total), (int) Math.min(total, (long) offset + max)));
        found.retainAll(shown);
        return " IndexedPagingOffset=\"" + (offset + shown.size()) + "\" TotalItemsInView=\"" + total
                + "\" IncludesLastItemInRange=\"" + (offset + shown.size() >= total) + "\">";
    }

    // ---------------------------------------------------------------------------------------------
    // items

    private Item item(Element id) throws EwsError {
        Item item = items.get(id.getAttribute("Id"));
        if (item == null) {
            throw new EwsError("ErrorItemNotFound", "The specified object was not found in the store.");
        }
        return item;
    }

    private Attachment attachment(String id) throws EwsError {
        for (Item item : items.values()) {
            for (Attachment attachment : item.attachments) {
                if (attachment.id.equals(id)) {
                    return attachment;
                }
            }
        }
        throw new EwsError("ErrorInvalidIdNotAnItemAttachmentId", "The attachment could not be found.");
    }

    private String findItem(Element request, Folder parent) throws EwsError {
        Element restriction = child(request, "Restriction");
        List<Item> found = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.folder == parent && (restriction == null || matches(children(restriction, null).get(0), field -> field(item, field)))) {
                found.add(item);
            }
        }
        Element order = child(request, "SortOrder");
        if (order != null) {
            Element fieldOrder = children(order, null).get(0);
            Comparator<Item> byReceived = Comparator.comparing(item -> item.received);
            // The sort is always by DateTimeReceived, whatever field the first FieldOrder names.
            // Any further FieldOrder elements are ignored.
            found.sort("Descending".equals(fieldOrder.getAttribute("Order")) ? byReceived.reversed() : byReceived);
        }
        Set<String> fields = fields(child(request, "ItemShape"));
        return "<m:RootFolder" + page(child(request, "IndexedPageItemView"), found) + "<t:Items>"
                + found.stream().map(item -> itemXml(item, fields)).collect(Collectors.joining()) + "</t:Items></m:RootFolder>";
    }

    /**
     * A restriction on any field other than these four gets null here and so never matches, while
     * Exchange evaluates it.
     */
    private static Object field(Item item, String field) {
        switch (field) {
            case "Subject":
                return item.subject;
            case "DateTimeReceived":
                return item.received;
            case "IsRead":
                return item.read;
            case "From":
                return item.from;
            default:
                return null;
        }
    }

    /**
     * The property names a shape asks for: those of its base shape and its additional properties.
     */
    private static Set<String> fields(Element shape) {
        Set<String> fields = new HashSet<>();
        // Default and AllProperties give the same fixed set here. Body, MimeContent and headers
        // are sent only when named as additional properties, whereas Exchange's AllProperties
        // includes the body.
        if (!"IdOnly".equals(text(child(shape, "BaseShape")))) {
            fields.addAll(List.of("Subject", "DateTimeReceived", "DateTimeSent", "HasAttachments", "ToRecipients", "CcRecipients", "From", "IsRead"));
        }
        for (Element uri : descendants(shape, "FieldURI")) {
            String name = uri.getAttribute("FieldURI");
            fields.add(name.substring(name.indexOf(':') + 1));
        }
        return fields;
    }

    private String itemXml(Item item, Set<String> fields) {
        // Every item is written as a t:Message, whatever kind of item it is.
        StringBuilder xml = new StringBuilder("<t:Message>");
        if (fields.contains("MimeContent")) {
            xml.append("<t:MimeContent CharacterSet=\"UTF-8\">").append(Base64.getEncoder().encodeToString(item.mime)).append("</t:MimeContent>");
        }
        xml.append(idXml("ItemId", item.id, item.version));
        if (fields.contains("Subject") && item.subject != null) {
            xml.append("<t:Subject>").append(esc(item.subject)).append("</t:Subject>");
        }
        if (fields.contains("Body")) {
            xml.append("<t:Body BodyType=\"").append(item.html ? "HTML" : "Text").append("\">").append(esc(item.body)).append("</t:Body>");
        }
        if (fields.contains("Attachments") && !item.attachments.isEmpty()) {
            xml.append("<t:Attachments>");
            item.attachments.forEach(attachment -> xml.append(attachmentXml(attachment, false)));
            xml.append("</t:Attachments>");
        }
        if (fields.contains("DateTimeReceived") && item.received != null) {
            xml.append("<t:DateTimeReceived>").append(item.received).append("</t:DateTimeReceived>");
        }
        if (fields.contains("InternetMessageHeaders") && !item.headers.isEmpty()) {
            xml.append("<t:InternetMessageHeaders>");
            for (String[] header : item.headers) {
                xml.append("<t:InternetMessageHeader HeaderName=\"").append(esc(header[0])).append("\">").append(esc(header[1])).append("</t:InternetMessageHeader>");
            }
            xml.append("</t:InternetMessageHeaders>");
        }
        if (fields.contains("DateTimeSent") && item.sent != null) {
            xml.append("<t:DateTimeSent>").append(item.sent).append("</t:DateTimeSent>");
        }
        if (fields.contains("HasAttachments")) {
            xml.append("<t:HasAttachments>").append(!item.attachments.isEmpty()).append("</t:HasAttachments>");
        }
        appendMailboxes(xml, fields, "ToRecipients", item.to);
        appendMailboxes(xml, fields, "CcRecipients", item.cc);
        appendMailboxes(xml, fields, "BccRecipients", item.bcc);
        if (fields.contains("From") && item.from != null) {
            xml.append("<t:From>").append(mailboxXml(item.from)).append("</t:From>");
        }
        if (fields.contains("IsRead")) {
            xml.append("<t:IsRead>").append(item.read).append("</t:IsRead>");
        }
        return xml.append("</t:Message>").toString();
    }

    private static void appendMailboxes(StringBuilder xml, Set<String> fields, String name, List<String> addresses) {
        if (fields.contains(name) && !addresses.isEmpty()) {
            xml.append("<t:").append(name).append(">");
            addresses.forEach(address -> xml.append(mailboxXml(address)));
            xml.append("</t:").append(name).append(">");
        }
    }

    private static String mailboxXml(String address) {
        // The address doubles as the display name, because the stub keeps no names.
        return "<t:Mailbox><t:Name>" + esc(address) + "</t:Name><t:EmailAddress>" + esc(address)
                + "</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType></t:Mailbox>";
    }

    private static String attachmentXml(Attachment attachment, boolean withContent) {
        String kind = attachment.item ? "ItemAttachment" : "FileAttachment";
        String content = Base64.getEncoder().encodeToString(attachment.content);
        return "<t:" + kind + "><t:AttachmentId Id=\"" + esc(attachment.id) + "\"/><t:Name>" + esc(attachment.name) + "</t:Name>"
                + "<t:ContentType>" + esc(attachment.contentType) + "</t:ContentType>"
                + (attachment.contentId == null ? "" : "<t:ContentId>" + esc(attachment.contentId) + "</t:ContentId>")
                + "<t:Size>" + attachment.content.length + "</t:Size><t:IsInline>" + attachment.inline + "</t:IsInline>"
                + (!withContent ? "" : attachment.item ? "<t:Message><t:MimeContent CharacterSet=\"UTF-8\">" + content + "</t:MimeContent></t:Message>"
                        : "<t:Content>" + content + "</t:Content>")
                + "</t:" + kind + ">";
    }

    private Attachment attachment(Element element) {
        Attachment attachment = new Attachment();
        attachment.id = "attachment-" + ids.incrementAndGet();
        attachment.name = text(child(element, "Name"));
        attachment.contentType = child(element, "ContentType") != null ? text(child(element, "ContentType")) : "application/octet-stream";
        attachment.contentId = child(element, "ContentId") != null ? text(child(element, "ContentId")) : null;
        attachment.inline = Boolean.parseBoolean(text(child(element, "IsInline")));
        if (child(element, "Content") != null) {
            attachment.content = Base64.getMimeDecoder().decode(text(child(element, "Content")));
        }
        return attachment;
    }

    /**
     * Saves the message into a folder (the drafts by default), or sends it: a sent mail is
     * delivered into the inbox.
     */
    private String createItem(Element request, Element message) throws Exception {
        Item item = new Item();
        item.id = "item-" + ids.incrementAndGet();
        item.subject = text(child(message, "Subject"));
        Element body = child(message, "Body");
        if (body != null) {
            item.html = "HTML".equalsIgnoreCase(body.getAttribute("BodyType"));
            item.body = text(body);
        }
        item.to = addresses(child(message, "ToRecipients"));
        item.cc = addresses(child(message, "CcRecipients"));
        item.bcc = addresses(child(message, "BccRecipients"));
        List<String> from = addresses(child(message, "From") != null ? child(message, "From") : child(message, "Sender"));
        item.from = from.isEmpty() ? null : from.get(0);
        for (Element attachment : children(child(message, "Attachments"), null)) {
            item.attachments.add(attachment(attachment));
        }
        // A Send disposition delivers into this mailbox's inbox rather than to the recipients.
        // SendAndSaveCopy keeps no copy in Sent Items.
        if (request.getAttribute("MessageDisposition").startsWith("Send")) {
            deliver(item);
            items.put(item.id, item);
            return "<m:Items/>";
        }
        Element savedIn = child(request, "SavedItemFolderId");
        item.folder = savedIn == null ? wellKnown.get("drafts") : folder(children(savedIn, null).get(0));
        items.put(item.id, item);
        return "<m:Items><t:Message>" + idXml("ItemId", item.id, item.version) + "</t:Message></m:Items>";
    }

    /**
     * Puts the mail into the inbox, unread, with its MIME text and the headers of that text. As
     * on delivery by Exchange, attached mails become item attachments.
     */
    private void deliver(Item item) throws Exception {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()));
        if (item.from != null) {
            mime.setFrom(new InternetAddress(item.from));
        }
        mime.setRecipients(RecipientType.TO, String.join(",", item.to));
        mime.setRecipients(RecipientType.CC, String.join(",", item.cc));
        mime.setSubject(item.subject, "UTF-8");
        mime.setSentDate(Date.from(now));
        MimeBodyPart text = new MimeBodyPart();
        text.setText(item.body, "UTF-8", item.html ? "html" : "plain");
        MimeMultipart parts = new MimeMultipart(text);
        for (Attachment attachment : item.attachments) {
            attachment.item = "message/rfc822".equals(attachment.contentType);
            MimeBodyPart part = new MimeBodyPart();
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.content, attachment.contentType)));
            part.setFileName(attachment.name);
            if (attachment.contentId != null) {
                part.setContentID(attachment.contentId);
            }
            part.setDisposition(attachment.inline ? "inline" : "attachment");
            parts.addBodyPart(part);
        }
        mime.setContent(parts);
        mime.saveChanges();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        mime.writeTo(raw);
        item.mime = raw.toByteArray();
        item.headers.clear();
        for (Enumeration<Header> headers = mime.getAllHeaders(); headers.hasMoreElements(); ) {
            Header header = headers.nextElement();
            item.headers.add(new String[]{header.getName(), header.getValue()});
        }
        item.folder = wellKnown.get("inbox");
        item.read = false;
        item.sent = now;
        item.received = now;
        item.version++;
    }

    private static List<String> addresses(Element list) {
        List<String> addresses = new ArrayList<>();
        for (Element address : descendants(list, "EmailAddress")) {
            addresses.add(text(address));
        }
        return addresses;
    }

    // ---------------------------------------------------------------------------------------------
    // restrictions

    /**
     * Evaluates a restriction against the values the function gives for its field names.
     */
    private static boolean matches(Element restriction, Function<String, Object> values) {
        String operator = restriction.getLocalName();
        List<Element> operands = children(restriction, null);
        switch (operator) {
            case "And":
                return operands.stream().allMatch(operand -> matches(operand, values));
            case "Or":
                return operands.stream().anyMatch(operand -> matches(operand, values));
            case "Not":
                return !matches(operands.get(0), values);
            default:
                break;
        }
        String uri = descendants(restriction, "FieldURI").get(0).getAttribute("FieldURI");
        Object value = values.apply(uri.substring(uri.indexOf(':') + 1));
        String constant = descendants(restriction, "Constant").get(0).getAttribute("Value");
        if (value == null) {
            return false;
        }
        if ("Contains".equals(operator)) {
            // The comparison ignores case whatever ContainmentComparison asks. Exchange's Exact
            // comparison is case-sensitive.
            String text = value.toString().toLowerCase(Locale.ROOT);
            String part = constant.toLowerCase(Locale.ROOT);
            switch (restriction.getAttribute("ContainmentMode")) {
                case "FullString":
                    return text.equals(part);
                case "Prefixed":
                    return text.startsWith(part);
                default:
                    return text.contains(part);
            }
        }
        int comparison;
        if (value instanceof Instant) {
            comparison = ((Instant) value).compareTo(Instant.parse(constant));
        } else if (value instanceof Boolean) {
            comparison = value.equals(Boolean.parseBoolean(constant)) ? 0 : 1;
        } else {
            Matcher address = ADDRESS.matcher(constant);
            String expected = "From".equals(uri.substring(uri.indexOf(':') + 1)) && address.find() ? address.group() : constant;
            comparison = value.toString().compareToIgnoreCase(expected);
        }
        switch (operator) {
            case "IsEqualTo":
                return comparison == 0;
            case "IsNotEqualTo":
                return comparison != 0;
            case "IsGreaterThan":
                return comparison > 0;
            case "IsGreaterThanOrEqualTo":
                return comparison >= 0;
            case "IsLessThan":
                return comparison < 0;
            case "IsLessThanOrEqualTo":
                return comparison <= 0;
            default:
                throw new IllegalArgumentException("restriction " + operator + " is not supported");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // XML

    private static String idXml(String element, String id, int version) {
        // The ChangeKey is the plain version counter (1, 2, 3, …), not the opaque key Exchange
        // issues.
        return "<t:" + element + " Id=\"" + esc(id) + "\" ChangeKey=\"" + version + "\"/>";
    }

    private static Element child(Element parent, String localName) {
        List<Element> found = children(parent, localName);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The element children, all or those of one local name.
     */
    private static List<Element> children(Element parent, String localName) {
        List<Element> found = new ArrayList<>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
                found.add((Element) node);
            }
        }
        return found;
    }

    private static List<Element> descendants(Element parent, String localName) {
        List<Element> found = new ArrayList<>();
        if (parent != null) {
            org.w3c.dom.NodeList nodes = parent.getElementsByTagNameNS("*", localName);
            for (int i = 0; i < nodes.getLength(); i++) {
                found.add((Element) nodes.item(i));
            }
        }
        return found;
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent();
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

/*
 * Stands in for an Exchange Web Services (EWS) server, for MailUtilities' EWS paths.
 * A SOAP-over-HTTP server on localhost that answers the operations ews-java-api 2.0 sends for them:
 * GetFolder (Folder.bind), FindFolder (findFolders), FindItem (findItems) and MoveItem (Item.move),
 * each answer computed from the folders and items it holds. A request needs Basic credentials of a
 * user it was given, or a Bearer token it was given, else it answers 401; a path other than
 * /EWS/Exchange.asmx answers 404.
 */
package ews;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EwsServer {
    public static final String PATH = "/EWS/Exchange.asmx";

    private static final class Folder {
        final String id, name;
        final Folder parent;
        Folder(String id, String name, Folder parent) { this.id = id; this.name = name; this.parent = parent; }
    }

    private static final class Item {
        final String id, subject;
        Folder folder;
        Item(String id, String subject, Folder folder) { this.id = id; this.subject = subject; this.folder = folder; }
    }

    private final Map<String, String> users = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final List<Folder> folders = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();
    private final Folder root, inbox;
    private final int port;
    private HttpServer http;

    /** @param port the port to listen on, 0 for a free one */
    public EwsServer(int port) {
        this.port = port;
        folders.add(root = new Folder("F0", "Root", null));
        folders.add(inbox = new Folder("F1", "Inbox", root));
    }

    public synchronized EwsServer addUser(String name, String password) { users.put(name, password); return this; }

    public synchronized EwsServer addToken(String token) { tokens.add(token); return this; }

    /** The id of the folder at a path of display names from the mailbox root ("Inbox/Errors"), made where missing. */
    public synchronized String folder(String path) {
        Folder f = root;
        for (String name : path.split("/")) {
            Folder parent = f;
            f = folders.stream().filter(c -> c.parent == parent && c.name.equalsIgnoreCase(name)).findFirst().orElse(null);
            if (f == null) folders.add(f = new Folder("F" + folders.size(), name, parent));
        }
        return f.id;
    }

    /** Puts a mail with this subject in the folder at the path (made where missing); returns the item's id. */
    public synchronized String addItem(String folderPath, String subject) {
        Folder f = byId(folder(folderPath));
        Item i = new Item("I" + items.size(), subject, f);
        items.add(i);
        return i.id;
    }

    public synchronized EwsServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public int getPort() { return http.getAddress().getPort(); }

    public String getUrl() { return "http://localhost:" + getPort() + PATH; }

    public void stop() { http.stop(0); }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            if (!PATH.equalsIgnoreCase(ex.getRequestURI().getPath())) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            if (!allowed(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"EWS\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            int code = 200;
            String body;
            try {
                body = answer(in);
            } catch (Exception e) {
                code = 500;
                body = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + esc(e.toString()) + "</faultstring><detail>"
                        + "<e:ResponseCode xmlns:e=\"http://schemas.microsoft.com/exchange/services/2006/errors\">ErrorInvalidRequest"
                        + "</e:ResponseCode></detail></s:Fault>";
            }
            byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
                    + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"><s:Header/><s:Body>"
                    + body + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private boolean allowed(String auth) {
        if (auth == null) return false;
        if (auth.startsWith("Bearer ")) return tokens.contains(auth.substring(7).trim());
        if (!auth.startsWith("Basic ")) return false;
        String pair = new String(Base64.getMimeDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon > 0 && pair.substring(colon + 1).equals(users.get(pair.substring(0, colon)));
    }

    private String answer(byte[] in) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Element body = first(dbf.newDocumentBuilder().parse(new ByteArrayInputStream(in)).getDocumentElement(), "Body");
        Element op = children(body).get(0);
        String name = op.getLocalName();
        StringBuilder msgs = new StringBuilder();
        switch (name) {
            case "GetFolder":
                for (Element id : children(first(op, "FolderIds"))) {
                    Folder f = folder(id);
                    msgs.append(f == null ? error(name, "ErrorFolderNotFound", "The specified folder could not be found in the store.")
                            : ok(name, "<m:Folders>" + xml(f, shape(op)) + "</m:Folders>"));
                }
                break;
            case "FindFolder":
            case "FindItem":
                boolean deep = "Deep".equals(op.getAttribute("Traversal"));
                for (Element id : children(first(op, "ParentFolderIds"))) {
                    Folder f = folder(id);
                    if (f == null) {
                        msgs.append(error(name, "ErrorFolderNotFound", "The specified folder could not be found in the store."));
                        continue;
                    }
                    List<String> found = new ArrayList<>();
                    if (name.equals("FindFolder")) {
                        for (Folder c : folders) if (c != f && under(c, f, deep) && matches(op, fields(c))) found.add(xml(c, shape(op)));
                    } else {
                        for (Item i : items) if (i.folder == f && matches(op, fields(i))) found.add(xml(i, shape(op)));
                    }
                    msgs.append(ok(name, page(op, found, name.equals("FindFolder") ? "Folders" : "Items")));
                }
                break;
            case "MoveItem":
                Folder to = folder(children(first(op, "ToFolderId")).get(0));
                for (Element id : children(first(op, "ItemIds"))) {
                    Item i = items.stream().filter(x -> x.id.equals(id.getAttribute("Id"))).findFirst().orElse(null);
                    if (to == null) {
                        msgs.append(error(name, "ErrorToFolderNotFound", "The destination folder could not be found."));
                    } else if (i == null) {
                        msgs.append(error(name, "ErrorItemNotFound", "The specified object was not found in the store."));
                    } else {
                        // A moved item keeps its id here, and the answer returns that same id,
                        // whereas Exchange gives a moved item a new ItemId, so code that goes on
                        // using the old id works here but would not against Exchange.
                        i.folder = to;
                        msgs.append(ok(name, "<m:Items>" + xml(i, Set.of()) + "</m:Items>"));
                    }
                }
                break;
            default:
                // Any operation but GetFolder, FindFolder, FindItem and MoveItem ends in a SOAP
                // fault with status 500 here, while Exchange serves many more, such as GetItem,
                // CreateItem or DeleteItem.
                throw new UnsupportedOperationException("Operation not supported: " + name);
        }
        return "<m:" + name + "Response><m:ResponseMessages>" + msgs + "</m:ResponseMessages></m:" + name + "Response>";
    }

    private Folder byId(String id) {
        return folders.stream().filter(f -> f.id.equals(id)).findFirst().orElse(null);
    }

    private Folder folder(Element id) {
        if (!"DistinguishedFolderId".equals(id.getLocalName())) return byId(id.getAttribute("Id"));
        String name = id.getAttribute("Id");
        // Only the root and inbox distinguished ids resolve here; other names that Exchange knows,
        // such as sentitems, drafts or deleteditems, give ErrorFolderNotFound.
        return name.equals("root") ? root : name.equals("inbox") ? inbox : null;
    }

    private static boolean under(Folder c, Folder f, boolean deep) {
        for (Folder p = c.parent; p != null; p = deep ? p.parent : null) if (p == f) return true;
        return false;
    }

    private Map<String, Object> fields(Folder f) {
        Map<String, Object> m = new LinkedHashMap<>();
        long count = items.stream().filter(i -> i.folder == f).count();
        if (f.parent != null) m.put("ParentFolderId", f.parent.id);
        // Every folder, the root and any added one alike, reports FolderClass IPF.Note here,
        // whereas Exchange also has folders of other classes, such as IPF.Appointment for a
        // calendar.
        m.put("FolderClass", "IPF.Note");
        m.put("DisplayName", f.name);
        m.put("TotalCount", count);
        m.put("ChildFolderCount", folders.stream().filter(c -> c.parent == f).count());
        m.put("UnreadCount", count); // no operation here marks a mail read
        return m;
    }

    private static Map<String, Object> fields(Item i) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ParentFolderId", i.folder.id);
        m.put("ItemClass", "IPM.Note");
        m.put("Subject", i.subject);
        // Every item reports IsRead false here, where Exchange reports the read state each mail
        // actually has.
        m.put("IsRead", false);
        return m;
    }

    private String xml(Folder f, Set<String> wanted) { return xml("Folder", "FolderId", f.id, fields(f), wanted); }

    private String xml(Item i, Set<String> wanted) { return xml("Message", "ItemId", i.id, fields(i), wanted); }

    /** An object's element: its id, then the fields wanted (all when wanted is null). */
    private static String xml(String tag, String idTag, String id, Map<String, Object> fields, Set<String> wanted) {
        StringBuilder s = new StringBuilder("<t:" + tag + "><t:" + idTag + " Id=\"" + esc(id) + "\"/>");
        fields.forEach((k, v) -> {
            if (wanted != null && !wanted.contains(k)) return;
            s.append(k.endsWith("Id") ? "<t:" + k + " Id=\"" + esc(v.toString()) + "\"/>" : "<t:" + k + ">" + esc(v.toString()) + "</t:" + k + ">");
        });
        return s.append("</t:").append(tag).append(">").toString();
    }

    /** The field names that the request's shape asks for; null for all (AllProperties, Default). */
    private static Set<String> shape(Element op) {
        Element shape = first(op, op.getLocalName().endsWith("Folder") ? "FolderShape" : "ItemShape");
        // A Default base shape yields every field here, just as AllProperties does, whereas
        // Exchange answers Default with a smaller set of properties than AllProperties.
        if (shape == null || !"IdOnly".equals(first(shape, "BaseShape").getTextContent().trim())) return null;
        Set<String> s = new HashSet<>();
        Element more = first(shape, "AdditionalProperties");
        if (more != null) for (Element uri : children(more)) s.add(field(uri));
        return s;
    }

    private static String field(Element fieldUri) {
        String uri = fieldUri.getAttribute("FieldURI");
        return uri.substring(uri.indexOf(':') + 1);
    }

    /** The request's Restriction: an IsEqualTo on a field against a constant (strings compared without case). */
    private static boolean matches(Element op, Map<String, Object> fields) {
        Element r = first(op, "Restriction");
        if (r == null) return true;
        Element eq = children(r).get(0);
        // Only a single IsEqualTo restriction is handled; the And, Or, Not, Contains, Exists and
        // other comparisons that Exchange accepts end here in a 500 fault.
        if (!eq.getLocalName().equals("IsEqualTo")) throw new UnsupportedOperationException("Restriction not supported: " + eq.getLocalName());
        Object v = fields.get(field(first(eq, "FieldURI")));
        return v != null && v.toString().equalsIgnoreCase(first(eq, "Constant").getAttribute("Value"));
    }

    /** The RootFolder of a Find answer: the page that the view's Offset and MaxEntriesReturned give. */
    private static String page(Element op, List<String> found, String tag) {
        Element view = first(op, tag.equals("Folders") ? "IndexedPageFolderView" : "IndexedPageItemView");
        int from = view == null || view.getAttribute("Offset").isEmpty() ? 0 : Integer.parseInt(view.getAttribute("Offset"));
        int max = view == null || view.getAttribute("MaxEntriesReturned").isEmpty() ? found.size() : Integer.parseInt(view.getAttribute("MaxEntriesReturned"));
        from = Math.min(from, found.size());
        int end = Math.min(found.size(), from + max);
        return "<m:RootFolder TotalItemsInView=\"" + found.size() + "\" IncludesLastItemInRange=\"" + (end == found.size())
                + "\" IndexedPagingOffset=\"" + end + "\"><t:" + tag + ">" + String.join("", found.subList(from, end))
                + "</t:" + tag + "></m:RootFolder>";
    }

    private static String ok(String op, String content) {
        return "<m:" + op + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + content
                + "</m:" + op + "ResponseMessage>";
    }

    private static String error(String op, String code, String text) {
        return "<m:" + op + "ResponseMessage ResponseClass=\"Error\"><m:MessageText>" + text + "</m:MessageText><m:ResponseCode>"
                + code + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:" + op + "ResponseMessage>";
    }

    private static Element first(Element e, String localName) {
        return (Element) e.getElementsByTagNameNS("*", localName).item(0);
    }

    private static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
        return l;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * By hand: --port=N (0 or none: a free port) --user=NAME:PASSWORD --token=TOKEN --folder=PATH --item=PATH:SUBJECT,
     * each but --port as often as wanted; PATH is display names from the mailbox root, "/" between them ("Inbox/Errors").
     */
    public static void main(String[] args) throws Exception {
        Map<String, List<String>> opts = new HashMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (!a.startsWith("--") || eq < 0) throw new IllegalArgumentException("Expected --name=value: " + a);
            opts.computeIfAbsent(a.substring(2, eq), k -> new ArrayList<>()).add(a.substring(eq + 1));
        }
        EwsServer s = new EwsServer(Integer.parseInt(opts.getOrDefault("port", List.of("0")).get(0)));
        for (String u : opts.getOrDefault("user", List.of())) s.addUser(u.substring(0, u.indexOf(':')), u.substring(u.indexOf(':') + 1));
        opts.getOrDefault("token", List.of()).forEach(s::addToken);
        opts.getOrDefault("folder", List.of()).forEach(s::folder);
        for (String i : opts.getOrDefault("item", List.of())) s.addItem(i.substring(0, i.indexOf(':')), i.substring(i.indexOf(':') + 1));
        s.start();
        System.out.println("EWS stand-in at " + s.getUrl());
        for (Folder f : s.folders) System.out.println("folder " + f.id + " " + f.name + " " + s.fields(f));
        for (Item i : s.items) System.out.println("item " + i.id + " in " + i.folder.id + ": " + i.subject);
        Thread.currentThread().join();
    }
}

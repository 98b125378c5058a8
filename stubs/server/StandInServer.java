/*
 * Stand-in for the catalogs app's server. It is NOT the real server: a small program for tests
 * and local runs that answers, from the files in its data folder, only the calls the app's code
 * makes to studio.catalogs.example (catalog lists, logins, PIN and users-list checks, catalog
 * files), metrics.example (piwik.php stats hits) and push.example (push token registration).
 * Purchase verification is always refused.
 *
 * Run (as root, it binds 127.0.0.1:80 and 127.0.0.1:443):
 *   java stubs/server/StandInServer.java <dataDir> <keystore.p12> <password> [recordsDir]
 * The keystore holds the https key and certificate (keytool -ext SAN=dns:studio.catalogs.example).
 * Stats hits go to recordsDir/piwik.log and push tokens to recordsDir/push.log (recordsDir
 * defaults to the system temp folder).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInServer {

    static final String STUDIO = "studio.catalogs.example";
    static final String BASE = "https://" + STUDIO + "/s1/";
    static final String XML_DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    static Path data;
    static Path records;
    static Element server;
    /** ctasroac cookie value -> codes of the catalogs its PIN or users-list check opened. */
    static final Map<String, Set<String>> grants = new ConcurrentHashMap<>();
    /** symfony cookie value -> the login it stands for: "user:<app>:<name>" or "publisher:<app>:<name>". */
    static final Map<String, String> sessions = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        data = Paths.get(args[0]).toAbsolutePath();
        records = Paths.get(args.length > 3 ? args[3] : System.getProperty("java.io.tmpdir"));
        Files.createDirectories(records);
        server = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(data.resolve("server.xml").toFile()).getDocumentElement();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            ks.load(in, args[2].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", StandInServer::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("stand-in server ready on 127.0.0.1:80 and :443, data " + data);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            System.out.println(ex.getRequestMethod() + " " + host + path);
            if (host.equals("metrics.example") && path.equals("/s1/piwik.php")) {
                record("piwik.log", ex.getRequestURI().getRawQuery());
                send(ex, 200, "text/plain", new byte[0], null);
            } else if (host.equals("push.example") && path.startsWith("/s1/services.php/api/pushStoreTokenAndroid")) {
                Map<String, String> form = form(ex);
                if (path.endsWith("/pushStoreTokenAndroid")) {
                    record("push.log", "register aid=" + form.get("aid") + " token=" + form.get("token"));
                } else if (path.endsWith("/pushStoreTokenAndroid/unregister")) {
                    record("push.log", "unregister regId=" + form.get("regId"));
                } else {
                    send(ex, 404, "text/plain", new byte[0], null);
                    return;
                }
                send(ex, 200, "text/plain", new byte[0], null);
            } else if (host.equals(STUDIO) && path.startsWith("/s1/")) {
                studio(ex, path.substring(4));
            } else {
                send(ex, 404, "text/plain", new byte[0], null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0], null);
        } finally {
            ex.close();
        }
    }

    static void studio(HttpExchange ex, String path) throws Exception {
        Matcher m;
        if ((m = Pattern.compile("services\\.php/api/getCatalogsList/app/([^/]+)/dev/[^/]+/ver/[^/]+").matcher(path)).matches()) {
            // the public list: every catalog not reserved for someone
            xml(ex, catalogsList(app(m.group(1)), c -> c.getAttribute("reservedfor").isEmpty()), null);
        } else if ((m = Pattern.compile("services\\.php/api/getCatalogsListLoggedUser/dev/[^/]+/ver/[^/]+").matcher(path)).matches()) {
            // the publisher's preview list: all the catalogs of the publisher's app
            String session = sessions.getOrDefault(cookie(ex, "symfony"), "");
            if (!session.startsWith("publisher:")) {
                send(ex, 403, "text/plain", new byte[0], null);
                return;
            }
            xml(ex, catalogsList(app(session.split(":")[1]), c -> true), null);
        } else if (path.equals("users/makeLogin")) {
            Map<String, String> form = form(ex);
            Element publisher = login("publisher", null, form.get("username"), form.get("password"));
            if (publisher == null) {
                xml(ex, "<response>no</response>", null);
            } else {
                String app = ((Element) publisher.getParentNode()).getAttribute("id");
                xml(ex, "<response>yes</response>", newSession("publisher:" + app + ":" + form.get("username")));
            }
        } else if (path.equals("users/loginFromDeviceForUsersDevice")) {
            Map<String, String> form = form(ex);
            String user = form.get("username");
            if (login("user", form.get("aid"), user, form.get("password")) == null) {
                xml(ex, "<response>no</response>", null);
            } else {
                // the public catalogs and the ones reserved for this user
                String list = catalogsList(app(form.get("aid")), c -> c.getAttribute("reservedfor").isEmpty()
                        || names(c.getAttribute("reservedfor")).contains(user));
                xml(ex, list, newSession("user:" + form.get("aid") + ":" + user));
            }
        } else if (path.equals("services.php/api/checkCatalogPasswordXML")) {
            checkCatalogPassword(ex, form(ex));
        } else if (path.equals("services.php/appleservices/checkPurchaseWithCidAndroid")) {
            form(ex);
            xml(ex, "<response>false</response>", null);
        } else if (path.startsWith("thumbs/") || path.startsWith("common/") || path.startsWith("catalogs/")) {
            files(ex, path);
        } else {
            send(ex, 404, "text/plain", new byte[0], null);
        }
    }

    /** A catalog's PIN (cid, pwd) or its users list (cid, username, password of the device user). */
    static void checkCatalogPassword(HttpExchange ex, Map<String, String> form) throws Exception {
        Element catalog = catalog(form.get("cid"));
        String no = XML_DECL + "<response>no</response>";
        if (catalog == null) {
            xml(ex, no, null);
        } else if (form.containsKey("pwd")) {
            if (catalog.getAttribute("pin").isEmpty() || !catalog.getAttribute("pin").equals(form.get("pwd"))) {
                xml(ex, no, null);
            } else {
                String code = catalog.getAttribute("code");
                xml(ex, catalogsList((Element) catalog.getParentNode(), c -> c.getAttribute("code").equals(code)),
                        grant(code));
            }
        } else {
            String user = form.get("username");
            String app = ((Element) catalog.getParentNode()).getAttribute("id");
            if (!names(catalog.getAttribute("users")).contains(user)
                    || login("user", app, user, form.get("password")) == null) {
                xml(ex, no, null);
            } else {
                xml(ex, XML_DECL + "<response>yes</response>", grant(catalog.getAttribute("code")));
            }
        }
    }

    /** Serves data/<path>, or for "<folder>.zip" the folder data/<folder> zipped. */
    static void files(HttpExchange ex, String path) throws Exception {
        Path file = data.resolve(path).normalize();
        if (!file.startsWith(data) || path.contains("..")) {
            send(ex, 404, "text/plain", new byte[0], null);
            return;
        }
        if (path.startsWith("catalogs/")) {
            Element catalog = catalog(path.split("/")[1]);
            if (catalog == null) {
                send(ex, 404, "text/plain", new byte[0], null);
                return;
            }
            if (!allowed(ex, catalog)) {
                send(ex, 403, "text/plain", new byte[0], null);
                return;
            }
        }
        Path folder = Paths.get(file.toString().replaceFirst("\\.zip$", ""));
        if (Files.isRegularFile(file)) {
            String type = path.endsWith(".xml") ? "text/xml; charset=UTF-8"
                    : path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
            send(ex, 200, type, Files.readAllBytes(file), null);
        } else if (path.endsWith(".zip") && Files.isDirectory(folder)) {
            send(ex, 200, "application/zip", zip(folder), null);
        } else {
            send(ex, 404, "text/plain", new byte[0], null);
        }
    }

    /** A PIN or users-list catalog needs a ctasroac cookie that opened it; a reserved one a login of its user or the publisher. */
    static boolean allowed(HttpExchange ex, Element catalog) {
        String code = catalog.getAttribute("code");
        if (!catalog.getAttribute("pin").isEmpty() || !catalog.getAttribute("users").isEmpty()) {
            if (!grants.getOrDefault(cookie(ex, "ctasroac"), Set.of()).contains(code)) {
                return false;
            }
        }
        if (!catalog.getAttribute("reservedfor").isEmpty()) {
            String[] session = sessions.getOrDefault(cookie(ex, "symfony"), "::").split(":");
            String app = ((Element) catalog.getParentNode()).getAttribute("id");
            return session.length == 3 && session[1].equals(app)
                    && (session[0].equals("publisher") || names(catalog.getAttribute("reservedfor")).contains(session[2]));
        }
        return true;
    }

    /** The list format DownloadHelper.getCatalogs reads. */
    static String catalogsList(Element app, java.util.function.Predicate<Element> shown) {
        StringBuilder sb = new StringBuilder(XML_DECL).append("\n<catalogs>\n<categories>\n");
        if (app == null) {
            return sb.append("</categories>\n</catalogs>\n").toString();
        }
        for (Element c : children(app, "category")) {
            sb.append("<category id=\"").append(c.getAttribute("id")).append("\" name=\"")
                    .append(esc(c.getAttribute("name"))).append("\"/>\n");
        }
        sb.append("</categories>\n");
        for (Element c : children(app, "catalog")) {
            if (!shown.test(c)) {
                continue;
            }
            String code = c.getAttribute("code");
            sb.append("<catalog code=\"").append(code).append("\" name=\"").append(esc(c.getAttribute("name")))
                    .append("\" version=\"").append(c.getAttribute("version"))
                    .append("\" categories=\"").append(c.getAttribute("categories"))
                    .append("\" protected=\"").append(c.getAttribute("pin").isEmpty() ? 0 : 1)
                    .append("\" userslist=\"").append(c.getAttribute("users").isEmpty() ? 0 : 1).append("\">\n")
                    .append("<structure>").append(BASE).append("catalogs/").append(code).append("/catalog.xml</structure>\n")
                    .append("<thumb>").append(BASE).append("thumbs/").append(code).append(".png</thumb>\n");
            for (Element p : children(c, "price")) {
                sb.append("<price code=\"").append(p.getAttribute("code")).append("\">")
                        .append(p.getTextContent()).append("</price>\n");
            }
            sb.append("</catalog>\n");
        }
        return sb.append("</catalogs>\n").toString();
    }

    static Element app(String id) {
        for (Element a : children(server, "app")) {
            if (a.getAttribute("id").equals(id)) {
                return a;
            }
        }
        return null;
    }

    static Element catalog(String code) {
        for (Element a : children(server, "app")) {
            for (Element c : children(a, "catalog")) {
                if (c.getAttribute("code").equals(code)) {
                    return c;
                }
            }
        }
        return null;
    }

    /** The user or publisher element with this name and password (in app appId, or any app if null). */
    static Element login(String kind, String appId, String name, String password) {
        for (Element a : children(server, "app")) {
            if (appId != null && !a.getAttribute("id").equals(appId)) {
                continue;
            }
            for (Element u : children(a, kind)) {
                if (u.getAttribute("username").equals(name) && u.getAttribute("password").equals(password)) {
                    return u;
                }
            }
        }
        return null;
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getParentNode() == parent) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    static Set<String> names(String commaList) {
        return new HashSet<>(Arrays.asList(commaList.split(",")));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    static String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    /** The Set-Cookie value in the shape the app's code splits: name=value; path; domain. */
    static String setCookie(String name, String value) {
        return name + "=" + value + "; path=/; domain=" + STUDIO;
    }

    static String grant(String code) {
        String t = token();
        grants.put(t, Set.of(code));
        return setCookie("ctasroac", t);
    }

    static String newSession(String who) {
        String t = token();
        sessions.put(t, who);
        return setCookie("symfony", t);
    }

    static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] nv = pair.trim().split("=", 2);
                if (nv.length == 2 && nv[0].equals(name)) {
                    return nv[1];
                }
            }
        }
        return "";
    }

    /** The request's form fields, multipart/form-data or application/x-www-form-urlencoded. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/form-data") && b.find()) {
            for (String part : body.split("--" + Pattern.quote(b.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (split > 0 && n.find() && n.start() < split) {
                    form.put(n.group(1), part.substring(split + 4).replaceFirst("\r\n$", ""));
                }
            }
        } else {
            for (String pair : body.split("&")) {
                String[] nv = pair.split("=", 2);
                if (nv.length == 2) {
                    form.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
                }
            }
        }
        return form;
    }

    /** The folder zipped, each directory entry before what it holds (FSUtils.unzip needs that). */
    static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder)) {
            for (Path p : (Iterable<Path>) walk.sorted()::iterator) {
                if (p.equals(folder)) {
                    continue;
                }
                String name = folder.relativize(p).toString().replace('\\', '/');
                if (Files.isDirectory(p)) {
                    zip.putNextEntry(new ZipEntry(name + "/"));
                } else {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(Files.readAllBytes(p));
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static synchronized void record(String file, String line) throws IOException {
        Files.write(records.resolve(file), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static void xml(HttpExchange ex, String body, String cookie) throws IOException {
        send(ex, 200, "text/xml; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8), cookie);
    }

    static void send(HttpExchange ex, int status, String type, byte[] body, String cookie) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", cookie);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}

/*
 * McbaServer - a stand-in for the back end of the MCBA Android app (com.pelrefen.mcba.base),
 * which this project does not have:
 *   - the business's web site: the www/ files the app downloads (sitemap, index page, config,
 *     css, templates) and the shop page;
 *   - the site's PHP scripts: register.php, messaging.php, chatMessageInput.php, getList.php,
 *     getConversationMap.php, catchLog.php, catchQuery.php, recordAck.php, chatMessageTest.php;
 *   - the master server (proxy), master.php, that gives the app its business's settings.
 * Requests are routed by the file name at the end of the URL path, whatever directories come
 * before it, so every URL the app builds reaches it. State lives in memory, one set per instance.
 * The business comes from business.properties and the site from site/, both in the data folder.
 *
 * Run (JDK 17 only, from the project folder; data folder defaults to stubs/server):
 *   java stubs/server/McbaServer.java [port, default 80] [data folder]
 * The app's fixed host names resolve to this machine with -Djdk.net.hosts.file=stubs/server/hosts.
 * From tests in the same JVM (system property mcba.server.dir may set the data folder):
 *   McbaServer server = McbaServer.start(0);  server.port();  server.stop();
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.regex.*;
import java.util.stream.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class McbaServer {

    public static final String DIR_PROPERTY = "mcba.server.dir";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Path dir;
    private final Path site;

    // the business, from business.properties
    private final String mcbaId, mcbaDir, shopDir, gcmProject, gcmApiKey, expertEmail;
    private final Map<String, Integer> seedRewards = new LinkedHashMap<>(); // lower-case email -> points

    // state; users and chat messages are rows (column -> value) so catchQuery can reach them
    private final List<Map<String, String>> users = new ArrayList<>();
    private final List<Map<String, String>> messages = new ArrayList<>();
    private final List<Conversation> conversations = new ArrayList<>();
    private int nextUserId = 1, nextConversationId = 1;

    private static final class Conversation {
        final int id;
        final String user, admin;
        int adminUnread, userUnread;
        Conversation(int id, String user, String admin) { this.id = id; this.user = user; this.admin = admin; }
    }

    private record Reply(int status, String type, byte[] body) {}

    /** JSON text already written; obj() and arr() insert it as is. */
    private record Json(String text) {
        @Override public String toString() { return text; }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        if (args.length > 1) System.setProperty(DIR_PROPERTY, args[1]);
        McbaServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            System.out.println("McbaServer stopped");
        }));
        System.out.println("McbaServer listening on port " + server.port() + ", data in " + server.dir);
    }

    /** Starts a server with its own state on port (0 = any free port), reading the data folder. */
    public static McbaServer start(int port) {
        try {
            McbaServer server = new McbaServer(port, Path.of(System.getProperty(DIR_PROPERTY, "stubs/server")));
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private McbaServer(int port, Path dataDir) throws IOException {
        dir = dataDir.toAbsolutePath().normalize();
        site = dir.resolve("site");
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(dir.resolve("business.properties"))) {
            p.load(in);
        }
        mcbaId = required(p, "mcba_id");
        expertEmail = required(p, "expert_email");
        mcbaDir = p.getProperty("mcba_dir", "").trim();
        shopDir = p.getProperty("shop_dir", "").trim();
        gcmProject = p.getProperty("gcm_project", "").trim();
        gcmApiKey = p.getProperty("gcm_api_key", "").trim();
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("rewards.")) {
                seedRewards.put(key.substring(8).toLowerCase(), Integer.parseInt(p.getProperty(key).trim()));
            }
        }
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    private static String required(Properties p, String key) {
        String value = p.getProperty(key, "").trim();
        if (value.isEmpty()) throw new IllegalArgumentException("business.properties lacks " + key);
        return value;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> fields = new LinkedHashMap<>();
            readForm(ex.getRequestURI().getRawQuery(), fields);
            readForm(new String(ex.getRequestBody().readAllBytes(), UTF_8), fields);
            String host = ex.getRequestHeaders().getFirst("Host");
            Reply reply;
            synchronized (this) {
                reply = route(path, fields, host != null ? host : "localhost:" + port());
            }
            int www = path.indexOf("www/");
            String shown = www >= 0 ? path.substring(www) : path.substring(path.lastIndexOf('/') + 1);
            System.out.println(ex.getRequestMethod() + " " + (shown.isEmpty() ? path : shown) + " "
                    + fields + " -> " + reply.status());
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            ex.getResponseBody().write(reply.body());
        } catch (Exception e) {
            System.out.println("error handling " + ex.getRequestURI() + ": " + e);
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException alreadySent) { // nothing more can be said to the client
            }
        } finally {
            ex.close();
        }
    }

    /** Adds the fields of an application/x-www-form-urlencoded text (a later value replaces an earlier one). */
    private static void readForm(String text, Map<String, String> fields) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
            if (!name.isEmpty()) {
                fields.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
    }

    /** A field's value; missing, "" and "null" all read as "". */
    private static String v(Map<String, String> fields, String name) {
        String value = fields.get(name);
        return value == null || value.equals("null") ? "" : value;
    }

    private Reply route(String path, Map<String, String> f, String host) throws IOException {
        if (path.contains("www/")) return site(path.substring(path.indexOf("www/") + 4));
        if (path.endsWith("/shop/")) return file("shop/index.html");
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "master.php": return master(f, host);
            case "register.php": return register(f);
            case "messaging.php": return messaging(f);
            case "chatMessageInput.php": return chatMessageInput(f);
            case "getList.php": return getList(f);
            case "getConversationMap.php": return conversationMap();
            case "catchLog.php": return catchLog(f);
            case "catchQuery.php": return catchQuery(f);
            case "recordAck.php":
            case "chatMessageTest.php": return keep(f);
            default: return notFound(path);
        }
    }

    // ---------------------------------------------------------------- site

    private Reply site(String rel) throws IOException {
        if (rel.equals("sitemap.php")) {
            try (Stream<Path> files = Files.walk(site)) {
                List<Json> map = files.filter(Files::isRegularFile)
                        .map(p -> site.relativize(p).toString().replace('\\', '/'))
                        .filter(r -> !r.startsWith("shop/"))
                        .map(r -> r.equals("index.html") ? "index.php" : r)
                        .sorted().map(r -> new Json(q(r))).collect(Collectors.toList());
                return json(obj("map", arr(map)));
            }
        }
        if (rel.endsWith("index.php")) { // the app fetches index.php?mobile=true and keeps it as index.html
            rel = rel.substring(0, rel.length() - "php".length()) + "html";
        }
        return file(rel);
    }

    private Reply file(String rel) throws IOException {
        Path p = site.resolve(rel).normalize();
        if (Arrays.asList(rel.split("/")).contains("..") || !p.startsWith(site)) return notFound(rel);
        if (Files.isDirectory(p)) p = p.resolve("index.html");
        if (!Files.isRegularFile(p)) return notFound(rel);
        return new Reply(200, contentType(p.getFileName().toString()), Files.readAllBytes(p));
    }

    private static final Map<String, String> TYPES = Map.of("html", "text/html; charset=utf-8",
            "css", "text/css; charset=utf-8", "js", "application/javascript; charset=utf-8",
            "json", "application/json; charset=utf-8", "png", "image/png", "jpg", "image/jpeg", "svg", "image/svg+xml");

    private static String contentType(String name) {
        return TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(), "application/octet-stream");
    }

    // ---------------------------------------------------------------- master server

    private Reply master(Map<String, String> f, String host) {
        String action = v(f, "action");
        if (!action.equals("settings") && !action.equals("user")) return result("error");
        if (!v(f, "mcba_id").trim().equals(mcbaId)) return result("failed");
        if (action.equals("settings")) {
            String base = "http://" + host + "/";
            return json(obj("result", "success", "url", base + mcbaDir, "gcm_project", gcmProject,
                    "gcm_api_key", gcmApiKey, "base_url", base, "mcba_dir", mcbaDir, "shop_dir", shopDir));
        }
        return result("success");
    }

    // ---------------------------------------------------------------- business scripts

    private Reply register(Map<String, String> f) {
        String email = v(f, "email");
        switch (v(f, "action")) {
            case "login": {
                if (email.isEmpty()) return result("error");
                Map<String, String> user = userBy("email", email);
                if (user == null) {
                    user = row("ID", String.valueOf(nextUserId++), "email", email, "pushid", "", "device", "",
                            "first_name", "", "last_name", "", "password", "", "uid", "",
                            "rewards", String.valueOf(seedRewards.getOrDefault(email.toLowerCase(), 0)));
                    users.add(user);
                }
                for (String column : new String[] {"pushid", "device", "first_name", "last_name", "password", "uid"}) {
                    if (!v(f, column).isEmpty()) user.put(column, v(f, column));
                }
                return result("success");
            }
            case "get_rewards": {
                Map<String, String> user = email.isEmpty() ? null : userBy("email", email);
                return user == null ? result("error") : json(obj("result", "success", "rewards", user.get("rewards")));
            }
            default:
                return result("error");
        }
    }

    private Reply messaging(Map<String, String> f) {
        if (!v(f, "messaging").equals("get_admin_token")) return result("error");
        Map<String, String> expert = userBy("email", expertEmail);
        if (expert == null) return result("failed");
        return json(obj("result", "success", "token", expert.get("pushid"), "email", expert.get("email"),
                "ID", expert.get("ID"), "first_name", expert.get("first_name"), "last_name", expert.get("last_name")));
    }

    private Reply chatMessageInput(Map<String, String> f) {
        String token = v(f, "sender_token");
        Map<String, String> sender = token.isEmpty() ? null : userBy("pushid", token);
        if (sender == null) return result("error");
        boolean fromExpert = isExpert(sender.get("email"));
        String id = v(f, "conversation_id");
        Conversation c;
        if (!id.isEmpty()) {
            c = conversation(id);
        } else if (!fromExpert) {
            c = conversationOf(sender.get("email"), expertEmail, true);
        } else { // the expert starting a chat: the recipient token names the user
            String recipient = v(f, "recipient");
            Map<String, String> to = recipient.isEmpty() ? null : userBy("pushid", recipient);
            c = to == null || isExpert(to.get("email")) ? null : conversationOf(to.get("email"), expertEmail, true);
        }
        if (c == null) return result("error");
        messages.add(row("conversation_id", String.valueOf(c.id), "author", sender.get("email"),
                "message", v(f, "message"), "time", v(f, "date"), "sender_id", sender.get("ID")));
        if (fromExpert) {
            c.userUnread++; // the other side has one more to read
        } else {
            c.adminUnread++;
        }
        return json(obj("result", "success", "conversation_id", String.valueOf(c.id)));
    }

    private Reply getList(Map<String, String> f) {
        String type = v(f, "list_type");
        List<Json> list = new ArrayList<>();
        if (type.equals("conversation_list")) {
            for (Conversation c : conversations) {
                list.add(obj("conversation_id", String.valueOf(c.id), "admin", c.admin, "user", c.user,
                        "admin_unread_messages", c.adminUnread, "user_unread_messages", c.userUnread));
            }
        } else if (type.equals("message_list")) {
            String id = v(f, "conversation_id");
            String admin = v(f, "admin_email").isEmpty() ? expertEmail : v(f, "admin_email");
            Conversation c = !id.isEmpty() ? conversation(id) : conversationOf(v(f, "user_email"), admin, false);
            for (Map<String, String> m : messages) {
                if (c != null && m.get("conversation_id").equals(String.valueOf(c.id))) {
                    // the app's chat list reads an empty author as the expert's own message
                    String author = isExpert(m.get("author")) ? "" : m.get("author");
                    list.add(obj("conversation_id", m.get("conversation_id"), "author", author,
                            "message", m.get("message"), "time", m.get("time"), "sender_id", m.get("sender_id")));
                }
            }
        } else {
            return result("error");
        }
        return json(obj("type", type, "list", arr(list)));
    }

    private Reply conversationMap() {
        List<Json> names = new ArrayList<>();
        for (Map<String, String> u : users) {
            names.add(obj("email", u.get("email"), "first_name", u.get("first_name"), "last_name", u.get("last_name")));
        }
        return json(obj("display_names", arr(names)));
    }

    private Reply catchLog(Map<String, String> f) {
        String line = "[" + v(f, "class_method") + "] " + v(f, "message");
        System.out.println("LOG " + line);
        return result("success");
    }

    private Reply keep(Map<String, String> f) {
        List<Object> pairs = new ArrayList<>();
        f.forEach((name, value) -> pairs.addAll(List.of(name, value)));
        return json(obj("result", "success", "received", obj(pairs.toArray())));
    }

    // ---------------------------------------------------------------- catchQuery

    private static final Pattern CONDITION =
            Pattern.compile("\\s*(?:(?i:and)\\s+)?(\\w+)\\s*=\\s*'((?:[^'\\\\]|''|\\\\.)*)'\\s*");

    private Reply catchQuery(Map<String, String> f) {
        Map<String, String> query;
        Predicate<Map<String, String>> match;
        try {
            query = parseFlatObject(v(f, "query"));
            match = conditions(query.get("conditions"));
        } catch (RuntimeException e) {
            return result("error");
        }
        String table = query.getOrDefault("table", "");
        List<Map<String, String>> rows = table.equals("wp_mcba_users") ? users
                : table.equals("wp_mcba_chat_messages") ? messages : null;
        String action = query.getOrDefault("action", "");
        if (rows == null) return result("error");
        if (action.equals("select")) {
            String column = query.getOrDefault("rows", "").trim();
            String value = rows.stream().filter(match).findFirst().map(r -> r.get(column)).orElse(null);
            return json(obj("response", value));
        }
        if (action.equals("delete")) {
            int before = rows.size();
            rows.removeIf(match);
            return json(obj("response", before - rows.size()));
        }
        return result("error");
    }

    /** "col='value' AND col2='x'" ('' or \' inside the quotes is one quote); none matches every row. */
    private static Predicate<Map<String, String>> conditions(String text) {
        Map<String, String> wanted = new LinkedHashMap<>();
        if (text != null) {
            Matcher m = CONDITION.matcher(text);
            for (int at = 0; at < text.length() && !text.substring(at).isBlank(); at = m.end()) {
                if (!m.region(at, text.length()).lookingAt()) {
                    throw new IllegalArgumentException("bad conditions: " + text);
                }
                StringBuilder value = new StringBuilder();
                String raw = m.group(2);
                for (int i = 0; i < raw.length(); i++) {
                    char c = raw.charAt(i);
                    if (c == '\\' || c == '\'') { // an escape: keep the next character
                        i++;
                        c = raw.charAt(i);
                    }
                    value.append(c);
                }
                wanted.put(m.group(1), value.toString());
            }
        }
        return row -> wanted.entrySet().stream().allMatch(w -> w.getValue().equals(row.get(w.getKey())));
    }

    // ---------------------------------------------------------------- state helpers

    private Map<String, String> userBy(String column, String value) {
        for (Map<String, String> u : users) {
            String have = u.get(column);
            if (column.equals("email") ? have.equalsIgnoreCase(value) : have.equals(value)) return u;
        }
        return null;
    }

    private boolean isExpert(String email) {
        return email != null && email.equalsIgnoreCase(expertEmail);
    }

    private Conversation conversation(String id) {
        for (Conversation c : conversations) {
            if (String.valueOf(c.id).equals(id.trim())) return c;
        }
        return null;
    }

    private Conversation conversationOf(String user, String admin, boolean open) {
        for (Conversation c : conversations) {
            if (c.user.equalsIgnoreCase(user) && c.admin.equalsIgnoreCase(admin)) return c;
        }
        if (!open || user.isEmpty()) return null;
        Conversation c = new Conversation(nextConversationId++, user, admin);
        conversations.add(c);
        return c;
    }

    private static Map<String, String> row(String... pairs) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) row.put(pairs[i], pairs[i + 1]);
        return row;
    }

    // ---------------------------------------------------------------- JSON

    private static Reply json(Json body) {
        return new Reply(200, "application/json; charset=utf-8", body.text().getBytes(UTF_8));
    }

    private static Reply result(String result) {
        return json(obj("result", result));
    }

    private static Reply notFound(String what) {
        return new Reply(404, "text/plain; charset=utf-8", ("not found: " + what + "\n").getBytes(UTF_8));
    }

    /** An object from name, value pairs; values are strings, numbers, null or Json. */
    private static Json obj(Object... pairs) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            b.append(i == 0 ? "" : ",").append(q((String) pairs[i])).append(':')
                    .append(value instanceof String ? q((String) value) : String.valueOf(value));
        }
        return new Json(b.append('}').toString());
    }

    private static Json arr(List<Json> items) {
        return new Json("[" + items.stream().map(Json::text).collect(Collectors.joining(",")) + "]");
    }

    /** A JSON string literal. */
    private static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    /** Parses a flat JSON object; string values are unescaped, other values are kept as their text. */
    static Map<String, String> parseFlatObject(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        int[] at = {0};
        expect(text, at, '{');
        if (peek(text, at) == '}') return out;
        while (true) {
            String name = string(text, at);
            expect(text, at, ':');
            if (peek(text, at) == '"') {
                out.put(name, string(text, at));
            } else {
                int start = at[0];
                while (at[0] < text.length() && ",}".indexOf(text.charAt(at[0])) < 0) {
                    at[0]++;
                }
                String literal = text.substring(start, at[0]).trim();
                out.put(name, literal.equals("null") ? null : literal);
            }
            if (peek(text, at) != ',') break;
            at[0]++;
        }
        expect(text, at, '}');
        return out;
    }

    private static char peek(String text, int[] at) {
        while (at[0] < text.length() && Character.isWhitespace(text.charAt(at[0]))) {
            at[0]++;
        }
        if (at[0] >= text.length()) {
            throw new IllegalArgumentException("JSON ends early: " + text);
        }
        return text.charAt(at[0]);
    }

    private static void expect(String text, int[] at, char c) {
        if (peek(text, at) != c) {
            throw new IllegalArgumentException("expected " + c + " at " + at[0] + ": " + text);
        }
        at[0]++;
    }

    private static String string(String text, int[] at) {
        expect(text, at, '"');
        StringBuilder b = new StringBuilder();
        for (char c = text.charAt(at[0]++); c != '"'; c = text.charAt(at[0]++)) {
            if (c == '\\') {
                c = text.charAt(at[0]++);
                int simple = "nrtbf".indexOf(c); // \" \\ \/ stand for the character itself
                if (simple >= 0) {
                    c = "\n\r\t\b\f".charAt(simple);
                } else if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(at[0], at[0] + 4), 16);
                    at[0] += 4;
                }
            }
            b.append(c);
        }
        return b.toString();
    }
}

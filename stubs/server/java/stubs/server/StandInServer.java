// Stand-in for the app's WordPress server (test support only). One HTTPS server answers for
// server.example, site.example, content-host.example and pages-host.example: the app's
// /wp-json/ endpoints, the uploaded files, and test-control paths under /stub/. All state is kept
// in memory and seeded from stubs/server/data/*.json; POST /stub/reset restores the seed.
// Usage: java -cp <test-classes> stubs.server.StandInServer [port=443] [parent-pid]
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static stubs.server.Json.obj;
import static stubs.server.Json.str;

@SuppressWarnings("unchecked")
public final class StandInServer {
    static final String WRONG_CODE = "کد وارد شده اشتباه است";
    static final List<String> USER_FIELDS = List.of("user_id", "username", "user_email", "user_nicename",
            "user_display_name", "user_role", "grade", "first_name", "last_name", "mobile");
    static final Set<String> ORDER_STATUSES = Set.of("pending", "processing", "on-hold", "completed",
            "cancelled", "refunded", "failed");
    static final Pattern ORDER = Pattern.compile("/wp-json/wc/v3/orders/(\\d+)(/notes)?");
    static final Pattern POST = Pattern.compile("/wp-json/wp/v2/posts/(\\d+)");
    static final Map<String, String> TYPES = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg",
            "gif", "image/gif", "pdf", "application/pdf", "mp4", "video/mp4");

    private final Path base;
    private final SecureRandom random = new SecureRandom();
    private Map<String, Object> general, version;
    private List<Map<String, Object>> posts, log;
    private Map<Long, Map<String, Object>> users, orders;
    private Map<Long, List<Object>> orderNotes;
    private Map<String, Long> tokens;                 // access token -> user id
    private Map<String, String> otps;                 // mobile -> pending login code
    private Map<String, List<Object>> outbox;         // mobile -> SMS messages
    private Map<String, int[]> failures;              // path prefix -> {status, remaining}
    private long nextUserId, nextNoteId;

    StandInServer(Path base) { this.base = base; }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        StandInServer s = new StandInServer(locateBase());
        s.reset();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(s.sslContext()));
        server.createContext("/", s::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("StandInServer listening on https://127.0.0.1:" + port + " (data: " + s.base.resolve("data") + ")");
        if (args.length > 1) { // exit together with the process that started us
            ProcessHandle.of(Long.parseLong(args[1])).ifPresentOrElse(
                    p -> p.onExit().thenRun(() -> System.exit(0)), () -> System.exit(0));
        }
    }

    static Path locateBase() throws Exception {
        Path p = Paths.get(System.getProperty("standin.dir", "stubs/server")).toAbsolutePath();
        if (Files.isDirectory(p.resolve("data"))) return p;
        // fall back to <project>/stubs/server relative to target/test-classes
        Path classes = Paths.get(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return classes.getParent().getParent().resolve("stubs/server");
    }

    SSLContext sslContext() throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(base.resolve("standin-key.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- state

    synchronized void reset() throws Exception {
        Map<String, Object> settings = (Map<String, Object>) Json.parse(read("settings.json"));
        general = (Map<String, Object>) settings.get("general");
        version = (Map<String, Object>) settings.get("version");
        posts = (List<Map<String, Object>>) Json.parse(read("posts.json"));
        users = new LinkedHashMap<>();
        tokens = new LinkedHashMap<>();
        for (Object o : (List<Object>) settings.get("users")) {
            Map<String, Object> u = (Map<String, Object>) o;
            long id = Json.num(u.get("user_id"), 0);
            for (Object t : (List<Object>) u.remove("tokens")) tokens.put(str(t), id);
            users.put(id, u);
        }
        orders = new LinkedHashMap<>();
        for (Object o : (List<Object>) settings.get("orders")) orders.put(Json.num(((Map<String, Object>) o).get("id"), 0), (Map<String, Object>) o);
        nextUserId = users.keySet().stream().mapToLong(Long::longValue).max().orElse(100) + 1;
        orderNotes = new LinkedHashMap<>();
        otps = new LinkedHashMap<>();
        outbox = new LinkedHashMap<>();
        failures = new LinkedHashMap<>();
        log = new ArrayList<>();
        nextNoteId = 1;
    }

    private String read(String name) throws Exception {
        return Files.readString(base.resolve("data").resolve(name), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static final class Reply {
        final int status; final byte[] body; final String type; final Map<String, String> headers = new LinkedHashMap<>();
        Reply(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }
    }

    static Reply json(int status, Object v) {
        return new Reply(status, Json.write(v).getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    static Reply error(int status, String code, String message) {
        return json(status, obj("code", code, "message", message, "data", obj("status", status)));
    }

    void handle(HttpExchange ex) {
        Reply r;
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String bearer = auth == null ? null : auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
            synchronized (this) {
                r = null;
                if (!path.startsWith("/stub/")) {
                    if (log.size() < 2000) log.add(obj("method", method, "host", ex.getRequestHeaders().getFirst("Host"),
                            "path", path, "query", ex.getRequestURI().getRawQuery(), "authorization", auth, "body", body));
                    for (Map.Entry<String, int[]> f : failures.entrySet()) {
                        if (path.startsWith(f.getKey()) && f.getValue()[1] > 0) {
                            f.getValue()[1]--;
                            r = error(f.getValue()[0], "stub_failure", "Injected failure");
                            break;
                        }
                    }
                }
                if (r == null) r = route(method, path, q, body, bearer);
            }
            System.out.println(method + " " + ex.getRequestURI() + " -> " + r.status);
        } catch (Exception e) {
            e.printStackTrace();
            r = error(500, "stub_error", String.valueOf(e));
        }
        try {
            r.headers.forEach(ex.getResponseHeaders()::set);
            ex.getResponseHeaders().set("Content-Type", r.type);
            boolean noBody = r.body.length == 0 || ex.getRequestMethod().equalsIgnoreCase("HEAD");
            ex.sendResponseHeaders(r.status, noBody ? -1 : r.body.length);
            if (!noBody) try (OutputStream os = ex.getResponseBody()) { os.write(r.body); }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    Reply route(String method, String path, Map<String, String> q, String body, String bearer) throws Exception {
        if (path.startsWith("/stub/")) return control(method, path, q, Json.object(body));
        Map<String, Object> in = Json.object(body);
        switch (method + " " + path) {
            case "POST /wp-json/wp/v3/users/mobileregister": return sendOtp(in);
            case "POST /wp-json/wp/v3/users/mobilelogin": return login(in);
            case "POST /wp-json/wp/v3/users/getgrade": return setGrade(in);
            case "POST /wp-json/wp/v3/users/getuserfromtoken": return userFromToken(in);
            case "POST /wp-json/wp/v3/users/lostpassword": return lostPassword(in);
            case "PUT /wp-json/wp/v2/users/edit":
            case "POST /wp-json/wp/v2/users/edit": return editProfile(bearer, in);
            case "POST /wp-json/wp/v3/users/makevip": return makeVip(bearer, in);
            case "GET /wp-json/wp/v2/application/settings/general": return json(200, general);
            case "GET /wp-json/wp/v2/application/settings/version": return json(200, version);
            case "GET /wp-json/wp/v2/posts": return postList(q, bearer);
            default: break;
        }
        Matcher m = ORDER.matcher(path);
        if (m.matches()) return order(method, Long.parseLong(m.group(1)), m.group(2) != null, q, in);
        m = POST.matcher(path);
        if (m.matches() && method.equals("GET")) return postDetail(Long.parseLong(m.group(1)), bearer);
        if (path.startsWith("/wp-content/uploads/") && (method.equals("GET") || method.equals("HEAD"))) return file(path);
        return error(404, "rest_no_route", "No route was found matching the URL and request method.");
    }

    // ---------------------------------------------------------------- users

    static String digits(Object v) { // Persian/Arabic digits -> ASCII, trimmed
        String s = v == null ? "" : str(v).trim();
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + c - '\u06F0');
            else if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + c - '\u0660');
            sb.append(c);
        }
        return sb.toString();
    }

    String code(int len) {
        return String.valueOf((int) Math.pow(10, len - 1) + random.nextInt(9 * (int) Math.pow(10, len - 1)));
    }

    void sms(String mobile, String kind, String code, String text) {
        outbox.computeIfAbsent(mobile, k -> new ArrayList<>()).add(obj("kind", kind, "code", code, "text", text));
    }

    Map<String, Object> userView(Map<String, Object> u) {
        Map<String, Object> v = new LinkedHashMap<>();
        for (String f : USER_FIELDS) v.put(f, f.equals("user_id") ? (Object) Json.num(u.get(f), 0) : str(u.get(f)) == null ? "" : str(u.get(f)));
        return v;
    }

    Map<String, Object> userByName(String name) {
        for (Map<String, Object> u : users.values())
            if (name.equals(str(u.get("mobile"))) || name.equals(str(u.get("username")))) return u;
        return null;
    }

    Map<String, Object> userFor(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    String newToken(long userId) {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder("stk_");
        for (byte x : b) sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), userId);
        return sb.toString();
    }

    Map<String, Object> createUser(String mobile) {
        long id = nextUserId++;
        Map<String, Object> u = obj("user_id", id, "username", mobile, "user_email", mobile + "@site.example",
                "user_nicename", mobile, "user_display_name", mobile, "user_role", "subscriber", "grade", "",
                "first_name", "", "last_name", "", "mobile", mobile);
        users.put(id, u);
        return u;
    }

    static Reply forbidden() { return error(403, "jwt_auth_invalid_token", "Invalid or expired token."); }

    Reply sendOtp(Map<String, Object> in) {
        String mobile = digits(in.get("mobileNo"));
        if (!mobile.matches("\\+?\\d{6,15}")) return json(200, obj("code", "0", "message", "invalid mobile number"));
        String c = code(5);
        otps.put(mobile, c);
        sms(mobile, "otp", c, "کد ورود شما: " + c);
        return json(200, obj("code", "1"));
    }

    Reply login(Map<String, Object> in) {
        String mobile = digits(in.get("mobileNo")), otp = digits(in.get("otp"));
        String expected = otps.get(mobile);
        if (expected == null || !expected.equals(otp))
            return json(200, obj("success", false, "data", obj("msg", WRONG_CODE)));
        otps.remove(mobile); // single use
        Map<String, Object> u = userByName(mobile);
        if (u == null) u = createUser(mobile);
        Map<String, Object> data = userView(u);
        data.put("access_token", newToken(Json.num(u.get("user_id"), 0)));
        return json(200, obj("success", true, "data", data));
    }

    Reply setGrade(Map<String, Object> in) {
        Map<String, Object> u = users.get(Json.num(in.get("user_id"), -1));
        String grade = str(in.get("grade"));
        if (u == null) return json(200, obj("success", false, "message", "user not found"));
        u.put("grade", grade == null ? "" : grade);
        return json(200, obj("success", true, "user_id", u.get("user_id"), "grade", u.get("grade")));
    }

    Reply userFromToken(Map<String, Object> in) {
        Map<String, Object> u = userFor(str(in.get("user_token")));
        return u == null ? forbidden() : json(200, userView(u));
    }

    Reply lostPassword(Map<String, Object> in) {
        Map<String, Object> u = userByName(digits(in.get("username")));
        if (u == null) return error(404, "user_not_found", "User not found");
        String pass = code(6);
        u.put("password", pass);
        sms(str(u.get("mobile")), "password", pass, "رمز عبور جدید شما: " + pass);
        return json(200, obj("code", "1", "message", "Reset Password sms sent"));
    }

    Reply editProfile(String bearer, Map<String, Object> in) {
        Map<String, Object> u = userFor(bearer);
        if (u == null) return forbidden();
        for (String f : List.of("grade", "first_name", "last_name")) if (in.get(f) != null) u.put(f, str(in.get(f)));
        u.put("user_display_name", (str(u.get("first_name")) + " " + str(u.get("last_name"))).trim());
        Map<String, Object> v = userView(u), out = new LinkedHashMap<>();
        for (String f : List.of("user_nicename", "user_display_name", "grade", "first_name", "last_name")) out.put(f, v.get(f));
        return json(200, out);
    }

    Reply makeVip(String bearer, Map<String, Object> in) {
        Map<String, Object> u = userFor(bearer);
        if (u == null || Json.num(in.get("user_id"), -1) != Json.num(u.get("user_id"), -2)) return forbidden();
        u.put("user_role", "vip");
        return json(200, obj("user_role", "vip"));
    }

    // ---------------------------------------------------------------- orders (WooCommerce)

    Reply order(String method, long id, boolean notes, Map<String, String> q, Map<String, Object> in) {
        // Only the consumer_key and consumer_secret query parameters are checked here, whereas
        // WooCommerce also accepts the same key and secret through HTTP Basic authentication; a
        // request that uses only the header gets 401.
        if (!str(general.get("ConsumerKey")).equals(q.get("consumer_key")) || !str(general.get("ConsumerSecret")).equals(q.get("consumer_secret")))
            return error(401, "woocommerce_rest_cannot_view", "Sorry, you cannot list resources.");
        Map<String, Object> o = orders.get(id);
        if (o == null) return error(404, "woocommerce_rest_shop_order_invalid_id", "Invalid ID.");
        List<Object> ns = orderNotes.computeIfAbsent(id, k -> new ArrayList<>());
        if (notes) {
            if (method.equals("GET")) return json(200, ns);
            if (!method.equals("POST")) return error(404, "rest_no_route", "No route was found matching the URL and request method.");
            // A note here carries only id, note and customer_note, whereas a WooCommerce order
            // note also has its author and creation dates.
            Map<String, Object> n = obj("id", nextNoteId++, "note", str(in.get("note")), "customer_note", Json.bool(in.get("customer_note")));
            ns.add(n);
            return json(201, n);
        }
        if (method.equals("GET")) return json(200, o);
        // WooCommerce also deletes an order on DELETE; here that method gets 404 rest_no_route.
        if (!Set.of("PUT", "POST", "PATCH").contains(method)) return error(404, "rest_no_route", "No route was found matching the URL and request method.");
        if (in.containsKey("status")) {
            String s = str(in.get("status"));
            if (!ORDER_STATUSES.contains(s)) return error(400, "rest_invalid_param", "Invalid parameter(s): status");
            o.put("status", s);
        }
        if (in.get("transaction_id") != null) o.put("transaction_id", str(in.get("transaction_id")));
        // WooCommerce answers an update with the whole order, but this gives back only the id and
        // the status.
        return json(200, obj("id", id, "status", o.get("status")));
    }

    // ---------------------------------------------------------------- posts and files

    Map<String, Object> postView(Map<String, Object> p, Map<String, Object> user, boolean withBearer) {
        boolean vipOnly = Json.bool(p.get("vip_only"));
        boolean vipUser = user != null && "vip".equals(str(user.get("user_role")));
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", p.get("id"));
        v.put("title", p.get("title"));
        v.put("content", p.get("content"));
        v.put("download_link", vipOnly && !vipUser ? null : p.get("download_link"));
        v.put("featured_media", p.get("featured_media"));
        v.put("product_id", Json.num(p.get("product_id"), 0));
        v.put("price", str(p.get("price")));
        v.put("video_link", p.get("video_link") == null ? "" : p.get("video_link"));
        v.put("isPurchased", withBearer ? (Object) (vipOnly && vipUser) : null);
        v.put("modified", Json.num(p.get("modified"), 0));
        v.put("date", p.get("date"));
        v.put("categories", p.get("categories"));
        return v;
    }

    Reply postList(Map<String, String> q, String bearer) {
        Map<String, Object> user = userFor(bearer);
        if (bearer != null && user == null) return forbidden();
        long page = Json.num(q.getOrDefault("page", "1"), 0), perPage = Json.num(q.getOrDefault("per_page", "10"), 0);
        if (page < 1) return error(400, "rest_invalid_param", "Invalid parameter(s): page");
        if (perPage < 1 || perPage > 100) return error(400, "rest_invalid_param", "Invalid parameter(s): per_page");
        List<Map<String, Object>> hits = new ArrayList<>();
        Set<Long> cats = null;
        if (q.containsKey("categories")) {
            cats = new HashSet<>();
            for (String c : q.get("categories").split(",")) if (!c.isBlank()) cats.add(Json.num(c, -1));
        }
        for (Map<String, Object> p : posts) {
            if (cats == null) { hits.add(p); continue; }
            for (Object c : (List<Object>) p.get("categories")) if (cats.contains(Json.num(c, -2))) { hits.add(p); break; }
        }
        Comparator<Map<String, Object>> byId = Comparator.comparingLong(p -> Json.num(p.get("id"), 0));
        // Only orderby=id changes the sort. Any other value sorts by date and then by id, where
        // WordPress sorts by the named field or rejects an unknown one with 400.
        Comparator<Map<String, Object>> cmp = "id".equals(q.get("orderby")) ? byId
                : Comparator.<Map<String, Object>, String>comparing(p -> str(p.get("date"))).thenComparing(byId);
        // Every order value other than asc, in any case, sorts descending. WordPress rejects
        // values other than asc and desc.
        hits.sort("asc".equalsIgnoreCase(q.getOrDefault("order", "desc")) ? cmp : cmp.reversed());
        List<Object> out = new ArrayList<>();
        // A page past the last one yields 200 and an empty list. For example, 12 hits with
        // per_page 10 and page 3 start at index 20, which is not below 12. WordPress answers such
        // a page with 400 rest_post_invalid_page_number.
        for (long k = (page - 1) * perPage; k < Math.min(hits.size(), page * perPage); k++)
            out.add(postView(hits.get((int) k), user, bearer != null));
        Reply r = json(200, out);
        r.headers.put("X-WP-Total", String.valueOf(hits.size()));
        r.headers.put("X-WP-TotalPages", String.valueOf((hits.size() + perPage - 1) / perPage));
        return r;
    }

    Reply postDetail(long id, String bearer) {
        Map<String, Object> user = userFor(bearer);
        if (bearer != null && user == null) return forbidden();
        for (Map<String, Object> p : posts)
            if (Json.num(p.get("id"), 0) == id) return json(200, postView(p, user, bearer != null));
        return error(404, "rest_post_invalid_id", "Invalid post ID.");
    }

    Reply file(String path) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        Path f = base.resolve("data").resolve(name);
        // Only the last path segment picks the file, so /wp-content/uploads/a/b/pic.png and
        // /wp-content/uploads/pic.png both serve data/pic.png. WordPress serves uploads by their
        // full path, and only the extensions listed in TYPES are served here.
        if (type == null || name.startsWith(".") || !Files.isRegularFile(f)) return error(404, "not_found", "File not found");
        return new Reply(200, Files.readAllBytes(f), type);
    }

    // ---------------------------------------------------------------- test control (/stub/...)

    Reply control(String method, String path, Map<String, String> q, Map<String, Object> in) throws Exception {
        switch (method + " " + path) {
            case "GET /stub/ping": return json(200, obj("ok", true));
            case "POST /stub/reset": reset(); return json(200, obj("ok", true));
            case "GET /stub/outbox": {
                String mobile = digits(q.get("mobile"));
                List<Object> msgs = outbox.getOrDefault(mobile, List.of());
                Object last = msgs.isEmpty() ? null : ((Map<String, Object>) msgs.get(msgs.size() - 1)).get("code");
                return json(200, obj("mobile", mobile, "messages", msgs, "last_code", last));
            }
            case "POST /stub/version": version.putAll(in); return json(200, version);
            case "POST /stub/settings": general.putAll(in); return json(200, general);
            case "GET /stub/user": {
                Map<String, Object> u = q.containsKey("id") ? users.get(Json.num(q.get("id"), -1))
                        : q.containsKey("token") ? userFor(q.get("token")) : userByName(digits(q.get("mobile")));
                return u == null ? error(404, "user_not_found", "User not found") : json(200, userView(u));
            }
            case "POST /stub/user": { // create (or update) a user by mobile; answers the user and a fresh token
                String mobile = digits(in.get("mobile"));
                if (mobile.isEmpty()) return error(400, "rest_invalid_param", "mobile required");
                Map<String, Object> u = userByName(mobile);
                if (u == null) u = createUser(mobile);
                for (String f : USER_FIELDS) if (!f.equals("user_id") && in.get(f) != null) u.put(f, str(in.get(f)));
                Map<String, Object> v = userView(u);
                v.put("access_token", newToken(Json.num(u.get("user_id"), 0)));
                return json(200, v);
            }
            case "POST /stub/token": {
                Map<String, Object> u = users.get(Json.num(in.get("user_id"), -1));
                return u == null ? error(404, "user_not_found", "User not found")
                        : json(200, obj("access_token", newToken(Json.num(u.get("user_id"), 0))));
            }
            case "GET /stub/order": {
                long id = Json.num(q.get("id"), -1);
                Map<String, Object> o = orders.get(id);
                if (o == null) return error(404, "not_found", "Unknown order");
                Map<String, Object> v = new LinkedHashMap<>(o);
                v.put("notes", orderNotes.getOrDefault(id, List.of()));
                return json(200, v);
            }
            case "POST /stub/order": {
                long id = Json.num(in.get("id"), -1);
                Map<String, Object> o = orders.computeIfAbsent(id, k -> obj("id", k, "status", "pending", "total", "0"));
                in.forEach((k, v) -> { if (!k.equals("id")) o.put(k, v); });
                return json(200, o);
            }
            case "POST /stub/fail": { // {"path": prefix, "status": 500, "times": 1}; status 0 clears
                String prefix = str(in.get("path"));
                int status = (int) Json.num(in.get("status"), 500);
                if (prefix == null) failures.clear();
                else if (status == 0) failures.remove(prefix);
                else failures.put(prefix, new int[]{status, (int) Json.num(in.get("times"), 1)});
                return json(200, obj("ok", true));
            }
            case "GET /stub/log": return json(200, log);
            default: return error(404, "stub_no_route", "Unknown control path " + method + " " + path);
        }
    }
}

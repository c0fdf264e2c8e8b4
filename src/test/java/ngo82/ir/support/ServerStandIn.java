package ngo82.ir.support;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test-side helper for the stand-in of the app's WordPress server (stubs/server, main class
 * stubs.server.StandInServer). The server runs in its own JVM on 127.0.0.1:443; the test JVM
 * reaches it through -Djdk.net.hosts.file=stubs/server/hosts and trusts it through
 * stubs/server/standin-trust.p12. Control calls go to https://server.example/stub/...
 */
public final class ServerStandIn {
    /**
     * Fixed, so every test JVM shares one server; start reuses whatever already answers here.
     */
    public static final int PORT = 443;

    // Seed data (stubs/server/data/settings.json and posts.json), restored by reset().
    public static final String SUBSCRIBER_ID = "101", SUBSCRIBER_MOBILE = "09120000101", SUBSCRIBER_TOKEN = "standin-token-101";
    public static final String VIP_ID = "102", VIP_MOBILE = "09120000102", VIP_TOKEN = "standin-token-102";
    public static final int POST_ORDINARY = 2001, POST_DOWNLOADABLE = 2002, POST_VIP_ONLY = 2003, POST_FILM = 2006;
    public static final int ORDER_PENDING = 501, ORDER_PENDING_2 = 502;
    public static final String CONSUMER_KEY = "ck_standin_0001", CONSUMER_SECRET = "cs_standin_0001";

    /**
     * Set only in the JVM that launched the server; null when an already running one was reused.
     */
    private static Process process;
    private static SSLSocketFactory sslFactory;

    private ServerStandIn() {
    }

    /** Starts the stand-in once per JVM (reuses a server already answering on 443). */
    public static synchronized void start() {
        // A server some other JVM started is only waited for, never stopped from here.
        if (portAnswers()) {
            waitForPing(20_000, null);
            return;
        }
        try {
            File log = new File("target/standin-server.log");
            log.getParentFile().mkdirs();
            // The same java binary as this JVM; output is appended to the log, so it keeps every
            // run.
            ProcessBuilder pb = new ProcessBuilder(
                    Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", serverClassPath(), "stubs.server.StandInServer", String.valueOf(PORT),
                    String.valueOf(ProcessHandle.current().pid()))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(log));
            process = pb.start();
            final Process p = process;
            // Stops the child when this JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy, "standin-server-stop"));
        } catch (IOException e) {
            throw new IllegalStateException("cannot launch the stand-in server", e);
        }
        // Fails early, with the exit code, if the child dies before it answers.
        waitForPing(20_000, process);
    }

    /** Puts the server's state back to the data files (users, tokens, orders, settings, outbox, log). */
    public static void reset() {
        // Every test calls this before it runs, so a test sees only its own requests and changes.
        post("/stub/reset", "{}");
    }

    /** Code of the last SMS sent to that mobile (login code or reset password), or null. */
    public static String lastSmsCode(String mobile) {
        // A null mobile is sent as an empty one; a missing or JSON-null last_code gives null.
        JsonElement code = obj(get("/stub/outbox?mobile=" + enc(mobile))).get("last_code");
        return code == null || code.isJsonNull() ? null : code.getAsString();
    }

    /** Sets what settings/version answers (version_id and force; the rest unchanged). */
    public static void setVersion(int versionId, boolean force) {
        JsonObject o = new JsonObject();
        o.addProperty("version_id", versionId);
        o.addProperty("force", force);
        post("/stub/version", o.toString());
    }

    /** Overrides one field of settings/general (e.g. "VipAmount", "help"). */
    public static void setSetting(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        post("/stub/settings", o.toString());
    }

    /** The user's fields (user_id, username, user_role, grade, first_name, ...), or null if unknown. */
    public static JsonObject user(String userId) {
        // Any failure gives null, not only an unknown id: a server that cannot be reached also
        // reads as "no such user".
        try {
            return obj(get("/stub/user?id=" + enc(userId)));
        } catch (IllegalStateException e) {
            return null;
        }
    }

    public static String userRole(String userId) {
        JsonObject u = user(userId);
        // A user without user_role throws rather than giving null.
        return u == null ? null : u.get("user_role").getAsString();
    }

    public static String userGrade(String userId) {
        JsonObject u = user(userId);
        return u == null ? null : u.get("grade").getAsString();
    }

    /** Id of the user with that mobile, or null if none. */
    public static String userIdForMobile(String mobile) {
        try {
            return obj(get("/stub/user?mobile=" + enc(mobile))).get("user_id").getAsString();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /** Creates (or updates) the user with that mobile; role/grade may be null. Returns the user id. */
    public static String createUser(String mobile, String role, String grade) {
        JsonObject o = new JsonObject();
        o.addProperty("mobile", mobile);
        if (role != null) o.addProperty("user_role", role);
        if (grade != null) o.addProperty("grade", grade);
        return obj(post("/stub/user", o.toString())).get("user_id").getAsString();
    }

    /** A new valid access token for that user. */
    public static String tokenFor(String userId) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", userId);
        return obj(post("/stub/token", o.toString())).get("access_token").getAsString();
    }

    /** Status of the order ("pending", "completed", "failed", ...), or null if unknown. */
    public static String orderStatus(int id) {
        try {
            return obj(get("/stub/order?id=" + id)).get("status").getAsString();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /** Creates or updates an order with that status. */
    public static void setOrder(int id, String status) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("status", status);
        post("/stub/order", o.toString());
    }

    /** The next {@code times} app requests whose path starts with pathPrefix answer HTTP {@code status}. */
    public static void failNext(String pathPrefix, int status, int times) {
        JsonObject o = new JsonObject();
        o.addProperty("path", pathPrefix);
        o.addProperty("status", status);
        o.addProperty("times", times);
        post("/stub/fail", o.toString());
    }

    /** App requests since the last reset, as "METHOD host path[?query]". */
    public static List<String> requestLog() {
        List<String> out = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(get("/stub/log")).getAsJsonArray()) {
            JsonObject r = e.getAsJsonObject();
            // A JSON-null query drops "?query", and a null host leaves two spaces: GET, null host,
            // path /x gives "GET  /x".
            String q = r.get("query").isJsonNull() ? "" : "?" + r.get("query").getAsString();
            String host = r.get("host").isJsonNull() ? "" : r.get("host").getAsString();
            out.add(r.get("method").getAsString() + " " + host + " " + r.get("path").getAsString() + q);
        }
        return out;
    }

    /** Full log entries (method, host, path, query, authorization, body). */
    public static JsonArray requestLogEntries() {
        return JsonParser.parseString(get("/stub/log")).getAsJsonArray();
    }

    // ------------------------------------------------------------------ plumbing

    public static String get(String path) {
        return request("GET", path, null);
    }

    public static String post(String path, String json) {
        return request("POST", path, json);
    }

    /** Sends a request to the stand-in; answers the body, throws IllegalStateException on HTTP >= 400. */
    public static String request(String method, String path, String json) {
        try {
            URL url = new URL("https://" + host() + path);
            // No proxy, so a proxy set for the system cannot take these loopback calls.
            HttpsURLConnection c = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
            // Set per connection, so the JVM-wide default factory that the app's own requests use
            // is left as it is.
            c.setSSLSocketFactory(sslFactory());
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            c.setRequestMethod(method);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            // A status of 400 or more reads the error stream, which can be null; readAll turns
            // that into "".
            String body = readAll(status >= 400 ? c.getErrorStream() : c.getInputStream());
            c.disconnect();
            // Callers that map IllegalStateException to null rely on this throw for every status
            // of 400 or more.
            if (status >= 400) throw new IllegalStateException(method + " " + path + " -> " + status + " " + body);
            return body;
        } catch (IOException e) {
            throw new IllegalStateException(method + " " + path + " failed", e);
        }
    }

    private static JsonObject obj(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static String enc(String s) {
        // URLEncoder turns a space into "+"; a null becomes "".
        return java.net.URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            is.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** server.example when the hosts file maps it to loopback; 127.0.0.1 (also in the cert) otherwise. */
    private static String host() {
        try {
            // Resolving only succeeds when the hosts file named by jdk.net.hosts.file maps the
            // name; any lookup error falls back to the address.
            if (InetAddress.getByName("server.example").isLoopbackAddress()) return "server.example";
        } catch (IOException ignored) {
            // not mapped: fall through
        }
        return "127.0.0.1";
    }

    /**
     * TLS that trusts the stand-in's certificate. It uses the JVM's default TLS provider: under
     * Robolectric that is Conscrypt (which sits in front of the JDK provider and breaks SunJSSE).
     */
    private static synchronized SSLSocketFactory sslFactory() {
        // Built once per JVM; synchronized so two first calls build only one.
        if (sslFactory != null) return sslFactory;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(standInDir().resolve("standin-trust.p12"))) {
                // This must be the password the .p12 file was written with.
                ks.load(in, "changeit".toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            // No key managers, so this side presents no client certificate.
            ctx.init(null, tmf.getTrustManagers(), null);
            sslFactory = ctx.getSocketFactory();
            return sslFactory;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the stand-in trust store", e);
        }
    }

    private static Path standInDir() {
        // Relative to the working directory; run from anywhere else, the project root is found
        // from the compiled classes instead.
        Path p = Paths.get("stubs/server").toAbsolutePath();
        if (Files.isDirectory(p)) return p;
        Path root = classesRoot();
        // For example /p/target/test-classes goes to /p/stubs/server.
        return root == null ? p : root.getParent().getParent().resolve("stubs/server");
    }

    /** target/test-classes (where stubs.server.* is compiled), found through the system class loader. */
    private static Path classesRoot() {
        try {
            URL u = ClassLoader.getSystemClassLoader().getResource("stubs/server/StandInServer.class");
            // A class inside a jar has no file path, so this gives null.
            if (u == null || !"file".equals(u.getProtocol())) return null;
            // From .../test-classes/stubs/server/StandInServer.class, three parents up is
            // test-classes.
            return Paths.get(u.toURI()).getParent().getParent().getParent();
        } catch (Exception e) {
            return null;
        }
    }

    /** The server needs only its own classes; fall back to the whole test class path. */
    private static String serverClassPath() {
        Path root = classesRoot();
        return root != null ? root.toString() : System.getProperty("java.class.path");
    }

    private static boolean portAnswers() {
        try (Socket s = new Socket()) {
            // Success only means something listens on the port, so waitForPing still needs a ping.
            s.connect(new InetSocketAddress("127.0.0.1", PORT), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void waitForPing(long millis, Process p) {
        long deadline = System.currentTimeMillis() + millis;
        Exception last = null;
        while (System.currentTimeMillis() < deadline) {
            // A child that has exited can never answer, so this stops at once instead of waiting
            // out the deadline.
            if (p != null && !p.isAlive()) {
                throw new IllegalStateException("stand-in server exited with " + p.exitValue()
                        + "; see target/standin-server.log");
            }
            try {
                if (portAnswers()) {
                    get("/stub/ping");
                    return;
                }
            } catch (Exception e) {
                // Kept as the cause of the final timeout; the ping fails while the server is still
                // starting.
                last = e;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and stops waiting, which ends in the timeout
                // failure.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Only a child this JVM launched is killed, so it does not keep holding the port.
        if (p != null) p.destroy();
        throw new IllegalStateException("stand-in server did not answer on 127.0.0.1:" + PORT + " within "
                + millis + " ms; see target/standin-server.log", last);
    }
}

/*
 * Stands in for the app's server, which can't be had: the sign-in service, the subscription price,
 * the admin endpoints and the licence check, on https://localhost:48443 (the app's string resources
 * point there). It keeps real state in memory (published price and revision, Play price, users who
 * signed in, access grants) and checks the bearer tokens it issued. Sign-in is a service it does
 * not rebuild: /v1/auth/start signs in the person it was started with (email and numeric subject)
 * and /v1/auth/token checks the PKCE verifier. The licence check /v1/access always refuses, and
 * Play purchases are never verified as active. TLS uses the self-signed stubs/standin.p12.
 * Run alone: java -cp target/test-classes standin.StandInServer EMAIL SUBJECT
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer {
    public static final int PORT = 48443;
    public static final String ADMIN = "admin@office.example";
    private static final char[] PASSWORD = "standin".toCharArray();

    private record Code(String challenge, String email, String subject) { }
    private record Reply(int status, String json, String location) { }

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>(); // token -> email
    private final Set<String> users = new LinkedHashSet<>();
    private final Set<String> granted = new LinkedHashSet<>();
    private String email, subject;
    private long revision, price, playPrice;

    /** Starts the server and makes this JVM's HTTPS connections trust its certificate. */
    public static StandInServer start(int port, String email, String subject) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin.p12")) { keys.load(in, PASSWORD); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return new StandInServer(port, tls, email, subject);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: StandInServer EMAIL SUBJECT (admin: " + ADMIN + ")");
            System.exit(2);
        }
        start(PORT, args[0], args[1]);
        System.out.println("stand-in server on https://localhost:" + PORT + ", signing in " + args[0]);
        Thread.currentThread().join();
    }

    private StandInServer(int port, SSLContext tls, String email, String subject) throws Exception {
        user(email, subject);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The person the next browser sign-in yields (as if another Google account were chosen). */
    public synchronized void user(String email, String subject) {
        this.email = email; this.subject = subject;
    }

    public void close() { server.stop(0); }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Reply reply;
            try {
                synchronized (this) {
                    reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                            exchange.getRequestURI().getRawQuery(),
                            auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null, body);
                }
            } catch (Exception bad) { reply = error(400); } // a missing or malformed value in the request
            exchange.getResponseHeaders().set("Connection", "close");
            if (reply.location != null) exchange.getResponseHeaders().set("Location", reply.location);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            byte[] raw = reply.json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply.status, raw.length == 0 ? -1 : raw.length);
            exchange.getResponseBody().write(raw);
        }
    }

    private Reply route(String method, String path, String query, String bearer, String body) throws Exception {
        boolean post = "POST".equals(method);
        String token = bearer == null ? null : tokens.get(bearer); // the signed-in email
        boolean admin = ADMIN.equalsIgnoreCase(token);
        switch (path) {
            case "/health":
                return ok("{\"google\":true}");
            case "/v1/auth/start": { // the app sends only ?challenge=…
                String code = secret(24);
                codes.put(code, new Code(query.substring(query.indexOf('=') + 1), email, subject));
                return new Reply(302, "", "com.alnonia.office://auth/callback?code=" + code);
            }
            case "/v1/auth/token": {
                Code code = codes.remove(field(body, "auth_code")); // used once, whatever follows
                if (code == null || !code.challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest
                        .getInstance("SHA-256").digest(field(body, "code_verifier").getBytes(StandardCharsets.US_ASCII))))) return error(400);
                String access = secret(32);
                tokens.put(access, code.email);
                users.add(code.email);
                return ok("{\"access_token\":\"" + access + "\",\"sub\":\"" + code.subject + "\",\"email\":" + quote(code.email) + "}");
            }
            case "/v1/price":
                if (post) {
                    if (!admin) return error(token == null ? 401 : 403);
                    long amount = amount(body, "amount_idr");
                    if (amount < 1) return error(400);
                    revision++; price = amount;
                }
                return ok("{\"revision\":" + revision + ",\"amount_idr\":" + (revision == 0 ? "null" : price) + "}");
            case "/v1/payments/play/status":
                return ok("{\"configured\":true}");
            case "/v1/payments/play/verify":
                return token == null ? error(401) : ok("{\"active\":false}");
            case "/v1/access":
                // The licence check stays in force: no grant, key or date passes it.
                return error(token == null ? 401 : 403);
        }
        if (!path.startsWith("/v1/admin/")) return error(404);
        if (!admin) return error(token == null ? 401 : 403);
        switch (path) {
            case "/v1/admin/users": {
                StringBuilder list = new StringBuilder();
                for (String user : users)
                    list.append(list.length() == 0 ? "" : ",").append("{\"email\":").append(quote(user))
                            .append(",\"access\":").append(granted.contains(user)).append('}');
                return ok("{\"users\":[" + list + "]}");
            }
            case "/v1/admin/play/price":
                if (post) {
                    long amount = amount(body, "amount_idr");
                    String previous = field(body, "previous_amount_idr");
                    if (amount < 1) return error(400);
                    // Compare and set: the admin must have seen the amount it replaces (none = 0).
                    if ((previous == null ? 0 : Long.parseLong(previous)) != playPrice) return error(409);
                    playPrice = amount;
                }
                return ok("{\"amount_idr\":" + playPrice + "}");
            case "/v1/admin/access": { // the app POSTs {"email":…,"access":bool}
                String user = field(body, "email");
                if ("true".equals(field(body, "access"))) granted.add(user); else granted.remove(user);
                return ok("{\"email\":" + quote(user) + ",\"access\":" + granted.contains(user) + "}");
            }
            default:
                return error(404);
        }
    }

    private static Reply ok(String json) { return new Reply(200, json, null); }

    private static Reply error(int status) { return new Reply(status, "{\"error\":" + status + "}", null); }

    private String secret(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    /** An amount in 1..1e9, or 0 when out of range. */
    private static long amount(String body, String key) {
        long amount = Long.parseLong(field(body, key));
        return amount < 1 || amount > 1_000_000_000L ? 0 : amount;
    }

    /** One flat value of the app's small JSON bodies; null when absent. */
    private static String field(String body, String key) {
        Matcher found = Pattern.compile("\"" + Pattern.quote(key) + "\":(?:\"([^\"]*)\"|([^,}]+))").matcher(body);
        return found.find() ? (found.group(1) != null ? found.group(1) : found.group(2)) : null;
    }

    private static String quote(String text) { return "\"" + text + "\""; }
}

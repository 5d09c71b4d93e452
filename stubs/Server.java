/*
 * Stand-in for the account service (https://brightdock.example/api/v1/), its VPN routes and the
 * update feed (https://updates.example/downloads/android/), which can't be had here. JDK only:
 *   java stubs/Server.java stubs/data.properties KEYSTORE.p12 UPDATE.apk
 * Serves HTTPS on port 443 with the keytool-made certificate, and on each route's port a plain TCP
 * listener that echoes lines once the first line is "AUTH <password>" of a connection it issued.
 * Users, plans, codes and routes come from the data file; sessions, CSRF tokens, devices,
 * redemptions, entitlement ids and traffic cycles change for real in memory.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
    static final String ORIGIN = "https://brightdock.example";
    static final Properties data = new Properties();
    static final SecureRandom random = new SecureRandom();
    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static final Set<String> routePasswords = Collections.synchronizedSet(new HashSet<>());
    static int entitlements;
    static Path apk;

    static final class Account {
        String id, email, password; Entitlement entitlement;
        final Set<String> redeemed = new HashSet<>(), devices = new HashSet<>();
    }
    static final class Entitlement { String id, plan, term, expires; long used, remaining; int cycle; }
    record Session(Account account, String csrf, String installation) {}
    static final class Failure extends Exception {
        final int status;
        Failure(int status, String code) { super(code); this.status = status; }
    }

    public static void main(String[] args) throws Exception {
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) { data.load(reader); }
        apk = Path.of(args[2]);
        for (String key : data.stringPropertyNames()) {
            if (!key.startsWith("user.")) continue;
            String[] fields = data.getProperty(key).split(",", -1);
            Account account = new Account();
            account.email = key.substring(5); account.password = fields[0]; account.id = fields[1];
            if (!fields[2].equals("none")) {
                account.entitlement = entitlement(fields[2], fields[4]);
                account.entitlement.used = Long.parseLong(fields[3]);
                account.entitlement.remaining -= account.entitlement.used;
            }
            accounts.put(account.email, account);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of(args[1]))) { keys.load(input, "changeit".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/api/v1/", Server::api);
        server.createContext("/downloads/android/", Server::downloads);
        server.start();
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("route.")) { int port = Integer.parseInt(data.getProperty(key).split(",")[1]); new Thread(() -> route(port)).start(); }
        }
        System.out.println("stand-in serving on 443");
    }

    static Entitlement entitlement(String plan, String term) {
        String[] fields = data.getProperty("plan." + plan).split(",");
        Entitlement entitlement = new Entitlement();
        entitlement.id = "ent_" + (++entitlements); entitlement.plan = plan; entitlement.term = term; entitlement.cycle = 1;
        entitlement.remaining = Long.parseLong(fields[1]);
        int months = Integer.parseInt(fields[2]);
        entitlement.expires = months == 0 ? null : ZonedDateTime.now(ZoneOffset.UTC).plusMonths(months).toLocalDate() + "T00:00:00Z";
        return entitlement;
    }

    // Request bodies are flat JSON objects; this reads one string, number or boolean field.
    static String field(String json, String name) {
        Matcher match = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        if (!match.find()) return null;
        return match.group(1) != null ? match.group(1).replaceAll("\\\\(.)", "$1") : match.group(2);
    }
    static String q(String value) { return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
    static String token(int bytes) { byte[] raw = new byte[bytes]; random.nextBytes(raw); return Base64.getUrlEncoder().withoutPadding().encodeToString(raw); }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    static synchronized void api(HttpExchange exchange) throws IOException {
        String reply;
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/v1/".length()), method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String cookie = "";
            for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String part : header.split(";")) if (part.trim().startsWith("dalradex_session=")) cookie = part.trim().substring(17);
            Session session = sessions.get(cookie);
            if (!method.equals("GET") && !ORIGIN.equals(exchange.getRequestHeaders().getFirst("Origin"))) throw new Failure(403, "forbidden");
            if (method.equals("POST") && path.equals("auth/login")) reply = login(exchange, body);
            else {
                if (session == null) throw new Failure(401, "unauthenticated");
                if (!method.equals("GET") && !session.csrf.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) throw new Failure(403, "csrf_failed");
                reply = call(method + " " + path, session, cookie, body);
            }
        } catch (Failure failure) {
            status = failure.status; reply = "{\"error\":{\"code\":" + q(failure.getMessage()) + "}}";
        }
        send(exchange, status, "application/json", reply.getBytes(StandardCharsets.UTF_8));
    }

    static String login(HttpExchange exchange, String body) throws Failure {
        String email = field(body, "email"), password = field(body, "password"), installation = field(body, "installation_id");
        if (email == null || password == null || installation == null) throw new Failure(400, "invalid_request");
        Account account = accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null || !account.password.equals(password)) throw new Failure(401, "invalid_credentials");
        String cookie = token(32), csrf = token(24);
        sessions.put(cookie, new Session(account, csrf, installation));
        exchange.getResponseHeaders().add("Set-Cookie", "dalradex_session=" + cookie + "; Path=/; Secure; HttpOnly; SameSite=Strict");
        return "{\"csrf\":" + q(csrf) + "}";
    }

    static String call(String call, Session session, String cookie, String body) throws Failure {
        Account account = session.account;
        Entitlement current = account.entitlement;
        switch (call) {
            case "GET auth/session": return "{\"csrf\":" + q(session.csrf) + "}";
            case "POST auth/logout": sessions.remove(cookie); return "{}";
            case "GET me": return me(account);
            case "POST me/devices/heartbeat":
                // Only the device that signed in may report for this session.
                if (!session.installation.equals(field(body, "installation_id"))) throw new Failure(400, "invalid_request");
                account.devices.add(session.installation + " " + field(body, "name"));
                return "{}";
            case "POST me/connections": {
                if (!session.installation.equals(field(body, "installation_id"))) throw new Failure(400, "invalid_request");
                if (current == null) throw new Failure(403, "vpn_not_ready");
                String region = field(body, "region");
                String route = "auto".equals(region) ? data.stringPropertyNames().stream().filter(key -> key.startsWith("route.")).sorted().findFirst().orElse(null) : "route." + region;
                if (route == null || data.getProperty(route) == null) throw new Failure(404, "region_unavailable");
                String[] fields = data.getProperty(route).split(",");
                String password = token(24);
                routePasswords.add(password);
                return "{\"host\":" + q(fields[0]) + ",\"port\":" + fields[1] + ",\"protocol\":" + q(fields[2]) + ",\"password\":" + q(password) + ",\"region\":" + q(route.substring(6)) + "}";
            }
            case "POST me/redemptions/preview": {
                String code = field(body, "code"), reward = code == null ? null : data.getProperty("code." + code);
                if (reward == null || reward.equals("disabled")) throw new Failure(404, "redemption_unavailable");
                return "{\"reward\":" + reward(reward) + ",\"current_entitlement\":" + (current == null ? "null" : "{\"id\":" + q(current.id) + "}")
                        + ",\"traffic_cycle\":" + (current == null ? 0 : current.cycle) + ",\"already_redeemed\":" + account.redeemed.contains(code)
                        + ",\"standalone_traffic\":false,\"pending_checkout\":false}";
            }
            case "POST me/redemptions": {
                String code = field(body, "code"), reward = code == null ? null : data.getProperty("code." + code);
                if (reward == null || reward.equals("disabled") || account.redeemed.contains(code)) throw new Failure(404, "redemption_unavailable");
                if (!(current == null ? "" : current.id).equals(field(body, "expected_entitlement_id"))
                        || !String.valueOf(current == null ? 0 : current.cycle).equals(field(body, "expected_traffic_cycle"))) throw new Failure(409, "entitlement_changed");
                String[] kind = reward.split(":");
                if (kind[0].equals("plan")) {
                    if (current != null && !"true".equals(field(body, "replace_current"))) throw new Failure(409, "replacement_required");
                    account.entitlement = entitlement(kind[1], "one_month");
                } else {
                    // Data adds to the current cycle, so there must be a plan to add it to.
                    if (current == null) throw new Failure(403, "vpn_not_ready");
                    current.remaining += Long.parseLong(kind[1]); current.cycle++;
                }
                account.redeemed.add(code);
                return "{\"redeemed\":true}";
            }
            default: throw new Failure(404, "not_found");
        }
    }

    static String reward(String reward) {
        String[] kind = reward.split(":");
        if (kind[0].equals("traffic")) return "{\"kind\":\"traffic\",\"traffic_bytes\":" + q(kind[1]) + "}";
        String[] plan = data.getProperty("plan." + kind[1]).split(",");
        return "{\"kind\":\"plan\",\"plan\":{\"name\":" + q(plan[0]) + ",\"quota_bytes\":" + q(plan[1]) + ",\"quota_unlimited\":" + plan[1].equals("0")
                + ",\"validity_mode\":\"fixed\",\"validity_months\":" + plan[2] + ",\"validity_days\":0}}";
    }

    static String me(Account account) {
        Entitlement e = account.entitlement;
        String entitlement = "null";
        if (e != null) {
            String[] plan = data.getProperty("plan." + e.plan).split(",");
            boolean unlimited = plan[1].equals("0");
            entitlement = "{\"id\":" + q(e.id) + ",\"plan\":{\"id\":" + q(e.plan) + ",\"name\":" + q(plan[0]) + ",\"quota_bytes\":" + q(plan[1])
                    + ",\"quota_unlimited\":" + unlimited + "},\"term\":" + q(e.term) + ",\"used_bytes\":" + q(String.valueOf(e.used))
                    + ",\"remaining_bytes\":" + (unlimited ? "null" : q(String.valueOf(e.remaining))) + ",\"expires_at\":" + q(e.expires)
                    + ",\"traffic_cycle\":" + e.cycle + "}";
        }
        return "{\"user\":{\"id\":" + q(account.id) + ",\"email\":" + q(account.email) + "},\"entitlement\":" + entitlement + "}";
    }

    static void downloads(HttpExchange exchange) throws IOException {
        String version = data.getProperty("update.version"), path = exchange.getRequestURI().getPath();
        byte[] file = Files.readAllBytes(apk);
        if (path.equals("/downloads/android/update.json")) {
            String sha256;
            try { sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file)); }
            catch (Exception impossible) { throw new IOException(impossible); }
            StringBuilder packages = new StringBuilder();
            for (String abi : new String[]{"arm64-v8a", "x86_64"}) {
                packages.append(packages.length() == 0 ? "" : ",").append(q(abi)).append(":{\"url\":")
                        .append(q("https://updates.example/downloads/android/" + version + "/DalraDex-Android-" + version + "-" + abi + ".apk"))
                        .append(",\"bytes\":").append(file.length).append(",\"sha256\":").append(q(sha256)).append("}");
            }
            send(exchange, 200, "application/json", ("{\"version\":" + q(version) + ",\"version_code\":" + data.getProperty("update.version_code")
                    + ",\"min_sdk\":" + data.getProperty("update.min_sdk") + ",\"packages\":{" + packages + "}}").getBytes(StandardCharsets.UTF_8));
        } else if (path.matches("/downloads/android/" + Pattern.quote(version) + "/DalraDex-Android-" + Pattern.quote(version) + "-(arm64-v8a|x86_64)\\.apk")) {
            send(exchange, 200, "application/vnd.android.package-archive", file);
        } else send(exchange, 404, "text/plain", new byte[0]);
    }

    // A route: the first line must carry a password that me/connections issued; then every line is echoed.
    static void route(int port) {
        try (ServerSocket listener = new ServerSocket(port)) {
            while (true) {
                Socket socket = listener.accept();
                new Thread(() -> {
                    try (socket; BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                        Writer output = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                        String line = input.readLine();
                        if (line == null || !line.startsWith("AUTH ") || !routePasswords.contains(line.substring(5))) return;
                        for (; line != null; line = input.readLine()) { output.write(line + "\n"); output.flush(); }
                    } catch (IOException closed) {}
                }).start();
            }
        } catch (IOException failure) { throw new UncheckedIOException(failure); }
    }
}

// Stand-in for the cloud services' account and quota endpoints (Dropbox, Box, Drive, OneDrive), served over HTTPS on port 443 of the address that stubs/hosts gives their host names.
// Box token refresh (POST /oauth2/token, grant_type=refresh_token&refresh_token=R): answered with
// access token "refreshed-" + R (refresh token R again) when a box line has that token, else 400.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * All four services share one HTTPS server bound to the address api.dropbox.com resolves to, so
 * the request's host is never checked and any listed path is answered under any name; unlike the
 * real services, accounts are fixed at start and each token is just an exact string key.
 */
public final class CloudServer {
    private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

    private final HttpsServer server;
    private final ExecutorService executor;
    /** Accounts by service, then by token. */
    private final Map<String, Map<String, Account>> accounts;

    private static final class Account {
        final String name;
        final long total;
        final long used;

        Account(String name, long total, long used) {
            this.name = name;
            this.total = total;
            this.used = used;
        }
    }

    private CloudServer(HttpsServer server, ExecutorService executor,
            Map<String, Map<String, Account>> accounts) {
        this.server = server;
        this.executor = executor;
        this.accounts = accounts;
    }

    /**
     * accounts: one line each, tab-separated: service, token, display name, total bytes, used
     * bytes; service is dropbox, box, drive or onedrive.
     */
    public static CloudServer start(String accounts) throws Exception {
        Map<String, Map<String, Account>> parsed = parseAccounts(accounts);

        String storePath = System.getProperty("javax.net.ssl.trustStore");
        String storePassword = System.getProperty("javax.net.ssl.trustStorePassword");
        if (storePath == null || storePassword == null) {
            throw new IllegalStateException(
                    "javax.net.ssl.trustStore and javax.net.ssl.trustStorePassword must be set");
        }
        char[] password = storePassword.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(storePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName("api.dropbox.com"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        CloudServer cloud = new CloudServer(server, executor, parsed);
        server.createContext("/", cloud::handle);
        server.start();
        return cloud;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static Map<String, Map<String, Account>> parseAccounts(String text) {
        Map<String, Map<String, Account>> result = new HashMap<>();
        for (String line : text.split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] f = line.split("\t");
            if (f.length != 5) {
                throw new IllegalArgumentException("Expected 5 tab-separated fields: " + line);
            }
            Account account = new Account(f[2], Long.parseLong(f[3].trim()),
                    Long.parseLong(f[4].trim()));
            result.computeIfAbsent(f[0].trim(), k -> new HashMap<>()).put(f[1], account);
        }
        return result;
    }

    private Account find(String service, String token) {
        Map<String, Account> byToken = accounts.get(service);
        if (byToken == null || token == null) {
            return null;
        }
        return byToken.get(token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            int status;
            JSONObject body;
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/oauth2/token") && "POST".equals(exchange.getRequestMethod())) {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String refresh = "refresh_token".equals(parameter(form, "grant_type"))
                        ? parameter(form, "refresh_token") : null;
                // Box hands back a new refresh token with each refresh, while here the same R
                // comes back, so R can be used again and again.
                Account a = refresh == null ? null : find("box", "refreshed-" + refresh);
                status = a == null ? 400 : 200;
                body = a == null ? new JSONObject().put("error", "invalid_grant")
                        : new JSONObject().put("access_token", "refreshed-" + refresh)
                                .put("refresh_token", refresh).put("token_type", "bearer")
                                .put("expires_in", 3600);
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                status = 404;
                body = new JSONObject().put("error", "Not Found");
            } else if (path.equals("/1/account/info")) {
                Account a = find("dropbox", dropboxToken(exchange));
                status = a == null ? 401 : 200;
                body = a == null ? dropboxError() : dropboxInfo(a);
            } else if (path.equals("/2.0/users/me")) {
                Account a = find("box", bearerToken(exchange));
                status = a == null ? 401 : 200;
                body = a == null ? boxError() : boxUser(a);
                if (a == null) {
                    // As Box answers an expired or invalid token; the SDK then refreshes it.
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"Service\", "
                            + "error=\"invalid_token\", error_description=\"The access token provided is invalid.\"");
                }
            } else if (path.equals("/drive/v2/about")) {
                Account a = find("drive", bearerToken(exchange));
                status = a == null ? 401 : 200;
                body = a == null ? driveError() : driveAbout(a);
            } else if (path.equals("/v5.0/me") || path.equals("/v5.0/me/skydrive/quota")) {
                Account a = find("onedrive", queryParameter(exchange, "access_token"));
                status = a == null ? 401 : 200;
                if (a == null) {
                    body = oneDriveError();
                } else if (path.equals("/v5.0/me")) {
                    // Every account gets id "1" and only a name, where Live's /me also gives first
                    // and last names and the user's own id.
                    body = new JSONObject().put("id", "1").put("name", a.name);
                } else {
                    body = new JSONObject().put("quota", a.total).put("available", a.total - a.used);
                }
            } else {
                status = 404;
                body = new JSONObject().put("error", "Not Found");
            }
            send(exchange, status, body.toString());
        } catch (JSONException e) {
            send(exchange, 500, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String dropboxToken(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            return null;
        }
        Matcher m = OAUTH_TOKEN.matcher(header);
        return m.find() ? decode(m.group(1)) : null;
    }

    private static String bearerToken(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        return header.substring("Bearer ".length()).trim();
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        return parameter(exchange.getRequestURI().getRawQuery(), name);
    }

    /** name's value in an encoded query or form body, or null. */
    private static String parameter(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && decode(pair.substring(0, eq)).equals(name)) {
                return decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static JSONObject dropboxInfo(Account a) throws JSONException {
        JSONObject quota = new JSONObject()
                .put("quota", a.total)
                .put("normal", a.used)
                .put("shared", 0);
        // Uid, country, referral link and shared bytes are the same for every account, and
        // Dropbox's real account info also carries fields such as email that are absent here.
        return new JSONObject()
                .put("display_name", a.name)
                .put("uid", 1)
                .put("country", "US")
                .put("referral_link", "")
                .put("quota_info", quota);
    }

    private static JSONObject dropboxError() throws JSONException {
        return new JSONObject().put("error", "Unauthorized");
    }

    private static JSONObject boxUser(Account a) throws JSONException {
        return new JSONObject()
                .put("type", "user")
                .put("id", "1")
                .put("login", a.name)
                .put("space_amount", a.total)
                .put("space_used", a.used);
    }

    private static JSONObject boxError() throws JSONException {
        return new JSONObject()
                .put("type", "error")
                .put("status", 401)
                .put("code", "unauthorized")
                .put("message", "Unauthorized");
    }

    private static JSONObject driveAbout(Account a) throws JSONException {
        // The Google client reads int64 fields from JSON strings.
        return new JSONObject()
                .put("kind", "drive#about")
                .put("name", a.name)
                .put("quotaBytesTotal", String.valueOf(a.total))
                .put("quotaBytesUsedAggregate", String.valueOf(a.used));
    }

    private static JSONObject driveError() throws JSONException {
        JSONObject detail = new JSONObject()
                .put("domain", "global")
                .put("reason", "authError")
                .put("message", "Invalid Credentials");
        JSONObject error = new JSONObject()
                .put("errors", new JSONArray().put(detail))
                .put("code", 401)
                .put("message", "Invalid Credentials");
        return new JSONObject().put("error", error);
    }

    private static JSONObject oneDriveError() throws JSONException {
        JSONObject error = new JSONObject()
                .put("code", "request_token_invalid")
                .put("message", "The access token isn't valid.");
        return new JSONObject().put("error", error);
    }
}

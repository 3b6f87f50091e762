// STAND-IN for the real sign-in service (Keycloak), for local runs and tests only.
// It signs one configured user in without a password and keeps all state in memory.
package oauthserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One Keycloak-style realm with the device authorization grant (RFC 8628) and the authorization
 * code grant with PKCE S256 (RFC 7636), issuing HS256 JWTs, so the plug-in can be run offline.
 * Only one (public) client exists, so a code accepted with its client_id was issued to it.
 */
public class OAuthStandInServer {
    private static final String OIDC = "/protocol/openid-connect", JSON = "application/json";
    private static final int DEVICE_TTL = 600, CODE_TTL = 60, TOKEN_TTL = 300;

    /** A device grant; polls and the approval page may race, so it is guarded by its own monitor. */
    private static final class Device {
        final String userCode, scope;
        final long expiresAt = now() + DEVICE_TTL * 1000L;
        String status = "pending";
        long lastPoll;
        Device(String userCode, String scope) { this.userCode = userCode; this.scope = scope; }
        synchronized String status() { return status; }
        synchronized boolean decide(String decision) { // false if decided already, e.g. by a second tab
            boolean open = status.equals("pending");
            status = open ? decision : status;
            return open;
        }
    }

    private record AuthCode(String redirectUri, String challenge, String scope, long issuedAt) { }

    private final String realm, clientId, username, redirectUri;
    private final int interval;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final byte[] key = new byte[32];
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, AuthCode> codes = new ConcurrentHashMap<>();

    public OAuthStandInServer(int port, String realm, String clientId, String username, String redirectUri,
            int intervalSeconds) throws IOException {
        this.realm = realm; this.clientId = clientId; this.username = username;
        this.redirectUri = redirectUri; this.interval = intervalSeconds;
        random.nextBytes(key); // fresh per start, so tokens of an earlier run never verify
        // Loopback only: this server hands a token to anyone who asks.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    public int getPort() { return server.getAddress().getPort(); }

    public String getRealmUrl() { return "http://localhost:" + getPort() + "/realms/" + realm; }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath(), base = "/realms/" + realm + "/";
            String route = ex.getRequestMethod() + " /" + (path.startsWith(base) ? path.substring(base.length()) : "");
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            Map<String, String> f = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean needsClient = route.equals("POST " + OIDC + "/auth/device") || route.equals("POST " + OIDC + "/token");
            if (needsClient && !clientId.equals(f.get("client_id"))) {
                error(ex, 401, "invalid_client", "Unknown client");
                return;
            }
            switch (route) {
                case "POST " + OIDC + "/auth/device" -> deviceAuth(ex, f);
                case "GET /device" -> devicePage(ex, q.get("user_code"));
                case "POST /device" -> deviceDecision(ex, f.get("user_code"), String.valueOf(f.get("action")));
                case "POST " + OIDC + "/token" -> token(ex, f);
                case "GET " + OIDC + "/auth" -> authorize(ex, q);
                // Every other path, such as the certs, userinfo, logout or well-known
                // configuration endpoints, gets a 404 in this stub. Keycloak serves all of these.
                default -> error(ex, 404, "not_found", "No such endpoint");
            }
        }
    }

    private void deviceAuth(HttpExchange ex, Map<String, String> f) throws IOException {
        String deviceCode = randomToken(), userCode = userCode(), uri = getRealmUrl() + "/device";
        devices.put(deviceCode, new Device(userCode, f.getOrDefault("scope", "openid")));
        send(ex, 200, JSON, """
                {"device_code":"%s","user_code":"%s","verification_uri":"%s","verification_uri_complete":\
                "%s?user_code=%s","expires_in":%d,"interval":%d}""".formatted(deviceCode, userCode, uri, uri,
                enc(userCode), DEVICE_TTL, interval));
    }

    /** The grant a user code names, if it can still be decided (live and not yet approved or denied). */
    private Optional<Device> pending(String userCode) {
        return devices.values().stream().filter(d -> d.userCode.equals(userCode) && d.expiresAt > now()
                && d.status().equals("pending")).findAny();
    }

    private void devicePage(HttpExchange ex, String userCode) throws IOException {
        if (pending(userCode).isEmpty()) {
            html(ex, 400, "This code is unknown, expired or already used.");
        } else {
            // The page asks for no credentials and approves the grant for the configured user
            // directly. Keycloak first makes the user log in before offering the device grant.
            html(ex, 200, "Application <b>" + esc(clientId) + "</b> wants to sign in as <b>" + esc(username)
                    + "</b>.<form method=\"post\" action=\"" + esc(getRealmUrl()) + "/device\">"
                    + "<input type=\"hidden\" name=\"user_code\" value=\"" + esc(userCode) + "\">"
                    + "<button name=\"action\" value=\"approve\">Approve</button> "
                    + "<button name=\"action\" value=\"deny\">Deny</button></form>");
        }
    }

    private void deviceDecision(HttpExchange ex, String userCode, String action) throws IOException {
        Device d = pending(userCode).orElse(null);
        if (d == null || !action.matches("approve|deny") || !d.decide(action.equals("approve") ? "approved" : "denied")) {
            html(ex, 400, "This code is unknown, expired or already used, or the action is invalid.");
            return;
        }
        html(ex, 200, action.equals("approve") ? "Signed in, you can go back to the application." : "Access denied.");
    }

    private void token(HttpExchange ex, Map<String, String> f) throws IOException {
        String grant = String.valueOf(f.get("grant_type"));
        if (grant.equals("urn:ietf:params:oauth:grant-type:device_code")) {
            String deviceCode = String.valueOf(f.get("device_code"));
            Device d = devices.get(deviceCode);
            if (d == null) {
                error(ex, 400, "invalid_grant", "Unknown or used device code");
                return;
            }
            synchronized (d) {
                long previous = d.lastPoll;
                d.lastPoll = now();
                boolean tooFast = previous != 0 && d.lastPoll - previous < interval * 1000L;
                if (d.expiresAt < d.lastPoll) {
                    error(ex, 400, "expired_token", "Device code has expired");
                } else if (d.status.equals("denied")) {
                    error(ex, 400, "access_denied", "The user denied the request");
                } else if (d.status.equals("pending")) {
                    error(ex, 400, tooFast ? "slow_down" : "authorization_pending",
                            tooFast ? "Poll at most every " + interval + " s" : "The user has not decided yet");
                } else if (devices.remove(deviceCode) != null) { // used up
                    send(ex, 200, JSON, tokens(d.scope));
                }
            }
        } else if (grant.equals("authorization_code")) {
            AuthCode c = codes.remove(String.valueOf(f.get("code"))); // single use, whatever the outcome
            String verifier = String.valueOf(f.get("code_verifier"));
            String problem = c == null ? "Unknown or used code"
                    : now() - c.issuedAt() > CODE_TTL * 1000L ? "Code has expired"
                    : !c.redirectUri().equals(f.get("redirect_uri")) ? "redirect_uri does not match"
                    : !c.challenge().equals(b64(crypto(null, verifier))) ? "PKCE check failed" : null;
            if (problem == null) {
                send(ex, 200, JSON, tokens(c.scope()));
            } else {
                error(ex, 400, "invalid_grant", problem);
            }
        } else {
            error(ex, 400, "unsupported_grant_type", "Unsupported grant_type");
        }
    }

    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        // No login page is shown: a valid request is answered at once with a redirect carrying a
        // code for the configured user. Keycloak first presents its login form.
        String redirect = q.get("redirect_uri"), state = q.get("state"), query;
        if (!clientId.equals(q.get("client_id")) || !redirectUri.equals(redirect)) {
            // Never redirect to an unverified URI (RFC 6749 section 4.1.2.1).
            html(ex, 400, "Unknown client or redirect_uri.");
            return;
        }
        if (!"code".equals(q.get("response_type")) || q.get("code_challenge") == null
                || !"S256".equals(q.get("code_challenge_method"))) {
            query = "error=invalid_request&error_description=" + enc("response_type=code and PKCE S256 required");
        } else {
            String code = randomToken();
            codes.put(code, new AuthCode(redirect, q.get("code_challenge"), q.getOrDefault("scope", "openid"),
                    now()));
            query = "code=" + enc(code);
        }
        query += state == null ? "" : "&state=" + enc(state);
        ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + query);
        send(ex, 302, "text/plain", "");
    }

    private String tokens(String scope) {
        long iat = now() / 1000;
        String sub = UUID.nameUUIDFromBytes((realm + "/" + username).getBytes(StandardCharsets.UTF_8)).toString();
        String claims = """
                {"iss":"%s","sub":"%s","preferred_username":"%s","azp":"%s","iat":%d,"exp":%d,"scope":"%s"}"""
                .formatted(json(getRealmUrl()), sub, json(username), json(clientId), iat, iat + TOKEN_TTL, json(scope));
        // Tokens are signed with HS256 using the random key held only in this process, so nothing
        // outside it can check the signature. Keycloak signs with RS256 by default and publishes
        // its public keys at its certs endpoint.
        String jwt = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64(claims.getBytes(StandardCharsets.UTF_8));
        jwt += "." + b64(crypto(key, jwt));
        // The response has no refresh_token, and the id_token is the same JWT as the access token.
        // Keycloak by default returns a refresh token and a separate ID token.
        return """
                {"access_token":"%s","token_type":"Bearer","expires_in":%d,"scope":"%s","id_token":"%s"}"""
                .formatted(jwt, TOKEN_TTL, json(scope), jwt);
    }

    /** HMAC-SHA256 of the text with the key, or its plain SHA-256 when the key is null. */
    private static byte[] crypto(byte[] key, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        try {
            if (key == null) {
                return MessageDigest.getInstance("SHA-256").digest(bytes);
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(bytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Eight letters without vowels, so a code never spells a word. */
    private String userCode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(i == 4 ? "-" : "").append("BCDFGHJKLMNPQRSTVWXZ".charAt(random.nextInt(20)));
        }
        return sb.toString();
    }

    private String randomToken() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return b64(b);
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            String[] kv = pair.split("=", 2);
            m.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void html(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>Sign-in</title></head>"
                + "<body><p>" + body + "</p></body></html>");
    }

    private static void error(HttpExchange ex, int status, String code, String description) throws IOException {
        send(ex, status, JSON, "{\"error\":\"%s\",\"error_description\":\"%s\"}".formatted(code, description));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store"); // tokens must not be cached
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String json(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static long now() { return System.currentTimeMillis(); }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    public static void main(String[] args) throws IOException {
        Map<String, String> o = new HashMap<>(Map.of("--port", "8180", "--realm", "rice", "--client", "rice-desktop",
                "--user", "alice", "--redirect-uri", "http://localhost:8089/callback", "--interval", "5"));
        for (int i = 0; i < args.length; i += 2) {
            if (!o.containsKey(args[i]) || i + 1 == args.length) {
                System.err.println("Usage: OAuthStandInServer [option value]... with options " + o.keySet());
                System.exit(2);
            }
            o.put(args[i], args[i + 1]);
        }
        OAuthStandInServer s = new OAuthStandInServer(Integer.parseInt(o.get("--port")), o.get("--realm"),
                o.get("--client"), o.get("--user"), o.get("--redirect-uri"), Integer.parseInt(o.get("--interval")));
        s.start();
        System.out.println("OAuth stand-in server (not Keycloak) running at " + s.getRealmUrl());
    }
}

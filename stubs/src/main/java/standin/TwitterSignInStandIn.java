// Stand-in for Twitter's OAuth 1.0a sign-in service, on localhost; it checks no signature.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TwitterSignInStandIn {

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Pending> requestTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> ids = new ConcurrentHashMap<>();
    private final String consumerKey;

    private record Pending(String callback, String verifier, String name) {
    }

    private TwitterSignInStandIn(final String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        final String key = args.length > 1 ? args[1] : "example-key";
        final String secret = args.length > 2 ? args[2] : "example-secret";
        final TwitterSignInStandIn standIn = new TwitterSignInStandIn(key);
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/request_token", standIn::requestToken);
        server.createContext("/authorize", standIn::authorize);
        server.createContext("/access_token", standIn::accessToken);
        server.createContext("/user", standIn::user);
        server.start();
        final String base = "http://localhost:" + server.getAddress().getPort();
        System.out.println("Twitter sign-in stand-in; consumer key " + key + ", secret " + secret);
        for (final String path : new String[] {"/request_token", "/authorize", "/access_token",
                "/user"}) {
            System.out.println(base + path);
        }
    }

    private void requestToken(final HttpExchange exchange) throws IOException {
        final Map<String, String> oauth = oauthHeader(exchange);
        if (!consumerKey.equals(oauth.get("oauth_consumer_key"))) {
            send(exchange, 401, "Unknown consumer key");
            return;
        }
        final String token = fresh();
        requestTokens.put(token, new Pending(oauth.get("oauth_callback"), null, null));
        send(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + fresh()
                + "&oauth_callback_confirmed=true");
    }

    /**
     * Unlike Twitter, which shows the user a sign-in and consent page, this stub signs in whatever
     * name the screen_name query parameter gives and at once redirects to the stored callback with
     * a fresh verifier.
     */
    private void authorize(final HttpExchange exchange) throws IOException {
        final Map<String, String> query = query(exchange);
        final String token = query.getOrDefault("oauth_token", "");
        final Pending pending = requestTokens.get(token);
        final String name = query.get("screen_name");
        if (pending == null || name == null) {
            send(exchange, 401, "Unknown request token or no screen_name");
            return;
        }
        final String verifier = fresh();
        requestTokens.put(token, new Pending(pending.callback(), verifier, name));
        exchange.getResponseHeaders().set("Location", pending.callback()
                + (pending.callback().contains("?") ? "&" : "?") + "oauth_token=" + token
                + "&oauth_verifier=" + verifier);
        send(exchange, 302, "");
    }

    private void accessToken(final HttpExchange exchange) throws IOException {
        final String token = oauthHeader(exchange).getOrDefault("oauth_token", "");
        final Pending pending = requestTokens.get(token);
        if (pending == null || pending.verifier() == null
                || !pending.verifier().equals(query(exchange).get("oauth_verifier"))
                || !requestTokens.remove(token, pending)) {
            send(exchange, 401, "Unknown request token or verifier");
            return;
        }
        final String accessToken = fresh();
        accessTokens.put(accessToken, pending.name());
        // Twitter keeps one fixed id per account; this stub draws a random one the first time a
        // screen name signs in and keeps it only while the process runs.
        final String id = ids.computeIfAbsent(pending.name(),
                name -> new BigInteger(62, random).toString());
        send(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret=" + fresh()
                + "&user_id=" + id + "&screen_name=" + URLEncoder.encode(pending.name(), UTF_8));
    }

    private void user(final HttpExchange exchange) throws IOException {
        final String name = accessTokens.get(oauthHeader(exchange).getOrDefault("oauth_token", ""));
        if (name == null) {
            send(exchange, 401, "{\"error\":\"Invalid or expired token\"}");
            return;
        }
        final Map<String, String> profile = new LinkedHashMap<>();
        profile.put("id_str", ids.get(name));
        profile.put("screen_name", name);
        if ("true".equals(query(exchange).get("include_email"))) {
            // Twitter returns the account's own address, and only to apps allowed to ask for it;
            // this stub makes one up from the screen name for any caller.
            profile.put("email", name + "@example.com");
        }
        send(exchange, 200, new ObjectMapper().writeValueAsString(profile));
    }

    private String fresh() {
        return new BigInteger(130, random).toString(32);
    }

    private static Map<String, String> oauthHeader(final HttpExchange exchange) {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header == null || !header.startsWith("OAuth ")
                ? Map.of() : pairs(header.substring(6).replace("\"", ""), ",");
    }

    private static Map<String, String> query(final HttpExchange exchange) {
        final String query = exchange.getRequestURI().getRawQuery();
        return query == null ? Map.of() : pairs(query, "&");
    }

    private static Map<String, String> pairs(final String text, final String separator) {
        final Map<String, String> pairs = new HashMap<>();
        for (final String pair : text.split(separator)) {
            final String[] keyValue = pair.trim().split("=", 2);
            if (keyValue.length == 2) {
                pairs.put(keyValue[0], URLDecoder.decode(keyValue[1], UTF_8));
            }
        }
        return pairs;
    }

    private static void send(final HttpExchange exchange, final int status, final String body)
            throws IOException {
        final byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

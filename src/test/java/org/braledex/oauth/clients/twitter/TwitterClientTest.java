/*
 * Drives TwitterClient through a fake handler that records each request in sent and answers, in
 * order, from the responses queued in answers. A map-backed DataStore lets the tests read and
 * preset values directly. A fixed clock and a SecureRandom that fills every byte with 7 make the
 * timestamp and nonce predictable, so assertSigned can rebuild each HMAC-SHA1 signature and
 * compare. Each test must queue an answer before every call that sends, since answers.remove
 * throws on an empty queue.
 */
package org.braledex.oauth.clients.twitter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.braledex.json.JsonValue.json;
import static org.braledex.oauth.clients.twitter.TwitterClientConfigurationTest.fullBuilder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.json.JsonValue;
import org.braledex.oauth.DataStore;
import org.braledex.oauth.OAuthException;
import org.braledex.oauth.UserInfo;
import org.braledex.util.promise.Promise;
import org.junit.Test;

public class TwitterClientTest {

    private static final URI LANDING = URI.create("https://app.test/landing");
    /**
     * Every generated byte is 7, so nonce() can rebuild the client's nonce from the same bytes.
     */
    private static final SecureRandom RANDOM = new SecureRandom() {
        @Override
        public void nextBytes(final byte[] bytes) {
            Arrays.fill(bytes, (byte) 7);
        }
    };
    private final List<Request> sent = new ArrayList<>();
    private final Deque<Response> answers = new ArrayDeque<>();
    private final JsonValue stored = json(new HashMap<String, Object>());
    private final DataStore dataStore = new DataStore() {
        @Override
        public void storeData(final JsonValue data) {
            stored.asMap().putAll(data.asMap());
        }

        @Override
        public JsonValue retrieveData() {
            return stored;
        }
    };
    /**
     * The context is ignored. Requests are kept in the order sent, so sent.get(1) is the second
     * call.
     */
    private final Handler handler = (context, request) -> {
        sent.add(request);
        return Promise.resolved(answers.remove());
    };
    /**
     * The clock stands at 1_700_000_000_999 ms. The expected oauth_timestamp "1700000000" shows
     * the client drops the 999 ms rather than rounding up.
     */
    private final TwitterClient client = new TwitterClient(handler, fullBuilder().build(),
            Clock.fixed(Instant.ofEpochMilli(1_700_000_000_999L), ZoneOffset.UTC), RANDOM);

    /**
     * The queued response has only a status and body, with no headers.
     */
    private void answer(final int status, final String body) {
        final Response response = new Response(Status.valueOf(status));
        response.getEntity().setString(body);
        answers.add(response);
    }

    private static Map<String, List<String>> callback(final String token) {
        return Map.of("oauth_token", List.of(token), "oauth_verifier", List.of("ver"));
    }

    /** Checks the request's OAuth header, signature included, by the OAuth 1.0a HMAC-SHA1 rule. */
    private static void assertSigned(final Request request, final String method,
            final String endpoint, final String key, final String... more) throws Exception {
        final Map<String, String> params = new TreeMap<>();
        final String header = request.getHeaders().get("Authorization");
        // The header is "OAuth " then comma-separated key="value" pairs. The substring strips the
        // quotes and leaves the values percent-encoded, as the signature base needs them.
        for (final String pair : header.substring("OAuth ".length()).split(",")) {
            final String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], keyValue[1].substring(1, keyValue[1].length() - 1));
        }
        // The signature is removed because it is not part of the string it signs.
        final String signature = params.remove("oauth_signature");
        // oauth_callback is expected in every signed request, the access-token and profile calls
        // included.
        assertEquals(encode("https://app.test/callback"), params.get("oauth_callback"));
        assertEquals("key", params.get("oauth_consumer_key"));
        assertEquals(nonce(), params.get("oauth_nonce"));
        assertEquals("HMAC-SHA1", params.get("oauth_signature_method"));
        assertEquals("1700000000", params.get("oauth_timestamp"));
        assertEquals("1.0", params.get("oauth_version"));
        // more holds name/value pairs in encoded form, such as oauth_token or include_email, which
        // join the base string though they are not asserted alone.
        for (int i = 0; i < more.length; i += 2) {
            params.put(more[i], more[i + 1]);
        }
        // The base string is the method, the encoded endpoint without its query, and the encoded,
        // sorted name=value pairs, all joined by "&". Query values therefore come in through more.
        final String base = method + "&" + encode(endpoint) + "&" + encode(params.entrySet()
                .stream().map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("&")));
        final Mac mac = Mac.getInstance("HmacSHA1");
        // The key is the consumer secret, "&", then the token secret: "secret&" before any token,
        // or "secret&reqsecret" at the exchange.
        mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA1"));
        // The Base64 signature is itself percent-encoded in the header, so the expected value is
        // encoded too.
        assertEquals(encode(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(UTF_8)))),
                signature);
        assertEquals(method, request.getMethod());
    }

    /**
     * Reads 20 bytes as an unsigned number and writes it in base 36, which must match how the
     * client forms its nonce.
     */
    private static String nonce() {
        final byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        return new BigInteger(1, bytes).toString(36);
    }

    private static String encode(final String value) {
        return URLEncoder.encode(value, UTF_8);
    }

    /**
     * The authorization URI must carry the request token as its only query parameter.
     */
    private void redirect() throws Exception {
        answer(200, "oauth_token=req&oauth_token_secret=reqsecret&oauth_callback_confirmed=true");
        assertEquals(URI.create("https://api.test/authorize?oauth_token=req"),
                client.getAuthRedirect(dataStore, null, LANDING).getOrThrow());
    }

    @Test
    public void authRedirectSignsRequestAndStoresToken() throws Exception {
        redirect();
        assertEquals(URI.create("https://api.test/request_token"), sent.get(0).getUri());
        assertSigned(sent.get(0), "POST", "https://api.test/request_token", "secret&");
        assertEquals("twitter", stored.get("provider").asString());
        // The landing page is stored as a URI object, read back with getObject, not as a string.
        assertEquals(LANDING, stored.get("landingPage").getObject());
        assertEquals("reqsecret", stored.get("oauth_token_secret").asString());
    }

    @Test
    public void deprecatedConstructorBuildsWorkingClient() throws Exception {
        // This answer lacks oauth_callback_confirmed, yet the flow still succeeds. The deprecated
        // constructor takes a millisecond supplier, and its signature must be the same as with the
        // Clock.
        answer(200, "oauth_token=req&oauth_token_secret=reqsecret");
        @SuppressWarnings("deprecation")
        final TwitterClient old = new TwitterClient(handler, fullBuilder().build(),
                () -> 1_700_000_000_999L, RANDOM);
        old.getAuthRedirect(dataStore, null, LANDING).getOrThrow();
        assertSigned(sent.get(0), "POST", "https://api.test/request_token", "secret&");
    }

    @Test
    public void postAuthExchangesVerifierForAccessToken() throws Exception {
        redirect();
        answer(200, "oauth_token=acc&oauth_token_secret=accsecret&user_id=1&screen_name=alice");
        final JsonValue result = client.handlePostAuth(dataStore, callback("req")).getOrThrow();
        // user_id and screen_name from the answer are not in the result; only the landing page and
        // access token are.
        assertEquals(Map.of("landingPage", LANDING, "oauth_token", "acc"), result.asMap());
        // The verifier is sent in the query and also signed as a header parameter.
        assertEquals(URI.create("https://api.test/access_token?oauth_verifier=ver"),
                sent.get(1).getUri());
        assertSigned(sent.get(1), "POST", "https://api.test/access_token", "secret&reqsecret",
                "oauth_token", "req", "oauth_verifier", "ver");
        // The access token secret replaces the request token secret under the same key.
        assertEquals("accsecret", stored.get("oauth_token_secret").asString());
    }

    @Test
    public void postAuthRejectsOtherOrMissingTokenWithoutSending() throws Exception {
        redirect();
        final OAuthException e = assertThrows(OAuthException.class,
                () -> client.handlePostAuth(dataStore, callback("other")).getOrThrow());
        assertEquals("OAuth Token does not match request token", e.getMessage());
        final Map<String, List<String>> denied = Map.of("denied", List.of("req"));
        // A missing oauth_token gives the same message as a wrong one. The size check shows that
        // neither case sent a request.
        assertEquals(e.getMessage(), assertThrows(OAuthException.class,
                () -> client.handlePostAuth(dataStore, denied).getOrThrow()).getMessage());
        assertEquals(1, sent.size());
    }

    @Test
    public void userInfoReadsSignedProfile() throws Exception {
        // Presets the access token as if handlePostAuth had run.
        stored.asMap().putAll(Map.of("oauth_token", "acc", "oauth_token_secret", "accsecret"));
        answer(200, "{\"id_str\":\"42\",\"screen_name\":\"alice\"}");
        final UserInfo info = client.getUserInfo(dataStore).getOrThrow();
        assertEquals("42", info.getSubject());
        assertEquals(Map.of("id_str", "42", "screen_name", "alice"), info.getRawProfile().asMap());
        // include_email=true is added to the query and also signed.
        assertEquals(URI.create("https://api.test/userinfo?include_email=true"),
                sent.get(0).getUri());
        assertSigned(sent.get(0), "GET", "https://api.test/userinfo", "secret&accsecret",
                "oauth_token", "acc", "include_email", "true");
    }

    @Test
    public void sessionInfoAndRefreshAreNotSupported() {
        assertEquals("Not Supported", assertThrows(OAuthException.class,
                () -> client.getSessionInfo(dataStore).getOrThrow()).getMessage());
        assertEquals("Not Supported", assertThrows(OAuthException.class,
                () -> client.refresh(dataStore).getOrThrow()).getMessage());
    }

    @Test
    public void providerErrorsRejectWithBodyOrCause() {
        // The stored request token "req" lets handlePostAuth pass its token check and send.
        stored.asMap().putAll(Map.of("oauth_token", "req", "oauth_token_secret", "reqsecret"));
        final Exception cause = new IOException("refused");
        for (final boolean answered : new boolean[] {true, false}) {
            // Queues three answers, one for each call below, so each call takes the next answer.
            // The first pass uses up all three before the second pass queues its own.
            for (int i = 0; i < 3; i++) {
                if (answered) {
                    answer(401, "denied");
                } else {
                    answers.add(new Response(Status.valueOf(502)).setCause(cause));
                }
            }
            // The calls start in list order, so each takes the next queued answer.
            for (final Promise<?, OAuthException> call : List.of(
                    client.getAuthRedirect(dataStore, null, LANDING),
                    client.handlePostAuth(dataStore, callback("req")),
                    client.getUserInfo(dataStore))) {
                final OAuthException e = assertThrows(OAuthException.class, call::getOrThrow);
                if (answered) {
                    // A 401 body becomes the message; a 502 without a body passes on its cause.
                    assertEquals("denied", e.getMessage());
                } else {
                    assertSame(cause, e.getCause());
                }
            }
        }
    }
}

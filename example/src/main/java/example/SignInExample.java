// Example: the library's caller, signing users in through TwitterClient against the stand-in.
package example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.braledex.json.JsonValue.json;
import static org.braledex.oauth.clients.twitter.TwitterClientConfiguration.twitterClientConfiguration;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.json.JsonValue;
import org.braledex.oauth.DataStore;
import org.braledex.oauth.OAuthException;
import org.braledex.oauth.UserInfo;
import org.braledex.oauth.clients.twitter.TwitterClient;
import org.braledex.util.promise.Promise;

/**
 * Signs each named user in at the stand-in and prints what each step gives.
 */
public final class SignInExample {

    /**
     * Handed to getAuthRedirect for every user; TwitterClientTest shows that the client stores it
     * and gives it back in the result of handlePostAuth.
     */
    private static final URI LANDING_PAGE = URI.create("http://localhost:8080/home");
    /**
     * One shared HttpClient carries both the browser's request in signIn and every call that the
     * client makes through send.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private SignInExample() {
    }

    /**
     * Runs the example.
     *
     * @param args
     *         the stand-in's base URL (http://localhost:8089 unless given), then screen names
     * @throws InterruptedException
     *         if interrupted while the browser's request is sent
     */
    public static void main(final String[] args) throws InterruptedException {
        final boolean hasBase = args.length > 0 && args[0].startsWith("http");
        final String base = hasBase ? args[0] : "http://localhost:8089";
        // The handler ignores the context and sends each request synchronously through send,
        // wrapping the answer in an already resolved promise. All four endpoints hang off the same
        // base.
        final TwitterClient client = new TwitterClient(
                (context, request) -> Promise.resolved(send(request)),
                twitterClientConfiguration()
                        .withProvider("twitter")
                        .withAuthenticationIdKey("id_str")
                        .withClientId("example-key")
                        .withClientSecret("example-secret")
                        .withRequestTokenEndpoint(base + "/request_token")
                        .withAuthorizationEndpoint(base + "/authorize")
                        .withTokenEndpoint(base + "/access_token")
                        .withUserInfoEndpoint(base + "/user")
                        .withRedirectUri(URI.create("http://localhost:8080/callback"))
                        .build(),
                Clock.systemUTC(), new SecureRandom());
        // The names are the arguments after the base, if one was given. With no names the loop
        // runs zero times and only the client is built.
        for (final String name : Arrays.copyOfRange(args, hasBase ? 1 : 0, args.length)) {
            System.out.println("== " + name);
            // A failed user is printed and the loop goes on with the next name.
            // InterruptedException is not caught here, so it leaves main.
            try {
                signIn(client, name);
            } catch (OAuthException | IOException e) {
                System.out.println("failed: " + e.getMessage()
                        + (e.getCause() == null ? "" : " (" + e.getCause() + ")"));
            }
        }
    }

    /**
     * Each user gets a fresh MemoryDataStore, so no flow sees another's values. The calls must run
     * in this order: handlePostAuth needs the request token secret stored by getAuthRedirect, and
     * getUserInfo needs the access token stored by handlePostAuth.
     */
    private static void signIn(final TwitterClient client, final String name)
            throws OAuthException, IOException, InterruptedException {
        final DataStore dataStore = new MemoryDataStore();
        final URI redirect = client.getAuthRedirect(dataStore, null, LANDING_PAGE).getOrThrow();
        // The screen_name is appended with "&" because the authorization URI already carries an
        // oauth_token query.
        System.out.println("redirect: " + redirect);
        // Plays the browser: the user signs in as name, and the provider redirects to the callback.
        final HttpResponse<String> login = HTTP.send(HttpRequest.newBuilder(URI.create(
                redirect + "&screen_name=" + URLEncoder.encode(name, UTF_8))).build(),
                BodyHandlers.ofString());
        // An HttpClient from newHttpClient follows no redirects, so the provider's redirect stays
        // the response and its Location header is read here. If there is no Location header, the
        // body becomes the reason for refusal.
        final String location = login.headers().firstValue("Location")
                .orElseThrow(() -> new OAuthException("Sign-in refused: " + login.body()));
        // Builds the multi-valued map that handlePostAuth expects from the raw callback query,
        // decoding each value only after splitting. Split with limit 2, "a=b%3Dc" gives key a with
        // value "b=c"; every pair is expected to hold "=".
        final Map<String, List<String>> parameters = new HashMap<>();
        for (final String pair : URI.create(location).getRawQuery().split("&")) {
            final String[] keyValue = pair.split("=", 2);
            parameters.computeIfAbsent(keyValue[0], key -> new ArrayList<>())
                    .add(URLDecoder.decode(keyValue[1], UTF_8));
        }
        final JsonValue signedIn = client.handlePostAuth(dataStore, parameters).getOrThrow();
        System.out.println("signed in: " + signedIn);
        // Reads the access token that handlePostAuth stored in the same dataStore.
        final UserInfo userInfo = client.getUserInfo(dataStore).getOrThrow();
        System.out.println("subject: " + userInfo.getSubject());
        System.out.println("profile: " + userInfo.getRawProfile());
    }

    /**
     * Request carries only a method, URI and headers here, so it is sent with no body. Each header
     * name is copied with its one value.
     */
    private static Response send(final Request request) {
        final HttpRequest.Builder builder = HttpRequest.newBuilder(request.getUri())
                .method(request.getMethod(), HttpRequest.BodyPublishers.noBody());
        request.getHeaders().forEach(builder::header);
        try {
            final HttpResponse<String> answer = HTTP.send(builder.build(), BodyHandlers.ofString());
            // The status is mapped by its code, all header values are copied, and the body is kept
            // as text for the client to parse.
            final Response response = new Response(Status.valueOf(answer.statusCode()));
            response.getHeaders().putAll(answer.headers().map());
            response.getEntity().setString(answer.body());
            return response;
        } catch (IOException | InterruptedException e) {
            return new Response(Status.valueOf(502)).setCause(e);
        }
    }

    /** Keeps one user's values in memory, each stored value replacing any under its key. */
    private static final class MemoryDataStore implements DataStore {

        /**
         * A LinkedHashMap keeps keys in the order they were first stored.
         */
        private final JsonValue data = json(new LinkedHashMap<String, Object>());

        @Override
        public void storeData(final JsonValue values) {
            // A later value replaces an earlier one under the same key; for example, the access
            // token secret replaces the request token secret.
            data.asMap().putAll(values.asMap());
        }

        @Override
        public JsonValue retrieveData() {
            // Gives the stored JsonValue itself, so anything stored later also shows through a
            // value retrieved earlier.
            return data;
        }
    }
}

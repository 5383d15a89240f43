/*
 * Performs the three-step OAuth 1.0 HMAC-SHA1 sign-in flow and then fetches the user profile.
 * getAuthRedirect posts a signed request-token call, adds the provider and landing page to the
 * form-encoded reply, stores it in the DataStore and returns the authorization URI carrying the
 * stored oauth_token. handlePostAuth reads that data back, checks the callback token, signs an
 * access-token call with the stored token secret and stores the reply. getUserInfo signs a GET
 * with the stored token and secret and wraps the JSON reply in TwitterUserInfo. The DataStore is
 * the only state shared between these calls, so they must run in that order.
 */
package org.braledex.oauth.clients.twitter;

import static java.util.Collections.singletonMap;
import static org.braledex.http.header.HeaderUtil.quote;
import static org.braledex.http.protocol.Responses.noopExceptionFunction;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.util.CloseSilentlyFunction.closeSilently;
import static org.braledex.util.Closeables.closeSilentlyAsync;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.util.Uris;
import org.braledex.json.JsonValue;
import org.braledex.oauth.DataStore;
import org.braledex.oauth.OAuthClient;
import org.braledex.oauth.OAuthException;
import org.braledex.oauth.SessionInfo;
import org.braledex.oauth.UserInfo;
import org.braledex.services.context.RootContext;
import org.braledex.util.Function;
import org.braledex.util.encode.Base64;
import org.braledex.util.promise.Promise;
import org.braledex.util.time.ClockTimeService;
import org.braledex.util.time.TimeService;

/**
 * Implementation of the Twitter Client.
 */
public class TwitterClient implements OAuthClient {

    /**
     * Parameter names used both as keys of the Authorization header and as names in the signature
     * base string, so the two always agree.
     */
    public static final String OAUTH_NONCE = "oauth_nonce";
    public static final String OAUTH_CALLBACK = "oauth_callback";
    public static final String OAUTH_SIGNATURE = "oauth_signature";
    public static final String OAUTH_SIGNATURE_METHOD = "oauth_signature_method";
    /**
     * Sent as oauth_signature_method and must match the HmacSHA1 algorithm that
     * createEncodedSignature uses.
     */
    public static final String OAUTH_SIGNATURE_TYPE = "HMAC-SHA1";
    public static final String OAUTH_CONSUMER_KEY = "oauth_consumer_key";
    public static final String OAUTH_TOKEN = "oauth_token";
    public static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
    public static final String OAUTH_TIMESTAMP = "oauth_timestamp";
    public static final String OAUTH_VERSION = "oauth_version";
    public static final String OAUTH_VERSION_NUMBER = "1.0";
    public static final String OAUTH = "OAuth";
    public static final String OAUTH_VERIFIER = "oauth_verifier";
    public static final String INCLUDE_EMAIL = "include_email";
    /**
     * Charset for URL-encoding values and for turning the signing key and base string into bytes.
     */
    public static final String ENC_TYPE = "UTF-8";
    public static final String LANDING_PAGE = "landingPage";
    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String HTTP_GET = "GET";
    public static final String HTTP_POST = "POST";
    private final TwitterClientConfiguration config;
    private final Handler httpHandler;
    /**
     * Supplies milliseconds, which createTimestamp converts to whole seconds for oauth_timestamp.
     */
    private final TimeService timeService;
    /**
     * Source of the 160 random bits behind each oauth_nonce.
     */
    private final SecureRandom random;

    /**
     * Constructs a new Twitter OAuthClient.
     *
     * @param httpHandler
     *         Client Handler used to make requests
     * @param config
     *         Configuration for this Client
     * @param timeService
     *         TimeService
     * @param random
     *         Secure Random used to create nonces
     * @deprecated use {@code TwitterClient(Handler, TwitterClientConfiguration, Clock, SecureRandom) }
     */
    @Deprecated
    public TwitterClient(final Handler httpHandler, final TwitterClientConfiguration config,
            final TimeService timeService, final SecureRandom random) {
        this.httpHandler = httpHandler;
        this.config = config;
        this.timeService = timeService;
        this.random = random;
    }

    /**
     * Constructs a new Twitter OAuthClient.
     *
     * @param httpHandler
     *         Client Handler used to make requests
     * @param config
     *         Configuration for this Client
     * @param clock
     *         Clock
     * @param random
     *         Secure Random used to create nonces
     */
    public TwitterClient(final Handler httpHandler, final TwitterClientConfiguration config,
            final Clock clock, final SecureRandom random) {
        // Wraps the Clock in a ClockTimeService so both constructors leave the same fields set.
        this(httpHandler, config, new ClockTimeService(clock), random);
    }

    @Override
    public Promise<URI, OAuthException> getAuthRedirect(final DataStore dataStore, final String data,
            final URI landingPage) {
        // Merged into the request-token reply before it is stored, so that handlePostAuth can
        // later read landingPage back from the DataStore.
        JsonValue authRequestDetails = json(object(
                field("provider", config.getProvider()),
                field(LANDING_PAGE, landingPage)));
            Request request;
            Map<String, String> oauthHeaders;
            try{
                // Order matters: values are encoded once, the signature is computed over the
                // encoded values, and only then is the signature added. Adding it earlier would
                // sign the signature or encode it twice.
                oauthHeaders = generateSharedOAuthHeaders();
                encodeMapValues(oauthHeaders);
                // No extra parameters and no token secret exist yet, so the signing key is just
                // the client secret followed by "&".
                final String signature = createEncodedSignature(oauthHeaders, null, HTTP_POST,
                        config.getRequestTokenEndpoint(), null);
                oauthHeaders.put(OAUTH_SIGNATURE, signature);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException | InvalidKeyException e) {
                // A signing failure rejects the promise before any request is sent.
                return new OAuthException("Could not create Auth Redirect Headers and Signature", e).asPromise();
            }
            // The Authorization header is built only after the signature has been added to the
            // map.
            request = createRequestForTokenRequestUri(oauthHeaders);
            // The request is closed whatever the outcome. A successful reply is parsed as form
            // data, then gains provider and landingPage, is stored, and finally becomes the
            // redirect URI.
            return httpHandler.handle(new RootContext(), request)
                    .thenAlways(closeSilentlyAsync(request))
                    .then(closeSilently(tokenResponseToJsonValue()), noopExceptionFunction())
                    .then(addToResponse(authRequestDetails))
                    .then(storeResponse(dataStore))
                    .then(createAuthRedirectURI(dataStore));
    }

    /**
     * The POST carries only the Authorization header and has no body or query.
     */
    private Request createRequestForTokenRequestUri(Map<String, String> headers) {
        final Request requestTokenRequest = new Request()
                .setMethod(HTTP_POST)
                .setUri(config.getRequestTokenEndpoint());
        requestTokenRequest.getHeaders().put(AUTHORIZATION_HEADER, mapToHeaderString(headers));
        return requestTokenRequest;
    }

    @Override
    public Promise<JsonValue, OAuthException> handlePostAuth(final DataStore dataStore,
            final Map<String, List<String>> requestParameters) {
        final JsonValue storedData;

        try {
            storedData = dataStore.retrieveData();
        } catch (OAuthException e) {
            return e.asPromise();
        }

        // Only the first oauth_token of the callback is compared with the token stored by
        // getAuthRedirect; a mismatch, or no oauth_token as when the user denies access, rejects
        // the promise before any network call.
        final JsonValue storedToken = storedData.get(OAUTH_TOKEN);
        final List<String> callbackTokens = requestParameters.get(OAUTH_TOKEN);
        if (callbackTokens == null || !callbackTokens.get(0).equals(storedToken.asString())) {
            return new OAuthException("OAuth Token does not match request token").asPromise();
        }

        // Requires oauth_verifier among the callback parameters; only its first value is signed
        // and sent, as a query parameter on the token endpoint.
        final String oauthVerifier = requestParameters.get(OAUTH_VERIFIER).get(0);
        Request request;
        Map<String, String> oauthHeaders;
        try {
            oauthHeaders = generateSharedOAuthHeaders();
            // The request token is added before encoding so that it is encoded and signed together
            // with the shared parameters.
            oauthHeaders.put(OAUTH_TOKEN, storedToken.asString());
            encodeMapValues(oauthHeaders);
            // The verifier is encoded here by hand because only oauthHeaders goes through
            // encodeMapValues. The token secret stored by getAuthRedirect completes the signing
            // key.
            final String signature = createEncodedSignature(oauthHeaders,
                    singletonMap(OAUTH_VERIFIER, encodeValue(oauthVerifier)), HTTP_POST,
                    config.getTokenEndpoint(), storedData.get(OAUTH_TOKEN_SECRET).asString());
            oauthHeaders.put(OAUTH_SIGNATURE, signature);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException | InvalidKeyException e) {
            return new OAuthException("Could not create Handle Post Auth Headers and Signature", e).asPromise();
        }

        // The raw verifier is passed in because the request carries it as a query parameter, while
        // the signature used the encoded copy.
        request = createAccessTokenRequest(oauthHeaders, oauthVerifier);
        return httpHandler.handle(new RootContext(), request)
                .thenAlways(closeSilentlyAsync(request))
                .then(closeSilently(tokenResponseToJsonValue()), noopExceptionFunction())
                .then(storeResponse(dataStore))
                .then(createPostAuthResponse(dataStore));
    }

    /**
     * The verifier goes into the query of the token endpoint, and the signed OAuth parameters go
     * into the Authorization header.
     */
    private Request createAccessTokenRequest(Map<String, String> headers, String oauthVerifier) {
        Form query = new Form();
        query.add(OAUTH_VERIFIER, oauthVerifier);
        Request accessTokenRequest = new Request().setMethod(HTTP_POST)
                .setUri(Uris.appendQuery(config.getTokenEndpoint(), query));
        accessTokenRequest.getHeaders().put(AUTHORIZATION_HEADER, mapToHeaderString(headers));
        return accessTokenRequest;
    }

    /**
     * The reply argument is ignored: landingPage and oauth_token are read again from the DataStore
     * after storeResponse has run, so the result shows whatever the store now holds.
     */
    private Function<JsonValue, JsonValue, OAuthException> createPostAuthResponse(
            final DataStore dataStore) {

        return response -> {
            JsonValue storedData = dataStore.retrieveData();
            return json(object(
                    field(LANDING_PAGE, storedData.get(LANDING_PAGE).getObject()),
                    field(OAUTH_TOKEN, storedData.get(OAUTH_TOKEN).asString())));
        };
    }

    @Override
    public Promise<? extends SessionInfo, OAuthException> getSessionInfo(final DataStore dataStore) {
        // Session info is not offered by this client, so the promise is always rejected.
        return new OAuthException("Not Supported").asPromise();
    }

    @Override
    public Promise<UserInfo, OAuthException> getUserInfo(final DataStore dataStore) {
        final JsonValue storedData;

        try {
            storedData = dataStore.retrieveData();
        } catch (OAuthException e) {
            return e.asPromise();
        }

        Request request;
        // include_email=true must appear both in the signature base string and in the query.
        // Keeping it in one map makes the two match.
        final Map<String, String> parameters = new HashMap<>();
        Map<String, String> oauthHeaders;
        try {
            oauthHeaders = generateSharedOAuthHeaders();
            // The stored token and secret here are the ones saved from the access-token reply in
            // handlePostAuth.
            oauthHeaders.put(OAUTH_TOKEN, storedData.get(OAUTH_TOKEN).asString());
            parameters.put(INCLUDE_EMAIL, "true");
            encodeMapValues(oauthHeaders);
            encodeMapValues(parameters);
            final String signature = createEncodedSignature(oauthHeaders, parameters, HTTP_GET,
                    config.getUserInfoEndpoint(), storedData.get(OAUTH_TOKEN_SECRET).asString());
            oauthHeaders.put(OAUTH_SIGNATURE, signature);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException | InvalidKeyException e) {
            return new OAuthException("Could not create Get User Info Headers and Signature", e)
                    .asPromise();
        }
        // createUserInfoRequest takes include_email from the encoded map; encoding leaves "true"
        // unchanged.
        request = createUserInfoRequest(oauthHeaders, parameters);
        return httpHandler.handle(new RootContext(), request)
                .thenAlways(closeSilentlyAsync(request))
                .then(closeSilently(userInfoResponseToJsonValue()), noopExceptionFunction())
                .then(mapToUserInfo());
    }

    private Request createUserInfoRequest(Map<String, String> headers,
            Map<String, String> parameters) {
        Form query = new Form();
        query.add(INCLUDE_EMAIL, parameters.get(INCLUDE_EMAIL));
        Request userInfoRequest = new Request().setMethod(HTTP_GET)
                .setUri(Uris.appendQuery(config.getUserInfoEndpoint(), query));
        userInfoRequest.getHeaders().put(AUTHORIZATION_HEADER, mapToHeaderString(headers));
        return userInfoRequest;
    }

    @Override
    public Promise<Void, OAuthException> refresh(final DataStore dataStore) {
        // Token refresh is not offered, so the promise is always rejected.
        return new OAuthException("Not Supported").asPromise();
    }

    /**
     * Whole seconds since the epoch, with the remainder dropped: for example 5,999 ms gives "5".
     */
    private String createTimestamp() {
        return Long.toString(TimeUnit.MILLISECONDS.toSeconds(timeService.now()));
    }

    /**
     * A non-negative 160-bit value written in base 36 is at most 31 characters long. Leading zeros
     * are dropped, so the length varies from call to call.
     */
    private String createNonce() {
        return new BigInteger(160, random).toString(36);
    }

    /**
     * The base string is METHOD&enc(endpoint)&enc(parameter string). The values were encoded
     * already, so they end up encoded twice here, as OAuth 1.0 requires. The Base64 HMAC is
     * URL-encoded so it can be put straight into the header map.
     */
    private String createEncodedSignature(final Map<String, String> headers,
            final Map<String, String> parameters, final String httpMethod, final URI endpoint,
            final String oauthTokenSecret)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {

        final String encodedEndpoint = encodeValue(endpoint.toString());
        final String paramString = encodeValue(createSignatureParameterString(headers, parameters));
        final String signatureBaseString =
                httpMethod + "&" + encodedEndpoint + "&" + paramString;
        // Signing key example: client secret "cs" with token secret "ts" gives "cs&ts"; with a
        // null token secret it gives "cs&".
        String signingKeyString = config.getClientSecret() + "&";
        if (oauthTokenSecret != null) {
            signingKeyString += oauthTokenSecret;
        }
        final Key signingKey = new SecretKeySpec(signingKeyString.getBytes(ENC_TYPE), "HmacSHA1");
        final Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        final byte[] rawHmac = mac.doFinal(signatureBaseString.getBytes(ENC_TYPE));
        final String base64Encoded = Base64.encode(rawHmac);
        return encodeValue(base64Encoded);
    }

    /**
     * The TreeMap sorts keys ignoring case, and a parameter replaces a header with the same name.
     * With include_email the result starts "include_email=true&oauth_callback=…", followed by
     * "oauth_consumer_key=…" and the other keys in order. A null parameters map signs only the
     * headers.
     */
    private String createSignatureParameterString(final Map<String, String> headers,
            final Map<String, String> parameters) {
        final Map<String, String> combinedMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        combinedMap.putAll(headers);

        if (parameters != null) {
            combinedMap.putAll(parameters);
        }

        return combinedMap.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining("&"));
    }

    /**
     * Checks the status first, then parses the body as JSON; a read failure becomes an
     * OAuthException.
     */
    private static Function<Response, JsonValue, OAuthException> userInfoResponseToJsonValue() {
        return response -> {
            verifyResponseIsSuccessful(response);
            try {
                return json(response.getEntity().getJson());
            } catch (IOException e) {
                throw new OAuthException("Unable to getJson value", e);
            }
        };
    }

    /**
     * Splits the body on "&" and then on "=". For example "oauth_token=a&oauth_token_secret=b"
     * becomes a two-field object. For "k=x=y" only "x" is kept. A pair without "=" or a repeated
     * key makes the stream throw rather than produce an OAuthException.
     */
    private static Function<Response, JsonValue, OAuthException> tokenResponseToJsonValue() {
        return response -> {
            verifyResponseIsSuccessful(response);
            final Map<String, String> responseValue = Arrays.stream(
                    response.getEntity().toString().split("&"))
                    .map(str -> str.split("="))
                    .collect(Collectors.toMap(arr -> arr[0], arr -> arr[1]));
            return json(responseValue);
        };
    }

    /**
     * On a failed status the message comes from the first available of: the response cause, the
     * body text, or a generic message.
     */
    private static void verifyResponseIsSuccessful(final Response response) throws OAuthException {
        if (!response.getStatus().isSuccessful()) {
            if (response.getCause() != null) {
                throw new OAuthException("Unable to process request.", response.getCause());
            } else if (!response.getEntity().isDecodedContentEmpty()) {
                throw new OAuthException(response.getEntity().toString());
            } else {
                throw new OAuthException("Unable to process request.");
            }
        }
    }

    TwitterClientConfiguration getConfig() {
        return config;
    }

    /**
     * Reads oauth_token from the DataStore rather than from its argument, so the redirect depends
     * on storeResponse having run first.
     */
    private Function<JsonValue, URI, OAuthException> createAuthRedirectURI(
            final DataStore dataStore) {
        return response -> {
            Form query = new Form();
            query.add(OAUTH_TOKEN, dataStore.retrieveData().get(OAUTH_TOKEN).asString());
            return Uris.appendQuery(config.getAuthorizationEndpoint(), query);
        };
    }

    private Function<JsonValue, JsonValue, OAuthException> storeResponse(
            final DataStore dataStore) {
        // Returns the same JsonValue so that later stages still get the reply after it has been
        // stored.
        return response -> {
            dataStore.storeData(response);
            return response;
        };
    }

    private Function<JsonValue, JsonValue, OAuthException> addToResponse(
            final JsonValue additionalData) {
        // Puts every entry of additionalData into response.asMap() and returns the same response
        // object.
        return response -> {
            response.asMap().putAll(additionalData.asMap());
            return response;
        };
    }

    /**
     * Every call creates a new nonce and timestamp, so no two requests carry the same signature
     * inputs. The returned HashMap holds unencoded values, and callers add the token and signature
     * to it. oauth_callback is sent on every request, not only on the request-token call.
     */
    Map<String, String> generateSharedOAuthHeaders() throws UnsupportedEncodingException {
        final String nonce = createNonce();
        final String timestamp = createTimestamp();
        final Map<String, String> oauthHeaders = new HashMap<>();
        oauthHeaders.put(OAUTH_CALLBACK, config.getRedirectUri().toString());
        oauthHeaders.put(OAUTH_CONSUMER_KEY, config.getClientId());
        oauthHeaders.put(OAUTH_NONCE, nonce);
        oauthHeaders.put(OAUTH_SIGNATURE_METHOD, OAUTH_SIGNATURE_TYPE);
        oauthHeaders.put(OAUTH_TIMESTAMP, timestamp);
        oauthHeaders.put(OAUTH_VERSION, OAUTH_VERSION_NUMBER);
        return oauthHeaders;
    }

    /**
     * For example {oauth_nonce=n} becomes OAuth oauth_nonce="n" after HeaderUtil.quote. Entries
     * follow the map's own iteration order, and values must already be encoded.
     */
    final String mapToHeaderString(final Map<String, String> headerMap) {
        return OAUTH + " " + headerMap.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + quote(entry.getValue()))
                .collect(Collectors.joining(","));
    }

    private Function<JsonValue, UserInfo, OAuthException> mapToUserInfo() {
        // TwitterUserInfo takes its subject from the configured key and requires that field in the
        // profile.
        return response -> new TwitterUserInfo(config.getAuthenticationIdKey(), response);
    }

    /**
     * Uses form encoding in UTF-8, which turns a space into "+": for example "a b/c" becomes
     * "a+b%2Fc".
     */
    String encodeValue(final String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, ENC_TYPE);
    }

    /**
     * Replaces values in place through entry.setValue. A second call would encode them twice, so
     * each map is encoded exactly once before signing.
     */
    void encodeMapValues(final Map<String, String> map) throws UnsupportedEncodingException {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            entry.setValue(encodeValue(entry.getValue()));
        }
    }
}

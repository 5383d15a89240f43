/*
 * Checks that TwitterClientConfiguration's builder keeps each value it is given. It also checks
 * that build rejects a missing required value or a relative URI with the exact message, and that
 * Jackson reads and writes the configuration as JSON. fullBuilder gives a builder with every value
 * set, and TwitterClientTest reuses it. Each failure case starts from a fresh full builder and
 * changes one value, so only that value can cause the failure. The JSON checks compare trees, so
 * key order does not matter.
 */
package org.braledex.oauth.clients.twitter;

import static org.braledex.oauth.clients.twitter.TwitterClientConfiguration.twitterClientConfiguration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.function.Consumer;

import org.junit.Test;

public class TwitterClientConfigurationTest {

    /**
     * The client id "key" and secret "secret" are the values that TwitterClientTest expects in
     * oauth_consumer_key and in the signing key "secret&…".
     */
    static TwitterClientConfiguration.Builder fullBuilder() {
        return twitterClientConfiguration()
                .withProvider("twitter")
                .withAuthenticationIdKey("id_str")
                .withClientId("key")
                .withClientSecret("secret")
                .withRequestTokenEndpoint("https://api.test/request_token")
                .withAuthorizationEndpoint("https://api.test/authorize")
                .withTokenEndpoint("https://api.test/access_token")
                .withUserInfoEndpoint("https://api.test/userinfo")
                .withRedirectUri(URI.create("https://app.test/callback"));
    }

    @Test
    public void builderKeepsEveryValue() {
        // Endpoints given as strings come back from the getters as URIs.
        final TwitterClientConfiguration config = fullBuilder().build();
        assertEquals("twitter", config.getProvider());
        assertEquals("id_str", config.getAuthenticationIdKey());
        assertEquals("key", config.getClientId());
        assertEquals("secret", config.getClientSecret());
        assertEquals(URI.create("https://api.test/request_token"),
                config.getRequestTokenEndpoint());
        assertEquals(URI.create("https://api.test/authorize"), config.getAuthorizationEndpoint());
        assertEquals(URI.create("https://api.test/access_token"), config.getTokenEndpoint());
        assertEquals(URI.create("https://api.test/userinfo"), config.getUserInfoEndpoint());
        assertEquals(URI.create("https://app.test/callback"), config.getRedirectUri());
        // The user info endpoint alone may be null: missingOrRelativeValuesFail checks no null
        // case for it.
        assertNull(fullBuilder().withUserInfoEndpoint(null).build().getUserInfoEndpoint());
    }

    @Test
    public void missingOrRelativeValuesFail() {
        // A null required value fails with NullPointerException and a relative URI with
        // IllegalArgumentException, and each message must match word for word.
        assertFails(NullPointerException.class, "Expecting a provider value.",
                b -> b.withProvider(null));
        assertFails(NullPointerException.class, "Expecting an authenticationIdKey value.",
                b -> b.withAuthenticationIdKey(null));
        assertFails(NullPointerException.class, "Expecting a clientId value.",
                b -> b.withClientId(null));
        assertFails(NullPointerException.class, "Expecting a clientSecret value.",
                b -> b.withClientSecret(null));
        assertFails(NullPointerException.class, "Expecting a requestTokenEndpoint value.",
                b -> b.withRequestTokenEndpoint(null));
        assertFails(NullPointerException.class, "Expecting an authorizationEndpoint value.",
                b -> b.withAuthorizationEndpoint(null));
        assertFails(NullPointerException.class, "Expecting a tokenEndpoint value.",
                b -> b.withTokenEndpoint(null));
        assertFails(NullPointerException.class, "Expecting a redirectUri value.",
                b -> b.withRedirectUri(null));
        // A path such as "/request_token" has no scheme, so it is not absolute.
        assertFails(IllegalArgumentException.class,
                "Expecting requestTokenEndpoint to be absolute.",
                b -> b.withRequestTokenEndpoint("/request_token"));
        assertFails(IllegalArgumentException.class,
                "Expecting authorizationEndpoint to be absolute.",
                b -> b.withAuthorizationEndpoint("/authorize"));
        assertFails(IllegalArgumentException.class, "Expecting tokenEndpoint to be absolute.",
                b -> b.withTokenEndpoint("/access_token"));
        // A null user info endpoint is accepted, but a relative one is rejected just like the
        // required endpoints.
        assertFails(IllegalArgumentException.class, "Expecting userInfoEndpoint to be absolute.",
                b -> b.withUserInfoEndpoint("/userinfo"));
        assertFails(IllegalArgumentException.class, "Expecting redirectUri to be absolute.",
                b -> b.withRedirectUri(URI.create("/callback")));
    }

    /**
     * The failure must come from build, not from the with method, since only builder::build runs
     * inside assertThrows.
     */
    private static void assertFails(final Class<? extends RuntimeException> type,
            final String message, final Consumer<TwitterClientConfiguration.Builder> change) {
        final TwitterClientConfiguration.Builder builder = fullBuilder();
        change.accept(builder);
        assertEquals(message, assertThrows(type, builder::build).getMessage());
    }

    @Test
    public void jsonReadsEveryValueAndWritesWithoutNulls() throws Exception {
        final ObjectMapper mapper = new ObjectMapper();
        // This JSON has no userInfoEndpoint. An equal tree after writing means the null is left
        // out rather than written as null, and no extra property such as the ignored client class
        // is added.
        final String json = "{\"provider\":\"twitter\",\"authenticationIdKey\":\"id_str\","
                + "\"clientId\":\"key\",\"clientSecret\":\"secret\","
                + "\"requestTokenEndpoint\":\"https://api.test/request_token\","
                + "\"authorizationEndpoint\":\"https://api.test/authorize\","
                + "\"tokenEndpoint\":\"https://api.test/access_token\","
                + "\"redirectUri\":\"https://app.test/callback\"}";
        final TwitterClientConfiguration read =
                mapper.readValue(json, TwitterClientConfiguration.class);
        assertEquals(mapper.readTree(json), mapper.readTree(mapper.writeValueAsString(read)));

        // The second round trip starts from a builder with userInfoEndpoint set, and checks that
        // the value survives writing and reading.
        final String written = mapper.writeValueAsString(fullBuilder().build());
        final TwitterClientConfiguration again =
                mapper.readValue(written, TwitterClientConfiguration.class);
        assertEquals(URI.create("https://api.test/userinfo"), again.getUserInfoEndpoint());
        assertEquals(mapper.readTree(written), mapper.readTree(mapper.writeValueAsString(again)));
    }
}

package org.braledex.oauth.clients.twitter;

import static org.braledex.util.Reject.checkNotNull;
import static org.braledex.util.Reject.ifFalse;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.net.URI;

import org.braledex.oauth.OAuthClientConfiguration;

/**
 * Configuration for the Twitter Client.
 */
@JsonDeserialize(builder = TwitterClientConfiguration.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TwitterClientConfiguration extends OAuthClientConfiguration {

    private final String clientId;
    private final String clientSecret;
    private final URI authorizationEndpoint;
    private final URI tokenEndpoint;
    private final URI userInfoEndpoint;
    private final URI redirectUri;
    private final URI requestTokenEndpoint;

    /**
     * Creates an Twitter Client Configuration.
     *
     * @param builder
     *         Builder for this configuration
     */
    public TwitterClientConfiguration(final TwitterClientConfiguration.Builder builder) {
        // The base configuration is validated first; then each required value is checked for null
        // before it is parsed.
        super(builder);
        // URI.create rejects a malformed string with IllegalArgumentException. A relative URI is
        // rejected next, since these endpoints are used directly to build outgoing requests.
        requestTokenEndpoint = URI.create(checkNotNull(builder.requestTokenEndpoint,
                "Expecting a requestTokenEndpoint value."));
        ifFalse(requestTokenEndpoint.isAbsolute(), "Expecting requestTokenEndpoint to be absolute.");
        clientId = checkNotNull(builder.clientId, "Expecting a clientId value.");
        clientSecret = checkNotNull(builder.clientSecret, "Expecting a clientSecret value.");
        authorizationEndpoint = URI.create(checkNotNull(builder.authorizationEndpoint,
                "Expecting an authorizationEndpoint value."));
        ifFalse(authorizationEndpoint.isAbsolute(), "Expecting authorizationEndpoint to be absolute.");
        tokenEndpoint = URI.create(checkNotNull(builder.tokenEndpoint,
                "Expecting a tokenEndpoint value."));
        ifFalse(tokenEndpoint.isAbsolute(), "Expecting tokenEndpoint to be absolute.");
        // Unlike the endpoints, the redirect URI arrives already parsed, so only null and
        // absoluteness are checked.
        redirectUri = checkNotNull(builder.redirectUri, "Expecting a redirectUri value.");
        ifFalse(redirectUri.isAbsolute(), "Expecting redirectUri to be absolute.");
        // The user-info endpoint is optional and null stays null, but getUserInfo needs it set.
        if (builder.userInfoEndpoint == null) {
            userInfoEndpoint = null;
        } else {
            userInfoEndpoint = URI.create(builder.userInfoEndpoint);
            ifFalse(userInfoEndpoint.isAbsolute(), "Expecting userInfoEndpoint to be absolute.");
        }
    }

    @Override
    public Class<?> getClientClass() {
        // Names the client class this configuration is meant for.
        return TwitterClient.class;
    }

    /**
     * Returns a Twitter Client Configuration builder.
     *
     * @return Builder for Twitter Client Configuration
     */
    public static TwitterClientConfiguration.Builder twitterClientConfiguration() {
        return new TwitterClientConfiguration.Builder();
    }

    /**
     * Global unique identifier which represents the client at the Authorization Provider.
     *
     * @return the client ID
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * The shared secret associated with the client at the Authorization Provider.
     *
     * @return the client secret
     */
    public String getClientSecret() {
        // Forms the first half of the HMAC-SHA1 signing key.
        return clientSecret;
    }

    /**
     * The endpoint that initiates the authorization flow at the Authorization Provider.
     *
     * @return the authorization endpoint
     */
    public URI getAuthorizationEndpoint() {
        return authorizationEndpoint;
    }

    /**
     * The endpoint used to perform the token exchange at the Authorization Provider.
     *
     * @return the token endpoint
     */
    public URI getTokenEndpoint() {
        return tokenEndpoint;
    }

    /**
     * The endpoint used to retrieve information about the given user at the Authorization provider.
     * May be {@code null} if not configured.
     *
     * @return the user info endpoint URI
     */
    public URI getUserInfoEndpoint() {
        return userInfoEndpoint;
    }

    /**
     * The is the default redirect URI registered with the client at the authorization provider.
     *
     * @return the redirect URI
     */
    public URI getRedirectUri() {
        return redirectUri;
    }

    /**
     * The is the request token URI registered with the client at the authorization provider.
     *
     * @return the request token endpoint/URI
     */
    public URI getRequestTokenEndpoint() {
        // Used as the request-token POST target and in that request's signature base string.
        return requestTokenEndpoint;
    }

    /**
     * The Client Configuration builder.
     */
    public static final class Builder
            extends OAuthClientConfiguration.Builder<Builder, TwitterClientConfiguration> {

        private String clientId;
        private String clientSecret;
        private String authorizationEndpoint;
        private String tokenEndpoint;
        private String userInfoEndpoint;
        private URI redirectUri;
        private String requestTokenEndpoint;

        private Builder() {
            super(TwitterClientConfiguration::new);
        }

        /**
         * The client ID from the Authorization server.
         *
         * @param clientId
         *         client ID
         *
         * @return The builder
         */
        public TwitterClientConfiguration.Builder withClientId(final String clientId) {
            this.clientId = clientId;
            return self();
        }

        /**
         * The client secret from the Authorization server.
         *
         * @param clientSecret
         *         client secret
         *
         * @return The builder
         */
        public TwitterClientConfiguration.Builder withClientSecret(final String clientSecret) {
            this.clientSecret = clientSecret;
            return self();
        }

        /**
         * The URI used to make the Authorization Request to the Authorization Server.
         *
         * @param authorizationEndpoint
         *         the authorization endpoint
         *
         * @return the builder
         */
        public Builder withAuthorizationEndpoint(final String authorizationEndpoint) {
            this.authorizationEndpoint = authorizationEndpoint;
            return self();
        }

        /**
         * The URI used to make the Token Request to the Token Server.
         *
         * @param tokenEndpoint
         *         the token endpoint
         *
         * @return the builder
         */
        public Builder withTokenEndpoint(final String tokenEndpoint) {
            this.tokenEndpoint = tokenEndpoint;
            return self();
        }

        /**
         * The URI used to make the UserInfo Request to the Userinfo Server.
         *
         * @param userInfoEndpoint
         *         the UserInfo endpoint
         *
         * @return the builder
         */
        public Builder withUserInfoEndpoint(final String userInfoEndpoint) {
            this.userInfoEndpoint = userInfoEndpoint;
            return self();
        }

        /**
         * The URI used as the redirect for the user-agent to complete the OAuth flow.
         *
         * @param redirectUri
         *         the redirect URI
         *
         * @return the builder
         */
        public Builder withRedirectUri(final URI redirectUri) {
            this.redirectUri = redirectUri;
            return self();
        }

        /**
         * The URI used to obtain a request token from the Authorization Server.
         *
         * @param requestTokenEndpoint
         *         the request token endpoint
         *
         * @return the builder
         */
        public TwitterClientConfiguration.Builder withRequestTokenEndpoint(
                final String requestTokenEndpoint) {
            this.requestTokenEndpoint = requestTokenEndpoint;
            return self();
        }

    }
}

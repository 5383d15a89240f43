package org.braledex.oauth;

import static org.braledex.util.Reject.checkNotNull;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.function.Function;

/**
 * Configuration shared by the OAuth clients.
 */
public abstract class OAuthClientConfiguration {

    private final String provider;
    private final String authenticationIdKey;

    /**
     * Creates a configuration from its builder.
     *
     * @param builder
     *         Builder for this configuration
     */
    protected OAuthClientConfiguration(final Builder<?, ?> builder) {
        provider = checkNotNull(builder.provider, "Expecting a provider value.");
        authenticationIdKey = checkNotNull(builder.authenticationIdKey,
                "Expecting an authenticationIdKey value.");
    }

    /**
     * The name of the provider.
     *
     * @return the provider
     */
    public String getProvider() {
        return provider;
    }

    /**
     * The key in the user info response under which the user's identifier stands.
     *
     * @return the authentication ID key
     */
    public String getAuthenticationIdKey() {
        return authenticationIdKey;
    }

    /**
     * The client class that this configuration is meant for.
     *
     * @return the client class
     */
    @JsonIgnore
    public abstract Class<?> getClientClass();

    /**
     * Builder of a client configuration.
     *
     * @param <T>
     *         the builder's own type
     * @param <C>
     *         the configuration it builds
     */
    public abstract static class Builder<T extends Builder<T, C>,
            C extends OAuthClientConfiguration> {

        private final Function<T, C> factory;
        private String provider;
        private String authenticationIdKey;

        /**
         * Creates a builder.
         *
         * @param factory
         *         creates the configuration from this builder
         */
        protected Builder(final Function<T, C> factory) {
            this.factory = factory;
        }

        /**
         * The name of the provider.
         *
         * @param provider
         *         the provider
         * @return the builder
         */
        public T withProvider(final String provider) {
            this.provider = provider;
            return self();
        }

        /**
         * The key in the user info response under which the user's identifier stands.
         *
         * @param authenticationIdKey
         *         the authentication ID key
         * @return the builder
         */
        public T withAuthenticationIdKey(final String authenticationIdKey) {
            this.authenticationIdKey = authenticationIdKey;
            return self();
        }

        /**
         * Gives this builder as its own type.
         *
         * @return the builder
         */
        @SuppressWarnings("unchecked")
        protected final T self() {
            return (T) this;
        }

        /**
         * Builds the configuration.
         *
         * @return the configuration
         */
        public C build() {
            return factory.apply(self());
        }
    }
}

package org.braledex.oauth;

import org.braledex.util.promise.Promise;

/**
 * A failure of an OAuth flow.
 */
public class OAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception with a message.
     *
     * @param message
     *         what failed
     */
    public OAuthException(final String message) {
        super(message);
    }

    /**
     * Creates an exception with a message and its cause.
     *
     * @param message
     *         what failed
     * @param cause
     *         why it failed
     */
    public OAuthException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Gives a promise already failed with this exception.
     *
     * @param <V>
     *         the type of the promise's value
     * @return the failed promise
     */
    public <V> Promise<V, OAuthException> asPromise() {
        return Promise.rejected(this);
    }
}

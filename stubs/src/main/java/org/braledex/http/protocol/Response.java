// Stand-in for the maker's org.braledex.http library: an HTTP response.
package org.braledex.http.protocol;

import java.io.Closeable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Response implements Closeable {

    private final Map<String, List<String>> headers =
            new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Starts with empty text, so a response that is given no body reads as empty.
     */
    private final Entity entity = new Entity();
    private final Status status;
    private Exception cause;

    public Response(final Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public Entity getEntity() {
        return entity;
    }

    public Exception getCause() {
        return cause;
    }

    public Response setCause(final Exception cause) {
        this.cause = cause;
        return this;
    }

    /**
     * Closing does nothing in this stub.
     */
    @Override
    public void close() {
    }
}

// Stand-in for the maker's org.braledex.http library: an HTTP request.
package org.braledex.http.protocol;

import java.io.Closeable;
import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

public final class Request implements Closeable {

    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private String method;
    private URI uri;

    public Request setMethod(final String method) {
        this.method = method;
        return this;
    }

    public String getMethod() {
        return method;
    }

    public Request setUri(final URI uri) {
        this.uri = uri;
        return this;
    }

    public URI getUri() {
        return uri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Closing does nothing in this stub, since the request holds no body.
     */
    @Override
    public void close() {
    }
}

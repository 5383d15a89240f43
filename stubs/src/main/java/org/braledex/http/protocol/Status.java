// Stand-in for the maker's org.braledex.http library: an HTTP status.
package org.braledex.http.protocol;

public final class Status {

    private final int code;

    private Status(final int code) {
        this.code = code;
    }

    public static Status valueOf(final int code) {
        return new Status(code);
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }
}

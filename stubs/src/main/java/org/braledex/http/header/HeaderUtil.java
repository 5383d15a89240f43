// Stand-in for the maker's org.braledex.http library: header value helpers.
package org.braledex.http.header;

public final class HeaderUtil {

    private HeaderUtil() {
    }

    public static String quote(final String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

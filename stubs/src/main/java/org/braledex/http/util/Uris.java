// Stand-in for the maker's org.braledex.http library: URI helpers.
package org.braledex.http.util;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.URI;
import java.net.URLEncoder;
import java.util.stream.Collectors;

import org.braledex.http.protocol.Form;

public final class Uris {

    private Uris() {
    }

    /**
     * Adds ? or &, as the URI lacks or has a query, and keeps any fragment last: {a:[b c]} on
     * h/p#f gives h/p?a=b+c#f.
     */
    public static URI appendQuery(final URI uri, final Form form) {
        final String pairs = form.entrySet().stream()
                .flatMap(entry -> entry.getValue().stream().map(value ->
                        URLEncoder.encode(entry.getKey(), UTF_8) + "="
                                + URLEncoder.encode(value, UTF_8)))
                .collect(Collectors.joining("&"));
        final String text = uri.toString();
        final int end = uri.getRawFragment() == null ? text.length() : text.lastIndexOf('#');
        return URI.create(text.substring(0, end) + (uri.getRawQuery() == null ? "?" : "&") + pairs
                + text.substring(end));
    }
}

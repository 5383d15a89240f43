// Stand-in for the maker's org.braledex.http library: response helpers.
package org.braledex.http.protocol;

import org.braledex.util.Function;
import org.braledex.util.promise.NeverThrowsException;

public final class Responses {

    private Responses() {
    }

    public static <V, E extends Exception> Function<NeverThrowsException, V, E>
            noopExceptionFunction() {
        return exception -> null;
    }
}

// Stand-in for the maker's org.braledex.util library: a function that closes its argument.
package org.braledex.util;

import static org.braledex.util.Closeables.closeSilentlyAsync;

import java.io.Closeable;

public final class CloseSilentlyFunction {

    private CloseSilentlyFunction() {
    }

    public static <V extends Closeable, R, E extends Exception> Function<V, R, E> closeSilently(
            final Function<V, R, E> function) {
        return value -> {
            try {
                return function.apply(value);
            } finally {
                closeSilentlyAsync(value).run();
            }
        };
    }
}

// Stand-in for the maker's org.braledex.util library: argument checks.
package org.braledex.util;

import java.util.Objects;

public final class Reject {

    private Reject() {
    }

    /**
     * Throws NullPointerException with the given message.
     */
    public static <T> T checkNotNull(final T object, final String message) {
        return Objects.requireNonNull(object, message);
    }

    public static void ifFalse(final boolean condition, final String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}

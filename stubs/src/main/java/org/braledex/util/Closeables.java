// Stand-in for the maker's org.braledex.util library: closing without failing.
package org.braledex.util;

import java.io.Closeable;
import java.io.IOException;

public final class Closeables {

    private Closeables() {
    }

    public static Runnable closeSilentlyAsync(final Closeable... closeables) {
        return () -> {
            for (final Closeable closeable : closeables) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                    // A failure to close is ignored.
                }
            }
        };
    }
}

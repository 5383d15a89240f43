// Stand-in for the maker's org.braledex.util library: the failure of a promise that cannot fail.
package org.braledex.util.promise;

public final class NeverThrowsException extends Exception {

    private static final long serialVersionUID = 1L;

    private NeverThrowsException() {
    }
}

// Stand-in for the maker's org.braledex.util library: a function that may throw.
package org.braledex.util;

@FunctionalInterface
public interface Function<V, R, E extends Exception> {

    R apply(V value) throws E;
}

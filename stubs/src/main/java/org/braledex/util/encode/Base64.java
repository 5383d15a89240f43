// Stand-in for the maker's org.braledex.util library: Base64, handed on to the JDK.
package org.braledex.util.encode;

public final class Base64 {

    private Base64() {
    }

    public static String encode(final byte[] content) {
        return java.util.Base64.getEncoder().encodeToString(content);
    }
}

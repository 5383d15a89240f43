// Stand-in for the maker's org.braledex.http library: form fields, several values a name.
package org.braledex.http.protocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class Form extends LinkedHashMap<String, List<String>> {

    private static final long serialVersionUID = 1L;

    public Form add(final String name, final String value) {
        computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        return this;
    }
}

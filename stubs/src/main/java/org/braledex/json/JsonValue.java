// Stand-in for the maker's org.braledex.json library: a JSON value of maps, lists and scalars.
package org.braledex.json;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.LinkedHashMap;
import java.util.Map;

public final class JsonValue {

    private final Object object;

    public JsonValue(final Object object) {
        this.object = object;
    }

    public static JsonValue json(final Object object) {
        return object instanceof JsonValue ? (JsonValue) object : new JsonValue(object);
    }

    @SafeVarargs
    public static Map<String, Object> object(final Map.Entry<String, Object>... fields) {
        final Map<String, Object> map = new LinkedHashMap<>();
        for (final Map.Entry<String, Object> field : fields) {
            map.put(field.getKey(), field.getValue());
        }
        return map;
    }

    public static Map.Entry<String, Object> field(final String key, final Object value) {
        return new SimpleImmutableEntry<>(key, value);
    }

    public Object getObject() {
        return object;
    }

    /**
     * Casts without checking, so a value of another type throws ClassCastException.
     */
    public String asString() {
        return (String) object;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> asMap() {
        return (Map<String, Object>) object;
    }

    /**
     * A missing key gives a value holding null, which required then rejects.
     */
    public JsonValue get(final String key) {
        return new JsonValue(asMap().get(key));
    }

    public JsonValue required() {
        if (object == null) {
            throw new IllegalStateException("Expecting a value");
        }
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(object);
    }
}

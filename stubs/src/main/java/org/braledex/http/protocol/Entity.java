// Stand-in for the maker's org.braledex.http library: a message body, parsed by Jackson.
package org.braledex.http.protocol;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public final class Entity {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private String text = "";

    public void setString(final String text) {
        this.text = text;
    }

    /**
     * Parses the stored text again on each call; an empty body makes Jackson throw.
     */
    public Object getJson() throws IOException {
        return MAPPER.readValue(text, Object.class);
    }

    public boolean isDecodedContentEmpty() {
        return text.isEmpty();
    }

    @Override
    public String toString() {
        return text;
    }
}

package org.braledex.oauth;

import org.braledex.json.JsonValue;

/**
 * Keeps the values of a user's OAuth flow; handed in by the library's caller.
 */
public interface DataStore {

    /**
     * Adds the given values to those already stored for this user, a value replacing any under
     * the same key.
     *
     * @param data
     *         a JSON object of the values to store
     * @throws OAuthException
     *         if the values cannot be stored
     */
    void storeData(JsonValue data) throws OAuthException;

    /**
     * Gives the values stored for this user.
     *
     * @return a JSON object of the stored values
     * @throws OAuthException
     *         if the values cannot be read
     */
    JsonValue retrieveData() throws OAuthException;
}

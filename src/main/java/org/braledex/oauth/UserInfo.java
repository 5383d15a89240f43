package org.braledex.oauth;

import org.braledex.json.JsonValue;

/**
 * A signed-in user's information from the provider.
 */
public interface UserInfo {

    /**
     * Gives the user's identifier at the provider.
     *
     * @return the subject
     */
    String getSubject();

    /**
     * Gives the profile as the provider sent it.
     *
     * @return the raw profile
     */
    JsonValue getRawProfile();
}

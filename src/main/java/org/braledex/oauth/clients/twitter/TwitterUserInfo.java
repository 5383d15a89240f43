package org.braledex.oauth.clients.twitter;

import org.braledex.json.JsonValue;
import org.braledex.oauth.UserInfo;

/**
 * Maps the returned Twitter user info to a UserInfo object.
 */
public class TwitterUserInfo implements UserInfo {

    private final JsonValue rawProfile;
    private final String subject;

    /**
     * Constructs a new TwitterUserInfo object.
     *
     * @param authenticationIdKey The key in the user info response that lists authId key
     * @param rawProfile the raw json of the user info response
     */
    protected TwitterUserInfo(final String authenticationIdKey, final JsonValue rawProfile) {
        this.rawProfile = rawProfile;
        // The subject is resolved once here; construction fails when the profile has no value
        // under authenticationIdKey.
        this.subject = rawProfile.get(authenticationIdKey).required().asString();
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public JsonValue getRawProfile() {
        return rawProfile;
    }

}

package org.braledex.oauth;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.util.promise.Promise;

/**
 * A client that signs a user in at an authorization provider.
 */
public interface OAuthClient {

    /**
     * Starts the sign-in flow and gives the URI that the user agent is sent to.
     *
     * @param dataStore
     *         keeps the flow's values for this user
     * @param data
     *         caller's data for this flow
     * @param landingPage
     *         where the user lands once signed in
     * @return the provider's authorization URI
     */
    Promise<URI, OAuthException> getAuthRedirect(DataStore dataStore, String data, URI landingPage);

    /**
     * Finishes the sign-in flow with the parameters that the provider sent back.
     *
     * @param dataStore
     *         keeps the flow's values for this user
     * @param requestParameters
     *         the callback's parameters
     * @return the result of the flow
     */
    Promise<JsonValue, OAuthException> handlePostAuth(DataStore dataStore,
            Map<String, List<String>> requestParameters);

    /**
     * Gives the session information of the signed-in user.
     *
     * @param dataStore
     *         keeps the flow's values for this user
     * @return the session information
     */
    Promise<? extends SessionInfo, OAuthException> getSessionInfo(DataStore dataStore);

    /**
     * Reads the signed-in user's profile from the provider.
     *
     * @param dataStore
     *         keeps the flow's values for this user
     * @return the user's information
     */
    Promise<UserInfo, OAuthException> getUserInfo(DataStore dataStore);

    /**
     * Refreshes the signed-in user's tokens.
     *
     * @param dataStore
     *         keeps the flow's values for this user
     * @return a promise that completes when the tokens are refreshed
     */
    Promise<Void, OAuthException> refresh(DataStore dataStore);
}

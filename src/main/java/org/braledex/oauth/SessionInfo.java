package org.braledex.oauth;

/**
 * A signed-in user's session information from the provider.
 */
public interface SessionInfo {
}

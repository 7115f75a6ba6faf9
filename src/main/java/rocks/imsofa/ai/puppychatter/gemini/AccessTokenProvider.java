/*
 * Supplies an OAuth2 access token to code that calls authenticated Google services.
 */
package rocks.imsofa.ai.puppychatter.gemini;

import com.google.auth.oauth2.AccessToken;

public interface AccessTokenProvider {
    AccessToken getAccessToken();
}

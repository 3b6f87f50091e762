/*
 * Declares checks that answer whether a provider, flow, realm URL, client ID or scopes value may
 * be stored.
 */
package com.tallarix.oauth;

/**
 * Checks values before they are stored.
 */
public interface IOAuthSettingsValidator {

    boolean validateOAuthProvider(OAuthProvider provider);

    boolean validateOAuthFlow(OAuthFlow oAuthFlow);

    boolean validateRealmURL(String realmURL);

    boolean validateClientID(String clientID);

    boolean validateScopes(String scopes);
}

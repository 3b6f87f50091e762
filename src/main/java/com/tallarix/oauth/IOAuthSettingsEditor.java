package com.tallarix.oauth;

/**
 * Changes the OAuth settings. Setters take effect in the store at once; save() persists them.
 */
public interface IOAuthSettingsEditor extends IOAuthSettings {

    void setOAuthEnabled(boolean enabled);

    void setOAuthProvider(OAuthProvider provider);

    void setOAuthFlow(OAuthFlow oAuthFlow);

    void setRealmURL(String url);

    void setClientID(String clientID);

    void setScopesOverride(boolean override);

    void setScopes(String scopes);

    void save();
}

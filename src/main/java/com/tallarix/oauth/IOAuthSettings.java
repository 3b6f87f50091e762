package com.tallarix.oauth;

/**
 * Read access to the OAuth settings. init() must run before any getter.
 */
public interface IOAuthSettings {

    void init();

    boolean isOAuthEnabled();

    OAuthProvider getOAuthProvider();

    OAuthFlow getOAuthFlow();

    String getRealmURL();

    String getClientID();

    boolean isScopesOverride();

    String getScopes();

    boolean isBrowserSupported();
}

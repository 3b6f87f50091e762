package com.tallarix.oauth;

public final class OAuthConstants {

    /**
     * Where the provider sends the browser after sign-in. OAuthRedirectHandler listens on this
     * port and path, so the provider's client must allow this redirect URI.
     */
    public static final String CALLBACK_URL = "http://localhost:8089/callback";

    private OAuthConstants() {
        // On purpose
    }
}

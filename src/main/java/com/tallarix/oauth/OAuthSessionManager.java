package com.tallarix.oauth;

import com.github.scribejava.apis.KeycloakApi;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.github.scribejava.core.oauth2.clientauthentication.ClientAuthentication;
import com.github.scribejava.core.oauth2.clientauthentication.RequestBodyAuthenticationScheme;

/**
 * Holds the registered OAuth settings and the current user session for the whole application.
 * Session changes are passed on to the title-bar notifier, when one is set.
 */
public final class OAuthSessionManager {

    private static final OAuthSessionManager INSTANCE = new OAuthSessionManager();

    private IOAuthSettings settings;

    private UserSession currentSession;

    private OAuthTitlebarNotifier titlebarNotifier;

    private OAuthSessionManager() {
        // Singleton
    }

    public static OAuthSessionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the settings and lets them read (and repair) their store.
     */
    public synchronized void initPreferences(IOAuthSettings oAuthSettings) {
        this.settings = oAuthSettings;
        oAuthSettings.init();
    }

    /**
     * Returns null until settings are registered.
     */
    public synchronized OAuthFlow getOAuthFlow() {
        return settings == null ? null : settings.getOAuthFlow();
    }

    /**
     * Builds a service from the current settings, so a changed preference applies at the next
     * sign-in.
     */
    public synchronized OAuth20Service getOAuthService() {
        return new ServiceBuilder(settings.getClientID())
            .defaultScope(settings.getScopes())
            .callback(OAuthConstants.CALLBACK_URL)
            .build(getApi(settings.getRealmURL()));
    }

    /**
     * Keycloak serves every endpoint under the realm URL. scribejava's KeycloakApi knows no device
     * endpoint, and its Basic header needs a client secret, which a public client does not have, so
     * the client ID goes in the request body instead.
     */
    private static DefaultApi20 getApi(String realmURL) {
        return new KeycloakApi(realmURL) {

            @Override
            public String getDeviceAuthorizationEndpoint() {
                return realmURL + "/protocol/openid-connect/auth/device";
            }

            @Override
            public ClientAuthentication getClientAuthentication() {
                return RequestBodyAuthenticationScheme.instance();
            }
        };
    }

    public synchronized void login(OAuth2AccessToken accessToken) {
        currentSession = new UserSession(accessToken);
        notifyTitlebar();
    }

    public synchronized void logout() {
        currentSession = null;
        notifyTitlebar();
    }

    /**
     * Returns null when nobody is signed in. The session may have expired; see isExpired().
     */
    public synchronized UserSession getCurrentSession() {
        return currentSession;
    }

    public synchronized void setOAuthTitlebarNotifier(OAuthTitlebarNotifier oAuthTitlebarNotifier) {
        this.titlebarNotifier = oAuthTitlebarNotifier;
    }

    private void notifyTitlebar() {
        if (titlebarNotifier != null) {
            titlebarNotifier.sessionChanged(currentSession);
        }
    }
}

/*
 * Keeps the OAuth settings in the plugin's JFace preference store under keys that start with
 * "oauth.", and validates each value. init fetches the store, repairs invalid values to defaults
 * or empty, and saves. Setters silently ignore invalid or unchanged input. save writes only when
 * the store has pending changes and can persist them; it logs out the current session first and
 * then hands this object back to the session manager.
 */
package com.tallarix.oauth.rice;

import com.tallarix.jxb.JxBrowserEngineManager;
import com.tallarix.oauth.IOAuthSettings;
import com.tallarix.oauth.IOAuthSettingsEditor;
import com.tallarix.oauth.IOAuthSettingsValidator;
import com.tallarix.oauth.OAuthFlow;
import com.tallarix.oauth.OAuthProvider;
import com.tallarix.oauth.OAuthSessionManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.regex.Pattern;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthPreferences implements IOAuthSettings, IOAuthSettingsEditor, IOAuthSettingsValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthPreferences.class);


    /**
     * Fallbacks applied by init when the stored provider, flow or scopes fail validation; realm
     * URL and client ID fall back to empty instead.
     */
    private static final OAuthFlow DEFAULT_FLOW = OAuthFlow.DEVICE_FLOW;
    private static final OAuthProvider DEFAULT_PROVIDER = OAuthProvider.KEYCLOAK;
    private static final String DEFAULT_REALM_URL = "";
    private static final String DEFAULT_CLIENT_ID = "";
    private static final String DEFAULT_OAUTH_SCOPES = "openid monitor monitor:w operate operate:w configure configure:w";

    /**
     * Key suffixes, each joined to getPreferencePrefix(); for example "oauth." + "realm.url" gives
     * "oauth.realm.url".
     */
    public static final String OAUTH_ENABLED = "enabled";
    public static final String OAUTH_PROVIDER = "provider";
    public static final String OAUTH_FLOW = "flow";
    public static final String OAUTH_BROWSER_AUTH_ENABLED = "device.auth";
    public static final String OAUTH_REALM_URL = "realm.url";
    public static final String OAUTH_SCOPES = "scopes";
    public static final String OAUTH_SCOPES_OVERRIDE = "scopes.override";
    public static final String OAUTH_CLIENT_ID = "client.id";

    public static final String OAUTH_PREFERENCE_PREFIX = "oauth.";

    /**
     * Null until init runs, so every getter and setter throws NullPointerException before then.
     */
    private IPreferenceStore preferences;

    /**
     * Every key is built from this prefix, so overriding it moves all settings to another key set.
     */
    protected String getPreferencePrefix() {
        return OAUTH_PREFERENCE_PREFIX;
    }

    /**
     * Needs the Activator to be started, since getDefault() is null before start and after stop.
     */
    protected IPreferenceStore initPreferenceStore() {
        return Activator.getDefault()
            .getPreferenceStore();
    }

    protected IPreferenceStore getPreferenceStore() {
        return this.preferences;
    }

    @Override
    public void init() {
        // Checks run before save so repaired values are written out; save may end the session if
        // anything changed.
        this.preferences = initPreferenceStore();
        checkPreferences();
        save();
    }

    private void checkPreferences() {
        this.checkOAuthProvider();
        this.checkOAuthFlow();
        this.checkRealmURL();
        this.checkClientID();
        this.checkScopes();
    }

    /**
     * An unset key reads as an empty string, which fails validateScopes, so the first run stores
     * the default scopes with override off.
     */
    private void checkScopes() {
        if (!validateScopes(getScopes())) {
            setScopesOverride(false);
            setScopes(DEFAULT_OAUTH_SCOPES);
        }
    }

    /**
     * An empty ID is left as is. A non-empty invalid one is cleared by writing the store directly,
     * since setClientID rejects the empty string.
     */
    private void checkClientID() {
        String clientID = getClientID();
        if (!validateClientID(clientID) && !clientID.equals("")) {
            this.preferences.setValue(getPreferencePrefix() + OAUTH_CLIENT_ID, "");
        }
    }

    private void checkRealmURL() {
        String realmURL = getRealmURL();
        if (!validateRealmURL(realmURL) && !realmURL.equals("")) {
            this.preferences.setValue(getPreferencePrefix() + OAUTH_REALM_URL, "");
        }
    }

    /**
     * Resets to the device flow when getOAuthFlow gives null, or when it is the browser flow and
     * the browser is unavailable.
     */
    private void checkOAuthFlow() {
        if (!validateOAuthFlow(getOAuthFlow())) {
            setOAuthFlow(DEFAULT_FLOW);
        }
    }

    private void checkOAuthProvider() {
        if (!validateOAuthProvider(getOAuthProvider())) {
            setOAuthProvider(DEFAULT_PROVIDER);
        }
    }

    @Override
    public boolean isOAuthEnabled() {
        return preferences.getBoolean(getPreferencePrefix() + OAUTH_ENABLED);
    }

    @Override
    public void setOAuthEnabled(boolean enabled) {
        if (enabled == isOAuthEnabled()) {
            return;
        }
        preferences.setValue(getPreferencePrefix() + OAUTH_ENABLED, enabled);
    }

    @Override
    public OAuthProvider getOAuthProvider() {
        return OAuthProvider.get(preferences.getString(getPreferencePrefix() + OAUTH_PROVIDER));
    }

    @Override
    public void setOAuthProvider(OAuthProvider provider) {
        // Invalid or unchanged values are dropped without notice, so callers that need an error
        // must validate first, as OAuthPreferenceUI.savePrefs does.
        if (!validateOAuthProvider(provider) || Objects.equals(provider, getOAuthProvider())) {
            return;
        }
        preferences.setValue(getPreferencePrefix() + OAUTH_PROVIDER, provider.toString());
    }

    @Override
    public boolean validateOAuthProvider(OAuthProvider provider) {
        return provider != null;
    }

    @Override
    public OAuthFlow getOAuthFlow() {
        return OAuthFlow.get(preferences.getString(getPreferencePrefix() + OAUTH_FLOW));
    }

    @Override
    public void setOAuthFlow(OAuthFlow oAuthFlow) {
        if (!validateOAuthFlow(oAuthFlow) || Objects.equals(oAuthFlow, getOAuthFlow())) {
            return;
        }
        preferences.setValue(getPreferencePrefix() + OAUTH_FLOW, oAuthFlow.toString());
    }

    @Override
    public boolean validateOAuthFlow(OAuthFlow oAuthFlow) {
        // Null is always rejected, and the browser flow only while isBrowserSupported() is false,
        // so the result for the same flow can change with the browser setting.
        return oAuthFlow != null && !(oAuthFlow == OAuthFlow.BROWSER_FLOW && !isBrowserSupported());
    }

    @Override
    public String getRealmURL() {
        return preferences.getString(getPreferencePrefix() + OAUTH_REALM_URL);
    }

    @Override
    public void setRealmURL(String url) {
        String urlTrimmed = url;
        if (url != null) {
            urlTrimmed = url.trim();
        }
        if (!validateRealmURL(urlTrimmed) || Objects.equals(urlTrimmed, getRealmURL())) {
            return;
        }
        preferences.setValue(getPreferencePrefix() + OAUTH_REALM_URL, urlTrimmed);
    }

    @Override
    public boolean validateRealmURL(String realmURL) {
        if (realmURL == null || realmURL.isEmpty() || Pattern.compile("\\s").matcher(realmURL).find()) {
            return false;
        }
        String localURL = realmURL.toLowerCase();

        // Checks that realmURL starts with an http or https scheme followed by a word character
        boolean isValid = Pattern.compile(
                "^((http?|https)://)" +
                "\\w+")
            .matcher(localURL).find();
        if (!isValid) return false;

        // Checks that realmURL is a syntactically valid URL
        try {
            new URL(realmURL);
        } catch (MalformedURLException e) {
            return false;
        }
        return true;
    }

    @Override
    public String getClientID() {
        return preferences.getString(getPreferencePrefix() + OAUTH_CLIENT_ID);
    }

    @Override
    public void setClientID(String clientID) {
        String clientIDTrimmed = clientID;
        if (clientIDTrimmed != null) {
            clientIDTrimmed = clientIDTrimmed.trim();
        }
        if (!validateClientID(clientIDTrimmed) || Objects.equals(clientIDTrimmed, getClientID())) {
            return;
        }
        preferences.setValue(getPreferencePrefix() + OAUTH_CLIENT_ID, clientIDTrimmed);
    }

    @Override
    public boolean validateClientID(String clientID) {
        // Example: "ops-client" passes, "ops client" fails because it contains whitespace, and
        // empty or null always fail.
        if (clientID == null || clientID.isEmpty()) {
            return false;
        }
        // Checks that the client ID does not contain any invalid values
        if (Pattern.compile("\\w+ | \\w+").matcher(clientID).find()){
            return false;
        }
        // Checks that the clientID does not contain any spaces
        return !Pattern.compile("\\s").matcher(clientID).find();
    }

    @Override
    public boolean isScopesOverride() {
        return preferences.getBoolean(getPreferencePrefix() + OAUTH_SCOPES_OVERRIDE);
    }

    @Override
    public void setScopesOverride(boolean override) {
        if (override == isScopesOverride()) {
            return;
        }
        preferences.setValue(getPreferencePrefix() + OAUTH_SCOPES_OVERRIDE, override);
    }

    @Override
    public String getScopes() {
        return preferences.getString(getPreferencePrefix() + OAUTH_SCOPES);
    }

    @Override
    public void setScopes(String scopes) {
        String scopesTrimmed = scopes;
        if (scopesTrimmed != null) {
            scopesTrimmed = scopes.trim();
        }
        if (!validateScopes(scopesTrimmed) || Objects.equals(scopesTrimmed, getScopes())) {
            return;
        }
        preferences.setValue(getPreferencePrefix() + OAUTH_SCOPES, scopesTrimmed);
    }

    /**
     * Examples: "openid ops" passes; " openid" fails on the leading space; "::" fails for lack of
     * a word character. setScopes trims first, so edge spaces are rejected only when this is
     * called directly.
     */
    @Override
    public boolean validateScopes(String scopes) {
        // Checks that the scopes contain at least one word character and have no space at the beginning or the end of the string.
        return scopes != null && !scopes.isEmpty() && !scopes.startsWith(" ") && !scopes.endsWith(" ") && Pattern.compile("\\w+").matcher(scopes).find();
    }

    @Override
    public boolean isBrowserSupported() {
        // Read on every call, so flow validity follows the current browser engine setting.
        return JxBrowserEngineManager.getDefault().getJxBrowserEnabled();
    }

    @Override
    public void save() {
        // Nothing happens when there are no pending changes or the store cannot persist.
        if (!preferences.needsSaving() || !(preferences instanceof IPersistentPreferenceStore)) {
          return;
        }
        OAuthSessionManager oAuthSessionManager = OAuthSessionManager.getInstance();
        // Any open session is ended before the new values are written, and initPreferences then
        // gives the session manager this object.
        oAuthSessionManager.logout();
        try {
          ((IPersistentPreferenceStore) preferences).save();
          oAuthSessionManager.initPreferences(this);
        } catch (IOException exception) {
          LOGGER.error("Error occurred while saving OAuth preferences.", exception);
        }
    }
}

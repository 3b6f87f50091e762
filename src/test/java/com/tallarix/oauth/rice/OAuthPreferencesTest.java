/*
 * Checks OAuthPreferences against a file-backed JFace store installed for each test. The tests
 * cover the defaults written on first init and the repair of invalid stored values. They also
 * cover setters that skip invalid or unchanged input, and sign-out on save only after a change.
 * The browser property and the session-manager singleton are process-wide, so each test clears
 * them afterwards.
 */
package com.tallarix.oauth.rice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tallarix.jxb.JxBrowserEngineManager;
import com.tallarix.oauth.OAuthFlow;
import com.tallarix.oauth.OAuthProvider;
import com.tallarix.oauth.OAuthSessionManager;

import java.nio.file.Path;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OAuthPreferencesTest {

    /**
     * The scopes init stores when none are kept; the override flag stays off.
     */
    private static final String DEFAULT_SCOPES = "openid monitor monitor:w operate operate:w configure configure:w";

    @TempDir
    Path folder;

    private Path file;

    private PreferenceStore store;

    @BeforeEach
    void installStore() throws Exception {
        file = folder.resolve("com.tallarix.oauth.rice.prefs");
        store = TestPlugin.install(file);
    }

    @AfterEach
    void signOut() {
        // getJxBrowserEnabled reads the property on each call, so leaving it set would let later
        // tests keep a stored browser flow.
        System.clearProperty(JxBrowserEngineManager.ENABLED_PROPERTY);
        // Clears any session left in the singleton, such as the one the sign-out test logs in.
        OAuthSessionManager.getInstance().logout();
    }

    /**
     * init must run before any getter; it reads the store and repairs it.
     */
    private OAuthPreferences initialized() {
        OAuthPreferences preferences = new OAuthPreferences();
        preferences.init();
        return preferences;
    }

    /**
     * Loads the file again, so assertions see what was written to disk rather than the in-memory
     * store.
     */
    private PreferenceStore reloaded() throws Exception {
        PreferenceStore saved = new PreferenceStore(file.toString());
        saved.load();
        return saved;
    }

    @Test
    void initStoresTheDefaultsOnAnEmptyStore() throws Exception {
        OAuthPreferences preferences = initialized();

        assertFalse(preferences.isOAuthEnabled());
        assertEquals(OAuthProvider.KEYCLOAK, preferences.getOAuthProvider());
        assertEquals(OAuthFlow.DEVICE_FLOW, preferences.getOAuthFlow());
        assertEquals(DEFAULT_SCOPES, preferences.getScopes());
        assertFalse(preferences.isScopesOverride());
        // The flow is stored by its display name, the name OAuthFlow.get looks up.
        assertEquals("Device Flow", reloaded().getString("oauth.flow"));
        assertEquals(DEFAULT_SCOPES, reloaded().getString("oauth.scopes"));
    }

    @Test
    void initRepairsInvalidStoredValues() throws Exception {
        // Each value is invalid: an ftp scheme, a client ID with a space, and a browser flow while
        // the embedded browser is off.
        store.setValue("oauth.realm.url", "ftp://localhost/realms/rice");
        store.setValue("oauth.client.id", "rice desktop");
        store.setValue("oauth.flow", "Browser Flow");
        store.save();

        OAuthPreferences preferences = initialized();

        assertEquals("", preferences.getRealmURL());
        assertEquals("", preferences.getClientID());
        assertEquals(OAuthFlow.DEVICE_FLOW, preferences.getOAuthFlow());
        // Repairs are written back to the file, not only kept in memory.
        assertEquals("", reloaded().getString("oauth.realm.url"));

        // With the embedded browser on, a stored browser flow is kept.
        System.setProperty(JxBrowserEngineManager.ENABLED_PROPERTY, "true");
        preferences.setOAuthFlow(OAuthFlow.BROWSER_FLOW);
        preferences.save();
        // A new instance's init re-reads the file, and with the property now true the browser flow
        // is kept.
        assertEquals(OAuthFlow.BROWSER_FLOW, initialized().getOAuthFlow());
    }

    @Test
    void settersIgnoreInvalidAndUnchangedValues() {
        OAuthPreferences preferences = initialized();
        // The surrounding spaces are dropped before storing, as the later assertion on the realm
        // URL shows.
        preferences.setRealmURL(" http://localhost:8180/realms/rice ");
        preferences.setClientID("rice-desktop");
        preferences.save();

        // Every call from here on is either refused (no scheme, a space in the path, an empty or
        // spaced client ID, blank scopes, a null flow) or sets a value already held.
        preferences.setRealmURL("localhost:8180/realms/rice");
        preferences.setRealmURL("http://localhost:8180/realms/my rice");
        preferences.setClientID("");
        preferences.setClientID("rice desktop");
        preferences.setScopes(" ");
        preferences.setOAuthFlow(null);
        preferences.setRealmURL("http://localhost:8180/realms/rice");
        preferences.setOAuthEnabled(false);

        assertEquals("http://localhost:8180/realms/rice", preferences.getRealmURL());
        assertEquals("rice-desktop", preferences.getClientID());
        assertEquals(DEFAULT_SCOPES, preferences.getScopes());
        assertEquals(OAuthFlow.DEVICE_FLOW, preferences.getOAuthFlow());
        // needsSaving stays false, so none of those calls touched the store after the last save.
        assertFalse(store.needsSaving());
    }

    @Test
    void saveSignsOutOnlyWhenSomethingChanged() throws Exception {
        OAuthPreferences preferences = initialized();
        OAuthSessionManager sessionManager = OAuthSessionManager.getInstance();
        sessionManager.login(TestPlugin.accessToken("alice", 300));

        // Setting the client ID to its current value counts as no change, so save keeps the
        // session.
        preferences.setClientID(preferences.getClientID());
        preferences.save();
        assertNotNull(sessionManager.getCurrentSession());

        preferences.setClientID("rice-desktop");
        preferences.save();
        // A real change makes save sign the user out, and the new client ID reaches the file.
        assertNull(sessionManager.getCurrentSession());
        assertEquals("rice-desktop", reloaded().getString("oauth.client.id"));
    }
}

/*
 * Checks LoginStatePropertyTester's isLoggedIn property against the shared session manager and the
 * OAuth-enabled preference, which each test saves to a file in a temporary folder. The expected
 * value passed to test() decides the answer. With OAuth on, the result is true only when the
 * expected value matches the signed-in state. With OAuth off, the result is false either way.
 */
package com.tallarix.oauth.rice.state;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.oauth.OAuthSessionManager;
import com.tallarix.oauth.rice.OAuthPreferences;
import com.tallarix.oauth.rice.TestPlugin;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoginStatePropertyTesterTest {

    private final LoginStatePropertyTester tester = new LoginStatePropertyTester();

    private final OAuthSessionManager sessionManager = OAuthSessionManager.getInstance();

    @TempDir
    Path folder;

    @AfterEach
    void signOut() {
        sessionManager.logout();
    }

    private boolean isLoggedIn(boolean expected) {
        // Passes a null receiver and no arguments; only the property name and the expected value
        // vary between calls.
        return tester.test(null, "isLoggedIn", new Object[0], expected);
    }

    private void enableOAuth(boolean enabled) throws Exception {
        TestPlugin.install(folder.resolve("com.tallarix.oauth.rice.prefs"));
        OAuthPreferences preferences = new OAuthPreferences();
        preferences.init();
        preferences.setOAuthEnabled(enabled);
        preferences.save();
    }

    @Test
    void nothingHoldsWhileOAuthIsOff() throws Exception {
        enableOAuth(false);
        sessionManager.login(TestPlugin.accessToken("alice", 300));
        assertFalse(isLoggedIn(true));
        assertFalse(isLoggedIn(false));
    }

    @Test
    void followsTheSessionWhileOAuthIsOn() throws Exception {
        enableOAuth(true);
        assertTrue(isLoggedIn(false));
        assertFalse(isLoggedIn(true));

        sessionManager.login(TestPlugin.accessToken("alice", 300));
        assertTrue(isLoggedIn(true));
        assertFalse(isLoggedIn(false));
        // A property name other than isLoggedIn gives false, even while a user is signed in.
        assertFalse(tester.test(null, "isAdmin", new Object[0], true));

        // An expired session counts as signed out.
        sessionManager.login(TestPlugin.accessToken("alice", 0));
        assertFalse(isLoggedIn(true));
        assertTrue(isLoggedIn(false));
    }
}

/*
 * Drives the OAuth preference page on a real SWT shell backed by a file store. It fills in the
 * fields and saves. It then checks three things: a realm URL without a scheme is refused with a
 * message, OAuth is turned off, and the client ID and scopes are still stored.
 */
package com.tallarix.oauth.rice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OAuthPreferenceUITest {

    @TempDir
    Path folder;

    @Test
    void badRealmURLShowsMessageAndTurnsOAuthOffWhileValidFieldsAreSaved() throws Exception {
        // install makes Activator.getDefault() return a new file store, so the page starts from an
        // empty store, as on first use.
        TestPlugin.install(folder.resolve("com.tallarix.oauth.rice.prefs"));
        Shell shell = new Shell(Display.getDefault());
        try {
            OAuthPreferenceUI ui = new OAuthPreferenceUI();
            OAuthPreferences preferences = new OAuthPreferences();
            ui.init(preferences);
            Composite page = (Composite) ui.createContents(shell);
            // Only the page's direct children are searched. The text fields are taken in the order
            // getChildren returns them and treated as realm URL, client ID and scopes.
            List<Control> controls = Arrays.asList(page.getChildren());
            List<Text> fields = new ArrayList<>();
            controls.stream().filter(Text.class::isInstance).forEach(control -> fields.add((Text) control));
            // The override check box is found as the first button other than useOAuth2, so adding
            // another button ahead of it would break this lookup.
            Button overrideScopes = (Button) controls.stream()
                .filter(control -> control instanceof Button && control != ui.useOAuth2).findFirst().get();

            // First use: OAuth is off and the fields are greyed.
            assertFalse(ui.useOAuth2.getSelection());
            assertFalse(fields.get(0).isEnabled());

            ui.useOAuth2.setSelection(true);
            overrideScopes.setSelection(true);
            // The URL has no scheme, which the page refuses; the client ID and scopes are valid.
            fields.get(0).setText("localhost:8180/realms/rice");
            fields.get(1).setText("rice-desktop");
            fields.get(2).setText("openid profile");
            assertTrue(fields.get(2).isEnabled());

            ui.savePrefs();

            assertTrue(controls.stream().anyMatch(control -> control instanceof Label
                && ((Label) control).getText().equals("Invalid Realm URL syntax. Please correct before saving.")));
            // The refused URL leaves the stored realm URL empty and switches OAuth off, both in
            // the check box and in the store.
            assertFalse(ui.useOAuth2.getSelection());
            assertFalse(preferences.isOAuthEnabled());
            assertEquals("", preferences.getRealmURL());
            assertEquals("rice-desktop", preferences.getClientID());
            assertEquals("openid profile", preferences.getScopes());
        } finally {
            // Disposing the shell also disposes the page, even when an assertion has failed.
            shell.dispose();
        }
    }
}

/*
 * Drives the sign-out command against the one shared session manager. Each test signs a user in,
 * runs the command, finds the Swing confirmation dialog, clicks Yes or No, and then checks whether
 * a session remains. Because every test uses the same manager instance, the after-each logout
 * resets it for the next test.
 */
package com.tallarix.oauth.rice.commands;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tallarix.oauth.OAuthSessionManager;
import com.tallarix.oauth.rice.TestPlugin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SignOutCommandTest {

    private final OAuthSessionManager sessionManager = OAuthSessionManager.getInstance();

    @AfterEach
    void signOut() {
        sessionManager.logout();
    }

    /**
     * Runs the command and presses the given button of its confirmation once it shows.
     */
    private void signOutAnswering(String buttonText) throws Exception {
        sessionManager.login(TestPlugin.accessToken("alice", 300));
        new SignOutCommand().execute(null);
        AtomicReference<AbstractButton> button = new AtomicReference<>();
        // Polls every 100 ms for up to 100 tries, about 10 seconds in all. Each poll runs on the
        // event thread, because Swing components must only be read there. It looks at every
        // showing JDialog and keeps the last match it finds.
        for (int tries = 0; button.get() == null && tries < 100; tries++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        button.set(find((Container) window, buttonText));
                    }
                }
            });
        }
        // If no dialog with that button showed within the tries, button.get() is null here, and
        // the click throws NullPointerException, which fails the test.
        SwingUtilities.invokeAndWait(() -> button.get().doClick());
        // The answer is handled on the event thread; wait until it has run.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Searches the component tree depth first and returns the first AbstractButton whose text
     * equals the given text exactly. Returns null when nothing matches.
     */
    private static AbstractButton find(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            }
            if (component instanceof Container) {
                AbstractButton button = find((Container) component, text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    @Test
    void noKeepsTheSession() throws Exception {
        // Takes the No label from the look-and-feel option-pane defaults, so the test matches the
        // label Swing shows rather than a fixed string.
        signOutAnswering(UIManager.getString("OptionPane.noButtonText"));
        assertNotNull(sessionManager.getCurrentSession());
    }

    @Test
    void yesEndsTheSession() throws Exception {
        signOutAnswering(UIManager.getString("OptionPane.yesButtonText"));
        assertNull(sessionManager.getCurrentSession());
    }
}

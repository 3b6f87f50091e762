/*
 * Handles the sign-out command by asking the user to confirm in a Swing dialog and, on a yes
 * answer, logging out of the shared OAuth session. The handler is always enabled and handled, and
 * it keeps no listeners.
 */
package com.tallarix.oauth.rice.commands;

import com.tallarix.oauth.OAuthSessionManager;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;

public class SignOutCommand implements IHandler {

    public SignOutCommand() {}
    
    @Override
    public void addHandlerListener(IHandlerListener handlerListener) {}

    @Override
    public void dispose() {}

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        String title = "Log out oAuth2.0";
        String message = "Are you sure you want to log out?";
        // The confirmation is posted to the Swing event thread and execute returns null at once,
        // so it never waits for the answer or reports whether logout happened.
        SwingUtilities.invokeLater(() -> {
            int choice = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (choice == JOptionPane.YES_OPTION) {
                OAuthSessionManager.getInstance().logout();
            }
        });
        return null;

    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isHandled() {
        return true;
    }

    @Override
    public void removeHandlerListener(IHandlerListener handlerListener) {}
}

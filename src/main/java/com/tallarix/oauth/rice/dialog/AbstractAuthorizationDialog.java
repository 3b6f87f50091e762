/*
 * Base for the login dialog's authorization methods. A subclass builds its UI inside a parent
 * composite through authorize, then calls login with the token it obtains; login stores the token
 * in the shared session and closes the owning login dialog. Errors appear as one inline panel
 * under the parent, which is replaced on each new error and removed by clearErrorMessagePopup.
 * Both panel methods re-post themselves to the SWT UI thread when called from another thread.
 */
package com.tallarix.oauth.rice.dialog;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.tallarix.oauth.OAuthSessionManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAuthorizationDialog extends Dialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractAuthorizationDialog.class);

    /**
     * The owning dialog supplies the parent shell, and both login and the error panel's Close
     * button close it.
     */
    protected final LoginDialog loginDialog;

    /**
     * Holds at most one live error panel; a new message disposes the old one first.
     */
    private Composite errorMessagePanel;
    
    protected AbstractAuthorizationDialog(LoginDialog loginDialog) {
        super(loginDialog.getShell());
        this.loginDialog = loginDialog;
    }
    
    protected abstract void authorize(Composite parentComposite);
    
    protected void login(OAuth2AccessToken accessToken) {
        OAuthSessionManager.getInstance().login(accessToken);
        // Closing is posted asynchronously, so login may be called from a background thread such
        // as a polling worker.
        Display.getDefault().asyncExec(() -> loginDialog.close());
    }
    
    protected void showErrorMessagePopUp(Composite parentComposite, String message) {
        // No current display means a non-UI thread, so the call is re-posted to the UI thread,
        // where SWT widgets may be created, and this call returns.
        if (Display.getCurrent() == null) {
            Display.getDefault().asyncExec(() -> showErrorMessagePopUp(parentComposite, message));
            return;
        }
        if (parentComposite == null || parentComposite.isDisposed()) {
            return;
        }
        if (errorMessagePanel != null && !errorMessagePanel.isDisposed()) {
            errorMessagePanel.dispose();
        }
        errorMessagePanel = new Composite(parentComposite, SWT.NONE);
        errorMessagePanel.setLayout(new GridLayout(1, false));
        errorMessagePanel.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false));
        
        Label messageLabel = new Label(errorMessagePanel, SWT.NONE);
        messageLabel.setText(message);
        messageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));
        
        Button closeButton = new Button(errorMessagePanel, SWT.PUSH);
        closeButton.setText("Close");
        closeButton.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, false, false));
        closeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                loginDialog.close();
            }
        });

        // Relayout so the newly added panel is sized and shown.
        parentComposite.layout();

        LOGGER.error("OAuth authentication failed.");
    }
    
    protected void clearErrorMessagePopup() {
        if (Display.getCurrent() == null) {
            Display.getDefault().asyncExec(this::clearErrorMessagePopup);
            return;
        }
        if (errorMessagePanel != null && !errorMessagePanel.isDisposed()) {
            errorMessagePanel.dispose();
        }
    }
}

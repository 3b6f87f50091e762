package com.tallarix.oauth.rice.dialog;

import com.tallarix.oauth.OAuthFlow;
import com.tallarix.oauth.OAuthSessionManager;
import com.tallarix.oauth.rice.exceptions.AuthorizationRequestException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal dialog whose content comes from the authorization dialog matching the session's OAuth
 * flow.
 */
public class LoginDialog extends Dialog {

	private AbstractAuthorizationDialog authorizationDialog;

	public LoginDialog(Shell parentShell) throws AuthorizationRequestException {

		super(parentShell);

		// Set the dialog based on the OAuth flow.
		initAuthorizationDialog(OAuthSessionManager.getInstance().getOAuthFlow());

		// open() returns only after the dialog has closed.
		setBlockOnOpen(true);
	}

	/**
	 * Initializes the authorization dialog that will be shown based on
	 * the OAuth flow in use.
	 * 
	 * @param oAuthFlow the OAuth flow in use.
	 * @throws AuthorizationRequestException if the OAuth flow is not supported.
	 */
	private void initAuthorizationDialog(OAuthFlow oAuthFlow) throws AuthorizationRequestException {

		if (oAuthFlow == null) {
			// Device Flow is the default
			oAuthFlow = OAuthFlow.DEVICE_FLOW;
		}

		switch (oAuthFlow) {

			case BROWSER_FLOW : {
				authorizationDialog = new BrowserAuthorizationDialog(this);
				break;
			}
			case DEVICE_FLOW : {
				authorizationDialog = new DeviceAuthorizationDialog(this);
				break;
			}

			// Reached for any flow other than browser or device, so the constructor fails and no
			// dialog is built.
			default : {
				throw new AuthorizationRequestException("OAuth flow was not found.");
			}
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite container = (Composite) super.createDialogArea(parent);
		// The authorization dialog fills the container; layout() afterwards sizes the controls it
		// added.
		authorizationDialog.authorize(container);
		container.layout();

		return container;
	}

	@Override
	protected void configureShell(Shell newShell) {

		super.configureShell(newShell);
		newShell.setText("OAuth Login Dialog");
	}

	@Override
	protected Point getInitialSize() {

		return new Point(800, 600);
	}

	@Override
	protected Control createButtonBar(Composite parent) {

		// No button bar, so the dialog shows no OK or Cancel buttons.
		return null;
	}

	@Override
	public boolean close() {

		// The authorization dialog is closed only once the shell has really closed.
		if (super.close()) {
			if (authorizationDialog != null) {
				authorizationDialog.close();
			}
			return true;
		}
		return false;
	}
}

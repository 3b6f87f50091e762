/*
 * Runs the device authorization flow. authorize logs out, builds a panel with a loading label, a
 * QR image and two disabled buttons, then fetches device codes on a background thread. On the UI
 * thread, the verification URL is drawn as a QR code, the buttons are enabled, and a SwingWorker
 * polls for the token, passing it to login when one arrives. Generate new QR Code clears the error
 * panel and repeats the fetch, and each new poll or close cancels the running one. verificationURL
 * is written by the fetch thread and read by the copy button.
 */
package com.tallarix.oauth.rice.dialog;

import com.github.scribejava.core.model.DeviceAuthorization;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuth2AccessTokenErrorResponse;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.tallarix.oauth.OAuthAccessTokenPollingHelper;
import com.tallarix.oauth.OAuthSessionManager;
import com.tallarix.oauth.rice.exceptions.AuthorizationRequestException;
import com.tallarix.oauth.rice.qr.QRGenerator;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingWorker;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceAuthorizationDialog extends AbstractAuthorizationDialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceAuthorizationDialog.class);
    
    /**
     * The current polling worker; a new poll cancels the previous one, and a cancelled worker
     * never calls login.
     */
    private SwingWorker<OAuth2AccessToken, Void> swingWorker;

    private Label verificationURLQRImage;

    private Label loadingLabel;

    private Button copyQRCodeButton;
    
    private Button generateQRCodeButton;
    
    /**
     * Complete verification URI from the last device codes, or null before the first fetch; the
     * copy button reads it.
     */
    private String verificationURL;

    public DeviceAuthorizationDialog(LoginDialog loginDialog) {
        super(loginDialog);
    }

    @Override
    public void authorize(Composite parentComponent) {
        OAuthSessionManager.getInstance().logout();
        initializeUIComponents(parentComponent);
        initializeDeviceAuthorization(parentComponent);
    }

    private void initializeDeviceAuthorization(Composite parentComponent) {
        // Captured on the calling thread, which must be the UI thread: Display.getCurrent returns
        // null elsewhere, and the asyncExec below would then fail.
        Display display = Display.getCurrent();
        Thread deviceAuthorizationCodeAsyncThread = new Thread(() -> {
            try {
                // The network request for device codes runs here, off the UI thread.
                DeviceAuthorization deviceAuthorizationCodes = getDeviceAuthorizationCodes();
                verificationURL = getVerificationUri(deviceAuthorizationCodes);
                // Polling starts on the UI thread, where close() runs: if the dialog was closed
                // while the codes were fetched, nothing is shown and no poll starts.
                display.asyncExec(() -> {
                    if (parentComponent != null && !parentComponent.isDisposed()) {
                        displayVerificationUri(parentComponent, verificationURL);
                        pollAccessToken(deviceAuthorizationCodes, parentComponent);
                    }
                });
            } catch (AuthorizationRequestException authRequestException) {
                // On failure, the loading label and both buttons are removed before the error
                // panel is shown, so no retry button remains.
                Display.getDefault().asyncExec(() -> { 
                    disposeUIComponents();
                    LOGGER.error("Device authorization failed.");
                    showErrorMessagePopUp(parentComponent, authRequestException.getMessage());
                });
            }
        });
        deviceAuthorizationCodeAsyncThread.start();
    }

    /**
     * Each widget is checked for null and disposal, so the method can run before the UI exists or
     * more than once.
     */
    private void disposeUIComponents() {
        if (loadingLabel != null && !loadingLabel.isDisposed()) {
            loadingLabel.dispose();
        }
        if (generateQRCodeButton != null && !generateQRCodeButton.isDisposed()) {
            generateQRCodeButton.dispose();
        }
        if (copyQRCodeButton != null && !copyQRCodeButton.isDisposed()) {
            copyQRCodeButton.dispose();
        }
    }
    
    private void initializeUIComponents(Composite parentComponent) {
        if (parentComponent == null) {
            return;
        }
        // Replaces the parent's layout with a single-column grid, which the error panel's GridData
        // needs.
        parentComponent.setLayout(new GridLayout());
        Composite authorizationPanel = new Composite(parentComponent, SWT.NONE);
        authorizationPanel.setLayout(new GridLayout(1, false));
        authorizationPanel.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true));
        loadingLabel = new Label(authorizationPanel, SWT.NONE);
        loadingLabel.setText("Retrieving verification URL, please wait...");
        loadingLabel.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, false));
        verificationURLQRImage = new Label(authorizationPanel, SWT.NONE);
        verificationURLQRImage.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, false));
        // A label does not dispose its image, so the last QR image goes with the label.
        verificationURLQRImage.addDisposeListener(event -> {
            if (verificationURLQRImage.getImage() != null) {
                verificationURLQRImage.getImage().dispose();
            }
        });
        Composite buttonPanel = new Composite(authorizationPanel, SWT.NONE);
        RowLayout buttonRowLayout = new RowLayout();
        // With pack set to false, all buttons in the row get the same size.
        buttonRowLayout.pack = false;
        buttonPanel.setLayout(buttonRowLayout);
        buttonPanel.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false));
        copyQRCodeButton = new Button(buttonPanel, SWT.PUSH);
        copyQRCodeButton.setText("Copy Link");
        copyQRCodeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                // Nothing is copied until a verification URL has been fetched.
                if (verificationURL == null) {
                    return;
                }
                StringSelection stringSelection = new StringSelection(verificationURL);
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                // The AWT system clipboard is used, with no owner to notify when the contents are
                // replaced.
                clipboard.setContents(stringSelection, null);
            }
        });
        copyQRCodeButton.setEnabled(false);
        generateQRCodeButton = new Button(buttonPanel, SWT.PUSH);
        generateQRCodeButton.setText("Generate new QR Code");
        generateQRCodeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                // Retry: the old error panel goes and a fresh fetch starts; the earlier poll is
                // cancelled only when the new codes arrive and pollAccessToken runs.
                clearErrorMessagePopup();
                initializeDeviceAuthorization(parentComponent);
            }
        });
        generateQRCodeButton.setEnabled(false);
    }

    /**
     * An IOException points at the realm URL, while interruption, execution failure or an error
     * response points at the realm or client ID; each becomes an AuthorizationRequestException
     * carrying a user message.
     */
    private DeviceAuthorization getDeviceAuthorizationCodes() throws AuthorizationRequestException {
        try {
            OAuth20Service service = OAuthSessionManager.getInstance().getOAuthService();
            return service.getDeviceAuthorizationCodes();
        } catch (IOException exception) { 
            LOGGER.error("Failed to retrieve authentication URL.", exception);
            throw new AuthorizationRequestException("Invalid Realm URL. Please validate at Window -> Preferences -> Login Settings -> OAuth.");
        } catch (InterruptedException | ExecutionException | OAuth2AccessTokenErrorResponse e) {
            LOGGER.error("Failed to retrieve authorization code.");
            throw new AuthorizationRequestException("Invalid Realm ID or Client ID credentials. Please validate at Window -> Preferences -> Login Settings -> OAuth.");
        }
    }

    private String getVerificationUri(DeviceAuthorization deviceAuthorization) {
        if (deviceAuthorization == null) {
            return null;
        }
        // In the device flow the complete URI includes the user code, so scanning the QR code
        // needs no typing.
        return deviceAuthorization.getVerificationUriComplete();
    }

    private void displayVerificationUri(Composite parentComponent, String deviceVerificationURL) {
        if (parentComponent == null || deviceVerificationURL == null) {
            return;
        }
        // The new 400 by 400 image is set before the old one is disposed, so the label never holds
        // a disposed image.
        Image qrImage = QRGenerator.getQRCodeImage(verificationURLQRImage.getDisplay(), deviceVerificationURL, 400, 400);
        Image previousQRImage = verificationURLQRImage.getImage();
        verificationURLQRImage.setImage(qrImage);
        if (previousQRImage != null) {
            previousQRImage.dispose();
        }
        // Clearing the loading text and enabling both buttons marks the URL as ready.
        loadingLabel.setText("");
        copyQRCodeButton.setEnabled(true);
        generateQRCodeButton.setEnabled(true);
        parentComponent.layout();
    }

    private void pollAccessToken(DeviceAuthorization deviceAuthorization, Composite parentComponent) {
        cancelAccessTokenPolling();
        swingWorker = new SwingWorker<OAuth2AccessToken, Void>() {
            @Override
            protected OAuth2AccessToken doInBackground() throws TimeoutException, ExecutionException, InterruptedException {
                OAuth20Service service = OAuthSessionManager.getInstance().getOAuthService();
                // Polls with a limit of 120000 milliseconds, which is two minutes; the call blocks
                // on the worker thread.
                return OAuthAccessTokenPollingHelper.pollAccessToken(service, deviceAuthorization, 120000L);
            }

            // done runs on the Swing event thread; showErrorMessagePopUp re-posts itself to the
            // SWT thread and login posts the close, so both may be called from here.
            @Override
            protected void done() {
                try {
                    // A cancelled worker is skipped, so a poll replaced by a newer one or stopped
                    // by close never logs in.
                    if (!isCancelled()) {
                        OAuth2AccessToken accessToken = get();
                        if (accessToken != null) {
                            login(accessToken);
                        }
                    }
                } catch (ExecutionException | InterruptedException exception) {
                    // The cause picks the message: a TimeoutException from polling means time ran
                    // out, and any other failure is reported as a denial.
                    Throwable exceptionCause = exception.getCause();
                    if (exceptionCause instanceof TimeoutException) {
                        LOGGER.error("Device authorization timed out.", exceptionCause);
                        showErrorMessagePopUp(parentComponent, "Device authorization timed out. Please try again.");
                    } else {
                        LOGGER.error("Device authorization was denied.", exception);
                        showErrorMessagePopUp(parentComponent, "Device authorization was denied by the user. Please try again.");
                    }
                }
            }
        };
        swingWorker.execute();
    }
    
    private void cancelAccessTokenPolling() {
        if (swingWorker != null && !swingWorker.isDone()) {
            swingWorker.cancel(true);
        }
    }
    
    @Override
    public boolean close() {
        // Polling is cancelled before closing, so the worker stops and its done step skips login.
        cancelAccessTokenPolling();
        return super.close();
    }
}

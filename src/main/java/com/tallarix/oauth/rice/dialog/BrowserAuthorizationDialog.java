/*
 * Runs the authorization-code flow with PKCE in an embedded browser. authorize logs out, builds an
 * authorization URL with a fresh random state, starts a redirect handler, loads the URL on a
 * background thread and places a browser view in the dialog. Each browser status change calls
 * handleRedirect, which waits for the callback URL, takes the redirect handler once, checks the
 * returned state against the one sent, and exchanges the code and verifier for a token that it
 * passes to login. On Linux the browser is shown through a bridged Swing frame, which an error
 * disposes before the error panel is shown.
 */
package com.tallarix.oauth.rice.dialog;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.AccessTokenRequestParams;
import com.github.scribejava.core.oauth.AuthorizationUrlBuilder;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.tallarix.common.lnf.rice.util.SWTSwingFriendlyFrame;
import com.tallarix.jxb.JxBrowserEngineManager;
import com.tallarix.oauth.OAuthConstants;
import com.tallarix.oauth.OAuthRedirectHandler;
import com.tallarix.oauth.OAuthSessionManager;
import com.tallarix.oauth.rice.exceptions.AuthorizationRequestException;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.SavePasswordCallback;
import com.teamdev.jxbrowser.browser.event.StatusChanged;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.navigation.NavigationException;
import com.teamdev.jxbrowser.navigation.TimeoutException;
import com.teamdev.jxbrowser.view.swt.BrowserView;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserAuthorizationDialog extends AbstractAuthorizationDialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(BrowserAuthorizationDialog.class);
    
    /**
     * Seconds to wait for the authorization page to load before an error panel is shown.
     */
    private static final int BROWSER_TIMEOUT_SECONDS = 10;

    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    /**
     * State sent with the latest authorization request; handleRedirect compares the returned state
     * with it.
     */
    private String authorizationState;

    /**
     * Set only on Linux, where the browser is shown as a Swing view.
     */
    private SWTSwingFriendlyFrame swingFrame;
    
    private Browser browser;

    /**
     * Null until authorize starts one, and set back to null once a callback has been handled, so a
     * later status change on the callback URL does nothing.
     */
    private OAuthRedirectHandler redirectHandler;

    public BrowserAuthorizationDialog(LoginDialog loginDialog) {
        super(loginDialog);
    }

    /**
     * Linux is the only platform on which the Swing view inside a bridged frame is used instead of
     * the SWT browser view.
     */
    private boolean requireSWTSwingBridge() {
        return Platform.getOS().equals(Platform.OS_LINUX);
    }

    @Override
    protected void authorize(Composite parentComposite) {
        if (parentComposite == null) {
            return;
        }
        // Any existing session is cleared before a new sign-in starts.
        OAuthSessionManager.getInstance().logout();
        try {
            // Order matters: the URL builder sets authorizationState and the PKCE values, the
            // handler is created before the browser can reach the callback, and the browser exists
            // before a view is made for it.
            AuthorizationUrlBuilder authorizationUrlBuilder = getAuthorizationUrlBuilder();
            initializeRedirectHandler();
            initializeBrowser(parentComposite, authorizationUrlBuilder);
            initUIComponents(parentComposite);
        } catch (AuthorizationRequestException exception) {
            LOGGER.error("Browser authorization failed.");
            showErrorMessagePopUp(parentComposite, exception.getMessage());
        }
    }

    private void initUIComponents(Composite parentComposite) {
        if (requireSWTSwingBridge()) {
            // The callback reads the swingFrame field when it runs and adds the Swing browser view
            // to that frame's content pane.
            swingFrame = SWTSwingFriendlyFrame.createWithAWTCallback(parentComposite, () -> initAWTComponents(swingFrame));
            swingFrame.getComposite().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            parentComposite.layout();
        } else {
            initSWTComponents(parentComposite);
        }
    }

    private void initSWTComponents(Composite parentComposite) {
        BrowserView view = BrowserView.newInstance(parentComposite, browser);
        view.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }

    private void initAWTComponents(SWTSwingFriendlyFrame swingFrame) {
        if (swingFrame == null || swingFrame.isDisposed()) {
            return;
        }
        Container contentPane = swingFrame.getContentPane();
        if (contentPane == null) {
            return;
        }
        com.teamdev.jxbrowser.view.swing.BrowserView view = com.teamdev.jxbrowser.view.swing.BrowserView.newInstance(browser);
        contentPane.setLayout(new BorderLayout());
        contentPane.add(view, BorderLayout.CENTER);
    }

    private AuthorizationUrlBuilder getAuthorizationUrlBuilder() {
        Map<String, String> additionalParams = new HashMap<>();
        // access_type=offline and prompt=consent are sent as extra request parameters alongside
        // the state and the PKCE challenge.
        additionalParams.put("access_type", "offline");
        additionalParams.put("prompt", "consent");
        OAuth20Service service = OAuthSessionManager.getInstance().getOAuthService();
        authorizationState = newAuthorizationState();
        return service.createAuthorizationUrlBuilder()
                      .state(authorizationState)
                      .additionalParams(additionalParams)
                      .initPKCE();
    }

    /**
     * 32 random bytes become a 43-character URL-safe Base64 string without padding, which fits in
     * a query parameter.
     */
    private static String newAuthorizationState() {
        byte[] bytes = new byte[32];
        STATE_RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
    
    private void initializeRedirectHandler() throws AuthorizationRequestException {
        // A handler from an earlier attempt is stopped before a new one replaces it.
        if (redirectHandler != null) {
            redirectHandler.stop();
        }
        try {
            redirectHandler = new OAuthRedirectHandler();
        } catch (IOException exception) {
            LOGGER.error("Failed to initialize redirect handler.", exception);
            throw new AuthorizationRequestException("Browser authorization failed. Please try again.");
        }
    }
    
    private void initializeBrowser(Composite parentComposite, AuthorizationUrlBuilder authorizationUrlBuilder) {
        Engine engine = JxBrowserEngineManager.getDefault().getJxEngine();
        browser = engine.newBrowser();
        // Passwords typed into the login page are never offered for saving.
        browser.set(SavePasswordCallback.class, (params, action) -> {
            action.neverSave();
        });
        // The listener captures this builder, whose PKCE verifier is needed for the exchange; it
        // fires on every status change, so handleRedirect does the filtering.
        browser.on(StatusChanged.class, statusChanged -> {
            handleRedirect(parentComposite, authorizationUrlBuilder);
        });
        if (authorizationUrlBuilder == null) {
            return;
        }
        final String authorizationURL = authorizationUrlBuilder.build();
        // The load blocks for up to BROWSER_TIMEOUT_SECONDS, so it runs off the UI thread; a
        // navigation failure or timeout is posted to the UI thread as an error panel.
        Thread browserLoadAsyncThread = new Thread(() -> {
            try {
                browser.navigation().loadUrlAndWait(authorizationURL, Duration.ofSeconds(BROWSER_TIMEOUT_SECONDS));
            } catch (NavigationException | TimeoutException exception) {
                LOGGER.error("Could not reach authorization URL.", exception);
                Display.getDefault().asyncExec(() ->
                    showErrorMessagePopUp(parentComposite, "Invalid Realm URL. Please validate Realm URL at Window -> Preferences -> Login Settings -> OAuth.")
                );
            }
        });
        browserLoadAsyncThread.start();
    }
    
    private void handleRedirect(Composite parentComposite, AuthorizationUrlBuilder authorizationUrlBuilder) {
        if (browser == null || browser.url() == null || redirectHandler == null || authorizationUrlBuilder == null) {
            return;
        }
        String url = browser.url();
        // Only a URL starting with the callback URL counts: an index of 0 means a prefix match, so
        // query parameters after it are allowed.
        if (url.indexOf(OAuthConstants.CALLBACK_URL) != 0) {
            return;
        }
        // Taken once: the browser fires several status changes while it stays on the callback URL,
        // and a code can be exchanged only once. Stopped before reading the code so the handler's
        // listener is released once the redirect has arrived.
        OAuthRedirectHandler handler = redirectHandler;
        redirectHandler = null;
        handler.stop();
        String code = handler.getCode();
        // The verifier comes from the same builder whose challenge went into the authorization
        // URL.
        String codeVerifier = authorizationUrlBuilder.getPkce().getCodeVerifier();
        try {
            // The state sent with the authorization request must come back unchanged.
            String secret = handler.getSecretState();
            // A missing state on either side also fails the check, since equals with null is
            // false.
            if (authorizationState == null || !authorizationState.equals(secret)) {
                LOGGER.error("Authorization state was invalid.");
                throw new AuthorizationRequestException("Browser authorization failed. Please try again.");
            }
            OAuth2AccessToken accessToken = getAccessToken(code, codeVerifier);
            login(accessToken);
        } catch (AuthorizationRequestException exception) {
            LOGGER.error("Browser authorization failed.");
            // The status listener may run off the UI thread, so the error panel is posted to it.
            Display.getDefault().asyncExec(() -> showErrorMessagePopUp(parentComposite, exception.getMessage()));
        }
    }
    
    /**
     * Sends the code with the PKCE verifier; I/O, interruption and execution failures all become
     * one generic AuthorizationRequestException.
     */
    private OAuth2AccessToken getAccessToken(String code, String codeVerifier) throws AuthorizationRequestException {
        try {
            OAuth20Service service = OAuthSessionManager.getInstance().getOAuthService();
            return service.getAccessToken(AccessTokenRequestParams.create(code).pkceCodeVerifier(codeVerifier));
        } catch (IOException | InterruptedException | ExecutionException exception) {
            LOGGER.error("Could not retrieve access token.", exception);
            throw new AuthorizationRequestException("Browser authorization failed. Please try again.");
        }
    }
    
    @Override
    public boolean close() {
        // Cleanup happens only when the dialog really closes; if super.close refuses, the handler
        // and browser stay live and false is returned.
        if (super.close()) {
            if (redirectHandler != null) {
                redirectHandler.stop();
            }
            if (browser != null) {
                browser.close();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void showErrorMessagePopUp(Composite parentComposite, String message) {
        if (Display.getCurrent() == null) {
            Display.getDefault().asyncExec(() -> showErrorMessagePopUp(parentComposite, message));
            return;
        }
        if (!requireSWTSwingBridge()) {
            super.showErrorMessagePopUp(parentComposite, message);
            return;
        }
        if (parentComposite == null || parentComposite.isDisposed()) {
            return;
        }
        // On Linux the bridged Swing frame is disposed, so the error panel takes the browser's
        // place.
        if (swingFrame != null && !swingFrame.isDisposed()) {
            swingFrame.dispose();
        }
        super.showErrorMessagePopUp(parentComposite, message);
    }

    private void validateURL(String url) throws AuthorizationRequestException {
        try {
            URL urlObject = new URL(url);
            urlObject.toURI();
        } catch (MalformedURLException | URISyntaxException e) {
            throw new AuthorizationRequestException("Invalid Realm URL. Please validate Realm URL at Window -> Preferences -> Login Settings -> OAuth.");
        }
    }
}

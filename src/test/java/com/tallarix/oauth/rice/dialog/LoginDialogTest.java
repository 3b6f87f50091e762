/*
 * Tests the SWT sign-in dialog against a local OAuth server, started once for the class on a free
 * port. Each test registers the plug-in with a preference folder in a fresh temporary directory, a
 * realm URL and a flow. It then opens the dialog without blocking and spins the event loop with
 * runUntil until a condition holds. After each test, the browser-engine property is cleared, the
 * parent shell is disposed and the shared session is logged out. A successful sign-in shows as the
 * dialog's shell turning null and the session's user name being alice.
 */
package com.tallarix.oauth.rice.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.tallarix.jxb.JxBrowserEngineManager;
import com.tallarix.oauth.OAuthConstants;
import com.tallarix.oauth.OAuthFlow;
import com.tallarix.oauth.OAuthSessionManager;
import com.tallarix.oauth.rice.TestPlugin;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;

import oauthserver.OAuthStandInServer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoginDialogTest {

    private static OAuthStandInServer server;

    private final OAuthSessionManager sessionManager = OAuthSessionManager.getInstance();

    @TempDir
    Path folder;

    private Shell shell;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getRealmUrl reads back. The last argument
        // is a poll interval of 1 second, so device-flow polling runs faster than the 5-second
        // default used by main.
        server = new OAuthStandInServer(0, "rice", "rice-desktop", "alice", OAuthConstants.CALLBACK_URL, 1);
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @AfterEach
    void closeAll() {
        System.clearProperty(JxBrowserEngineManager.ENABLED_PROPERTY);
        shell.dispose();
        sessionManager.logout();
    }

    private LoginDialog open(String realmURL, OAuthFlow flow) throws Exception {
        TestPlugin.register(folder.resolve("prefs"), realmURL, flow);
        shell = new Shell(Display.getDefault());
        LoginDialog dialog = new LoginDialog(shell);
        // Without this, the JFace open() would run its own event loop and return only when the
        // dialog closes. Here the tests spin the loop themselves.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    @Test
    void deviceFlowSignsInTheApprovedUser() throws Exception {
        LoginDialog dialog = open(server.getRealmUrl(), OAuthFlow.DEVICE_FLOW);
        // Waits until Copy Link is enabled, then selects it. The test then expects the system
        // clipboard to hold the verification URI, which it reads back below.
        TestPlugin.runUntil(() -> TestPlugin.find(dialog.getShell(), Button.class, "Copy Link").isEnabled());
        TestPlugin.find(dialog.getShell(), Button.class, "Copy Link").notifyListeners(SWT.Selection, new Event());
        String verificationUri = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);

        TestPlugin.decide(verificationUri, "approve");

        TestPlugin.runUntil(() -> dialog.getShell() == null);
        assertEquals("alice", sessionManager.getCurrentSession().getUserName());
    }

    @Test
    void deviceFlowClosedWhileFetchingCodesShowsNothing() throws Exception {
        LoginDialog dialog = open(server.getRealmUrl(), OAuthFlow.DEVICE_FLOW);
        // Closed before the event loop runs again, so the update with the codes always comes after.
        dialog.close();

        // The update would throw out of the event loop if it touched the disposed widgets.
        long waited = System.currentTimeMillis() + 3000;
        // Spins the SWT event loop for 3 seconds so that any pending update from the background
        // request gets to run. The test passes as long as nothing is thrown.
        TestPlugin.runUntil(() -> System.currentTimeMillis() > waited);
    }

    @Test
    void browserFlowSignsInTheConfiguredUser() throws Exception {
        // Turns the browser engine on for the browser flow; closeAll clears the property again
        // after each test.
        System.setProperty(JxBrowserEngineManager.ENABLED_PROPERTY, "true");
        LoginDialog dialog = open(server.getRealmUrl(), OAuthFlow.BROWSER_FLOW);

        TestPlugin.runUntil(() -> dialog.getShell() == null);
        assertEquals("alice", sessionManager.getCurrentSession().getUserName());
    }

    @Test
    void browserFlowRejectsAForeignState() throws Exception {
        // An authorization endpoint that answers with a state other than the one it was sent.
        HttpServer forger = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every request with a 302 to the callback URL carrying a made-up code and
        // state=forged. The test expects the failure label to appear and no session to exist.
        forger.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", OAuthConstants.CALLBACK_URL + "?code=stolen&state=forged");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        forger.start();
        try {
            System.setProperty(JxBrowserEngineManager.ENABLED_PROPERTY, "true");
            // Any path on this host reaches the one handler, so the realm part only shapes the
            // URLs the plug-in builds from it.
            LoginDialog dialog = open("http://localhost:" + forger.getAddress().getPort() + "/realms/rice", OAuthFlow.BROWSER_FLOW);

            TestPlugin.runUntil(() -> TestPlugin.find(dialog.getShell(), Label.class, "Browser authorization failed.") != null);
            assertNull(sessionManager.getCurrentSession());
        } finally {
            // Stopped in finally, so the port is released even when the wait or the assertion
            // fails.
            forger.stop(0);
        }
    }
}

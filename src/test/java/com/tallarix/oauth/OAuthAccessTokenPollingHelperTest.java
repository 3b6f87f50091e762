package com.tallarix.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.github.scribejava.core.model.DeviceAuthorization;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.tallarix.oauth.rice.TestPlugin;

import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import oauthserver.OAuthStandInServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OAuthAccessTokenPollingHelperTest {

    private static OAuthStandInServer server;

    @TempDir
    Path folder;

    private OAuth20Service service;

    private DeviceAuthorization codes;

    @BeforeAll
    static void startServer() throws Exception {
        // One server serves all tests, but each test requests new device codes first, so a grant
        // decided in one test does not carry into the next.
        server = new OAuthStandInServer(0, "rice", "rice-desktop", "alice", OAuthConstants.CALLBACK_URL, 1);
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void requestCodes() throws Exception {
        // register also hands the settings to the OAuthSessionManager singleton, which is why
        // getOAuthService sees this test's realm URL.
        TestPlugin.register(folder.resolve("prefs"), server.getRealmUrl(), OAuthFlow.DEVICE_FLOW);
        service = OAuthSessionManager.getInstance().getOAuthService();
        codes = service.getDeviceAuthorizationCodes();
    }

    @Test
    void pollsWhilePendingUntilApproved() throws Exception {
        // The first poll, after one second, finds the grant still pending.
        Thread approval = new Thread(() -> {
            try {
                // 1500 ms falls between the first and second poll, so the poller must go on past a
                // pending answer before it gets the token.
                Thread.sleep(1500);
                TestPlugin.decide(codes.getVerificationUriComplete(), "approve");
            } catch (Exception exception) {
                // An exception here only ends this thread; the test then fails because the poll
                // times out after 10000 ms.
                throw new IllegalStateException(exception);
            }
        });
        approval.start();
        // UserSession reads preferred_username from the token's payload, so "alice" shows the
        // token came from the approved grant.
        UserSession session = new UserSession(OAuthAccessTokenPollingHelper.pollAccessToken(service, codes, 10000));
        assertEquals("alice", session.getUserName());
    }

    @Test
    void denialFailsThePoll() throws Exception {
        TestPlugin.decide(codes.getVerificationUriComplete(), "deny");
        // Denying before polling makes the first poll get a non-pending error, which the helper
        // wraps in ExecutionException.
        assertThrows(ExecutionException.class, () -> OAuthAccessTokenPollingHelper.pollAccessToken(service, codes, 10000));
    }

    @Test
    void undecidedGrantTimesOut() {
        // 500 ms is shorter than the first interval, so the deadline check after the first sleep
        // throws before any request is sent.
        assertThrows(TimeoutException.class, () -> OAuthAccessTokenPollingHelper.pollAccessToken(service, codes, 500));
    }
}

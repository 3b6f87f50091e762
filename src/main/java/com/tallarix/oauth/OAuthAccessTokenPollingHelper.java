package com.tallarix.oauth;

import com.github.scribejava.core.model.DeviceAuthorization;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuth2AccessTokenErrorResponse;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.github.scribejava.core.oauth2.OAuth2Error;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Polls the token endpoint of a device authorization grant (RFC 8628) until the user decides.
 */
public final class OAuthAccessTokenPollingHelper {

    /** RFC 8628 asks clients to add five seconds to the interval on each slow_down. */
    private static final int SLOW_DOWN_SECONDS = 5;

    private OAuthAccessTokenPollingHelper() {
        // On purpose
    }

    /**
     * Waits the interval before each poll and goes on while the grant is pending.
     *
     * @throws TimeoutException once timeoutMillis have passed without a decision.
     * @throws ExecutionException when the user denies, the device code expires, or the request
     *     fails.
     * @throws InterruptedException when the polling thread is interrupted, for example cancelled.
     */
    public static OAuth2AccessToken pollAccessToken(OAuth20Service service, DeviceAuthorization deviceAuthorization,
            long timeoutMillis) throws TimeoutException, ExecutionException, InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        int intervalSeconds = deviceAuthorization.getIntervalSeconds();
        while (true) {
            Thread.sleep(intervalSeconds * 1000L);
            if (System.currentTimeMillis() > deadline) {
                throw new TimeoutException("Device authorization timed out after " + timeoutMillis + " ms.");
            }
            try {
                return service.getAccessTokenDeviceAuthorizationGrant(deviceAuthorization);
            } catch (OAuth2AccessTokenErrorResponse errorResponse) {
                if (errorResponse.getError() == OAuth2Error.SLOW_DOWN) {
                    intervalSeconds += SLOW_DOWN_SECONDS;
                } else if (errorResponse.getError() != OAuth2Error.AUTHORIZATION_PENDING) {
                    throw new ExecutionException(errorResponse);
                }
            } catch (IOException exception) {
                throw new ExecutionException(exception);
            }
        }
    }
}

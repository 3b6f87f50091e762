package com.tallarix.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Listens on OAuthConstants.CALLBACK_URL for the provider's redirect and keeps the code and state
 * it carries. Only the loopback address is bound, so nothing outside this machine can call it.
 */
public class OAuthRedirectHandler {

    private static final byte[] RESPONSE = "Sign-in received. You can return to the application."
        .getBytes(StandardCharsets.UTF_8);

    private final HttpServer server;

    private volatile String code;

    private volatile String secretState;

    /**
     * Starts listening at once.
     *
     * @throws IOException if the callback port cannot be bound, for example when it is in use.
     */
    public OAuthRedirectHandler() throws IOException {
        URI callback = URI.create(OAuthConstants.CALLBACK_URL);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), callback.getPort()), 0);
        server.createContext(callback.getPath(), this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                String value = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "";
                if (keyValue[0].equals("code")) {
                    code = value;
                } else if (keyValue[0].equals("state")) {
                    secretState = value;
                }
            }
        }
        exchange.sendResponseHeaders(200, RESPONSE.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(RESPONSE);
        }
    }

    public String getCode() {
        return code;
    }

    public String getSecretState() {
        return secretState;
    }

    /**
     * Releases the port. Safe to call more than once.
     */
    public void stop() {
        server.stop(0);
    }
}

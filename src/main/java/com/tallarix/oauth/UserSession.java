package com.tallarix.oauth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.scribejava.core.model.OAuth2AccessToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A signed-in user: the access token, when it expires, and the user name it carries.
 */
public class UserSession {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserSession.class);

    private final Instant expiresAt;

    private final String userName;

    public UserSession(OAuth2AccessToken accessToken) {
        Integer expiresIn = accessToken.getExpiresIn();
        // A token without a lifetime does not expire on the client's side.
        this.expiresAt = expiresIn == null ? null : Instant.now().plusSeconds(expiresIn);
        this.userName = readUserName(accessToken.getAccessToken());
    }

    /**
     * The access token is a JWT; its payload names the user. Returns null for any other token.
     */
    private static String readUserName(String jwt) {
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            byte[] payload = Base64.getUrlDecoder().decode(parts[1]);
            JsonNode claims = new ObjectMapper().readTree(new String(payload, StandardCharsets.UTF_8));
            JsonNode name = claims.get("preferred_username");
            return name == null ? null : name.asText();
        } catch (IOException | IllegalArgumentException exception) {
            LOGGER.warn("Access token carries no readable user name.", exception);
            return null;
        }
    }

    public boolean isExpired() {
        return expiresAt != null && !Instant.now().isBefore(expiresAt);
    }

    public String getUserName() {
        return userName;
    }
}

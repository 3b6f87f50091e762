package com.tallarix.oauth;

/**
 * The supported identity providers. toString() is the name kept in the store.
 */
public enum OAuthProvider {

    KEYCLOAK("Keycloak");

    private final String name;

    OAuthProvider(String name) {
        this.name = name;
    }

    /**
     * Returns null for a name that matches no provider, so callers can treat it as invalid.
     */
    public static OAuthProvider get(String name) {
        for (OAuthProvider provider : values()) {
            if (provider.name.equals(name)) {
                return provider;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}

package com.tallarix.oauth;

/**
 * The supported OAuth grants. toString() is the name kept in the store and shown in the
 * preference combo.
 */
public enum OAuthFlow {

    DEVICE_FLOW("Device Flow"),
    BROWSER_FLOW("Browser Flow");

    private final String name;

    OAuthFlow(String name) {
        this.name = name;
    }

    /**
     * Returns null for a name that matches no flow, so callers can treat it as invalid.
     */
    public static OAuthFlow get(String name) {
        for (OAuthFlow flow : values()) {
            if (flow.name.equals(name)) {
                return flow;
            }
        }
        return null;
    }

    /**
     * The browser flow needs the embedded browser, so it is offered only while that is enabled.
     */
    public static OAuthFlow[] values(boolean browserSupported) {
        return browserSupported ? values() : new OAuthFlow[] {DEVICE_FLOW};
    }

    @Override
    public String toString() {
        return name;
    }
}

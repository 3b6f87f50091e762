package com.tallarix.jxb;

import com.teamdev.jxbrowser.engine.Engine;

/**
 * Owns the one embedded-browser engine of the application. The browser is off unless the launch
 * sets the system property com.tallarix.jxb.enabled to true.
 */
public final class JxBrowserEngineManager {

    public static final String ENABLED_PROPERTY = "com.tallarix.jxb.enabled";

    private static final JxBrowserEngineManager DEFAULT = new JxBrowserEngineManager();

    private Engine engine;

    private JxBrowserEngineManager() {
        // Singleton
    }

    public static JxBrowserEngineManager getDefault() {
        return DEFAULT;
    }

    public boolean getJxBrowserEnabled() {
        return Boolean.getBoolean(ENABLED_PROPERTY);
    }

    /**
     * Starts the engine on first use; starting one is costly, so it is shared.
     */
    public synchronized Engine getJxEngine() {
        if (engine == null) {
            engine = Engine.newInstance();
        }
        return engine;
    }
}

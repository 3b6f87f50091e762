// Stand-in for JxBrowser (commercial, not on Maven Central): only the members the plug-in calls.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;

/** No native process here: the engine only hands out browsers. */
public final class Engine {
    private Engine() {
    }

    public static Engine newInstance() {
        return new Engine();
    }

    public Browser newBrowser() {
        return new Browser();
    }
}

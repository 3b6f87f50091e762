// Stand-in for JxBrowser (commercial, not on Maven Central): only the members the plug-in calls.
package com.teamdev.jxbrowser.navigation;

import java.time.Duration;

/** Implemented inside {@code Browser} so the browser's state stays private. */
@FunctionalInterface
public interface Navigation {
    /** Returns once the last page (after redirects) has arrived; blocks, so not on a UI thread. */
    void loadUrlAndWait(String url, Duration timeout);
}

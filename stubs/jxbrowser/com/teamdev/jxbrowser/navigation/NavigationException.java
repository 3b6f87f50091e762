// Stand-in for JxBrowser (commercial, not on Maven Central): only the members the plug-in calls.
package com.teamdev.jxbrowser.navigation;

/** The page could not be reached (refused, unknown host, bad URL, closed browser). */
public class NavigationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NavigationException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for JxBrowser (commercial, not on Maven Central): only the members the plug-in calls.
package com.teamdev.jxbrowser.browser.callback;

/** Kept by the browser only; this stand-in has no password forms, so it is never called. */
@FunctionalInterface
public interface SavePasswordCallback {
    void on(Params params, Action action);

    /** Empty: the plug-in ignores it, and this stand-in never builds one. */
    interface Params {
    }

    interface Action {
        void neverSave();
    }
}

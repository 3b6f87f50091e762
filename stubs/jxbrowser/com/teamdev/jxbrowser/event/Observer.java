// Stand-in for JxBrowser (commercial, not on Maven Central): only the members the plug-in calls.
package com.teamdev.jxbrowser.event;

/** Receives events registered with {@code Browser.on}; a lambda at the call site. */
@FunctionalInterface
public interface Observer<E> {
    void on(E event);
}

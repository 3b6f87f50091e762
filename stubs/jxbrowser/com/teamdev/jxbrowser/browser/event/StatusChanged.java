// Stand-in for JxBrowser (commercial, not on Maven Central): only the members the plug-in calls.
package com.teamdev.jxbrowser.browser.event;

/** Fired after each page response whose URL differs from the previous one. */
public final class StatusChanged {
}

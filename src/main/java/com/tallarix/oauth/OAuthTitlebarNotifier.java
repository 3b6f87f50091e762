package com.tallarix.oauth;

import com.tallarix.common.util.IApplicationTitlebarNotifier;

/**
 * Tells the application's title bar who is signed in, or clears it.
 */
public class OAuthTitlebarNotifier {

    private final IApplicationTitlebarNotifier<String> titlebarNotifier;

    public OAuthTitlebarNotifier(IApplicationTitlebarNotifier<String> titlebarNotifier) {
        this.titlebarNotifier = titlebarNotifier;
    }

    public void sessionChanged(UserSession session) {
        titlebarNotifier.updateTitlebar(session == null ? null : "Signed in as " + session.getUserName());
    }
}

/*
 * Answers expression queries about login state by building and initialising new OAuth preferences
 * on every test, then, for isLoggedIn, comparing the expected value with whether a current session
 * exists and has not expired. Any other property yields false.
 */
package com.tallarix.oauth.rice.state;

import com.tallarix.oauth.OAuthSessionManager;
import com.tallarix.oauth.UserSession;
import com.tallarix.oauth.rice.OAuthPreferences;

import org.eclipse.core.expressions.PropertyTester;

public class LoginStatePropertyTester extends PropertyTester {

	public static final String PROPERTY_IS_LOGGED_IN = "isLoggedIn";
	public static final String NAMESPACE = "com.tallarix.oauth.rice.state";

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {

		// No property holds while OAuth is disabled.
		OAuthPreferences oAuthPreferences = new OAuthPreferences();
		oAuthPreferences.init();
		if (!oAuthPreferences.isOAuthEnabled()) {
			return false;
		}

		if (PROPERTY_IS_LOGGED_IN.equals(property)) {
			UserSession session = OAuthSessionManager.getInstance().getCurrentSession();
			if (session != null) {
				return expectedValue.equals(!session.isExpired());
			} else {
				// With no session, only an expected value equal to Boolean false matches.
				return expectedValue.equals(false);
			}
		}

		return false;
	}
}

/*
 * Bundle lifecycle hooks for the OAuth plugin. On start it publishes the running instance and
 * gives the shared session manager a preferences object backed by this plugin's store, plus a
 * titlebar notifier; on stop it clears the instance and ends the session.
 */
package com.tallarix.oauth.rice;

import com.tallarix.common.util.IApplicationTitlebarNotifier;
import com.tallarix.oauth.OAuthSessionManager;
import com.tallarix.oauth.OAuthTitlebarNotifier;
import com.tallarix.rice.utils.ApplicationTitlebarNotifier;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.tallarix.oauth.rice";

    private static Activator plugin;
    
    @Override
	public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set before any OAuthPreferences is initialized, because its initPreferenceStore reads
        // the store through getDefault().
        plugin = this;

        OAuthSessionManager oAuthSessionManager = OAuthSessionManager.getInstance();
        oAuthSessionManager.initPreferences(new OAuthPreferences());

        IApplicationTitlebarNotifier<String> titlebarNotifier = ApplicationTitlebarNotifier.getInstance();
        OAuthTitlebarNotifier oAuthTitleUpdater = new OAuthTitlebarNotifier(titlebarNotifier);
        oAuthSessionManager.setOAuthTitlebarNotifier(oAuthTitleUpdater);
    }

    public void stop(BundleContext context) throws Exception {
        plugin = null;
        // Ends the session while the bundle is still active, before super.stop runs.
        OAuthSessionManager.getInstance().logout();
        super.stop(context);
    }
    
    public static Activator getDefault() {
    	return plugin;
    }
}

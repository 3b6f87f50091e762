package com.tallarix.oauth.rice;

import com.tallarix.oauth.rice.state.LoginStatePropertyTester;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IEvaluationService;

/*
 * This is the implementation of the UI for the OAuth preferences
 */
public class OAuthPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    private OAuthPreferenceUI ui = new OAuthPreferenceUI();

    /**
     * Creates the Preference Page with the default title.
     */
    public OAuthPreferencePage() {
        this("OAuth2.0 Preferences");
    }

    public OAuthPreferencePage(String title) {
        super(title);
    }

    public OAuthPreferencePage(String title, ImageDescriptor image) {
        super(title, image);
    }   

    /**
     * Initializes the UI with the OAuth preferences.
     */
    public void init(IWorkbench workbench) {
        // init() loads the store and repairs invalid values. If anything changes, the save ends
        // the current OAuth session.
        ui.init(new OAuthPreferences());
    }

    /**
     * Apply method as required as per JFace implementation.
     */
    protected void performApply() {
        super.performApply();
    }

    /**
     * The values are validated and saved before the dialog closes. JFace's performOk returns true,
     * so the page closes even when some values were rejected.
     */
    public boolean performOk() {
        ui.savePrefs();
        // The Sign In and Sign Out menu items depend on whether OAuth is on. The workbench keeps
        // their last answer until one of its own variables changes, so it is asked again here.
        PlatformUI.getWorkbench().getService(IEvaluationService.class)
            .requestEvaluation(LoginStatePropertyTester.NAMESPACE + "." + LoginStatePropertyTester.PROPERTY_IS_LOGGED_IN);
        return super.performOk();
    }

    protected Control createContents(Composite parent) {
        return ui.createContents(parent);
    }
}

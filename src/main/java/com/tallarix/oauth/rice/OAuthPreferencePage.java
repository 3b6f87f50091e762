package com.tallarix.oauth.rice;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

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
        return super.performOk();
    }

    protected Control createContents(Composite parent) {
        return ui.createContents(parent);
    }
}

/*
 * Builds the SWT form for the OAuth settings and moves values between it and an
 * IOAuthSettingsEditor. init must hand over the editor before createContents, because the controls
 * are filled from it. After that, every combo, text field and checkbox calls dialogChanged on
 * change, which greys out fields while OAuth is off and keeps the scopes box showing stored or
 * default scopes unless override is on. savePrefs reads the controls back, checks them through the
 * same object cast to IOAuthSettingsValidator, shows red error labels, and saves.
 */
package com.tallarix.oauth.rice;

import com.tallarix.oauth.IOAuthSettingsEditor;
import com.tallarix.oauth.IOAuthSettingsValidator;
import com.tallarix.oauth.OAuthFlow;
import com.tallarix.oauth.OAuthProvider;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class OAuthPreferenceUI {

    private static final String PROVIDER = "&Provider: ";
    private static final String SELECT_O_AUTH_FLOW = "&Select OAuth Flow: ";
    private static final String REQUESTED_SCOPES = "&Requested Scopes: ";
    private static final String OVERRIDE_DEFAULT_SCOPES = "&Override Default Scopes: ";
    private static final String CLIENT_ID = "&Client ID: ";
    private static final String REALM_URL = "Realm &URL: ";
    private static final String USE_O_AUTH2_0 = "Use OAuth 2.0: ";
    private static final String INVALID_REALM_URL = "Invalid Realm URL syntax. Please correct before saving.";
    private static final String INVALID_CLIENTID = "Invalid Client ID syntax. Please correct before saving.";
    private static final String DEFAULT_OAUTH_SCOPES = "openid monitor monitor:w operate operate:w configure configure:w";

    /**
     * Shared by every combo and text field, so any edit re-runs dialogChanged.
     */
    private final ModifyListener modifyListener = modifyEvent -> dialogChanged();
    /**
     * Checkbox listener; both normal and default selection re-run dialogChanged, so the enabled
     * state follows the tick.
     */
    private final SelectionListener selectionListener =
        new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                dialogChanged();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                dialogChanged();
            }
        };

    /**
     * Master switch: its selection is read by dialogChanged and savePrefs.
     */
    protected Button useOAuth2;

    private Combo oAuthProvider;

    private Combo oAuthFlow;

    private Text realmURL;

    /**
     * Red message label under the realm URL field; empty until savePrefs finds an invalid URL, and
     * cleared at the start of each save.
     */
    private Label realmURLLabel;

    private Text clientID;

    private Label clientIDLabel;

    private Button overrideScopes;

    private Text requestedScopes;

    /**
     * Set by init and read by addControls, dialogChanged and savePrefs; it is null before init, so
     * createContents must come later.
     */
    private IOAuthSettingsEditor preferences;

    /**
     * Calls init on the editor, which for OAuthPreferences loads the store, repairs invalid values
     * and saves.
     */
    public void init(IOAuthSettingsEditor prefs) {
        this.preferences = prefs;
        preferences.init();
    }

    /**
     * Refreshes existing controls from another settings object; createContents must have run
     * first, since every control field is dereferenced.
     */
    public void loadFrom(IOAuthSettingsEditor prefs) {
        useOAuth2.setSelection(prefs.isOAuthEnabled());
        selectOAuthProvider(prefs.getOAuthProvider());
        selectOAuthFlow(prefs.getOAuthFlow());
        realmURL.setText(prefs.getRealmURL());
        clientID.setText(prefs.getClientID());
        overrideScopes.setSelection(prefs.isScopesOverride());
        requestedScopes.setText(prefs.getScopes());
    }

    /**
     * A null flow picks the first entry; a flow whose name is not in the list gives indexOf -1,
     * which Combo.select ignores, leaving the current choice.
     */
    private void selectOAuthFlow(OAuthFlow oAuthFlowValue) {
        int oAuthFlowIndex = 0;
        if (oAuthFlowValue != null) {
            oAuthFlowIndex = oAuthFlow.indexOf(oAuthFlowValue.toString());
        }
        oAuthFlow.select(oAuthFlowIndex);
    }

    /**
     * Same rule as selectOAuthFlow, applied to the provider combo.
     */
    private void selectOAuthProvider(OAuthProvider oAuthProviderValue) {
        int oAuthProviderIndex = 0;
        if (oAuthProviderValue != null) {
            oAuthProviderIndex = oAuthProvider.indexOf(oAuthProviderValue.toString());
        }
        oAuthProvider.select(oAuthProviderIndex);
    }

    /**
     * Each add call places a label and a control, so two columns keep labels on the left and
     * inputs on the right.
     */
    public Control createContents(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        container.setLayout(layout);
        layout.numColumns = 2;
        layout.verticalSpacing = 9;

        addControls(container);
        // Run once after all controls exist so the initial enabled state and scopes text match the
        // loaded settings; calling it earlier would dereference null fields.
        dialogChanged();
        return container;
    }

    /**
     * Order matters for the two-column grid: each call fills one row, and each red label sits
     * directly under the field it reports on.
     */
    protected void addControls(Composite container) {

        /* With OAuth2.0 Enabled */
        useOAuth2 =
            addCheckbox(container, USE_O_AUTH2_0, preferences.isOAuthEnabled());

        /* OAuth Provider */
        addOAuthProviderComboBox(container, preferences.getOAuthProvider());

        /* OAuth Flow */
        addOAuthFlowComboBox(container, preferences.getOAuthFlow());

        /* Realm Url */
        realmURL = addTextControl(container, REALM_URL, preferences.getRealmURL());

        /* Realm Url label*/
        realmURLLabel = addRedLabel(container, "", "");

        /* ClientID */
        clientID = addTextControl(container, CLIENT_ID, preferences.getClientID());

        /* ClientID label*/
        clientIDLabel = addRedLabel(container, "", "");

        /* Override Scopes*/
        overrideScopes = addCheckbox(container, OVERRIDE_DEFAULT_SCOPES, preferences.isScopesOverride());

        /* Requested Scopes*/
        requestedScopes = addTextControl(container, REQUESTED_SCOPES, preferences.getScopes());
    }

    /**
     * A stored browser flow is preselected only when the browser is supported; otherwise the empty
     * string is passed in place of its name.
     */
    private void addOAuthFlowComboBox(Composite container,
            OAuthFlow oAuthFlowValue) {
        String oAuthFlowSelection = "";
        if ((oAuthFlowValue != null) && (!oAuthFlowValue.equals(OAuthFlow.BROWSER_FLOW) || preferences.isBrowserSupported())) {
            oAuthFlowSelection = oAuthFlowValue.toString();
        }
        // Choices come from OAuthFlow.values with the browser-support flag, so the list and the
        // preselection rest on the same check.
        oAuthFlow = addComboBox(container, SELECT_O_AUTH_FLOW, getOAuthFlowChoices(), oAuthFlowSelection);
    }

    private void addOAuthProviderComboBox(Composite container, OAuthProvider oAuthProviderValue) {
        String oAuthProviderSelection = "";
        if (oAuthProviderValue != null) {
            oAuthProviderSelection = oAuthProviderValue.toString();
        }
        oAuthProvider = addComboBox(container, PROVIDER, getOAuthProviderChoices(), oAuthProviderSelection);
    }

    /**
     * Adds a label and a checkbox in one grid row; toggling it re-runs dialogChanged.
     */
    protected Button addCheckbox(Composite container,
        String labelText,
        boolean value) {

        Label label = new Label(container, SWT.NULL);
        label.setText(labelText);

        Button field = new Button(container, SWT.CHECK);
        field.setSelection(value);

        GridData gd = new GridData(SWT.LEFT);
        field.setLayoutData(gd);
        field.addSelectionListener(selectionListener);
        return field;
    }

    /**
     * READ_ONLY limits the text to the given options. If value is not among them, indexOf gives -1
     * and no item is selected.
     */
    protected Combo addComboBox(Composite container,
        String labelText,
        String[] options,
        String value) {

        Label label = new Label(container, SWT.NULL);
        label.setText(labelText);

        Combo field = new Combo(container, SWT.READ_ONLY);
        field.setItems(options);
        field.select(field.indexOf(value));

        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        field.setLayoutData(gd);
        field.addModifyListener(modifyListener);
        return field;
    }

    protected Text addTextControl(Composite container,
        String labelText,
        String value) {
        Label label = new Label(container, SWT.NULL);
        label.setText(labelText);

        Text field = new Text(container, SWT.BORDER | SWT.SINGLE);
        field.setText(value);

        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        field.setLayoutData(gd);

        field.addModifyListener(modifyListener);
        return field;
    }

    /**
     * The first, blank label fills the left column so the red message lines up under the input
     * above it; only the message label is returned.
     */
    protected Label addRedLabel(Composite container,
        String labelText,
        String value) {
        Label label = new Label(container, SWT.NULL);
        label.setText(labelText);

        Label label2 = new Label(container, SWT.SHADOW_IN);
        label2.setText(value);
        label2.setForeground(new Color(null, 136, 8, 8));

        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        label2.setLayoutData(gd);
        return label2;
    }

    /**
     * Same row layout as addTextControl, but the user cannot edit the text.
     */
    protected Text addTextControlReadOnly(Composite container,
        String labelText,
        String value) {
        Label label = new Label(container, SWT.NULL);
        label.setText(labelText);

        Text field =
            new Text(container, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
        field.setText(value);

        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        field.setLayoutData(gd);

        field.addModifyListener(modifyListener);
        return field;
    }

    protected Object dialogChanged() {

        // Fields are live only when the master checkbox is both ticked and itself enabled.
        boolean allEnabled = useOAuth2.getSelection() && useOAuth2.isEnabled();
        toggleEnablement(allEnabled);

        boolean override = overrideScopes.getSelection();
        // The scopes box is editable only when OAuth is on and override is ticked.
        requestedScopes.setEnabled(allEnabled && override);
        // With override off, the box shows what will be used: the defaults when nothing is stored,
        // otherwise the stored scopes. Example: stored "openid ops" with typed text "xyz" resets
        // to "openid ops"; text equal to the defaults is left alone.
        if (!override) {
            String storedScopes = preferences.getScopes();
            if ((storedScopes == null) || storedScopes.isEmpty()) {
                // The equality checks matter because setText fires the modify listener, which
                // calls this method again; the second pass finds the text already set and stops.
                if (!requestedScopes.getText().equals(DEFAULT_OAUTH_SCOPES)) {
                    requestedScopes.setText(DEFAULT_OAUTH_SCOPES);
                }
            } else {
                if (!requestedScopes.getText().equals(DEFAULT_OAUTH_SCOPES)
                        && !requestedScopes.getText().equals(storedScopes)) {
                    requestedScopes.setText(storedScopes);
                }
            }
        }
        return null;
    }

    /**
     * The master checkbox is left enabled here, and the scopes box is set separately by
     * dialogChanged.
     */
    private void toggleEnablement(boolean isEnabled) {
        oAuthProvider.setEnabled(isEnabled);
        oAuthFlow.setEnabled(isEnabled);
        realmURL.setEnabled(isEnabled);
        clientID.setEnabled(isEnabled);
        overrideScopes.setEnabled(isEnabled);
    }

    public void savePrefs() {
        // Clears old errors first, so only messages from this save remain.
        clearErrorMessages();
        boolean oAuthEnabled = useOAuth2.getSelection();
        preferences.setOAuthEnabled(oAuthEnabled);
        // With OAuth off, only the enabled flag is stored; edits to the other fields are not
        // saved.
        if (!oAuthEnabled) {
            preferences.save();
            return;
        }
        // The editor passed to init must also implement IOAuthSettingsValidator, or this cast
        // throws ClassCastException; OAuthPreferences implements both.
        IOAuthSettingsValidator validator = (IOAuthSettingsValidator) preferences;

        // Shows an error and disables OAuth if the realm URL is invalid
        String realmURLValue = realmURL.getText().trim();
        if (validator.validateRealmURL(realmURLValue)) {
            preferences.setRealmURL(realmURLValue);
        } else {
            realmURLLabel.setText(INVALID_REALM_URL);
            useOAuth2.setSelection(false);
            preferences.setOAuthEnabled(false);
            dialogChanged();
        }

        // Shows an error and disables OAuth if the client ID contains any spaces or invalid characters
        String clientIDValue = clientID.getText().trim();
        // Handled like the realm URL; "ops client" fails because of the inner space.
        if (validator.validateClientID(clientIDValue)) {
            preferences.setClientID(clientIDValue);
        } else {
            clientIDLabel.setText(INVALID_CLIENTID);
            useOAuth2.setSelection(false);
            preferences.setOAuthEnabled(false);
            dialogChanged();
        }

        // If get returns null, validation fails and the combo falls back to the stored provider.
        OAuthProvider provider = OAuthProvider.get(oAuthProvider.getText());
        if (validator.validateOAuthProvider(provider)) {
            preferences.setOAuthProvider(provider);
        } else {
            selectOAuthProvider(preferences.getOAuthProvider());
        }

        // The browser flow is also rejected here when the browser is not supported.
        OAuthFlow flow = OAuthFlow.get(oAuthFlow.getText());
        if (validator.validateOAuthFlow(flow)) {
            preferences.setOAuthFlow(flow);
        } else {
            selectOAuthFlow(preferences.getOAuthFlow());
        }

        // Save scopes override
        preferences.setScopesOverride(overrideScopes.getSelection());
        // Scopes are stored only while override is on; invalid text is replaced by the stored
        // scopes. Example: " openid" is trimmed to "openid" and accepted.
        if (preferences.isScopesOverride()) {
            String scopes = requestedScopes.getText().trim();
            if (validator.validateScopes(scopes)) {
                preferences.setScopes(scopes);
            } else {
                requestedScopes.setText(preferences.getScopes());
            }
        }

        // Runs even when a check above failed, so OAuth is then persisted as off; for
        // OAuthPreferences, saving any change also logs the current session out.
        preferences.save();
    }

    private void clearErrorMessages() {
        clientIDLabel.setText("");
        realmURLLabel.setText("");
    }

    /**
     * Lists every provider by its toString, the same text selectOAuthProvider looks up with
     * indexOf.
     */
    private String[] getOAuthProviderChoices() {
        return Arrays.stream(OAuthProvider.values())
            .map(Object::toString)
            .toArray(String[]::new);
    }

    private String[] getOAuthFlowChoices() {
        return Arrays.stream(OAuthFlow.values(preferences.isBrowserSupported()))
            .map(Object::toString)
            .toArray(String[]::new);
    }
}

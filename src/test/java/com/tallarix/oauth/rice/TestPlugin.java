package com.tallarix.oauth.rice;

import com.github.scribejava.core.model.OAuth2AccessToken;

import com.tallarix.oauth.OAuthFlow;
import com.tallarix.oauth.OAuthSessionManager;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Stands in for the started plug-in outside Eclipse: Activator.getDefault() answers with a JFace
 * preference store kept in a file, as the workspace's preference file is in Eclipse.
 */
public final class TestPlugin extends Activator {

    private final PreferenceStore store;

    private TestPlugin(Path file) {
        store = new PreferenceStore(file.toString());
    }

    @Override
    public IPreferenceStore getPreferenceStore() {
        return store;
    }

    public static PreferenceStore install(Path file) throws ReflectiveOperationException {
        TestPlugin testPlugin = new TestPlugin(file);
        Field plugin = Activator.class.getDeclaredField("plugin");
        plugin.setAccessible(true);
        plugin.set(null, testPlugin);
        return testPlugin.store;
    }

    /**
     * An access token shaped like the provider's: a JWT whose payload names the user.
     */
    public static OAuth2AccessToken accessToken(String userName, int expiresIn) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String payload = encoder.encodeToString(("{\"preferred_username\":\"" + userName + "\"}").getBytes(StandardCharsets.UTF_8));
        return new OAuth2AccessToken("e30." + payload + ".c2ln", "Bearer", expiresIn, null, null, null);
    }

    /**
     * Registers settings as the Activator does, with OAuth on for the stand-in server's client.
     */
    public static OAuthPreferences register(Path file, String realmURL, OAuthFlow flow) throws ReflectiveOperationException {
        install(file);
        OAuthPreferences preferences = new OAuthPreferences();
        OAuthSessionManager.getInstance().initPreferences(preferences);
        preferences.setOAuthEnabled(true);
        preferences.setRealmURL(realmURL);
        preferences.setClientID("rice-desktop");
        preferences.setOAuthFlow(flow);
        preferences.save();
        return preferences;
    }

    /**
     * Answers the stand-in server's approval page for the user code in a complete verification URI,
     * as the user's browser would.
     */
    public static void decide(String verificationUriComplete, String action) throws Exception {
        String[] uriAndQuery = verificationUriComplete.split("\\?", 2);
        HttpRequest request = HttpRequest.newBuilder(URI.create(uriAndQuery[0]))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(uriAndQuery[1] + "&action=" + action))
            .build();
        HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding());
    }

    /**
     * Runs the SWT event loop until the condition holds, for at most 20 seconds.
     */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        Display display = Display.getDefault();
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Condition not met in time.");
            }
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
    }

    /**
     * The first control below root of the given type whose text (toString) contains the text.
     */
    public static <T extends Control> T find(Composite root, Class<T> type, String text) {
        for (Control control : root.getChildren()) {
            if (type.isInstance(control) && control.toString().contains(text)) {
                return type.cast(control);
            }
            if (control instanceof Composite) {
                T found = find((Composite) control, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

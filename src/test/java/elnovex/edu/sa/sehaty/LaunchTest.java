/*
 * Checks what the launcher does with the app status the service returns. With no message it moves
 * on to the login screen, or to the main screen when a session is stored. With a message it shows
 * a dialog whose text and buttons follow the stored language. status edits the status object
 * inside the service data in place, so it must run before the launcher is built; it returns that
 * object so the expected texts come from the same source.
 */
package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.securepreferences.SecurePreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class LaunchTest extends AppTest {

    /**
     * Both flags are stored as strings.
     */
    JsonObject status(String showMessage, String lockApp) {
        JsonObject status = service.data().getAsJsonObject("app").getAsJsonObject("status");
        status.addProperty("showMessage", showMessage);
        status.addProperty("lockApp", lockApp);
        return status;
    }

    /** The launcher's message box. */
    AlertDialog launcherMessage() {
        // Building the launcher runs the status check; alert returns the dialog this raises.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        return alert();
    }

    @Test
    public void withNoMessageGoesOnToTheLogin() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        LoginActivity login = next(LoginActivity.class);
        // With no stored session, the login screen receives "NO" as its session key.
        assertEquals("NO", login.getIntent().getStringExtra("sessionKey"));
        assertTrue(texts(login).contains("Log in"));
    }

    @Test
    public void aFailedStatusCheckGoesOnToTheLogin() {
        // A network error on the status check does not stop the app; login still follows.
        failNext("getAppStatus", networkError());
        Robolectric.buildActivity(LauncherActivity.class).setup();
        next(LoginActivity.class);
    }

    @Test
    public void withAStoredSessionGoesOnToTheMainScreen() {
        logIn("SK-AHMED-0001", "100001", "en");
        Robolectric.buildActivity(LauncherActivity.class).setup();
        next(MainActivity.class);
    }

    @Test
    public void showsTheMessageInTheStoredLanguageAndMayGoOn() {
        JsonObject status = status("true", "false");
        // The language goes into the same login preferences the app reads and must be set before
        // the launcher is built.
        new SecurePreferences(app, "", "login").edit().putString("localLang", "ar").commit();
        AlertDialog dialog = launcherMessage();
        assertEquals(status.get("messageAr").getAsString(), shadowOf(dialog).getMessage().toString());
        assertEquals(status.get("cancelButtonAr").getAsString(), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertEquals(status.get("actionButtonAr").getAsString(), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // The action button opens the status URL in a viewer.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(status.get("url").getAsString(), open.getDataString());

        // Cancel is pressed on the same dialog after the action button, and it leads on to login.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        next(LoginActivity.class);
    }

    @Test
    public void aLockedAppKeepsTheMessageUp() {
        JsonObject status = status("true", "true");
        AlertDialog dialog = launcherMessage();
        assertEquals(status.get("messageEn").getAsString(), shadowOf(dialog).getMessage().toString());
        // When the app is locked, the cancel button is hidden and the dialog cannot be cancelled.
        assertNotEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        // Five seconds of main looper time pass with the dialog still up and no activity started,
        // so nothing moves on after a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

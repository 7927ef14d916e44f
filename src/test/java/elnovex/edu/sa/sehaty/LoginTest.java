package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import standin.Call;

public class LoginTest extends AppTest {

    /** The login screen as the launcher starts it. */
    static LoginActivity loginScreen(Context app) {
        return Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("sessionKey", "NO")).setup().get();
    }

    static void logInWith(LoginActivity login, String user, String password) {
        login.username.setText(user);
        login.password.setText(password);
        tap(login, "Log in");
    }

    /** Taps the shown view with this text. */
    static void tap(Activity screen, String text) {
        View v = find(screen.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no " + text + " in " + texts(screen));
        }
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    static String stored(Context app, String key) {
        return new SecurePreferences(app, "", "login").getString(key, "NO");
    }

    /** A string of the app in Arabic. */
    static String ar(Context app, int id) {
        Configuration c = new Configuration(app.getResources().getConfiguration());
        c.setLocale(new Locale("ar"));
        return app.createConfigurationContext(c).getString(id);
    }

    /** Waits for an alert (not a progress dialog) of this screen, closes it and returns its message. */
    static String alert(Activity screen) {
        AlertDialog[] shown = new AlertDialog[1];
        waitFor(() -> (shown[0] = alertOf(screen)) != null);
        shown[0].dismiss();
        return String.valueOf(shadowOf(shown[0]).getMessage());
    }

    /** The alert this screen shows (replies of earlier tests' screens may still arrive), or null. */
    static AlertDialog alertOf(Activity screen) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
                    && ((ContextWrapper) d.getContext()).getBaseContext() == screen) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    static String header(MainActivity main, String name) {
        TextView header = main.findViewById(R.id.logedin);
        waitFor(() -> name.contentEquals(header.getText()));
        return header.getText().toString();
    }

    @Test
    public void logsInAndShowsThePatientsName() {
        logInWith(loginScreen(app), "ahmed", "Ahmed@123");
        MainActivity main = next(MainActivity.class);
        header(main, "Ahmed Ali Alharbi");
        assertEquals("100001", stored(app, "mrn"));
        assertEquals("100001", service.data().getAsJsonObject("sessions").get(stored(app, "sessionKey")).getAsString());
    }

    @Test
    public void aWrongPasswordOrNoNetworkShowsTheirAlerts() {
        LoginActivity login = loginScreen(app);
        logInWith(login, "ahmed", "wrong");
        assertEquals(login.getString(R.string.error_login), alert(login));
        assertFalse(login.dialog.isShowing());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        logInWith(login, "ahmed", "Ahmed@123");
        assertEquals(login.getString(R.string.error_nework), alert(login));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aServiceFaultShowsTheErrorAndFreesTheScreen() {
        service.op("Authenticate2", c -> {
            throw new Call.Fault("Service unavailable");
        });
        LoginActivity login = loginScreen(app);
        logInWith(login, "ahmed", "Ahmed@123");
        assertEquals(login.getString(R.string.error_excption), alert(login));
        assertFalse(login.dialog.isShowing());
    }

    @Test
    public void theLanguageSwitchStoresTheLanguageAndRelabelsTheScreen() {
        LoginActivity login = loginScreen(app);
        tap(login, "العربية");
        assertEquals("ar", stored(app, "localLang"));
        assertEquals(ar(app, R.string.login_btn), login.login.getText().toString());
        LoginActivity again = loginScreen(app);
        assertTrue(texts(again).contains(ar(app, R.string.register_label)));
        assertEquals(ar(app, R.string.username), again.username.getHint().toString());

        tap(again, "English");
        assertEquals("en", stored(app, "localLang"));
        assertEquals("Log in", again.login.getText().toString());
    }

    @Test
    public void registerForgotChatAndCallOpenTheirTargets() {
        LoginActivity login = loginScreen(app);
        tap(login, "Create an account");
        assertEquals("https://portal.example/en/home#Register", shadowOf(app).getNextStartedActivity().getDataString());
        tap(login, "Forgot password?");
        assertEquals("https://portal.example/en/home#Reset", shadowOf(app).getNextStartedActivity().getDataString());
        tap(login, "Chat with us");
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertTrue(chat.getDataString().startsWith("https://wa.me/"));

        tap(login, "Call us");
        assertNotEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(1, shadowOf(login).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(login, "Call us");
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
    }
}

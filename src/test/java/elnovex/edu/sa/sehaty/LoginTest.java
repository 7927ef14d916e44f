/*
 * Checks the password login screen. A good login reaches the main screen and stores the record
 * number tied to the session. A wrong password, no network or a failing service call each raise
 * their own alert, close the progress dialog and start no activity. The tests also cover the
 * language switch, which stores the choice and relabels this screen and later ones, and the links
 * and call button, where calling waits for the phone permission.
 */
package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;

import standin.Call;

public class LoginTest extends AppTest {

    @Test
    public void logsInAndShowsThePatientsName() {
        logInWith(loginScreen(), "ahmed", "Ahmed@123");
        MainActivity main = next(MainActivity.class);
        assertEquals("Ahmed Ali Alharbi", patientName(main));
        assertEquals("100001", loginValue("mrn"));
        // The stored session key must map to the same record number in the service's session
        // table, which shows the key came from the service.
        assertEquals("100001", service.data().getAsJsonObject("sessions").get(loginValue("sessionKey")).getAsString());
        assertNotLogged("Ahmed Ali Alharbi");
    }

    @Test
    public void aWrongPasswordOrNoNetworkShowsTheirAlerts() {
        LoginActivity login = loginScreen();
        logInWith(login, "ahmed", "wrong");
        assertEquals(login.getString(R.string.error_login), message(alert()));
        // The progress dialog must be closed behind the alert.
        assertFalse(login.dialog.isShowing());

        goOffline();
        logInWith(login, "ahmed", "Ahmed@123");
        assertEquals(login.getString(R.string.error_nework), message(alert()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aServiceFaultShowsTheErrorAndFreesTheScreen() {
        // An authentication fault gives the generic error text, not the login error.
        failNext("Authenticate2", new Call.Fault("Service unavailable"));
        LoginActivity login = loginScreen();
        logInWith(login, "ahmed", "Ahmed@123");
        AlertDialog error = alert();
        assertEquals(login.getString(R.string.error_excption), message(error));
        assertFalse(login.dialog.isShowing());
        error.dismiss();
        // Here authentication succeeds and the account lookup fails; the screen must still be
        // freed and no activity started.
        failNext("GetPatientAccessAccounts", fault());
        logInWith(login, "ahmed", "Ahmed@123");
        alert(login.getString(R.string.error_excption));
        assertFalse(login.dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theLanguageSwitchStoresTheLanguageAndRelabelsTheScreen() {
        LoginActivity login = loginScreen();
        // Each language button is labelled in the language it switches to.
        tapText(login, "العربية");
        assertEquals("ar", loginValue("localLang"));
        assertEquals(arabic(R.string.login_btn), login.login.getText().toString());
        // A fresh login screen must come up in the stored language.
        LoginActivity again = loginScreen();
        assertTrue(texts(again).contains(arabic(R.string.register_label)));
        assertEquals(arabic(R.string.username), again.username.getHint().toString());

        tapText(again, "English");
        assertEquals("en", loginValue("localLang"));
        assertEquals("Log in", again.login.getText().toString());
    }

    @Test
    public void registerForgotChatAndCallOpenTheirTargets() {
        LoginActivity login = loginScreen();
        tapText(login, "Create an account");
        assertEquals("https://portal.example/en/home#Register", shadowOf(app).getNextStartedActivity().getDataString());
        tapText(login, "Forgot password?");
        assertEquals("https://portal.example/en/home#Reset", shadowOf(app).getNextStartedActivity().getDataString());
        tapText(login, "Chat with us");
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertTrue(chat.getDataString().startsWith("https://wa.me/"));

        tapText(login, "Call us");
        // Without permission, the first tap starts no call and asks for the permission with
        // request code 1.
        assertNotEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(1, shadowOf(login).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        tapText(login, "Call us");
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
    }
}

package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;

import org.junit.Test;

public class SecondLoginTest extends AppTest {

    /** Sara's account asks for a second key; the login screen hands over to the key screen. */
    SecondLoginActivity keyScreen() {
        LoginActivity login = loginScreen();
        logInWith(login, "sara", "Sara@123");
        SecondLoginActivity second = next(SecondLoginActivity.class);
        assertFalse(login.dialog.isShowing());
        return second;
    }

    @Test
    public void theSecondKeyOpensTheMainScreenWithTheNewSession() {
        SecondLoginActivity second = keyScreen();
        String firstStage = loginValue("sessionKey");
        second.key.setText("482913");
        tapText(second, "Verify");
        MainActivity main = next(MainActivity.class);
        JsonObject sessions = service.data().getAsJsonObject("sessions");
        assertNotEquals(firstStage, loginValue("sessionKey"));
        assertEquals("100002", sessions.get(loginValue("sessionKey")).getAsString());
        assertEquals("100002", loginValue("mrn"));
        assertEquals("Sara Saleh Alqahtani", patientName(main));
    }

    @Test
    public void aWrongKeyIsRejected() {
        SecondLoginActivity second = keyScreen();
        second.key.setText("000000");
        tapText(second, "Verify");
        assertEquals("Invalid Key", message(alert()));
        assertFalse(second.dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aFaultedKeyCheckOrAFailedAccountLookupStaysOnTheKeyScreen() {
        SecondLoginActivity second = keyScreen();
        second.key.setText("482913");
        failNext("SecondKeyAuthentication", fault());
        tapText(second, "Verify");
        alert("Invalid Key").dismiss();
        failNext("GetPatientAccessAccounts", fault());
        tapText(second, "Verify");
        dismissTheError();
        assertNull(shadowOf(app).getNextStartedActivity());
        second = keyScreen();
        second.key.setText("482913");
        failNext("GetPatientAccessAccounts", networkError());
        tapText(second, "Verify");
        alert(app.getString(R.string.error_excption));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

package elnovex.edu.sa.sehaty;

import static elnovex.edu.sa.sehaty.LoginTest.alert;
import static elnovex.edu.sa.sehaty.LoginTest.header;
import static elnovex.edu.sa.sehaty.LoginTest.logInWith;
import static elnovex.edu.sa.sehaty.LoginTest.loginScreen;
import static elnovex.edu.sa.sehaty.LoginTest.stored;
import static elnovex.edu.sa.sehaty.LoginTest.tap;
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
        LoginActivity login = loginScreen(app);
        logInWith(login, "sara", "Sara@123");
        SecondLoginActivity second = next(SecondLoginActivity.class);
        assertFalse(login.dialog.isShowing());
        return second;
    }

    @Test
    public void theSecondKeyOpensTheMainScreenWithTheNewSession() {
        SecondLoginActivity second = keyScreen();
        String firstStage = stored(app, "sessionKey");
        second.key.setText("482913");
        tap(second, "Verify");
        MainActivity main = next(MainActivity.class);
        JsonObject sessions = service.data().getAsJsonObject("sessions");
        assertNotEquals(firstStage, stored(app, "sessionKey"));
        assertEquals("100002", sessions.get(stored(app, "sessionKey")).getAsString());
        assertEquals("100002", stored(app, "mrn"));
        header(main, "Sara Saleh Alqahtani");
    }

    @Test
    public void aWrongKeyIsRejected() {
        SecondLoginActivity second = keyScreen();
        second.key.setText("000000");
        tap(second, "Verify");
        assertEquals("Invalid Key", alert(second));
        assertFalse(second.dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.securepreferences.SecurePreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTest {

    /** Settings as the main screen opens them. */
    SettingsActivity fromMain() {
        logIn("SK-AHMED-0001", "100001", "en");
        return Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("rootActivity", "MainActivity")).setup().get();
    }

    void logOut(SettingsActivity settings, String loginType) {
        new SecurePreferences(app, "", "login").edit().putString("loginType", loginType).commit();
        tapText(settings, "Log out");
        press(alert(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void showsTheVersionAndLogsOutToTheLoginScreen() {
        SettingsActivity settings = fromMain();
        assertTrue(texts(settings).contains("1.0"));
        logOut(settings, "normal");
        next(LoginActivity.class);
        assertFalse(service.data().getAsJsonObject("sessions").has("SK-AHMED-0001"));
        assertEquals("NO", loginValue("sessionKey"));
        assertEquals("NO", loginValue("mrn"));
    }

    @Test
    public void afterAnIdentityProviderLoginLogOutOpensItsLogOutPage() {
        logOut(fromMain(), "iam");
        LoginIAM iam = next(LoginIAM.class);
        assertEquals("https://sso.example/_iam/IAMLogout.aspx?lang=en",
                shadowOf((WebView) iam.findViewById(R.id.detailspage)).getLastLoadedUrl());
        assertFalse(service.data().getAsJsonObject("sessions").has("SK-AHMED-0001"));
    }

    @Test
    public void closeReturnsToTheScreenItCameFrom() {
        tapText(fromMain(), "Close");
        next(MainActivity.class);

        tapText(loginScreen(), "Settings");
        SettingsActivity settings = next(SettingsActivity.class);
        assertFalse(texts(settings).contains("Log out"));
        tapText(settings, "Close");
        next(LoginActivity.class);
    }

    @Test
    public void theLanguageSwitchStoresTheLanguageAndRelabelsTheScreen() {
        SettingsActivity settings = fromMain();
        tapText(settings, "العربية");
        assertEquals("ar", loginValue("localLang"));
        assertTrue(texts(settings).contains(arabic(R.string.settings_label)));
        assertTrue(texts(settings).contains(arabic(R.string.logout_text)));
        tapText(settings, "English");
        assertEquals("en", loginValue("localLang"));
        assertTrue(texts(settings).contains("Settings"));
    }
}

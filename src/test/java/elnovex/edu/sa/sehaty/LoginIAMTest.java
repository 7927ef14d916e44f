/*
 * Covers single sign-on login. The login screen's button opens a web page whose URL carries the
 * stored device id. The flow then ends in one of two ways: a JavaScript bridge named Android hands
 * over a session key, or the page's web view client intercepts a URL. A session key from the
 * bridge goes back to the login screen, is stored, and leads to the main screen with the patient's
 * record number.
 */
package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.securepreferences.SecurePreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class LoginIAMTest extends AppTest {

    /**
     * Shadow of the sign-on screen's web view, giving its last URL, its JavaScript bridges and its
     * client.
     */
    ShadowWebView page(LoginIAM iam) {
        return shadowOf((WebView) iam.findViewById(R.id.detailspage));
    }

    @Test
    public void theProvidersPageHandsTheSessionToTheApp() {
        // The device id is stored before the page opens, because the page's URL must carry it.
        new SecurePreferences(app, "", "login").edit().putString("deviceId", "DEVICE-7").commit();
        tapText(loginScreen(), "Log in with single sign-on");
        LoginIAM iam = next(LoginIAM.class);
        assertEquals("iam", loginValue("loginType"));
        assertTrue(page(iam).getLastLoadedUrl(), page(iam).getLastLoadedUrl().contains("deviceID=DEVICE-7"));

        ((WebAppInterface) page(iam).getJavascriptInterface("Android")).setSessionKey("SK-OMAR-0003");
        // The bridge's key reaches the login screen as an extra and is also stored in preferences.
        assertEquals("SK-OMAR-0003", next(LoginActivity.class).getIntent().getStringExtra("sessionKey"));
        assertEquals("SK-OMAR-0003", loginValue("sessionKey"));
        assertEquals("Omar Ahmed Alharbi", patientName(next(MainActivity.class)));
        assertEquals("100003", loginValue("mrn"));
    }

    @Test
    public void theErrorRedirectAndThePortalHomeReturnToTheLoginScreen() {
        tapText(loginScreen(), "Log in with single sign-on");
        LoginIAM iam = next(LoginIAM.class);
        WebView web = iam.findViewById(R.id.detailspage);
        // A redirect whose sessionkey is error sends the login screen back with "NO".
        page(iam).getWebViewClient().shouldOverrideUrlLoading(web, "https://portal.example/app/RedirectBack.html?sessionkey=error");
        assertEquals("NO", next(LoginActivity.class).getIntent().getStringExtra("sessionKey"));

        page(iam).getWebViewClient().shouldOverrideUrlLoading(web, "https://portal.example/en/home");
        LoginActivity login = next(LoginActivity.class);
        // The login screen started without a session sets itself up whole: its footer comes back when no keyboard shows.
        View footer = login.findViewById(R.id.footer);
        footer.setVisibility(View.INVISIBLE);
        // The footer is hidden first so that the global layout listener has something to restore.
        footer.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, footer.getVisibility());
    }
}

/*
 * Exercises the health profile page: its lists of patient information, allergies and body
 * measurements in English and Arabic, pull-to-refresh, and failures of its data call and of the
 * version and session checks. Failures are armed per service operation with failNext, or replies
 * are held with holdReplies until the timers run out. After each failure the tests require an
 * error dialog, no progress dialog left showing and a stopped refresh spinner. An unsupported
 * version or an expired session must send the user back to the login screen.
 */
package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.ServiceStandIn;

/** The health profile page: patient information, current allergies and body measurements, and its checks. */
public class HealthProfileTest extends AppTest {

    @Test
    public void showsInformationAllergiesAndMeasurements() {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en");
        // Each row joins label and value with " | ".
        assertEquals(Arrays.asList("Full Name | Ahmed Ali Alharbi", "MRN | 100001", "Date of Birth | 14/03/1985",
                "Gender | Male", "Blood Group | O+", "Nationality | Saudi"), rows(main.findViewById(R.id.listSingleInfo)));
        // An allergy row lists type, reaction and severity separated by " , "; an allergy with
        // only a type shows just that type.
        assertEquals(Arrays.asList("Penicillin | Drug , Rash , Moderate", "Peanuts | Food"),
                rows(main.findViewById(R.id.listMultiAllergies)));
        ListView measurements = main.findViewById(R.id.listSingleMeasurement);
        assertEquals(Arrays.asList("Height | 175 cm", "Weight | 78 kg", "BMI | 25.5"), rows(measurements));
        TextView bmi = measurements.getAdapter().getView(2, null, measurements).findViewById(R.id.labelRaw);
        // The BMI value of 25.5 is drawn in holo_red_light.
        assertEquals(main.getResources().getColor(android.R.color.holo_red_light), bmi.getCurrentTextColor());
        waitFor(() -> logged("Health Profile"));
        // The page name is logged but the birth date must not be.
        assertNotLogged("14/03/1985");
    }

    @Test
    public void aTimedOutLoadShowsTheErrorAndALaterPullClearsIt() throws ReflectiveOperationException {
        logIn("SK-AHMED-0001", "100001", "en");
        CountDownLatch held = holdReplies("GetPatientData");
        AtomicBoolean asked = new AtomicBoolean();
        ServiceStandIn.Handler[] holding = new ServiceStandIn.Handler[1];
        // holding[0] keeps the handler that op returns, and the new handler records that a request
        // came in before passing it on to that handler; the one-element array lets the lambda read
        // a value assigned after it was created.
        holding[0] = service.op("GetPatientData", c -> {
            asked.set(true);
            return holding[0].reply(c);
        });
        HealthProfile page = showPage(new HealthProfile());
        // Timers are run out only once the request has been made, so the timeout hits this call
        // and not an earlier one.
        waitFor(asked::get);
        letTimersRunOut();
        release(held);
        dismissTheError();
        // After the timeout no progress dialog may remain; the pull that follows must load new
        // rows and leave no dialog showing.
        assertNoProgressShowing();
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipe_container);
        pullAndWaitForNewRows(swipe, list(page, R.id.listSingleMeasurement));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A fault during a pull shows the generic error text.
        failNext("GetPatientData", fault());
        pull(swipe);
        alert(app.getString(R.string.error_excption));
    }

    @Test
    public void aFailedVersionOrSessionCheckShowsTheErrorAndFreesTheScreen() throws ReflectiveOperationException {
        logIn("SK-AHMED-0001", "100001", "en");
        HealthProfile page = showPage(new HealthProfile());
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipe_container);
        rows(list(page, R.id.listSingleMeasurement));
        // A network error on the version check and a fault on the session check must each show an
        // error and stop the refresh spinner.
        failNext("IsSupported", networkError());
        pull(swipe);
        dismissTheError();
        assertFalse(swipe.isRefreshing());
        failNext("IsAuthenticated", fault());
        pull(swipe);
        dismissTheError();
        assertFalse(swipe.isRefreshing());
        // A session check held past its timeout shows the connection message instead of the
        // generic error.
        CountDownLatch held = holdReplies("IsAuthenticated");
        pull(swipe);
        waitFor(page.dialog::isShowing);
        letTimersRunOut();
        release(held);
        alert("Please make sure you have internet connection !");
        assertNoProgressShowing();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void showsArabicTexts() {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "ar");
        // In Arabic each row reads value first, then label.
        assertTrue(rows(main.findViewById(R.id.listSingleInfo)).contains("أحمد علي الحربي | الاسم الكامل"));
        assertEquals(Arrays.asList("البنسلين | دواء , طفح جلدي , متوسطة", "الفول السوداني | طعام"),
                rows(main.findViewById(R.id.listMultiAllergies)));
        assertTrue(rows(main.findViewById(R.id.listSingleMeasurement)).contains("25.5 | مؤشر كتلة الجسم"));
    }

    @Test
    public void pullingReloads() throws ReflectiveOperationException {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en");
        ListView measurements = main.findViewById(R.id.listSingleMeasurement);
        rows(measurements);
        synchronized (service) {
            // Changes the stored weight so that the pull must bring new data; waiting for the
            // spinner to stop as well proves the refresh has ended.
            service.data().getAsJsonObject("healthProfile").getAsJsonObject("measurements")
                    .getAsJsonObject("100001").addProperty("weight", "74 kg");
        }
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        pull(swipe);
        waitFor(() -> rows(measurements).contains("Weight | 74 kg") && !swipe.isRefreshing());
    }

    @Test
    public void anUnsupportedVersionGoesBackToTheLogin() {
        synchronized (service) {
            // With the version marked unsupported, the main screen opens login, shows the update
            // message and finishes.
            service.data().getAsJsonObject("app").addProperty("supported", "false");
        }
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en");
        assertEquals(LoginActivity.class.getName(), startedIntent().getComponent().getClassName());
        assertEquals("This version is not supported any more, please update to new version !", message(alert()));
        assertTrue(main.isFinishing());
    }

    @Test
    public void anExpiredSessionGoesBackToTheLogin() {
        // The service rejects this session key, so the main screen goes back to login.
        MainActivity main = openMainScreen("SK-EXPIRED", "100001", "en");
        assertEquals(LoginActivity.class.getName(), startedIntent().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}

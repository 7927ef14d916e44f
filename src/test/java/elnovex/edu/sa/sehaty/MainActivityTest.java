/*
 * Opens the main screen for a stored session and checks it against the service's patient data: the
 * name, the first fragment in the container, and the floating button's actions. Those actions show
 * or hide booking depending on the patient, and start the feedback web pages and other screens by
 * intent. Further tests cover an account lookup that is empty, faulted or too slow, and the
 * language switch, which finishes the screen and starts a new one.
 */
package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.securepreferences.SecurePreferences;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;

/** The main screen: the logged-in name, the first page and the quick actions of the floating button. */
public class MainActivityTest extends AppTest {

    @Test
    public void showsTheLoggedInPatientAndHealthProfileAndOffersBooking() {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en");
        assertEquals("Ahmed Ali Alharbi", patientName(main));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HealthProfile);
        main.findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bookAppointemnt).getVisibility());
        // The session key must not reach the log.
        assertNotLogged("SK-AHMED-0001");
    }

    @Test
    public void aFailedOrEmptyAccountLookupKeepsTheScreenUsable() {
        logIn("SK-AHMED-0001", "100001", "en");
        // A name is stored so the screen has one even when the account lookup's reply is empty.
        new SecurePreferences(app, "", "login").edit().putString("Name", "Ahmed Ali Alharbi").commit();
        service.op("GetPatientAccessAccounts", c -> "");
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en");
        // The info list still shows the record number given at login.
        assertTrue(rows(main.findViewById(R.id.listSingleInfo)).contains("MRN | 100001"));
        failNext("GetPatientAccessAccounts", fault());
        openMainScreen("SK-AHMED-0001", "100001", "en");
        dismissTheError();
        // The reply is held, timers run out and the reply is released late; the screen then shows
        // the generic error in its own alertDialog field.
        CountDownLatch held = holdReplies("GetPatientAccessAccounts");
        main = openMainScreen("SK-AHMED-0001", "100001", "en");
        letTimersRunOut();
        release(held);
        assertEquals(app.getString(R.string.error_excption), message(main.alertDialog));
    }

    @Test
    public void switchingToArabicReopensTheMainScreenInArabic() {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en");
        patientName(main);
        // Called with null, setLocale still switches from English to Arabic: the screen finishes
        // itself and a new main screen starts.
        main.setLocale(null);
        assertTrue(main.isFinishing());
        MainActivity arabic = next(MainActivity.class);
        // The first drawer row is the first page's Arabic name with a leading space.
        assertEquals(" " + arabic(R.string.first_page_name), rows(arabic.findViewById(R.id.ca_navigation_drawer)).get(0));
    }

    @Test
    public void aPatientWhoMayNotBookIsNotOfferedBooking() {
        MainActivity main = openMainScreen("SK-SARA-0002", "100002", "en");
        assertEquals("Sara Saleh Alqahtani", patientName(main));
        // Booking is hidden for this patient from the start and stays hidden after the floating
        // button opens its actions.
        assertEquals(View.GONE, main.findViewById(R.id.bookAppointemnt).getVisibility());
        main.findViewById(R.id.fab).performClick();
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.bookAppointemnt).getVisibility());
    }

    @Test
    public void quickActionsOpenTheirScreens() {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en");
        patientName(main);
        main.findViewById(R.id.fab).performClick();
        // Each row holds a button id's name, the page path the feedback screen loads, and its
        // title; ids are looked up by name so one loop covers all four pages.
        String[][] pages = {
                {"complaintbtn", "Complaint.aspx?", "Complaint"},
                {"suggitionbtn", "suggestion.aspx?", "Suggestion"},
                {"saythankbtn", "ThankYou.aspx?", "Say Thank You"},
                {"request", "request.aspx?", "Request"}};
        for (String[] page : pages) {
            main.findViewById(main.getResources().getIdentifier(page[0], "id", main.getPackageName())).performClick();
            // Each tap's intent is taken in turn, so the assertions cannot see an earlier tap.
            Intent feedback = startedIntent();
            assertEquals(feedback.class.getName(), feedback.getComponent().getClassName());
            assertEquals("https://patient-portal.example/WebViews/" + page[1], feedback.getStringExtra("pageURL"));
            assertEquals(page[2], feedback.getStringExtra("pageTitle"));
        }
        main.findViewById(R.id.authorizedBtn).performClick();
        assertEquals(AuthorizeAccess.class.getName(), startedIntent().getComponent().getClassName());
        main.findViewById(R.id.bookAppointemnt).performClick();
        assertEquals(BookAppointment.class.getName(), startedIntent().getComponent().getClassName());
    }
}

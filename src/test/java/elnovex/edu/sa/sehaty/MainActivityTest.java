package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

/** The main screen: the logged-in name, the first page and the quick actions of the floating button. */
public class MainActivityTest extends AppTest {

    @Test
    public void showsTheLoggedInPatientAndHealthProfileAndOffersBooking() {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en");
        assertEquals("Ahmed Ali Alharbi", patientName(main));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HealthProfile);
        main.findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bookAppointemnt).getVisibility());
    }

    @Test
    public void aPatientWhoMayNotBookIsNotOfferedBooking() {
        MainActivity main = openMainScreen("SK-SARA-0002", "100002", "en");
        assertEquals("Sara Saleh Alqahtani", patientName(main));
        assertEquals(View.GONE, main.findViewById(R.id.bookAppointemnt).getVisibility());
        main.findViewById(R.id.fab).performClick();
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.bookAppointemnt).getVisibility());
    }

    @Test
    public void quickActionsOpenTheirScreens() {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en");
        patientName(main);
        main.findViewById(R.id.fab).performClick();
        String[][] pages = {
                {"complaintbtn", "Complaint.aspx?", "Complaint"},
                {"suggitionbtn", "suggestion.aspx?", "Suggestion"},
                {"saythankbtn", "ThankYou.aspx?", "Say Thank You"},
                {"request", "request.aspx?", "Request"}};
        for (String[] page : pages) {
            main.findViewById(main.getResources().getIdentifier(page[0], "id", main.getPackageName())).performClick();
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

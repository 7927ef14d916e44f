package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/** The main screen: the logged-in name, the first page and the quick actions of the floating button. */
public class MainActivityTest extends ScreenTest {

    @Test
    public void showsTheLoggedInPatientAndHealthProfileAndOffersBooking() {
        MainActivity main = main("SK-AHMED-0001", "100001", "en");
        TextView header = main.findViewById(R.id.logedin);
        waitFor(() -> header.getText().length() > 0);
        assertEquals("Ahmed Ali Alharbi", header.getText().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HealthProfile);
        main.findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bookAppointemnt).getVisibility());
    }

    @Test
    public void aPatientWhoMayNotBookIsNotOfferedBooking() {
        MainActivity main = main("SK-SARA-0002", "100002", "en");
        TextView header = main.findViewById(R.id.logedin);
        waitFor(() -> header.getText().length() > 0);
        assertEquals("Sara Saleh Alqahtani", header.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.bookAppointemnt).getVisibility());
        main.findViewById(R.id.fab).performClick();
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.bookAppointemnt).getVisibility());
    }

    @Test
    public void quickActionsOpenTheirScreens() {
        MainActivity main = main("SK-AHMED-0001", "100001", "en");
        waitFor(() -> ((TextView) main.findViewById(R.id.logedin)).getText().length() > 0);
        main.findViewById(R.id.fab).performClick();
        String[][] pages = {
                {"complaintbtn", "Complaint.aspx?", "Complaint"},
                {"suggitionbtn", "suggestion.aspx?", "Suggestion"},
                {"saythankbtn", "ThankYou.aspx?", "Say Thank You"},
                {"request", "request.aspx?", "Request"}};
        for (String[] page : pages) {
            main.findViewById(main.getResources().getIdentifier(page[0], "id", main.getPackageName())).performClick();
            Intent feedback = started();
            assertEquals(feedback.class.getName(), feedback.getComponent().getClassName());
            assertEquals("https://patient-portal.example/WebViews/" + page[1], feedback.getStringExtra("pageURL"));
            assertEquals(page[2], feedback.getStringExtra("pageTitle"));
        }
        main.findViewById(R.id.authorizedBtn).performClick();
        assertEquals(AuthorizeAccess.class.getName(), started().getComponent().getClassName());
        main.findViewById(R.id.bookAppointemnt).performClick();
        assertEquals(BookAppointment.class.getName(), started().getComponent().getClassName());
    }
}

/*
 * Drives the screen for granting another user access the way a user does, then checks what the
 * service stored and what the UI shows afterwards. The grant helper fills the user ID, taps the
 * grant button, confirms the reply dialog and returns that dialog's message, so each test only
 * compares texts and then inspects the stored grants. The first test goes from the main screen
 * through the end-date picker to a stored grant and a row in the personal profile. The other tests
 * require that a missing date, an unknown ID, a fault or a network error all leave the stored
 * grant count at two.
 */
package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

/** Authorizing another user: the end-date picker, grantAccess, and the grant then listed in the personal profile. */
public class AuthorizeAccessTest extends AppTest {

    /**
     * The activity must be finishing once the reply is confirmed, whatever the reply says, so a
     * reply that leaves the screen open fails here rather than in the calling test.
     */
    private String grant(AuthorizeAccess authorize, String userId) {
        ((EditText) authorize.findViewById(R.id.username_edittext)).setText(userId);
        tapText(authorize, authorize.getString(R.string.grant_access_btn));
        AlertDialog reply = alert();
        press(reply, AlertDialog.BUTTON_POSITIVE);
        assertTrue(authorize.isFinishing());
        return message(reply);
    }

    @Test
    public void grantsAccessUntilThePickedDateAndListsThePerson() {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en");
        patientName(main);
        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.authorizedBtn).performClick();
        AuthorizeAccess authorize = next(AuthorizeAccess.class);

        Button date = authorize.findViewById(R.id.button_datepicker);
        date.performClick();
        // The date the app opens the picker on (once shown, the picker moves an earlier one up to its minimum, today).
        DatePickerDialog picker = authorize.dpd;
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.YEAR), picker.getSelectedDay().getYear());
        assertEquals(today.get(Calendar.MONTH), picker.getSelectedDay().getMonth());
        assertEquals(today.get(Calendar.DAY_OF_MONTH), picker.getSelectedDay().getDay());
        // The year chosen is next year, so June 5 is always later than today and the picker's
        // minimum never overrides it.
        shadowOf(Looper.getMainLooper()).idle();
        int year = today.get(Calendar.YEAR) + 1;
        picker.onDayOfMonthSelected(year, Calendar.JUNE, 5);
        picker.getDialog().findViewById(R.id.mdtp_ok).performClick();
        // The label puts the day first and zero-pads day and month: day 5 with month index JUNE
        // (5, zero-based) reads 05/06, followed by the year.
        assertEquals("05/06/" + year, date.getText().toString());

        // The relation is whatever the spinner selects by default, so the stored grant must carry
        // that same text rather than a fixed value.
        String relation = String.valueOf(((Spinner) authorize.findViewById(R.id.spinner_relation)).getSelectedItem());
        assertEquals("Access has been granted to Omar Ahmed Alharbi.", grant(authorize, "1122334455"));
        synchronized (service) {
            // Index 2 is the new grant: the seeded data holds two grants, as the other tests
            // expect after failed attempts, so the added one comes third.
            JsonObject g = stored("access", "grants").get(2).getAsJsonObject();
            assertEquals("100001 1122334455 " + relation + " 05/06/" + year, g.get("owner").getAsString() + " "
                    + g.get("user").getAsString() + " " + g.get("relation").getAsString() + " " + g.get("endDate").getAsString());
        }
        openCategory(main, "Personal Profile");
        ListView people = main.findViewById(R.id.listauthoeizedPeople);
        // The personal profile fills its list after a service reply, hence the wait; a row pairs
        // the granted ID and the person's name with " | ".
        waitFor(() -> rows(people).contains("1122334455 | Omar Ahmed Alharbi"));
        // The grantee's name must not appear in the log.
        assertNotLogged("Omar Ahmed Alharbi");
    }

    @Test
    public void withoutADateOrForAnUnknownUserNothingIsGranted() {
        logIn("SK-AHMED-0001", "100001", "en");
        AuthorizeAccess authorize = Robolectric.buildActivity(AuthorizeAccess.class).setup().get();
        assertEquals("Please choose an end date.", grant(authorize, "1122334455"));
        authorize = Robolectric.buildActivity(AuthorizeAccess.class).setup().get();
        // Calling onDateSet directly with a null view sets an end date without opening the picker;
        // month 0 is January.
        authorize.onDateSet(null, 2040, 0, 1);
        assertEquals("No user was found with this ID.", grant(authorize, "1999999999"));
        // Neither failed attempt may add a grant, so the seeded count of two must be unchanged.
        assertEquals(2, stored("access", "grants").size());
    }

    @Test
    public void aFaultOrANetworkFailureShowsTheError() {
        logIn("SK-AHMED-0001", "100001", "en");
        // The same flow runs once with a fault and once with a network error, each armed for the
        // next grantAccess call only, and both must show the same generic error text.
        for (RuntimeException failure : new RuntimeException[] {fault(), networkError()}) {
            AuthorizeAccess authorize = Robolectric.buildActivity(AuthorizeAccess.class).setup().get();
            authorize.onDateSet(null, 2040, 0, 1);
            failNext("grantAccess", failure);
            assertEquals(app.getString(R.string.error_excption), grant(authorize, "1122334455"));
        }
        assertEquals(2, stored("access", "grants").size());
    }
}

/*
 * Drives the personal profile page from the main screen after logging in with a fixed session key
 * and MRN, then checks the rows of its list views against the service data. The tests share the
 * `main` field, which `open()` sets, so a test that reads `main` has to call `open()` first. The
 * revoke tests go from the authorized list to a details screen and back, and pull to refresh to
 * see the service's new state. Failures are armed with failNext before the action that should hit
 * them.
 */
package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The personal profile page: information, address, access lists, the profile option, and revoking access. */
public class PersonalProfileTest extends AppTest {

    /**
     * Set by open() and read by the assertions of the same test; it stays null until open() runs.
     */
    private MainActivity main;

    /**
     * Opens the main screen in English and fails at once if the category's page is not a
     * PersonalProfile.
     */
    private void open() {
        main = openMainScreen("SK-AHMED-0001", "100001", "en");
        assertTrue(openCategory(main, "Personal Profile") instanceof PersonalProfile);
    }

    @Test
    public void showsInformationAddressAccessListsAndTheProfileOption() {
        open();
        assertEquals(Arrays.asList("Ahmed Ali Alharbi | 100001", "National ID | 1012345678", "Mobile | 0501234567",
                "Email | ahmed@example.test", "Nationality | Saudi"), rows(main.findViewById(R.id.listmyinfo)));
        assertEquals(Arrays.asList("Street | 12 King Road", "District | Al Olaya", "City | Riyadh", "Postal Code | 12211",
                "Country | Saudi Arabia"), rows(main.findViewById(R.id.listAddress)));
        assertEquals(Arrays.asList("1098765432 | Sara Saleh Alqahtani"), rows(main.findViewById(R.id.listAllowedmrn)));
        assertEquals(Arrays.asList("1098765432 | Sara Saleh Alqahtani"), rows(main.findViewById(R.id.listauthoeizedPeople)));

        ListView option = main.findViewById(R.id.listupdateinfo);
        assertEquals(Arrays.asList("Update your contact details"), rows(option));
        // Tapping the only option row must start the feedback activity with the update page as its
        // pageURL extra.
        tapRow(option, 0);
        Intent page = startedIntent();
        assertEquals(feedback.class.getName(), page.getComponent().getClassName());
        assertEquals("https://patient-portal.example/WebViews/update.aspx?", page.getStringExtra("pageURL"));
        // The national ID shown on the page must not reach the log.
        assertNotLogged("1012345678");
    }

    @Test
    public void aTimedOutOrFaultedLoadShowsTheErrorAndALaterPullClearsIt() throws ReflectiveOperationException {
        logIn("SK-AHMED-0001", "100001", "en");
        // The first load times out; pullAndWaitForNewRows then shows that a later pull fills the
        // list and leaves no dialog showing.
        PersonalProfile page = showPageThatTimesOut(new PersonalProfile());
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipe_container);
        pullAndWaitForNewRows(swipe, list(page, R.id.listauthoeizedPeople));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // failNext arms a fault for the next GetPatientData call, so the following pull fails and
        // shows the error.
        failNext("GetPatientData", fault());
        pull(swipe);
        dismissTheError();
        // After the error is dismissed, a pull while offline must still stop the spinner.
        assertAnOfflinePullStopsTheSpinner(swipe);
    }

    @Test
    public void revokedAccessIsGoneFromTheList() throws ReflectiveOperationException {
        open();
        ListView people = main.findViewById(R.id.listauthoeizedPeople);
        tapRow(people, 0);
        PersonalProfileDetails details = next(PersonalProfileDetails.class);
        assertEquals(Arrays.asList("Name | Sara Saleh Alqahtani", "User ID | 1098765432", "Relation | Spouse",
                "End Date | 31/12/2026"), rows(details.findViewById(R.id.listdetails)));
        // The revoke reply's OK button finishes the details screen.
        tapText(details, details.getString(R.string.revoke_access_btn));
        AlertDialog reply = alert();
        assertEquals("Access has been revoked.", message(reply));
        press(reply, AlertDialog.BUTTON_POSITIVE);
        assertTrue(details.isFinishing());

        // The list does not drop the revoked row by itself; a pull reloads it, and waitFor polls
        // the rows until the row is gone.
        pull((SwipeRefreshLayout) main.findViewById(R.id.swipe_container));
        waitFor(() -> !rows(people).contains("1098765432 | Sara Saleh Alqahtani"));
        // The access Sara gave is still there.
        assertEquals(Arrays.asList("1098765432 | Sara Saleh Alqahtani"), rows(main.findViewById(R.id.listAllowedmrn)));
    }

    @Test
    public void aFaultedOrFailedRevokeShowsTheError() {
        open();
        ListView people = main.findViewById(R.id.listauthoeizedPeople);
        // The same flow runs once with a service fault and once with a network error; failNext is
        // armed before each revoke tap so that call fails.
        for (RuntimeException failure : new RuntimeException[] {fault(), networkError()}) {
            tapRow(people, 0);
            PersonalProfileDetails details = next(PersonalProfileDetails.class);
            failNext("revokAccess", failure);
            tapText(details, details.getString(R.string.revoke_access_btn));
            // Each failure must show the generic error string, and its OK button is pressed before
            // the next pass.
            press(alert(app.getString(R.string.error_excption)), AlertDialog.BUTTON_POSITIVE);
        }
        // Both revokes failed, so the stored grants still hold two entries.
        assertEquals(2, stored("access", "grants").size());
    }

    @Test
    public void theProfileOptionIsHiddenWhenOff() {
        // The service data is shared with the service's thread, so it is edited under its lock and
        // before the page loads it.
        synchronized (service) {
            service.data().getAsJsonObject("personalProfile").getAsJsonObject("options").addProperty("active", "off");
        }
        open();
        // The access list is read before the option list, whose adapter must stay unset while the
        // option is off.
        rows(main.findViewById(R.id.listauthoeizedPeople));
        assertNull(((ListView) main.findViewById(R.id.listupdateinfo)).getAdapter());
    }
}

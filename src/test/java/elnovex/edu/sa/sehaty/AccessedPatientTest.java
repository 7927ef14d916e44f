package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.securepreferences.SecurePreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** Switching profile: the records the user may open, and the main screen showing the chosen one. */
public class AccessedPatientTest extends AppTest {

    @Test
    public void choosingAnAccountShowsThatPatientsRecords() {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en");
        // Waits for the header name, so the main screen's own load is done before the switch.
        patientName(main);
        tapText(main, main.getString(R.string.switch_profile));
        AccessedPatient switcher = next(AccessedPatient.class);
        assertEquals("Switch Profile", switcher.getTitle().toString());
        ListView accounts = switcher.findViewById(R.id.listPatient);
        assertEquals(Arrays.asList("Ahmed Ali Alharbi | 100001", "Omar Ahmed Alharbi | 100003", "Sara Saleh Alqahtani | 100002"),
                rows(accounts));

        // Row 1 is Omar's account, the second in the order asserted above.
        tapRow(accounts, 1);
        SecurePreferences shared = new SecurePreferences(app, "", "login");
        assertEquals("Omar Ahmed Alharbi", shared.getString("Name", ""));
        assertEquals("100003", shared.getString("mrn", ""));
        MainActivity omar = next(MainActivity.class);
        assertEquals("Omar Ahmed Alharbi", patientName(omar));
        assertTrue(rows(omar.findViewById(R.id.listSingleInfo)).contains("MRN | 100003"));
        assertTrue(rows(omar.findViewById(R.id.listMultiAllergies)).contains("Dust Mites | Environment , Sneezing , Mild"));
        assertNotLogged("Omar Ahmed Alharbi");
    }

    @Test
    public void aTimedOutOrFaultedLoadShowsTheError() throws ReflectiveOperationException {
        logIn("SK-AHMED-0001", "100001", "en");
        CountDownLatch held = holdReplies("GetPatientAccessAccounts");
        AccessedPatient switcher = Robolectric.buildActivity(AccessedPatient.class).setup().get();
        // Moves the looper clock 31 seconds so the switcher's 30-second timer cancels the held
        // call; release then lets the late reply arrive.
        letTimersRunOut();
        release(held);
        dismissTheError();
        assertNoProgressShowing();
        failNext("GetPatientAccessAccounts", fault());
        // The fault goes through a pull refresh, which must show the same error.
        pull((SwipeRefreshLayout) switcher.findViewById(R.id.swipe_container));
        alert(app.getString(R.string.error_excption));
    }
}

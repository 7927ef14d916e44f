/*
 * Checks the hospital visits page, a visit's details activity, and the document links both of them
 * offer. The page shows outpatient, inpatient and emergency visits in three lists, and the toolbar
 * holds one all-visits document entry for each kind that has visits. The details activity's
 * download item is answered yes to open in a browser and must then open the document address.
 * Failure tests use faults, network errors, held replies or an unreachable service address, and
 * errorAlerts counts every generic error dialog shown so far, so a later success can be required
 * to add none.
 */
package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** Hospital visits, a visit's details, and their documents. */
public class HospitalVisitsTest extends AppTest {

    /**
     * Set by openHospitalVisits and read by the tests that call it.
     */
    private MainActivity main;
    private Fragment shown;

    /** Logs Ahmed in, opens the main screen and picks Hospital Visits in the drawer, as the user does. */
    private void openHospitalVisits() {
        main = openMainScreen("SK-AHMED-0001", "100001", "en");
        shown = openCategory(main, "Hospital Visits");
    }

    /**
     * Counts every AlertDialog shown during the test whose message is the generic error, not only
     * the latest one.
     */
    private long errorAlerts() {
        String error = app.getString(R.string.error_excption);
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && error.equals(message((AlertDialog) d))).count();
    }

    @Test
    public void hospitalVisitsListTheThreeKindsAndOfferTheirDocuments() {
        openHospitalVisits();
        assertEquals(Arrays.asList("Internal Medicine Clinic 3 | 02/11/2024", "Dermatology Clinic | 18/11/2024"),
                rows(list(shown, R.id.listoutVisits)));
        assertEquals(Arrays.asList("Ward 4B | 10/08/2024"), rows(list(shown, R.id.listInpatientVisits)));
        assertEquals(Arrays.asList("Emergency Department | 03/03/2024"), rows(list(shown, R.id.listemergencyVisits)));
        String inpatient = main.getString(R.string.all_in_visits);
        assertEquals(Arrays.asList(main.getString(R.string.all_out_visits), inpatient, main.getString(R.string.all_ems_visits)),
                toolbarMenu(main, inpatient));
        tapMenu(main, inpatient);
        // Tapping the inpatient entry must open this exact document address in the browser.
        assertEquals("https://portal.example/documents/100001/14/All%20Hospital%20Visits", openInBrowser());
        // With GenerateDG faulting, the same tap shows the generic error instead.
        failNext("GenerateDG", fault());
        tapMenu(main, inpatient);
        alert(app.getString(R.string.error_excption));
    }

    @Test
    public void visitsShowEachFailureAndFreeTheScreen() throws ReflectiveOperationException {
        logIn("SK-AHMED-0001", "100001", "en");
        showPageThatTimesOut(new HospitalVisits());
        // Opened again: the outpatient call fails, and the inpatient and emergency results are empty.
        failNext("GetPatientData", networkError());
        service.patientData("44", c -> "");
        service.patientData("46", c -> "");
        HospitalVisits page = showPage(new HospitalVisits());
        // The failed outpatient call gives one error to dismiss, and no progress dialog may remain
        // afterwards.
        dismissTheError();
        assertNoProgressShowing();
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipe_container);
        failNext("GetPatientData", fault());
        pull(swipe);
        dismissTheError();
        assertFalse(swipe.isRefreshing());
        assertAnOfflinePullStopsTheSpinner(swipe);
    }

    @Test
    public void aVisitShowsItsDetailsAndItsDocument() {
        openHospitalVisits();
        // The emergency list has to show rows before an inpatient row is tapped.
        rows(list(shown, R.id.listemergencyVisits));
        tapRow(list(shown, R.id.listInpatientVisits), 0);
        HospitalVisitsDetails details = next(HospitalVisitsDetails.class);
        assertEquals(Arrays.asList("Visit Date | 10/08/2024", "Location | Ward 4B", "Service | General Surgery",
                "Doctor | Dr. Saad Almutairi", "Diagnosis | Appendicitis, appendectomy"),
                rows(details.findViewById(R.id.listhospitalvisitdetails)));
        // The location also appears as plain text on the details screen.
        assertTrue(texts(details).contains("Ward 4B"));
        assertEquals("https://portal.example/documents/100001/17/ENC-5001", download(details));
    }

    @Test
    public void aKindWithNoVisitsShowsThePlaceholderAndNoDocument() {
        synchronized (service) {
            // Removing the record at index 3 leaves no emergency visit, so that list shows the
            // placeholder and its entry leaves the menu.
            stored("visits", "byMrn", "100001").remove(3);
        }
        openHospitalVisits();
        assertEquals(Arrays.asList(main.getString(R.string.empty_list)), rows(list(shown, R.id.listemergencyVisits)));
        assertEquals(Arrays.asList(main.getString(R.string.all_out_visits), main.getString(R.string.all_in_visits)),
                toolbarMenu(main, main.getString(R.string.all_in_visits)));
        tapRow(list(shown, R.id.listemergencyVisits), 0);
        // Tapping the placeholder row starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aRefreshAfterAFailedOneReportsNoError() throws Exception {
        openHospitalVisits();
        ListView emergency = list(shown, R.id.listemergencyVisits);
        rows(emergency);
        // The main screen opens on Health Profile, whose chain of calls may still run after the visits have loaded:
        // it has to be over before the service goes away, or its own failure shows a second error.
        waitForBackgroundWork();
        // The first pass points at a port with nothing listening and the second points back at the
        // service; both pulls must bring new emergency rows, and the error count must stay at
        // exactly one across both.
        for (String url : new String[] {"http://127.0.0.1:1/", service.url()}) {
            pointAt(url);
            pullAndWaitForNewRows(shown.getView().findViewById(R.id.swipe_container), emergency);
            assertEquals(1, errorAlerts());
        }
    }

    @Test
    public void visitDetailsShowEachFailure() {
        logIn("SK-AHMED-0001", "100001", "en");
        // The intent carries the extras the details activity reads: appointment ID, location,
        // visit type and document type.
        Intent visit = new Intent(app, HospitalVisitsDetails.class).putExtra("appointmentId", "ENC-5001")
                .putExtra("location", "Ward 4B").putExtra("visitType", "Inpatient").putExtra("documentType", "17");
        // The first load is held past its timeout; then a download faults after yes is answered;
        // then a fresh activity whose load faults shows the error at once.
        CountDownLatch held = holdReplies("GetPatientVisitsDetail");
        HospitalVisitsDetails details = Robolectric.buildActivity(HospitalVisitsDetails.class, visit).setup().get();
        letTimersRunOut();
        release(held);
        dismissTheError();
        failNext("GenerateDG", fault());
        shadowOf(details).clickMenuItem(R.id.download);
        answerYesToOpenInBrowser();
        dismissTheError();
        failNext("GetPatientVisitsDetail", fault());
        Robolectric.buildActivity(HospitalVisitsDetails.class, visit).setup();
        alert(app.getString(R.string.error_excption));
    }

    @Test
    public void aDownloadAfterAFailedOneOpensTheDocument() {
        openHospitalVisits();
        rows(list(shown, R.id.listemergencyVisits));
        tapRow(list(shown, R.id.listoutVisits), 1);
        HospitalVisitsDetails details = next(HospitalVisitsDetails.class);
        rows(details.findViewById(R.id.listhospitalvisitdetails));
        // Background work must end before the address changes, so that only the download reaches
        // the unreachable address.
        waitForBackgroundWork();
        pointAt("http://127.0.0.1:1/");
        shadowOf(details).clickMenuItem(R.id.download);
        answerYesToOpenInBrowser();
        // The failed download must show exactly one error; once pointed back at the service, the
        // same download opens the document.
        waitFor(() -> errorAlerts() == 1);
        pointAt(service.url());
        assertEquals("https://portal.example/documents/100001/18/ENC-4002", download(details));
    }
}

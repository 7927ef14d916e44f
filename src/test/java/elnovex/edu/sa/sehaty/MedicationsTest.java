/*
 * Checks the medications page opened from the main screen and the screens it leads to. Its three
 * lists of ordered, active and inactive medications open a details screen with the order id and
 * the service operation to use. The details screen lists fields, loads an image and offers menu
 * actions that depend on the medication. Failures are simulated by holding or faulting named
 * service calls, and by removing the session or a stored order from the service data while holding
 * its lock. Each failure must end in an error alert, an empty list or an empty row.
 */
package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MedicationsTest extends AppTest {

    /** Opens Ahmed's medications and taps a row of one of its lists. */
    private MedicationDetails details(int listId, int position) {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en", "Medications");
        // The inactive list is read first so the page's data is in place before a row is tapped.
        rows(main.findViewById(R.id.listinactivemedications));
        tapRow(main.findViewById(listId), position);
        return next(MedicationDetails.class);
    }

    @Test
    public void listsOrderedCurrentAndInactiveMedicationsAndOpensTheTappedOne() {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en", "Medications");
        assertEquals(Arrays.asList("Ibuprofen 400 mg tablet"), rows(main.findViewById(R.id.listinactivemedications)));
        assertEquals(Arrays.asList("Amoxicillin 500 mg capsule"), rows(main.findViewById(R.id.listorderedmedications)));
        assertEquals(Arrays.asList("Paracetamol 500 mg tablet", "Metformin 500 mg tablet", "Atorvastatin 20 mg tablet"),
                rows(main.findViewById(R.id.listactivemedications)));
        tapRow(main.findViewById(R.id.listactivemedications), 1);
        MedicationDetails details = next(MedicationDetails.class);
        // Row 1 of the active list carries this order id, and the details screen is told which
        // operation fetches it.
        assertEquals("70016*2", details.getIntent().getStringExtra("orderId"));
        assertEquals("GetMedicationDetails", details.getIntent().getStringExtra("servicesOperation"));
        assertNotLogged("Amoxicillin");
    }

    @Test
    public void medicationsShowEachFailureAndRecover() throws ReflectiveOperationException {
        // The reply is held before the page opens and released only after timers run out, so the
        // inactive list's load times out.
        CountDownLatch held = holdReplies("GetInactiveMedication");
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en", "Medications");
        rows(main.findViewById(R.id.listactivemedications));
        letTimersRunOut();
        release(held);
        dismissTheError();
        assertNoProgressShowing();
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        pullAndWaitForNewRows(swipe, main.findViewById(R.id.listorderedmedications));
        failNext("GetOrderedMedication", fault());
        pull(swipe);
        dismissTheError();
        // Background work must finish before the service data changes, and the change is made
        // while holding the service's lock.
        waitForBackgroundWork();
        synchronized (service) {
            service.data().getAsJsonObject("sessions").remove("SK-AHMED-0001");
        }
        ListView inactive = main.findViewById(R.id.listinactivemedications);
        pullAndWaitForNewRows(swipe, inactive);
        // With the session removed from the service, the next pull leaves the inactive list with
        // no rows instead of an error.
        assertEquals(0, inactive.getAdapter().getCount());
        assertAnOfflinePullStopsTheSpinner(swipe);
    }

    @Test
    public void detailsShowTheRowsTheImageAndTheActionsAndHistoryOpensTheOrdersHistory() {
        MedicationDetails details = details(R.id.listactivemedications, 0);
        assertEquals(Arrays.asList("Request Refill", "Medication Pamphlet", "Medication History"), toolbarMenu(details, "Medication History"));
        List<String> rows = rows(details.findViewById(R.id.listmedications));
        assertTrue(rows.contains("Medication | Paracetamol 500 mg tablet"));
        assertTrue(rows.contains("Pharmacy | Main Pharmacy"));
        // This medication has nine detail rows.
        assertEquals(9, rows.size());
        ImageView image = details.findViewById(R.id.medication_image);
        // The image arrives asynchronously, so the test waits for a drawable; a width of 24 shows
        // that a bitmap was decoded.
        waitFor(() -> image.getDrawable() != null);
        assertEquals(24, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        tapMenu(details, "Medication History");
        MedicationHistory history = next(MedicationHistory.class);
        // A history row puts date, quantity, pharmacy and status on separate lines, and the title
        // is the medication's name.
        assertEquals("Dispensed On : 01/12/2024\nQuantity : 30\nPharmacy  :Main Pharmacy\nStatus : Dispensed",
                rows(history.findViewById(R.id.listmedicationshistory)).get(0));
        assertEquals("Paracetamol 500 mg tablet", history.getTitle().toString());
        assertNotLogged("Dispensed On");
    }

    @Test
    public void historyShowsATimedOutOrFaultedLoadAsAFailure() {
        MedicationDetails details = details(R.id.listactivemedications, 0);
        // The menu is read first so its items exist before they are tapped.
        toolbarMenu(details, "Medication History");
        CountDownLatch held = holdReplies("GetMedicationHistory");
        tapMenu(details, "Medication History");
        next(MedicationHistory.class);
        letTimersRunOut();
        release(held);
        dismissTheError();
        failNext("GetMedicationHistory", fault());
        tapMenu(details, "Medication History");
        next(MedicationHistory.class);
        alert(app.getString(R.string.error_excption));
    }

    @Test
    public void pamphletShowsThatMedicationsLeaflet() {
        MedicationDetails details = details(R.id.listinactivemedications, 0);
        toolbarMenu(details, "Medication Pamphlet");
        tapMenu(details, "Medication Pamphlet");
        MedicationPamphlet pamphlet = next(MedicationPamphlet.class);
        // The title changes once the leaflet has loaded, so the test waits for it.
        waitFor(() -> pamphlet.getTitle().toString().equals("Ibuprofen 400 mg tablet"));
        // The second text on the screen holds the leaflet body.
        assertTrue(texts(pamphlet).get(1).startsWith("Ibuprofen relieves pain and inflammation."));
    }

    @Test
    public void prescriptionActionCallsTheNumberOnceCallsAreAllowed() {
        // Active row 2 offers a call to renew instead of a refill request.
        MedicationDetails details = details(R.id.listactivemedications, 2);
        assertEquals(Arrays.asList("Medication Pamphlet", "Medication History", "Call to renew prescription"),
                toolbarMenu(details, "Call to renew prescription"));
        tapMenu(details, "Call to renew prescription");
        // The first tap only asks for the phone permission; the call starts once the permission is
        // granted.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(details).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        tapMenu(details, "Call to renew prescription");
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0110000000", call.getDataString());
    }

    @Test
    public void anOrderTheServiceNoLongerHasShowsTheEmptyRow() {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en", "Medications");
        rows(main.findViewById(R.id.listinactivemedications));
        synchronized (service) {
            // An order is removed from the service's stored medications after the page has loaded,
            // so tapping the first active row asks for an order the service no longer has.
            stored("medications", "byMrn", "100001").remove(1);
        }
        tapRow(main.findViewById(R.id.listactivemedications), 0);
        MedicationDetails details = next(MedicationDetails.class);
        assertEquals(Arrays.asList("No data available"), rows(details.findViewById(R.id.listmedications)));
    }
}

/*
 * Covers the medication refill flow from the details menu, from the MedicationRefill screen by
 * pickup or delivery, and through PatientAddress with a saved or a newly typed address. Each path
 * logs in with the same session and MRN 100001. Results are read back from the service's stored
 * refills for that MRN and from the rows of My Requests. Service data is edited under its lock
 * before the screen that reads it loads, and failNext arms one failing call ahead of the action
 * that makes it.
 */
package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class RefillTest extends AppTest {

    /**
     * Opens Medications, reads the inactive list, then opens the given active row's details and
     * reads its toolbar menu before returning the screen.
     */
    private MedicationDetails details(int activeRow) {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en", "Medications");
        rows(main.findViewById(R.id.listinactivemedications));
        tapRow(main.findViewById(R.id.listactivemedications), activeRow);
        MedicationDetails details = next(MedicationDetails.class);
        toolbarMenu(details, "Request Refill");
        return details;
    }

    /** The refill options of Paracetamol (70015*1), as the details screen opens them. */
    private MedicationRefill refillScreen() {
        return refillScreen("70015*1");
    }

    /**
     * Opens MedicationRefill directly with the extras the details screen passes; only orderId
     * varies, while scriptId and isActive are fixed.
     */
    private MedicationRefill refillScreen(String orderId) {
        logIn("SK-AHMED-0001", "100001", "en");
        Intent intent = new Intent(app, MedicationRefill.class).putExtra("orderId", orderId)
                .putExtra("scriptId", "8800101").putExtra("isActive", "true");
        return Robolectric.buildActivity(MedicationRefill.class, intent).setup().get();
    }

    /** Taps the pickup option and confirms it. */
    private static void requestPickup(MedicationRefill refill) {
        // Row 0 is pickup; the confirm dialog is found by its conf_msg text, and its positive
        // button sends the request.
        tapRow(refill.findViewById(R.id.listActions), 0);
        press(alert(refill.getString(R.string.conf_msg)), AlertDialog.BUTTON_POSITIVE);
    }

    private JsonObject lastRequest() {
        // The last stored refill for MRN 100001 is the request just sent; callers read it only
        // after one is stored, because an empty list would give index -1.
        return stored("refills", "100001").get(stored("refills", "100001").size() - 1).getAsJsonObject();
    }

    /** My Requests' medication rows. */
    private String myRequests() {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en", "My Requests");
        // Rows are joined with newlines so a check can match a medication row together with the
        // status text after it, such as "...\nSubmitted".
        return String.join("\n", rows(main.findViewById(R.id.listmedications)));
    }

    @Test
    public void newRefillFromTheDetailsShowsTheMessageAndIsThenARequestNoLongerOffered() {
        synchronized (service) {
            // The third stored medication gets its own order id under the lock, before the details
            // screen loads it.
            stored("medications", "byMrn", "100001").get(2).getAsJsonObject().addProperty("orderId", "70016*12");
        }
        MedicationDetails details = details(1);
        tapMenu(details, "Request Refill");
        // The reply names the request's reference, and its OK button finishes the details screen.
        assertEquals("Your refill request has been received. Reference RF-100001-2", message(alert()));
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(details.isFinishing());
        assertTrue(myRequests().contains("Metformin 500 mg tablet | Diabetes Clinic\nSubmitted"));

        // A details screen rebuilt from the same intent reads its menu afresh, and Request Refill
        // must be gone once a request exists.
        MedicationDetails again = Robolectric.buildActivity(MedicationDetails.class, details.getIntent()).setup().get();
        assertFalse(toolbarMenu(again, "Medication History").contains("Request Refill"));
    }

    @Test
    public void pickupFromTheRefillScreenIsThenInMyRequestsAndNoLongerOffered() {
        tapMenu(details(0), "Request Refill");
        MedicationRefill refill = next(MedicationRefill.class);
        assertEquals(Arrays.asList("Pick up from the pharmacy", "Deliver to my address"),
                rows(refill.findViewById(R.id.listActions)));
        tapRow(refill.findViewById(R.id.listActions), 0);
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your refill request has been received", message(alert()));
        // The request's reference must not reach the log.
        assertNotLogged("RF-100001-2");
        // A pickup request is stored with DeliveryMethod "P".
        assertEquals("P", lastRequest().get("DeliveryMethod").getAsString());
        assertTrue(myRequests().contains("Paracetamol 500 mg tablet | Main Pharmacy - Pickup\nSubmitted"));

        // A fresh refill screen for the same order waits for its adapter and must then offer no
        // options.
        ListView options = refillScreen().findViewById(R.id.listActions);
        waitFor(() -> options.getAdapter() != null);
        assertEquals(0, options.getAdapter().getCount());
    }

    @Test
    public void deliveryToASavedAddress() {
        tapRow(refillScreen().findViewById(R.id.listActions), 1);
        PatientAddress address = next(PatientAddress.class);
        assertEquals(Arrays.asList("12 King Road - Riyadh", "Other"), rows(address.findViewById(R.id.listAddresses)));
        // The address screen's latest dialog is a progress box, and it must be closed once the
        // addresses are listed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        tapRow(address.findViewById(R.id.listAddresses), 0);
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your refill request has been received", message(alert()));
        // A saved address sends its own id.
        assertEquals("AD-1", lastRequest().get("AddressID").getAsString());
        assertTrue(myRequests().contains("Paracetamol 500 mg tablet | Main Pharmacy - Delivery\nSubmitted"));
    }

    @Test
    public void deliveryToANewAddressTypedInTheForm() {
        tapRow(refillScreen().findViewById(R.id.listActions), 1);
        PatientAddress address = next(PatientAddress.class);
        // Row 1 is "Other", which opens a form; spinner position 1 is the city that ends up stored
        // as Jeddah.
        tapRow(address.findViewById(R.id.listAddresses), 1);
        AlertDialog form = form(R.id.street);
        ((EditText) form.findViewById(R.id.street)).setText("3 Corniche Road");
        ((EditText) form.findViewById(R.id.mobile)).setText("0555555555");
        ((Spinner) form.findViewById(R.id.spinner1)).setSelection(1);
        press(form, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your refill request has been received", message(alert()));
        // A typed address is sent with AddressID "Other" together with the street and city from
        // the form.
        assertEquals("Other", lastRequest().get("AddressID").getAsString());
        assertEquals("3 Corniche Road", lastRequest().get("Street").getAsString());
        assertEquals("Jeddah", lastRequest().get("City").getAsString());
        // The typed street must not reach the log.
        assertNotLogged("3 Corniche Road");
    }

    @Test
    public void refillShowsEachFailureAndThenTheWholeMessage() {
        synchronized (service) {
            // The second stored medication gets order id 70015*12, so this test uses its own
            // order.
            stored("medications", "byMrn", "100001").get(1).getAsJsonObject().addProperty("orderId", "70015*12");
        }
        // The first refill screen fails its CanRequestRefill check; after the error, a second
        // screen for the same order lists both options.
        failNext("CanRequestRefill", fault());
        refillScreen("70015*12");
        press(alert(app.getString(R.string.error_excption)), AlertDialog.BUTTON_POSITIVE);
        MedicationRefill refill = refillScreen("70015*12");
        assertEquals(Arrays.asList("Pick up from the pharmacy", "Deliver to my address"),
                rows(refill.findViewById(R.id.listActions)));
        failNext("RequestRefill", fault());
        requestPickup(refill);
        // The refill error is closed with cancel() instead of a button, and the same screen is
        // then used for the retry.
        alert(app.getString(R.string.error_excption)).cancel();
        synchronized (service) {
            // The received message becomes the template "Received as %s", so the reply shows the
            // reference in place of %s: "Received as RF-100001-2".
            service.data().getAsJsonObject("messages").getAsJsonObject("refillReceived").addProperty("en", "Received as %s");
        }
        requestPickup(refill);
        assertEquals("Received as RF-100001-2", message(alert()));
    }

    @Test
    public void deliveryShowsEachFailure() {
        MedicationRefill refill = refillScreen();
        tapRow(refill.findViewById(R.id.listActions), 1);
        // The fault is armed after the delivery tap, so it hits the address screen's
        // CanRequestRefill check, and pressing the error must finish that screen.
        failNext("CanRequestRefill", fault());
        PatientAddress address = next(PatientAddress.class);
        press(alert(app.getString(R.string.error_excption)), AlertDialog.BUTTON_POSITIVE);
        assertTrue(address.isFinishing());
        tapRow(refill.findViewById(R.id.listActions), 1);
        address = next(PatientAddress.class);
        failNext("RequestRefill", fault());
        tapRow(address.findViewById(R.id.listAddresses), 0);
        // The saved address row asks for confirmation before the failing RequestRefill call is
        // made.
        press(alert(address.getString(R.string.conf_msg)), AlertDialog.BUTTON_POSITIVE);
        alert(app.getString(R.string.error_excption)).cancel();
        synchronized (service) {
            service.data().getAsJsonObject("messages").getAsJsonObject("refillReceived").addProperty("en", "Received as %s");
        }
        tapRow(address.findViewById(R.id.listAddresses), 0);
        press(alert(address.getString(R.string.conf_msg)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Received as RF-100001-2", message(alert()));
    }

    @Test
    public void aRefillWhoseLastRefillWasUsedMeanwhileIsRefused() {
        MedicationRefill refill = refillScreen();
        // The options are loaded before refillsLeft drops to 0, so the screen still offers pickup
        // and the refusal comes only when the request is sent.
        rows(refill.findViewById(R.id.listActions));
        synchronized (service) {
            stored("medications", "byMrn", "100001").get(1).getAsJsonObject().addProperty("refillsLeft", "0");
        }
        tapRow(refill.findViewById(R.id.listActions), 0);
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("A refill cannot be requested for this medication", message(alert()));
        // The refused request stores nothing, so the refills count stays at one.
        assertEquals(1, stored("refills", "100001").size());
    }
}

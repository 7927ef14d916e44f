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

public class RefillTest extends MedsAndSuppliesTest {

    private MedicationDetails details(int activeRow) {
        MainActivity main = open("Medications", "en");
        rows(main, R.id.listinactivemedications);
        tapRow(main, R.id.listactivemedications, activeRow);
        MedicationDetails details = next(MedicationDetails.class);
        menu(details, "Request Refill");
        return details;
    }

    /** The refill options of Paracetamol (70015*1), as the details screen opens them. */
    private MedicationRefill refillScreen() {
        logIn("SK-AHMED-0001", "100001", "en");
        Intent intent = new Intent(app, MedicationRefill.class).putExtra("orderId", "70015*1")
                .putExtra("scriptId", "8800101").putExtra("isActive", "true");
        return Robolectric.buildActivity(MedicationRefill.class, intent).setup().get();
    }

    private JsonObject lastRequest() {
        return stored("refills", "100001").get(stored("refills", "100001").size() - 1).getAsJsonObject();
    }

    /** My Requests' medication rows. */
    private String myRequests() {
        return String.join("\n", rows(open("My Requests", "en"), R.id.listmedications));
    }

    @Test
    public void newRefillFromTheDetailsShowsTheMessageAndIsThenARequestNoLongerOffered() {
        MedicationDetails details = details(1);
        tapMenu(details, "Request Refill");
        assertEquals("Your refill request has been received. Reference RF-100001-2", alert());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(details.isFinishing());
        assertTrue(myRequests().contains("Metformin 500 mg tablet|Diabetes Clinic\nSubmitted"));

        MedicationDetails again = Robolectric.buildActivity(MedicationDetails.class, details.getIntent()).setup().get();
        assertFalse(menu(again, "Medication History").contains("Request Refill"));
    }

    @Test
    public void pickupFromTheRefillScreenIsThenInMyRequestsAndNoLongerOffered() {
        tapMenu(details(0), "Request Refill");
        MedicationRefill refill = next(MedicationRefill.class);
        assertEquals(Arrays.asList("Pick up from the pharmacy", "Deliver to my address"), rows(refill, R.id.listActions));
        tapRow(refill, R.id.listActions, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your refill request has been received", alert());
        assertEquals("P", lastRequest().get("DeliveryMethod").getAsString());
        assertTrue(myRequests().contains("Paracetamol 500 mg tablet|Main Pharmacy - Pickup\nSubmitted"));

        ListView options = refillScreen().findViewById(R.id.listActions);
        waitFor(() -> options.getAdapter() != null);
        assertEquals(0, options.getAdapter().getCount());
    }

    @Test
    public void deliveryToASavedAddress() {
        tapRow(refillScreen(), R.id.listActions, 1);
        PatientAddress address = next(PatientAddress.class);
        assertEquals(Arrays.asList("12 King Road - Riyadh", "Other"), rows(address, R.id.listAddresses));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        tapRow(address, R.id.listAddresses, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your refill request has been received", alert());
        assertEquals("AD-1", lastRequest().get("AddressID").getAsString());
        assertTrue(myRequests().contains("Paracetamol 500 mg tablet|Main Pharmacy - Delivery\nSubmitted"));
    }

    @Test
    public void deliveryToANewAddressTypedInTheForm() {
        tapRow(refillScreen(), R.id.listActions, 1);
        PatientAddress address = next(PatientAddress.class);
        rows(address, R.id.listAddresses);
        tapRow(address, R.id.listAddresses, 1);
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.street)).setText("3 Corniche Road");
        ((EditText) form.findViewById(R.id.mobile)).setText("0555555555");
        ((Spinner) form.findViewById(R.id.spinner1)).setSelection(1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your refill request has been received", alert());
        assertEquals("Other", lastRequest().get("AddressID").getAsString());
        assertEquals("3 Corniche Road", lastRequest().get("Street").getAsString());
        assertEquals("Jeddah", lastRequest().get("City").getAsString());
    }

    @Test
    public void aRefillWhoseLastRefillWasUsedMeanwhileIsRefused() {
        MedicationRefill refill = refillScreen();
        rows(refill, R.id.listActions);
        synchronized (service) {
            stored("medications", "byMrn", "100001").get(1).getAsJsonObject().addProperty("refillsLeft", "0");
        }
        tapRow(refill, R.id.listActions, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("A refill cannot be requested for this medication", alert());
        assertEquals(1, stored("refills", "100001").size());
    }
}

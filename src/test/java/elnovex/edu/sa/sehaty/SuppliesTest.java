package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SuppliesTest extends AppTest {

    /** Opens a supplies screen, taps an active item and requests it from its details. */
    private String request(String screen, int activeRow) {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en", screen);
        tapRow(main.findViewById(R.id.listactivesupplies), activeRow);
        SupplyDetails details = next(SupplyDetails.class);
        assertEquals(1, ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().size());
        shadowOf(details).clickMenuItem(R.id.request);
        AlertDialog reply = alert();
        press(reply, AlertDialog.BUTTON_POSITIVE);
        assertTrue(details.isFinishing());
        return message(reply);
    }

    /** Waits for the error of a failed load and, once the load's tasks are done, closes it (each list's task may show one). */
    private void closeTheErrors() {
        alert(app.getString(R.string.error_excption));
        waitForBackgroundWork();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                d.dismiss();
            }
        }
    }

    /** My Requests' supply rows. */
    private List<String> requestedSupplies() {
        return rows(openMainScreen("SK-AHMED-0001", "100001", "en", "My Requests").findViewById(R.id.listsupplies));
    }

    @Test
    public void myRequestsListsMedicationAndSupplyRequests() {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en", "My Requests");
        assertEquals(Arrays.asList("Paracetamol 500 mg tablet | Main Pharmacy - Pickup\nDispensed"),
                rows(main.findViewById(R.id.listmedications)));
        assertEquals(Arrays.asList("Diabetic nutrition formula 400 g | 28/12/2024\nDelivered"),
                rows(main.findViewById(R.id.listsupplies)));
    }

    @Test
    public void nursingSupplyRequestIsThenInMyRequests() {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en", "Nursing Supplies");
        assertEquals(Arrays.asList("Sterile gauze pads 10 x 10 cm"), rows(main.findViewById(R.id.listorderedsupplies)));
        assertNotLogged("Sterile gauze");
        assertEquals(Arrays.asList("Urinary catheter 14 Fr", "Adhesive wound dressing"),
                rows(main.findViewById(R.id.listactivesupplies)));
        tapRow(main.findViewById(R.id.listactivesupplies), 0);
        SupplyDetails details = next(SupplyDetails.class);
        List<String> rows = rows(details.findViewById(R.id.listsupplies));
        assertTrue(rows.contains("Description | Urinary catheter 14 Fr"));
        assertTrue(rows.contains("Due Date | 20/02/2025"));
        ImageView picture = details.findViewById(R.id.supply_image);
        waitFor(() -> picture.getDrawable() != null);
        assertEquals(24, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        shadowOf(details).clickMenuItem(R.id.request);
        assertEquals("Your supply request has been submitted. You can follow it in My Requests.", message(alert()));
        assertNotLogged("Your supply request");
        assertEquals("NS-2001", stored("supplies", "requests", "100001").get(1).getAsJsonObject().get("item").getAsString());
        assertTrue(requestedSupplies().contains("Urinary catheter 14 Fr | " + standin.Call.today() + "\nSubmitted"));
    }

    @Test
    public void nutritionSupplyRequestIsThenInMyRequests() {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en", "Nutrition Supplies");
        assertEquals(Arrays.asList("Enteral formula 250 ml"), rows(main.findViewById(R.id.listorderedsupplies)));
        assertNotLogged("Enteral formula");
        assertEquals("Your supply request has been submitted. You can follow it in My Requests.",
                request("Nutrition Supplies", 0));
        assertTrue(requestedSupplies().get(1).startsWith("Diabetic nutrition formula 400 g | "));
    }

    @Test
    public void nursingSuppliesShowEachFailureAndRecover() throws ReflectiveOperationException {
        logIn("SK-AHMED-0001", "100001", "en");
        CountDownLatch held = holdReplies("GetActiveForNursing");
        NursingSupplies left = showPage(new NursingSupplies());
        left.getFragmentManager().beginTransaction().remove(left).commitNow();
        release(held);
        assertNoProgressShowing();
        failNext("GetActiveForNursing", networkError());
        NursingSupplies page = showPage(new NursingSupplies());
        closeTheErrors();
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipe_container);
        pullAndWaitForNewRows(swipe, list(page, R.id.listorderedsupplies));
        failNext("GetActiveForNursing", fault());
        pull(swipe);
        closeTheErrors();
        tapRow(list(page, R.id.listactivesupplies), 0);
        SupplyDetails details = next(SupplyDetails.class);
        failNext("RequestNursingSupplies", fault());
        shadowOf(details).clickMenuItem(R.id.request);
        alert(app.getString(R.string.error_excption));
        assertAnOfflinePullStopsTheSpinner(swipe);
    }

    @Test
    public void nutritionSuppliesShowEachFailureAndRecover() throws ReflectiveOperationException {
        logIn("SK-AHMED-0001", "100001", "en");
        CountDownLatch held = holdReplies("GetActive");
        NutritionSupplies left = showPage(new NutritionSupplies());
        left.getFragmentManager().beginTransaction().remove(left).commitNow();
        release(held);
        assertNoProgressShowing();
        failNext("GetActive", networkError());
        NutritionSupplies page = showPage(new NutritionSupplies());
        closeTheErrors();
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipe_container);
        pullAndWaitForNewRows(swipe, list(page, R.id.listorderedsupplies));
        failNext("GetOrdered", fault());
        pull(swipe);
        alert(app.getString(R.string.error_excption));
        assertAnOfflinePullStopsTheSpinner(swipe);
    }

    @Test
    public void aSupplyAlreadyRequestedIsNotRequestedAgain() {
        request("Nursing Supplies", 1);
        assertEquals("This item has already been requested. You can follow it in My Requests.", request("Nursing Supplies", 1));
        assertEquals(2, stored("supplies", "requests", "100001").size());
    }

    @Test
    public void anOrderedSupplyOpensWithoutTheRequestMenu() {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en", "Nursing Supplies");
        tapRow(main.findViewById(R.id.listorderedsupplies), 0);
        SupplyDetails details = next(SupplyDetails.class);
        assertTrue(rows(details.findViewById(R.id.listsupplies)).contains("Quantity | 4"));
        assertEquals(0, ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().size());
    }
}

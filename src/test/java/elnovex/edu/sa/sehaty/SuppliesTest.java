package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.Toolbar;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class SuppliesTest extends MedsAndSuppliesTest {

    /** Opens a supplies screen, taps an active item and requests it from its details. */
    private String request(String screen, int activeRow) {
        MainActivity main = open(screen, "en");
        rows(main, R.id.listactivesupplies);
        tapRow(main, R.id.listactivesupplies, activeRow);
        SupplyDetails details = next(SupplyDetails.class);
        assertEquals(1, ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().size());
        shadowOf(details).clickMenuItem(R.id.request);
        String message = alert();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(details.isFinishing());
        return message;
    }

    @Test
    public void myRequestsListsMedicationAndSupplyRequests() {
        MainActivity main = open("My Requests", "en");
        assertEquals(Arrays.asList("Paracetamol 500 mg tablet|Main Pharmacy - Pickup\nDispensed"), rows(main, R.id.listmedications));
        assertEquals(Arrays.asList("Diabetic nutrition formula 400 g|28/12/2024\nDelivered"), rows(main, R.id.listsupplies));
    }

    @Test
    public void myRequestsInArabic() {
        MainActivity main = open("My Requests", "ar");
        assertEquals(Arrays.asList("باراسيتامول 500 ملغ أقراص|الصيدلية الرئيسية - استلام من الصيدلية\nتم الصرف"),
                rows(main, R.id.listmedications));
        assertEquals(Arrays.asList("تركيبة غذائية لمرضى السكري 400 غ|28/12/2024\nتم التسليم"), rows(main, R.id.listsupplies));
    }

    @Test
    public void nursingSupplyRequestIsThenInMyRequests() {
        MainActivity main = open("Nursing Supplies", "en");
        assertEquals(Arrays.asList("Sterile gauze pads 10 x 10 cm"), rows(main, R.id.listorderedsupplies));
        assertEquals(Arrays.asList("Urinary catheter 14 Fr", "Adhesive wound dressing"), rows(main, R.id.listactivesupplies));
        tapRow(main, R.id.listactivesupplies, 0);
        SupplyDetails details = next(SupplyDetails.class);
        List<String> rows = rows(details, R.id.listsupplies);
        assertTrue(rows.contains("Description|Urinary catheter 14 Fr"));
        assertTrue(rows.contains("Due Date|20/02/2025"));
        shadowOf(details).clickMenuItem(R.id.request);
        assertEquals("Your supply request has been submitted. You can follow it in My Requests.", alert());
        assertEquals("NS-2001", stored("supplies", "requests", "100001").get(1).getAsJsonObject().get("item").getAsString());
        assertTrue(rows(open("My Requests", "en"), R.id.listsupplies).contains("Urinary catheter 14 Fr|" + standin.Call.today() + "\nSubmitted"));
    }

    @Test
    public void nutritionSupplyRequestIsThenInMyRequests() {
        MainActivity main = open("Nutrition Supplies", "en");
        assertEquals(Arrays.asList("Enteral formula 250 ml"), rows(main, R.id.listorderedsupplies));
        assertEquals("Your supply request has been submitted. You can follow it in My Requests.",
                request("Nutrition Supplies", 0));
        assertTrue(rows(open("My Requests", "en"), R.id.listsupplies).get(1).startsWith("Diabetic nutrition formula 400 g|"));
    }

    @Test
    public void aSupplyAlreadyRequestedIsNotRequestedAgain() {
        request("Nursing Supplies", 1);
        assertEquals("This item has already been requested. You can follow it in My Requests.", request("Nursing Supplies", 1));
        assertEquals(2, stored("supplies", "requests", "100001").size());
    }

    @Test
    public void anOrderedSupplyOpensWithoutTheRequestMenu() {
        MainActivity main = open("Nursing Supplies", "en");
        rows(main, R.id.listorderedsupplies);
        tapRow(main, R.id.listorderedsupplies, 0);
        SupplyDetails details = next(SupplyDetails.class);
        assertTrue(rows(details, R.id.listsupplies).contains("Quantity|4"));
        assertEquals(0, ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().size());
    }
}

// Stand-in operations of the service's nursing and nutrition supplies and supply requests (supply.asmx),
// and the supply pictures that SupplyDetails fetches by image name
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static standin.Call.el;

/**
 * Items live under supplies/byMrn ("kind" nursing or nutrition, "state" ordered or active; the item code is
 * also the image name, its picture in the colour of its kind, supplies/colors); requests under
 * supplies/requests/MRN, one without a "status" is still pending.
 */
final class SupplyOps {

    private SupplyOps() {
    }

    static void register(ServiceStandIn s) {
        s.op("GetOrderedForNursing", c -> list(c, "nursing", "ordered"));
        s.op("GetActiveForNursing", c -> list(c, "nursing", "active"));
        s.op("GetOrdered", c -> list(c, "nutrition", "ordered"));
        s.op("GetActive", c -> list(c, "nutrition", "active"));
        s.op("RequestNursingSupplies", c -> request(c, "nursing"));
        s.op("RequestSupplies", c -> request(c, "nutrition"));
        s.op("GetRequestedSupplies", SupplyOps::requests);
        s.file("/Nutrition_Formula/", path -> image(path, s.data()));
    }

    private static JsonObject item(Call c, String mrn, String code) {
        for (JsonObject i : Call.objects(c.list("supplies", "byMrn", mrn))) {
            if (c.text(i, "itemCode").equals(code)) {
                return i;
            }
        }
        return null;
    }

    /** GET /Nutrition_Formula/IMAGE.jpg: a small JPEG in the colour of the kind of a stored item with that image name; none: 404. */
    static byte[] image(String path, JsonObject data) {
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".jpg", "");
        JsonObject supplies = data.getAsJsonObject("supplies");
        for (Map.Entry<String, JsonElement> patient : supplies.getAsJsonObject("byMrn").entrySet()) {
            for (JsonElement i : patient.getValue().getAsJsonArray()) {
                if (i.getAsJsonObject().get("itemCode").getAsString().equals(name)) {
                    String kind = i.getAsJsonObject().get("kind").getAsString();
                    return MedicationOps.picture(supplies.getAsJsonObject("colors").get(kind).getAsString(), "jpg");
                }
            }
        }
        return null;
    }

    /** Cells: 0 item code, 1 image name, 2 description, 3 unit, then (ordered only) 4 quantity, then due date. */
    static String list(Call c, String kind, String state) {
        boolean ordered = state.equals("ordered");
        List<List<String>> rows = new ArrayList<>();
        for (JsonObject i : Call.objects(c.list("supplies", "byMrn", c.mrn()))) {
            if (c.text(i, "kind").equals(kind) && c.text(i, "state").equals(state)) {
                List<String> row = new ArrayList<>(Arrays.asList(c.text(i, "itemCode"), c.text(i, "itemCode"),
                        c.text(i, "description"), c.text(i, "unit")));
                if (ordered) {
                    row.add(c.text(i, "quantity"));
                }
                row.add(c.text(i, "dueDate"));
                rows.add(row);
            }
        }
        return Call.table(c.texts(c.list("supplies", "columns", ordered ? "ordered" : "active")), rows);
    }

    /** Requests the active items of this kind in itemCodeSingleOrMultiple (comma-separated); none may be pending. */
    static String request(Call c, String kind) {
        String mrn = c.mrn();
        JsonArray mine = c.list("supplies", "requests", mrn);
        List<JsonObject> items = new ArrayList<>();
        for (String code : c.p("itemCodeSingleOrMultiple").split(",")) {
            JsonObject i = item(c, mrn, code.trim());
            if (i == null || !c.text(i, "kind").equals(kind) || !c.text(i, "state").equals("active")) {
                return el("success", "false") + el("message", c.msg("supplyNotAvailable"));
            }
            for (JsonObject r : Call.objects(mine)) {
                if (c.text(r, "item").equals(code.trim()) && c.text(r, "status").isEmpty()) {
                    return el("success", "false") + el("message", c.msg("supplyPending"));
                }
            }
            items.add(i);
        }
        for (JsonObject i : items) {
            JsonObject r = new JsonObject();
            r.addProperty("item", c.text(i, "itemCode"));
            r.addProperty("quantity", c.text(i, "quantity"));
            r.addProperty("date", Call.today());
            mine.add(r);
        }
        return el("success", "true") + el("message", c.msg("supplyRequested"));
    }

    /** Cells: 0 item description, 1 status (none = submitted), 2 quantity, 3 request date. */
    static String requests(Call c) {
        String mrn = c.mrn();
        JsonObject statuses = c.obj("supplies", "statuses");
        List<List<String>> rows = new ArrayList<>();
        for (JsonObject r : Call.objects(c.list("supplies", "requests", mrn))) {
            String status = c.text(r, "status");
            rows.add(Arrays.asList(c.text(item(c, mrn, c.text(r, "item")), "description"),
                    c.text(statuses, status.isEmpty() ? "submitted" : status), c.text(r, "quantity"), c.text(r, "date")));
        }
        return Call.table(c.texts(c.list("supplies", "columns", "requests")), rows);
    }
}

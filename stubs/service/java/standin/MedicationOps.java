// Stand-in operations of the service's medications (Medication.asmx), medication refills (medicationrefill.asmx)
// and the medication images that the details reply points to
package standin;

import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static standin.Call.el;

/**
 * Ordered, current and inactive medications; details, actions and history of one order; refill checks and
 * requests; the patient's medication requests. Orders live under medications/byMrn ("state" ordered, active or
 * inactive); a field an order lacks comes from its drug (medications/drugs). Refill requests are the records
 * under refills/MRN (ProfileOps stores delivery ones); one without a "status" is still pending.
 */
final class MedicationOps {

    private MedicationOps() {
    }

    static void register(ServiceStandIn s) {
        s.op("GetOrderedMedication", c -> list(c, "ordered"));
        s.op("GetCurrentMedication", c -> list(c, "active"));
        s.op("GetInactiveMedication", c -> list(c, "inactive"));
        s.op("GetOrderedMedicationDetails", c -> details(c, s.url()));
        s.op("GetMedicationDetails", c -> details(c, s.url()));
        s.op("GetMedicationActions", MedicationOps::actions);
        s.op("GetMedicationHistory", MedicationOps::history);
        s.op("GetMedicationRequests", MedicationOps::requests);
        s.op("CanRequestRefill", MedicationOps::canRequest);
        s.op("RequestNewRefill", c -> request(c, true));
        s.op("RequestRefill", c -> request(c, false));
        s.file("/images/", path -> image(path, s.data()));
    }

    // ---- store -------------------------------------------------------------------------------

    private static JsonObject order(Call c, String mrn, String orderId) {
        for (JsonObject o : Call.objects(c.list("medications", "byMrn", mrn))) {
            if (c.text(o, "orderId").equals(orderId)) {
                return o;
            }
        }
        return null;
    }

    /** The order's own value of a field, else its drug's; "pharmacy" is named by the order id's part after '*'. */
    private static String field(Call c, JsonObject o, String f) {
        String id = c.text(o, "orderId");
        if (f.equals("pharmacy")) {
            return c.text(c.obj("medications", "pharmacies"), id.substring(id.indexOf('*') + 1));
        }
        if (f.equals("status")) {
            return c.text(c.obj("medications", "statuses"), c.text(o, "state"));
        }
        return o.has(f) ? c.text(o, f) : c.text(c.find("medications", "drugs", c.text(o, "drug")), f);
    }

    private static boolean pending(Call c, String mrn, String orderId) {
        for (JsonObject r : Call.objects(c.list("refills", mrn))) {
            if (c.text(r, "Base").equals(orderId) && c.text(r, "status").isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** An active order with refills left and no pending request. */
    private static boolean refillable(Call c, String mrn, JsonObject o) {
        return o != null && c.text(o, "state").equals("active") && Integer.parseInt(c.text(o, "refillsLeft")) > 0
                && !pending(c, mrn, c.text(o, "orderId"));
    }

    // ---- lists, details, actions, history -----------------------------------------------------

    /** Ordered cells: 0 order id, 1 due date, 2 name. Active/inactive cells: 0 order id, 1 start, 2 name, 3 dose, 4 status, 5 script id. */
    static String list(Call c, String state) {
        boolean ordered = state.equals("ordered");
        List<List<String>> rows = new ArrayList<>();
        for (JsonObject o : Call.objects(c.list("medications", "byMrn", c.mrn()))) {
            if (c.text(o, "state").equals(state)) {
                rows.add(ordered ? Arrays.asList(c.text(o, "orderId"), c.text(o, "dueDate"), field(c, o, "name"))
                        : Arrays.asList(c.text(o, "orderId"), c.text(o, "startDate"), field(c, o, "name"),
                        field(c, o, "dose"), field(c, o, "status"), c.text(o, "scriptId")));
            }
        }
        return Call.table(c.texts(c.list("medications", "columns", ordered ? "ordered" : "list")), rows);
    }

    /** One row of medications/columns/details for order ID; the last column is the image's address; unknown ID: no rows. */
    static String details(Call c, String base) {
        JsonObject o = order(c, c.mrn(), c.p("ID").trim());
        List<String> labels = new ArrayList<>();
        List<String> row = new ArrayList<>();
        for (JsonObject f : Call.objects(c.list("medications", "columns", "details"))) {
            String name = c.text(f, "field");
            labels.add(c.text(f, "label"));
            row.add(o == null ? "" : name.equals("image") ? base + "images/" + c.text(o, "drug") + ".png" : field(c, o, name));
        }
        return Call.table(labels, o == null ? new ArrayList<>() : Arrays.asList(row));
    }

    /** medications/actions with DisableButton computed per kind: request, pamphlet, history, renew; other kinds stay disabled. */
    static String actions(Call c) {
        String mrn = c.mrn();
        JsonObject o = order(c, mrn, c.p("ID").trim());
        StringBuilder b = new StringBuilder();
        for (JsonObject a : o == null ? new ArrayList<JsonObject>() : Call.objects(c.list("medications", "actions"))) {
            String kind = c.text(a, "kind");
            boolean on = kind.equals("request") ? refillable(c, mrn, o)
                    : kind.equals("pamphlet") ? !field(c, o, "leaflet").isEmpty()
                    : kind.equals("history") ? o.has("history") && o.getAsJsonArray("history").size() > 0
                    : kind.equals("renew") && !c.text(o, "state").equals("ordered") && c.text(o, "refillsLeft").equals("0");
            b.append(Call.wrap("Action", el("DisplayName", c.text(a, "name")) + el("DisableButton", String.valueOf(!on))));
        }
        return Call.wrap("Actions", b.toString());
    }

    /** Cells: 0 date, 1 quantity, 2 pharmacy, 3 status. */
    static String history(Call c) {
        JsonObject o = order(c, c.mrn(), c.p("ID").trim());
        List<List<String>> rows = new ArrayList<>();
        for (JsonObject h : o == null || !o.has("history") ? new ArrayList<JsonObject>() : Call.objects(o.getAsJsonArray("history"))) {
            rows.add(Arrays.asList(c.text(h, "date"), c.text(h, "quantity"), field(c, o, "pharmacy"),
                    c.text(c.obj("medications", "statuses"), c.text(h, "status"))));
        }
        return Call.table(c.texts(c.list("medications", "columns", "history")), rows);
    }

    // ---- refills -----------------------------------------------------------------------------

    /** Cells: 0 reference, 1 medication, 2 clinic, else pharmacy and delivery method, 3 date, 4 status (none = submitted). */
    static String requests(Call c) {
        String mrn = c.mrn();
        JsonObject statuses = c.obj("medications", "statuses");
        List<List<String>> rows = new ArrayList<>();
        for (JsonObject r : Call.objects(c.list("refills", mrn))) {
            JsonObject o = order(c, mrn, c.text(r, "Base"));
            String from = c.text(r, "ClinicName");
            if (from.isEmpty() && o != null) {
                from = field(c, o, "pharmacy") + " - " + c.text(c.obj("medications", "methods"), c.text(r, "DeliveryMethod"));
            }
            String status = c.text(r, "status");
            rows.add(Arrays.asList(c.text(r, "reference"), o == null ? c.text(r, "Base") : field(c, o, "name"), from,
                    c.text(r, "date"), c.text(statuses, status.isEmpty() ? "submitted" : status)));
        }
        return Call.table(c.texts(c.list("medications", "columns", "requests")), rows);
    }

    /**
     * The order is ID (PatientAddress) or BaseNumber*PharmacyIndex. Children by position: 0 Success, 1 Message,
     * 2 CanPickup, 3 CanDeliver, 4 PharmacyName, 5 PharmacyIndex, 6 IsNewRefill, 7 BaseNumber, 8 ScriptId,
     * 9 RefillsRemaining, 10 LastRefillDate, 11 ClinicName; then ProfileOps' Addresses and Cities.
     */
    static String canRequest(Call c) {
        String mrn = c.mrn();
        String id = c.p("ID").trim().isEmpty() ? c.p("BaseNumber").trim() + "*" + c.p("PharmacyIndex").trim() : c.p("ID").trim();
        JsonObject o = order(c, mrn, id);
        boolean ok = refillable(c, mrn, o);
        String message = ok ? "refillAvailable" : o != null && pending(c, mrn, id) ? "refillPending" : "refillNotAvailable";
        String script = o == null ? "" : c.text(o, "scriptId");
        return el("Success", String.valueOf(o != null)) + el("Message", c.msg(message))
                + el("CanPickup", String.valueOf(ok && c.text(o, "pickup").equals("true")))
                + el("CanDeliver", String.valueOf(ok && c.text(o, "delivery").equals("true")))
                + el("PharmacyName", o == null ? "" : field(c, o, "pharmacy"))
                + el("PharmacyIndex", id.substring(id.indexOf('*') + 1))
                + el("IsNewRefill", String.valueOf(ok && c.text(o, "newRefill").equals("true")))
                + el("BaseNumber", id.substring(0, Math.max(0, id.indexOf('*'))))
                + el("ScriptId", script.substring(0, Math.max(0, script.length() - 2)))
                + el("RefillsRemaining", c.text(o, "refillsLeft")) + el("LastRefillDate", c.text(o, "lastRefill"))
                + el("ClinicName", o == null ? "" : field(c, o, "clinic"))
                + ProfileOps.refillAddresses(c, mrn);
    }

    /**
     * RequestNewRefill (isNew) needs the order's newRefill; RequestRefill its pickup (DeliveryMethod P) or delivery
     * (M, then ProfileOps checks the address and stores the request). Refusals of RequestRefill say Success true,
     * as ProfileOps does, since PatientAddress shows the message only then.
     */
    static String request(Call c, boolean isNew) {
        String mrn = c.mrn();
        JsonObject o = order(c, mrn, c.p("Base").trim());
        boolean delivery = c.p("DeliveryMethod").trim().equals("M");
        String way = isNew ? "newRefill" : delivery ? "delivery" : "pickup";
        if (!refillable(c, mrn, o) || !c.text(o, way).equals("true")) {
            return el("Success", String.valueOf(!isNew)) + el("Message", c.msg("refillNotAvailable"));
        }
        if (delivery) {
            return ProfileOps.requestRefill(c);
        }
        return ProfileOps.storeRefill(c, mrn);
    }

    // ---- images ------------------------------------------------------------------------------

    /** GET /images/DRUG.png: a small PNG in the drug's colour (medications/drugs/DRUG/color); unknown drug: 404. */
    static byte[] image(String path, JsonObject data) {
        String code = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
        JsonObject drugs = data.getAsJsonObject("medications").getAsJsonObject("drugs");
        if (!drugs.has(code)) {
            return null;
        }
        return picture(drugs.getAsJsonObject(code).get("color").getAsString(), "png");
    }

    /** A small picture of one colour ("#RRGGBB") in this image format. */
    static byte[] picture(String color, String format) {
        BufferedImage img = new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.decode(color);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}

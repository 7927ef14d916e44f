// Stand-in operations of the service's health profile, personal profile, access grants, allergies and refill addresses
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.Call.el;
import static standin.Call.wrap;

/** GetPatientData IDs 1, 2, 4, 49, 50, 53, 54; grants; profile options; allergies; refill addresses. */
final class ProfileOps {

    private ProfileOps() {
    }

    static void register(ServiceStandIn s) {
        s.patientData("1", c -> c.recordTable(c.list("healthProfile", "columns", "information"), c.patient(c.mrn())));
        s.patientData("2", ProfileOps::currentAllergies);
        s.patientData("4", c -> c.recordTable(c.list("healthProfile", "columns", "measurements"),
                c.find("healthProfile", "measurements", c.mrn())));
        s.patientData("54", c -> c.recordTable(c.list("personalProfile", "columns", "myInformation"), c.patient(c.mrn())));
        s.patientData("50", c -> c.recordTable(c.list("personalProfile", "columns", "address"), firstAddress(c, c.mrn())));
        s.patientData("53", c -> grants(c, false));
        s.patientData("49", c -> grants(c, true));
        s.op("grantAccess", ProfileOps::grant);
        s.op("revokAccess", ProfileOps::revoke);
        s.op("GetPatientProfileOptions", ProfileOps::options);
        s.op("GetAllergiesList", ProfileOps::allergyList);
        s.op("GetAllergiesDetail", ProfileOps::allergyDetail);
        s.op("NewAllergyEnteryFromPatient", ProfileOps::addAllergy);
        s.op("CanRequestRefill", c -> refillAddresses(c, c.mrn()));
        s.op("RequestRefill", ProfileOps::requestRefill);
    }

    // ---- allergies -------------------------------------------------------------------------

    private static JsonObject catalogueItem(Call c, String id) {
        for (JsonObject a : Call.objects(c.list("allergies", "catalogue"))) {
            if (c.text(a, "id").equals(id)) {
                return a;
            }
        }
        return null;
    }

    /** Cells: 0 number, 1 substance, 2 category, 3 reaction (" " if none), 4 severity ("  " if none), 5 updated, 6 source, 7 id. */
    static String currentAllergies(Call c) {
        List<List<String>> rows = new ArrayList<>();
        for (JsonObject a : Call.objects(c.list("allergies", "byMrn", c.mrn()))) {
            JsonObject item = catalogueItem(c, c.text(a, "item"));
            String reaction = c.text(a, "reaction");
            String severity = c.text(a, "severity");
            rows.add(Arrays.asList(String.valueOf(rows.size() + 1), c.text(item, "name"), c.text(item, "category"),
                    reaction.isEmpty() ? " " : reaction, severity.isEmpty() ? "  " : severity,
                    c.text(a, "updated"), c.text(a, "source"), c.text(a, "id")));
        }
        return Call.table(c.texts(c.list("healthProfile", "columns", "allergies")), rows);
    }

    static String allergyList(Call c) {
        c.mrn();
        List<List<String>> rows = new ArrayList<>();
        for (JsonObject a : Call.objects(c.list("allergies", "catalogue"))) {
            rows.add(Arrays.asList(c.text(a, "name"), c.text(a, "id")));
        }
        return Call.table(c.texts(c.list("allergies", "columns", "list")), rows);
    }

    /** Details of allergy ID of the record; an unknown ID gives empty Rows. */
    static String allergyDetail(Call c) {
        List<List<String>> rows = new ArrayList<>();
        for (JsonObject a : Call.objects(c.list("allergies", "byMrn", c.mrn()))) {
            if (c.text(a, "id").equals(c.p("ID").trim())) {
                JsonObject item = catalogueItem(c, c.text(a, "item"));
                rows.add(Arrays.asList(c.text(item, "name"), c.text(item, "category"), c.text(a, "reaction"),
                        c.text(a, "severity"), c.text(a, "updated"), c.text(a, "source"), c.text(a, "comments")));
            }
        }
        return Call.table(c.texts(c.list("allergies", "columns", "detail")), rows);
    }

    /** Adds catalogue item SourceIdentifier to the record; it then shows in current allergies (ID 2). */
    static String addAllergy(Call c) {
        JsonArray mine = c.list("allergies", "byMrn", c.mrn());
        String id = c.p("SourceIdentifier").trim();
        if (catalogueItem(c, id) == null) {
            return el("Success", "false") + el("Message", c.msg("allergyUnknown"));
        }
        Set<String> ids = new HashSet<>();
        for (JsonObject a : Call.objects(mine)) {
            if (c.text(a, "item").equals(id)) {
                return el("Success", "false") + el("Message", c.msg("allergyExists"));
            }
            ids.add(c.text(a, "id"));
        }
        int n = 1;
        while (ids.contains("AL-" + n)) {
            n++;
        }
        JsonObject a = new JsonObject();
        a.addProperty("id", "AL-" + n);
        a.addProperty("item", id);
        a.addProperty("reaction", "");
        a.addProperty("severity", "");
        a.addProperty("updated", Call.today());
        a.add("source", c.obj("allergies").get("patientSource").deepCopy());
        a.addProperty("comments", "");
        mine.add(a);
        return el("Success", "true") + el("Message", c.msg("allergyAdded"));
    }

    // ---- access grants ---------------------------------------------------------------------

    /** 49 (mine = true): people I authorised; 53: records I may open. Cells: 0 name, 1 the other user's ID, 2 relation, 3 end date. */
    static String grants(Call c, boolean mine) {
        String mrn = c.mrn();
        String userId = c.text(c.patient(mrn), "userId");
        List<List<String>> rows = new ArrayList<>();
        for (JsonObject g : Call.objects(c.list("access", "grants"))) {
            if (mine ? c.text(g, "owner").equals(mrn) : c.text(g, "user").equals(userId)) {
                String other = mine ? c.text(g, "user") : c.text(c.patient(c.text(g, "owner")), "userId");
                String otherMrn = c.mrnOfUser(other);
                String name = otherMrn == null ? other : c.text(c.patient(otherMrn), "name");
                rows.add(Arrays.asList(name, other, c.text(g, "relation"), c.text(g, "endDate")));
            }
        }
        return Call.table(c.texts(c.list("personalProfile", "columns", "grants")), rows);
    }

    private static String status(Call c, boolean ok, String message) {
        List<List<String>> rows = Collections.singletonList(Arrays.asList(ok ? "1" : "0", message));
        return Call.table(c.texts(c.list("access", "columns")), rows);
    }

    /** Lets user userID open record MRN until endDate (required); a second grant to the same user replaces the first. */
    static String grant(Call c) {
        String mrn = c.mrn();
        String user = c.p("userID").trim();
        String userMrn = c.mrnOfUser(user);
        if (userMrn == null) {
            return status(c, false, c.msg("userNotFound"));
        }
        if (userMrn.equals(mrn)) {
            return status(c, false, c.msg("grantSelf"));
        }
        if (c.p("endDate").trim().isEmpty()) {
            return status(c, false, c.msg("endDateMissing"));
        }
        JsonArray grants = c.list("access", "grants");
        for (JsonObject g : Call.objects(grants)) {
            if (c.text(g, "owner").equals(mrn) && c.text(g, "user").equals(user)) {
                grants.remove(g);
            }
        }
        JsonObject g = new JsonObject();
        g.addProperty("owner", mrn);
        g.addProperty("user", user);
        g.addProperty("relation", c.p("relation"));
        g.addProperty("endDate", c.p("endDate"));
        grants.add(g);
        return status(c, true, c.msg("accessGranted", c.text(c.patient(userMrn), "name")));
    }

    /** Removes the access record MRN gave user userID, or else the access that user gave record MRN. */
    static String revoke(Call c) {
        String mrn = c.mrn();
        String user = c.p("userID").trim();
        String userMrn = c.mrnOfUser(user);
        String myId = c.text(c.patient(mrn), "userId");
        JsonObject given = null;
        JsonObject received = null;
        JsonArray grants = c.list("access", "grants");
        for (JsonObject g : Call.objects(grants)) {
            if (c.text(g, "owner").equals(mrn) && c.text(g, "user").equals(user)) {
                given = g;
            } else if (c.text(g, "owner").equals(userMrn) && c.text(g, "user").equals(myId)) {
                received = g;
            }
        }
        boolean removed = grants.remove(given != null ? given : received);
        return status(c, removed, c.msg(removed ? "accessRevoked" : "grantNotFound"));
    }

    /** Always one row: 0 active flag ("on"/"off"), 1 text, 2 id, 3 link. */
    static String options(Call c) {
        c.mrn();
        JsonObject o = c.obj("personalProfile", "options");
        List<List<String>> rows = Collections.singletonList(Arrays.asList(
                c.text(o, "active"), c.text(o, "text"), c.text(o, "id"), c.text(o, "link")));
        return Call.table(c.texts(c.list("personalProfile", "columns", "options")), rows);
    }

    // ---- addresses and refill delivery --------------------------------------------------------

    private static JsonObject firstAddress(Call c, String mrn) {
        JsonArray all = c.list("addresses", mrn);
        return all.size() == 0 ? null : all.get(0).getAsJsonObject();
    }

    /**
     * The address part of CanRequestRefill: Addresses (0 id, 1 street, 2 city, 3 country, 4 available) and
     * Cities (0 id, 1 name). A medications domain that answers the rest should append this after its children.
     */
    public static String refillAddresses(Call c, String mrn) {
        StringBuilder addresses = new StringBuilder();
        for (JsonObject a : Call.objects(c.list("addresses", mrn))) {
            addresses.append(wrap("Address", el("ID", c.text(a, "id")) + el("Street", c.text(a, "street"))
                    + el("City", c.text(a, "city")) + el("Country", c.text(a, "country"))
                    + el("Available", c.text(a, "available"))));
        }
        StringBuilder cities = new StringBuilder();
        for (JsonObject city : Call.objects(c.list("cities"))) {
            cities.append(wrap("City", el("ID", c.text(city, "id")) + el("Name", c.text(city, "name"))));
        }
        return wrap("Addresses", addresses.toString()) + wrap("Cities", cities.toString());
    }

    /** Stores the request (its parameters) under refills/MRN; the message's first sentence is what the app shows. */
    static String requestRefill(Call c) {
        String mrn = c.mrn();
        String address = c.p("AddressID").trim();
        boolean known = address.equals("Other");
        for (JsonObject a : Call.objects(c.list("addresses", mrn))) {
            known |= c.text(a, "id").equals(address) && c.text(a, "available").equals("true");
        }
        if (!known) {
            return el("Success", "true") + el("Message", c.msg("refillAddressUnknown"));
        }
        return storeRefill(c, mrn);
    }

    /** Stores the request's parameters as the patient's next refill request and confirms it. */
    static String storeRefill(Call c, String mrn) {
        JsonArray mine = c.list("refills", mrn);
        JsonObject r = new JsonObject();
        r.addProperty("reference", "RF-" + mrn + "-" + (mine.size() + 1));
        r.addProperty("date", Call.today());
        for (Map.Entry<String, String> p : c.params.entrySet()) {
            if (!p.getKey().equals("SessionKey") && !p.getKey().equals("MRN") && !p.getKey().equals("Locale")) {
                r.addProperty(p.getKey(), p.getValue());
            }
        }
        mine.add(r);
        return el("Success", "true") + el("Message", c.msg("refillReceived", r.get("reference").getAsString()));
    }
}

// Stand-in operations of the service's laboratory tests, vital signs and their charts (lists.asmx, Lab.asmx,
// VitalSign.asmx, sehatyaction.asmx)
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** GetPatientData IDs 29, 30, 75, 37; lab test details, history and orders; vital sign readings; charts. */
final class LabOps {

    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private LabOps() {
    }

    static void register(ServiceStandIn s) {
        s.patientData("29", in("Laboratory Tests", LabOps::futureDates));
        s.patientData("30", in("Laboratory Tests", LabOps::resultDates));
        s.patientData("75", in("Laboratory Tests", LabOps::groups));
        s.op("GetLabTestDetial", LabOps::groupTests);
        s.op("GetLabTestMoreDetial", LabOps::testHistory);
        s.op("GetLabTestOrderDetial", LabOps::orderTests);
        s.patientData("37", in("Vital Signs", LabOps::vitalSigns));
        s.op("GetVitalSignsDetial", LabOps::readings);
        s.op("GetChartURLDetail", LabOps::chart);
    }

    // ---- shared by the record domains ---------------------------------------------------------

    /** A GetPatientData handler that answers only requests of this Category, as the service selects by it. */
    static ServiceStandIn.Handler in(String category, ServiceStandIn.Handler h) {
        return c -> {
            if (!c.p("Category").trim().equals(category)) {
                throw new Call.Fault("No data for category " + c.p("Category"));
            }
            return h.reply(c);
        };
    }

    /** A table with columns [{"label", "field"}] and one row per record, cells from the records' fields. */
    static String rows(Call c, JsonArray fields, List<JsonObject> records) {
        List<String> labels = new ArrayList<>();
        for (JsonObject f : Call.objects(fields)) {
            labels.add(c.text(f, "label"));
        }
        List<List<String>> rows = new ArrayList<>();
        for (JsonObject r : records) {
            List<String> row = new ArrayList<>();
            for (JsonObject f : Call.objects(fields)) {
                row.add(c.text(r, c.text(f, "field")));
            }
            rows.add(row);
        }
        return Call.table(labels, rows);
    }

    /** One object with the members of all parts (later parts win). */
    static JsonObject merge(JsonObject... parts) {
        JsonObject out = new JsonObject();
        for (JsonObject p : parts) {
            for (Map.Entry<String, JsonElement> e : p.entrySet()) {
                out.add(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    static LocalDate date(String dmy) {
        return LocalDate.parse(dmy, DMY);
    }

    /** Newest first by "date" (dd/MM/yyyy) and "time". */
    static void newestFirst(List<JsonObject> records) {
        records.sort(Comparator.comparing((JsonObject r) -> date(r.get("date").getAsString()))
                .thenComparing(r -> r.has("time") ? r.get("time").getAsString() : "").reversed());
    }

    // ---- laboratory ---------------------------------------------------------------------------

    private static JsonArray columns(Call c, String name) {
        return c.list("labs", "columns", name);
    }

    private static JsonObject dateRecord(Call c, LocalDate d) {
        JsonObject o = new JsonObject();
        o.addProperty("date", d.format(DMY));
        o.addProperty("display", d.format(DateTimeFormatter.ofPattern(c.text(c.obj("labs"), "dateFormat"),
                c.ar() ? new Locale("ar") : Locale.ENGLISH)));
        return o;
    }

    /** The patient's lab orders, each with its date: "inDays" days from today. */
    private static List<JsonObject> orders(Call c) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : Call.objects(c.list("labs", "orders", c.mrn()))) {
            out.add(merge(o, dateRecord(c, LocalDate.now().plusDays(o.get("inDays").getAsInt()))));
        }
        return out;
    }

    /** ID 29: one row per future test date, soonest first. Cells: 0 display text, 1 dd/MM/yyyy. */
    static String futureDates(Call c) {
        List<JsonObject> dates = orders(c);
        dates.sort(Comparator.comparing(o -> date(o.get("date").getAsString())));
        return rows(c, columns(c, "future"), dates);
    }

    /** ID 30: one row per result date, newest first. Cells: 0 dd/MM/yyyy (sent back as Date), 1 display text. */
    static String resultDates(Call c) {
        Map<LocalDate, JsonObject> dates = new LinkedHashMap<>();
        for (JsonObject r : Call.objects(c.list("labs", "results", c.mrn()))) {
            LocalDate d = date(r.get("date").getAsString());
            dates.putIfAbsent(d, dateRecord(c, d));
        }
        List<JsonObject> out = new ArrayList<>(dates.values());
        newestFirst(out);
        return rows(c, columns(c, "dates"), out);
    }

    /** The patient's result groups (one group of tests taken at one time), with the group's name. */
    private static List<JsonObject> results(Call c) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : Call.objects(c.list("labs", "results", c.mrn()))) {
            JsonObject name = new JsonObject();
            name.add("name", c.obj("labs", "groups").get(r.get("group").getAsString()));
            out.add(merge(c.obj("labs", "defaults"), r, name));
        }
        newestFirst(out);
        return out;
    }

    /** ID 75: the groups taken on Date. Cells: 0 name, 1 group ID, 2 status, 3 date. */
    static String groups(Call c) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : results(c)) {
            if (c.text(r, "date").equals(c.p("Date").trim())) {
                out.add(r);
            }
        }
        return rows(c, columns(c, "groups"), out);
    }

    /** Every test value of the patient, joined with its group, its catalogue entry and its flag. */
    private static List<JsonObject> values(Call c) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : results(c)) {
            for (JsonObject v : Call.objects(r.getAsJsonArray("values"))) {
                JsonObject test = c.obj("labs", "tests", c.text(v, "test"));
                JsonObject flag = new JsonObject();
                flag.add("flag", c.obj("labs", "flags").get(flag(c.text(v, "result"), c.text(test, "range"))));
                out.add(merge(r, test, v, flag));
            }
        }
        return out;
    }

    /** "L", "H" or "N" for a numeric result against a "low-high" range; "N" when either is not a number. */
    private static String flag(String result, String range) {
        try {
            String[] lh = range.split("-");
            double v = Double.parseDouble(result);
            return v < Double.parseDouble(lh[0]) ? "L" : v > Double.parseDouble(lh[1]) ? "H" : "N";
        } catch (RuntimeException e) {
            return "N";
        }
    }

    /** Tests of group ID taken on TestDate. Cells: 0 name, 1 result, 2 unit, 3 range, 4 event, 5 flag, 6 test ID. */
    static String groupTests(Call c) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : values(c)) {
            if (c.text(v, "group").equals(c.p("ID").trim()) && c.text(v, "date").equals(c.p("TestDate").trim())) {
                out.add(v);
            }
        }
        return rows(c, columns(c, "tests"), out);
    }

    /** Results of test ID up to TestDate (all of them without one), newest first. Cells 6 date, 7 time. */
    static String testHistory(Call c) {
        String until = c.p("TestDate").trim();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : values(c)) {
            if (c.text(v, "test").equals(c.p("ID").trim())
                    && (until.isEmpty() || !date(c.text(v, "date")).isAfter(date(until)))) {
                out.add(v);
            }
        }
        return rows(c, columns(c, "history"), out);
    }

    /** Tests ordered for TestDate with their instructions; a test without any gets the "noInstructions" marker. */
    static String orderTests(Call c) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : orders(c)) {
            if (c.text(o, "date").equals(c.p("TestDate").trim())) {
                for (JsonObject t : Call.objects(o.getAsJsonArray("tests"))) {
                    JsonObject row = new JsonObject();
                    row.add("name", c.obj("labs", "groups").get(c.text(t, "group")));
                    boolean none = c.text(t, "instruction").isEmpty();
                    row.add("instruction", none ? c.obj("labs").get("noInstructions") : t.get("instruction"));
                    out.add(row);
                }
            }
        }
        return rows(c, columns(c, "orders"), out);
    }

    // ---- vital signs --------------------------------------------------------------------------

    /** The patient's readings joined with their sign, newest first. */
    private static List<JsonObject> readings(Call c, String sign) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : Call.objects(c.list("vitalSigns", "readings", c.mrn()))) {
            if (sign == null || c.text(r, "sign").equals(sign)) {
                out.add(merge(c.obj("vitalSigns", "defaults"), c.obj("vitalSigns", "signs", c.text(r, "sign")), r));
            }
        }
        newestFirst(out);
        return out;
    }

    /** ID 37: each sign the patient has readings of. Cells: 0 name, 1 event code. */
    static String vitalSigns(Call c) {
        Map<String, JsonObject> signs = new LinkedHashMap<>();
        for (JsonObject r : readings(c, null)) {
            signs.putIfAbsent(c.text(r, "sign"), r);
        }
        return rows(c, c.list("vitalSigns", "columns", "list"), new ArrayList<>(signs.values()));
    }

    /** Readings of sign ID. Cells: 0 value, 1 unit, 2 status, 3 date, 4 time. */
    static String readings(Call c) {
        return rows(c, c.list("vitalSigns", "columns", "readings"), readings(c, c.p("ID").trim()));
    }

    // ---- charts -------------------------------------------------------------------------------

    /**
     * The chart address of lab test or vital sign ID; Locale names the section ("Laboratory Tests" or
     * "Vital Signs"). No row when the patient has no value of it.
     */
    static String chart(Call c) {
        String section = c.p("Locale").trim();
        String id = c.p("ID").trim();
        boolean vital = section.equals("Vital Signs");
        boolean any = false;
        for (JsonObject v : vital ? readings(c, id) : values(c)) {
            any |= vital || c.text(v, "test").equals(id);
        }
        List<JsonObject> out = new ArrayList<>();
        String pattern = c.text(c.obj("charts", "urls"), section);
        if (any && !pattern.isEmpty()) {
            JsonObject row = new JsonObject();
            row.addProperty("url", String.format(pattern, c.mrn(), id));
            out.add(row);
        }
        return rows(c, c.list("charts", "columns"), out);
    }
}

// Stand-in operations of the service's appointment calls (list, actions, reschedule, booking, escort), the
// document generator GenerateDG, and the plain GET addresses they hand out (reminder, vaccine page, documents)
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static standin.Call.el;
import static standin.Call.esc;
import static standin.Call.wrap;

/**
 * GetPatientData ID 8; Appointment.asmx; AddEscort; GenerateDG. Appointments live under appointments/byMrn;
 * a seed record's date is "day" days from today, a booked or moved one has "date" (yyyy-MM-dd). A slot is a
 * physician's weekday and time ("HHmm", also the Shift) within horizonDays, free when no appointment holds it.
 */
final class AppointmentOps {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter SLASH = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HHmm");

    private AppointmentOps() {
    }

    static void register(ServiceStandIn s) {
        s.patientData("8", AppointmentOps::list);
        s.op("GetOptions", c -> options(c, s.url()));
        s.op("GetInstructions", c -> esc(c.text(clinic(c, mine(c, c.mrn(), c.p("ID"))), "instructions")));
        s.op("GetCovidVaccineOptions", c -> vaccineOptions(c, s.url()));
        s.op("Cancel", c -> cancel(c, false));
        s.op("CancelVaccineAppointment", c -> cancel(c, true));
        s.op("AddEscort", AppointmentOps::addEscort);
        s.op("GetAppointmentAvaliableSlots", AppointmentOps::rescheduleSlots);
        s.op("Reschedule", AppointmentOps::reschedule);
        s.op("GetAvaliableClinics", AppointmentOps::clinics);
        s.op("GetClinicPhysicians", AppointmentOps::physicians);
        s.op("GetAvailableDateSlots", AppointmentOps::dateSlots);
        s.op("GetAvailableTimeSlots", AppointmentOps::timeSlots);
        s.op("Book", AppointmentOps::book);
        s.op("GenerateDG", AppointmentOps::generate);
        s.get("/send", AppointmentOps::sendReminder);
        s.get("/vaccine", c -> c.msg("vaccinePage", c.text(c.patient(c.p("MRN")), "name")));
        s.get("/documents/", AppointmentOps::document);
    }

    // ---- store -------------------------------------------------------------------------------

    private static JsonObject root(Call c) {
        return c.obj("appointments");
    }

    private static JsonObject byId(List<JsonObject> all, String idKey, String id) {
        for (JsonObject o : all) {
            if (o.has(idKey) && o.get(idKey).getAsString().equals(id.trim())) {
                return o;
            }
        }
        return null;
    }

    private static JsonObject clinic(Call c, JsonObject appointment) {
        return byId(Call.objects(c.list("appointments", "clinics")), "id", appointment == null ? "" : c.text(appointment, "clinic"));
    }

    private static JsonObject physician(JsonObject clinic, String id) {
        return clinic == null ? null : byId(Call.objects(clinic.getAsJsonArray("physicians")), "id", id);
    }

    /** The record's appointment with this ID; none (or another patient's) ends the call with an empty result. */
    private static JsonObject mine(Call c, String mrn, String id) {
        JsonObject a = byId(Call.objects(c.list("appointments", "byMrn", mrn)), "id", id);
        if (a == null) {
            throw new Call.NoSession();
        }
        return a;
    }

    private static LocalDate date(JsonObject a) {
        return a.has("date") ? LocalDate.parse(a.get("date").getAsString(), ISO)
                : LocalDate.now().plusDays(a.get("day").getAsLong());
    }

    private static boolean taken(Call c, String physician, LocalDate d, String shift) {
        for (Map.Entry<String, JsonElement> e : c.obj("appointments", "byMrn").entrySet()) {
            for (JsonObject a : Call.objects(e.getValue().getAsJsonArray())) {
                if (c.text(a, "physician").equals(physician) && date(a).equals(d)
                        && c.text(a, "time").replace(":", "").equals(shift)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Free shifts of the physician on day d (none outside tomorrow..horizonDays or off its weekdays). */
    private static List<String> free(Call c, JsonObject physician, LocalDate d) {
        List<String> out = new ArrayList<>();
        LocalDate today = LocalDate.now();
        if (physician == null || !d.isAfter(today) || d.isAfter(today.plusDays(root(c).get("horizonDays").getAsLong()))
                || !physician.getAsJsonArray("weekdays").contains(new JsonPrimitive(d.getDayOfWeek().getValue()))) {
            return out;
        }
        for (String shift : c.texts(physician.getAsJsonArray("times"))) {
            if (!taken(c, c.text(physician, "id"), d, shift)) {
                out.add(shift);
            }
        }
        return out;
    }

    private static List<LocalDate> days(Call c) {
        List<LocalDate> out = new ArrayList<>();
        for (int i = 1; i <= root(c).get("horizonDays").getAsInt(); i++) {
            out.add(LocalDate.now().plusDays(i));
        }
        return out;
    }

    private static Locale locale(Call c) {
        return c.ar() ? new Locale("ar") : Locale.ENGLISH;
    }

    private static String hhmm(String shift) {
        return shift.substring(0, 2) + ":" + shift.substring(2);
    }

    private static String dayName(Call c, LocalDate d) {
        return d.getDayOfWeek().getDisplayName(TextStyle.FULL, locale(c));
    }

    /** Every value an appointment row, action address or message may name. */
    private static JsonObject view(Call c, String mrn, JsonObject a) {
        JsonObject cl = clinic(c, a);
        JsonObject v = new JsonObject();
        v.addProperty("mrn", mrn);
        v.addProperty("id", c.text(a, "id"));
        v.addProperty("physician", c.text(physician(cl, c.text(a, "physician")), "name"));
        v.addProperty("physicianId", c.text(a, "physician"));
        for (String k : new String[] {"place", "building", "room", "phone", "geo", "duration"}) {
            v.addProperty(k, c.text(cl, k));
        }
        v.addProperty("clinicId", c.text(cl, "id"));
        v.addProperty("specialty", c.text(cl, "name"));
        v.addProperty("date", date(a).format(DateTimeFormatter.ofPattern("dd MMM yyyy", locale(c))));
        v.addProperty("gregorianDate", date(a).format(ISO));
        v.addProperty("time", c.text(a, "time"));
        v.addProperty("visitType", c.text(a, "visitType"));
        v.addProperty("fullName", c.text(c.patient(mrn), "name"));
        return v;
    }

    private static String fill(String template, JsonObject view, String base) {
        String out = template.replace("{base}", base);
        for (Map.Entry<String, JsonElement> e : view.entrySet()) {
            out = out.replace("{" + e.getKey() + "}", e.getValue().getAsString());
        }
        return out;
    }

    /** A complex result: a Status (0 done, 1 refused) and the message. */
    private static String status(Call c, boolean ok, String key, Object... args) {
        return el("Status", ok ? "0" : "1") + el("Message", c.msg(key, args));
    }

    // ---- upcoming appointments and their actions ------------------------------------------------

    /** ID 8: the record's appointments from today on, by date and time, in the columns of appointments/columns/list. */
    static String list(Call c) {
        String mrn = c.mrn();
        List<JsonObject> mine = Call.objects(c.list("appointments", "byMrn", mrn));
        mine.removeIf(a -> date(a).isBefore(LocalDate.now()));
        mine.sort(Comparator.comparing((JsonObject a) -> date(a)).thenComparing(a -> c.text(a, "time")));
        List<String> labels = new ArrayList<>();
        for (JsonObject col : Call.objects(c.list("appointments", "columns", "list"))) {
            labels.add(c.text(col, "label"));
        }
        List<List<String>> rows = new ArrayList<>();
        for (JsonObject a : mine) {
            JsonObject v = view(c, mrn, a);
            List<String> row = new ArrayList<>();
            for (JsonObject col : Call.objects(c.list("appointments", "columns", "list"))) {
                row.add(c.text(v, c.text(col, "field")));
            }
            rows.add(row);
        }
        return Call.table(labels, rows);
    }

    /** Actions of appointment ID: labels as Columns, addresses (templates over the view) as row 0; "for" picks clinic or vaccine ones. */
    static String options(Call c, String base) {
        String mrn = c.mrn();
        JsonObject a = mine(c, mrn, c.p("ID"));
        String kind = c.text(clinic(c, a), "vaccine").equals("true") ? "vaccine" : "clinic";
        JsonObject v = view(c, mrn, a);
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (JsonObject o : Call.objects(c.list("appointments", "actions"))) {
            if (!o.has("for") || c.text(o, "for").equals(kind)) {
                labels.add(c.text(o, "label"));
                values.add(fill(c.text(o, "value"), v, base));
            }
        }
        return Call.table(labels, Arrays.asList(values));
    }

    /** The vaccine options as one-row table; none gives the empty result the app reads as "no options". */
    static String vaccineOptions(Call c, String base) {
        String mrn = c.mrn();
        JsonObject v = new JsonObject();
        v.addProperty("mrn", mrn);
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (JsonObject o : Call.objects(c.list("appointments", "vaccineOptions"))) {
            labels.add(c.text(o, "label"));
            values.add(fill(c.text(o, "value"), v, base));
        }
        return labels.isEmpty() ? "" : Call.table(labels, Arrays.asList(values));
    }

    /** Removes appointment ID (a vaccine one only through CancelVaccineAppointment) into appointments/cancelled with the Reason. */
    static String cancel(Call c, boolean vaccine) {
        String mrn = c.mrn();
        JsonObject a = byId(Call.objects(c.list("appointments", "byMrn", mrn)), "id", c.p("ID"));
        if (a == null) {
            return status(c, false, "appointmentNotFound");
        }
        if (vaccine != c.text(clinic(c, a), "vaccine").equals("true")) {
            return status(c, false, vaccine ? "notVaccineAppointment" : "vaccineAppointment");
        }
        JsonObject v = view(c, mrn, a);
        c.list("appointments", "byMrn", mrn).remove(a);
        JsonObject gone = a.deepCopy();
        gone.addProperty("mrn", mrn);
        gone.addProperty("reason", c.p("Reason"));
        c.list("appointments", "cancelled").add(gone);
        return status(c, true, "appointmentCancelled", v.get("date").getAsString(), v.get("time").getAsString());
    }

    /** Adds an escort (10-digit ID, mobile, name) to appointmentId; replies userMessage. */
    static String addEscort(Call c) {
        String mrn = c.mrn();
        JsonObject a = byId(Call.objects(c.list("appointments", "byMrn", mrn)), "id", c.p("appointmentId"));
        String id = c.p("escortId").trim();
        String key = a == null ? "appointmentNotFound" : !id.matches("\\d{10}") ? "escortIdInvalid"
                : c.p("escortName").trim().isEmpty() || c.p("mobileNo").trim().isEmpty() ? "escortIncomplete" : null;
        if (key == null) {
            JsonArray escorts = a.has("escorts") ? a.getAsJsonArray("escorts") : new JsonArray();
            a.add("escorts", escorts);
            JsonObject e = new JsonObject();
            e.addProperty("id", id);
            e.addProperty("name", c.p("escortName").trim());
            e.addProperty("mobile", c.p("mobileNo").trim());
            escorts.add(e);
            return el("userMessage", c.msg("escortAdded", e.get("name").getAsString(), view(c, mrn, a).get("date").getAsString()));
        }
        return el("userMessage", c.msg(key));
    }

    /** GET /send?MRN=&ID=: counts a reminder on the appointment and answers the sentence shown. */
    static String sendReminder(Call c) {
        String mrn = c.p("MRN");
        JsonObject a = byId(Call.objects(c.list("appointments", "byMrn", mrn)), "id", c.p("ID"));
        if (a == null) {
            throw new Call.HttpError(404, c.msg("appointmentNotFound"));
        }
        a.addProperty("reminders", a.has("reminders") ? a.get("reminders").getAsInt() + 1 : 1);
        JsonObject v = view(c, mrn, a);
        return c.msg("reminderSent", v.get("date").getAsString(), v.get("time").getAsString(), c.text(c.patient(mrn), "mobile"));
    }

    // ---- reschedule ----------------------------------------------------------------------------

    /** Free slots of appointment ID's physician: 0 "dd/MM/yyyy HH:mm", 1 date sent back, 2 day name, 3 time, 4 shift sent back. */
    static String rescheduleSlots(Call c) {
        JsonObject a = mine(c, c.mrn(), c.p("ID"));
        JsonObject p = physician(clinic(c, a), c.text(a, "physician"));
        List<List<String>> rows = new ArrayList<>();
        for (LocalDate d : days(c)) {
            for (String shift : free(c, p, d)) {
                rows.add(Arrays.asList(d.format(SLASH) + " " + hhmm(shift), d.format(ISO), dayName(c, d), hhmm(shift), shift));
            }
        }
        return Call.table(c.texts(c.list("appointments", "columns", "slots")), rows);
    }

    /** Moves appointment ID to Date (yyyy-MM-dd) at Shift when that slot of its physician is free. */
    static String reschedule(Call c) {
        String mrn = c.mrn();
        JsonObject a = byId(Call.objects(c.list("appointments", "byMrn", mrn)), "id", c.p("ID"));
        if (a == null) {
            return status(c, false, "appointmentNotFound");
        }
        LocalDate d;
        try {
            d = LocalDate.parse(c.p("Date").trim(), ISO);
        } catch (RuntimeException e) {
            return status(c, false, "slotTaken");
        }
        String shift = c.p("Shift").trim();
        if (!free(c, physician(clinic(c, a), c.text(a, "physician")), d).contains(shift)) {
            return status(c, false, "slotTaken");
        }
        a.remove("day");
        a.addProperty("date", d.format(ISO));
        a.addProperty("time", hhmm(shift));
        JsonObject v = view(c, mrn, a);
        return status(c, true, "appointmentRescheduled", v.get("date").getAsString(), v.get("time").getAsString());
    }

    // ---- booking -------------------------------------------------------------------------------

    private static JsonObject clinicById(Call c, String id) {
        return byId(Call.objects(c.list("appointments", "clinics")), "id", id);
    }

    /** Clinic rows (Id, Name, Flag) straight under the result; "exclude" ones are shown disabled. */
    static String clinics(Call c) {
        c.mrn();
        StringBuilder b = new StringBuilder();
        for (JsonObject cl : Call.objects(c.list("appointments", "clinics"))) {
            b.append(wrap("Clinic", el("Id", c.text(cl, "id")) + el("Name", c.text(cl, "name")) + el("Flag", c.text(cl, "flag"))));
        }
        return b.toString();
    }

    static String physicians(Call c) {
        c.mrn();
        JsonObject cl = clinicById(c, c.p("Clinic"));
        StringBuilder b = new StringBuilder();
        for (JsonObject p : cl == null ? new ArrayList<JsonObject>() : Call.objects(cl.getAsJsonArray("physicians"))) {
            b.append(wrap("Physician", el("Id", c.text(p, "id")) + el("Name", c.text(p, "name"))));
        }
        return b.toString();
    }

    /** Days with a free slot: 0 day name, 1 "dd/MM/yyyy"; none gives empty Rows. */
    static String dateSlots(Call c) {
        c.mrn();
        JsonObject p = physician(clinicById(c, c.p("Clinic")), c.p("Physician"));
        List<List<String>> rows = new ArrayList<>();
        for (LocalDate d : days(c)) {
            if (!free(c, p, d).isEmpty()) {
                rows.add(Arrays.asList(dayName(c, d), d.format(SLASH)));
            }
        }
        return Call.table(c.texts(c.list("appointments", "columns", "dates")), rows);
    }

    private static String scheduleId(String physician, LocalDate d, String shift) {
        return "S-" + physician + "-" + d.format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + shift;
    }

    /** Free times on slotsDate (dd-MM-yyyy): 0 shift "HHmm", 1 end, 2 schedule id, 3 room, 4 the clinic's definition id. */
    static String timeSlots(Call c) {
        c.mrn();
        JsonObject cl = clinicById(c, c.p("Clinic"));
        JsonObject p = physician(cl, c.p("Physician"));
        List<List<String>> rows = new ArrayList<>();
        try {
            LocalDate d = LocalDate.parse(c.p("slotsDate").trim(), DateTimeFormatter.ofPattern("dd-MM-yyyy"));
            for (String shift : free(c, p, d)) {
                String end = LocalTime.parse(shift, HHMM).plusMinutes(Long.parseLong(c.text(cl, "duration"))).format(HHMM);
                rows.add(Arrays.asList(shift, end, scheduleId(c.p("Physician").trim(), d, shift), c.text(cl, "room"), c.text(cl, "defId")));
            }
        } catch (RuntimeException e) {
            rows.clear();
        }
        return Call.table(c.texts(c.list("appointments", "columns", "times")), rows);
    }

    /** Books the slot (ID, Date, Shift of Physician at ClinicAlias, Apply_DEF_ID of that clinic) for a patient who may book. */
    static String book(Call c) {
        String mrn = c.mrn();
        if (!c.text(c.patient(mrn), "canBookAppointment").equals("true")) {
            return status(c, false, "bookingNotAllowed");
        }
        JsonObject cl = clinicById(c, c.p("ClinicAlias"));
        String physician = c.p("Physician").trim();
        String shift = c.p("Shift").trim();
        LocalDate d;
        try {
            d = LocalDate.parse(c.p("Date").trim(), ISO);
        } catch (RuntimeException e) {
            return status(c, false, "slotTaken");
        }
        if (cl == null || !c.text(cl, "defId").equals(c.p("Apply_DEF_ID").trim())
                || !scheduleId(physician, d, shift).equals(c.p("ID").trim()) || !free(c, physician(cl, physician), d).contains(shift)) {
            return status(c, false, "slotTaken");
        }
        int n = 0;
        for (Map.Entry<String, JsonElement> e : c.obj("appointments", "byMrn").entrySet()) {
            for (JsonObject o : Call.objects(e.getValue().getAsJsonArray())) {
                n = Math.max(n, Integer.parseInt(c.text(o, "id").replaceAll("\\D", "")));
            }
        }
        JsonObject a = new JsonObject();
        a.addProperty("id", "A-" + (n + 1));
        a.addProperty("clinic", c.text(cl, "id"));
        a.addProperty("physician", physician);
        a.addProperty("date", d.format(ISO));
        a.addProperty("time", hhmm(shift));
        a.add("visitType", root(c).get("bookedVisitType").deepCopy());
        c.list("appointments", "byMrn", mrn).add(a);
        JsonObject v = view(c, mrn, a);
        return status(c, true, "appointmentBooked", v.get("date").getAsString(), v.get("time").getAsString());
    }

    // ---- documents -----------------------------------------------------------------------------

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * GenerateDG for any DocumentType: the path /documents/MRN/type[/ref] (ref = Param1, else Application), which
     * GET serves. Callers prefix their own host to it.
     */
    static String generate(Call c) {
        String type = c.p("DocumentType").trim();
        if (type.isEmpty()) {
            throw new Call.Fault("No DocumentType");
        }
        String ref = c.p("Param1").trim().isEmpty() ? c.p("Application").trim() : c.p("Param1").trim();
        return esc("/documents/" + c.mrn() + "/" + enc(type) + (ref.isEmpty() ? "" : "/" + enc(ref)));
    }

    /** GET of a GenerateDG path: a line naming the document type (appointments/documentTypes), the patient and the reference. */
    static String document(Call c) {
        String[] parts = c.p("path").split("/");
        if (parts.length < 4 || c.patient(parts[2]) == null) {
            throw new Call.HttpError(404, "No such document");
        }
        String type = URLDecoder.decode(parts[3], StandardCharsets.UTF_8);
        String title = c.text(c.obj("appointments", "documentTypes").get(type));
        String ref = parts.length > 4 ? URLDecoder.decode(parts[4], StandardCharsets.UTF_8) : "";
        return c.msg("document", title.isEmpty() ? type : title, c.text(c.patient(parts[2]), "name"), ref);
    }
}

// Stand-in operations of the service's documents, pathology and radiology reports, hospital visits and financial record
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** GetPatientData IDs 35, 42, 34, 43, 44, 46; GetReportContent; GetPatientVisitsDetail; GetEmployeeData. */
final class ReportOps {

    private ReportOps() {
    }

    static void register(ServiceStandIn s) {
        s.patientData("35", ReportOps::documents);
        s.patientData("42", c -> reports(c, "Path"));
        s.patientData("34", c -> reports(c, "Rad"));
        s.patientData("43", c -> visits(c, "Outpatient"));
        s.patientData("44", c -> visits(c, "Inpatient"));
        s.patientData("46", c -> visits(c, "Emergency"));
        s.op("GetReportContent", ReportOps::reportContent);
        s.op("GetPatientVisitsDetail", ReportOps::visitDetail);
        s.op("GetEmployeeData", ReportOps::paySlips);
    }

    /** The record's reports of one event type ("Medical Report", "Path", "Rad", ...), in store order. */
    static List<JsonObject> reportsOf(Call c, String mrn, String eventType) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : Call.objects(c.list("reports", "byMrn", mrn))) {
            if (c.text(r, "eventType").equalsIgnoreCase(eventType)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Medical report documents. Cells: 0 MRN, 1 type, 2 doctor, 3 department, 4 event id, 5 date, 6 report id (empty = none). */
    static String documents(Call c) {
        String mrn = c.mrn();
        List<List<String>> rows = new ArrayList<>();
        for (JsonObject r : reportsOf(c, mrn, "Medical Report")) {
            rows.add(Arrays.asList(mrn, c.text(r, "type"), c.text(r, "doctor"), c.text(r, "department"),
                    c.text(r, "id"), c.text(r, "date"), c.text(r, "reportId")));
        }
        return Call.table(c.texts(c.list("reports", "columns", "documents")), rows);
    }

    /** Pathology or radiology reports. Cells: 0 MRN, 1 type, 2 date, 3 event id. */
    static String reports(Call c, String eventType) {
        String mrn = c.mrn();
        List<List<String>> rows = new ArrayList<>();
        for (JsonObject r : reportsOf(c, mrn, eventType)) {
            rows.add(Arrays.asList(mrn, c.text(r, "type"), c.text(r, "date"), c.text(r, "id")));
        }
        return Call.table(c.texts(c.list("reports", "columns", "reports")), rows);
    }

    /** Text of report EventID of type EventType; an unknown report gives an empty result. */
    static String reportContent(Call c) {
        for (JsonObject r : reportsOf(c, c.mrn(), c.p("EventType").trim())) {
            if (c.text(r, "id").equals(c.p("EventID").trim())) {
                return Call.esc(c.text(r, "text"));
            }
        }
        return "";
    }

    private static List<JsonObject> visitsOf(Call c, String mrn, String kind) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : Call.objects(c.list("visits", "byMrn", mrn))) {
            if (kind.isEmpty() || c.text(v, "kind").equals(kind)) {
                out.add(v);
            }
        }
        return out;
    }

    /** Visits of one kind, always a whole table (no visits = empty Rows). Cells: 0 MRN, 1 location, 2 date, 3 service, 4 encounter id. */
    static String visits(Call c, String kind) {
        String mrn = c.mrn();
        List<List<String>> rows = new ArrayList<>();
        for (JsonObject v : visitsOf(c, mrn, kind)) {
            rows.add(Arrays.asList(mrn, c.text(v, "location"), c.text(v, "date"), c.text(v, "service"), c.text(v, "encounter")));
        }
        return Call.table(c.texts(c.list("visits", "columns", "list")), rows);
    }

    /** One visit (ID = encounter id; VisitType "" = any kind) as label columns and one row; unknown = empty Rows. */
    static String visitDetail(Call c) {
        JsonObject found = null;
        for (JsonObject v : visitsOf(c, c.mrn(), c.p("VisitType").trim())) {
            if (c.text(v, "encounter").equals(c.p("ID").trim())) {
                found = v;
            }
        }
        return c.recordTable(c.list("visits", "columns", "detail"), found);
    }

    /** Pay slip months of the session's patient (no MRN is sent). Cells: 0 month. */
    static String paySlips(Call c) {
        List<List<String>> rows = new ArrayList<>();
        for (String month : c.texts(c.list("finance", "paySlips", c.mrn()))) {
            rows.add(Arrays.asList(month));
        }
        return Call.table(c.texts(c.list("finance", "columns")), rows);
    }
}

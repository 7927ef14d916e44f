// Stand-in operations of the service's medical conditions (MEDICALCONDITIONS.asmx, sehatyaction.asmx), surgical
// procedures (lists.asmx, Surgery.asmx), health maintenance (lists.asmx) and immunizations (Immunization.asmx)
package standin;

import com.google.gson.JsonObject;

import static standin.LabOps.in;
import static standin.LabOps.rows;

/** Complaints and diagnoses with details; GetPatientData IDs 40 and 22; surgery details; other immunizations. */
final class ConditionOps {

    private ConditionOps() {
    }

    static void register(ServiceStandIn s) {
        s.op("GetComplaintsInfo", c -> list(c, "medicalConditions", "complaints"));
        s.op("GetDiagnosisInfo", c -> list(c, "medicalConditions", "diagnoses"));
        s.op("GetComplaintsDetail", c -> detail(c, "medicalConditions", "complaints"));
        s.op("GetDiagnosesDetail", c -> detail(c, "medicalConditions", "diagnoses"));
        s.patientData("40", in("Surgical Procedure", c -> list(c, "surgeries", "procedures")));
        s.op("GetSurgicalProceduresDetial", c -> detail(c, "surgeries", "procedures"));
        s.patientData("22", in("Health Maintenance", c -> list(c, "healthMaintenance", "items")));
        s.op("getOtherImmunization", in("Immunization", c -> list(c, "immunizations", "other")));
    }

    /** The records under domain/kind/MRN in store order, with the columns domain/columns/kind. */
    static String list(Call c, String domain, String kind) {
        return rows(c, c.list(domain, "columns", kind), Call.objects(c.list(domain, kind, c.mrn())));
    }

    /** Every field of the record with this ID (columns domain/columns/kind + "Detail"); an unknown ID gives empty Rows. */
    static String detail(Call c, String domain, String kind) {
        JsonObject found = null;
        for (JsonObject r : Call.objects(c.list(domain, kind, c.mrn()))) {
            if (c.text(r, "id").equals(c.p("ID").trim())) {
                found = r;
            }
        }
        return c.recordTable(c.list(domain, "columns", kind + "Detail"), found);
    }
}

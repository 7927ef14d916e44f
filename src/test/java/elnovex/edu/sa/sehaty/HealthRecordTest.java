/*
 * Covers five health record pages: vital signs, medical conditions, surgical procedures, health
 * maintenance and immunizations. Each page is shown on its own after logging in, its list rows are
 * checked, a row is tapped, and the rows of the details activity that opens are checked. The
 * failure tests arm faults, network errors or held replies per service operation and dismiss each
 * error. Most of them end with assertAnOfflinePullStopsTheSpinner, so the page must still refresh
 * and stop its spinner afterwards. The empty-list tests log in as the patient whose complaints and
 * immunizations are empty.
 */
package elnovex.edu.sa.sehaty;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Vital signs, medical conditions, surgical procedures, health maintenance and immunizations. */
public class HealthRecordTest extends AppTest {

    @Test
    public void vitalSignsOpenTheirReadingsAndChart() {
        logIn("SK-AHMED-0001", "100001", "en");
        // The vital signs list names only the kinds; the readings are loaded when a row is tapped.
        ListView signs = list(showPage(new VitalSigns()), R.id.listVitalSigns);
        assertEquals(asList("Blood Pressure", "Pulse", "Temperature"), rows(signs));
        tapRow(signs, 0);
        ActivityController<VitalSignsDetails> readings = nextController(VitalSignsDetails.class);
        // Readings are listed newest first, each as date @ time | value.
        assertEquals(asList("12/01/2026 @ 08:20 | 128/82", "03/09/2025 @ 09:55 | 121/79",
                "20/02/2025 @ 09:05 | 135/88"), rows(readings.get().findViewById(R.id.listvitalsigns)));
        assertEquals("mmHg", ((TextView) readings.get().findViewById(R.id.vital_sign)).getText().toString());
        // The chart address is built on the service's base URL, with the MRN and the sign's ID as
        // query parameters.
        assertEquals(service.url() + "Charts/VitalSignChart.aspx?MRN=100001&ID=703511", chartAfterTurning(readings));
        // Neither sign names nor reading values may be logged.
        assertNotLogged("Blood Pressure");
        assertNotLogged("128/82");
    }

    @Test
    public void vitalSignsShowEachFailureAndRecover() throws ReflectiveOperationException {
        logIn("SK-AHMED-0001", "100001", "en");
        // The first load faults; the pull afterwards must still bring rows, before the details
        // call is held past its timeout and then faulted.
        failNext("GetPatientData", fault());
        VitalSigns page = showPage(new VitalSigns());
        dismissTheError();
        ListView signs = list(page, R.id.listVitalSigns);
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipe_container);
        pullAndWaitForNewRows(swipe, signs);
        CountDownLatch held = holdReplies("GetVitalSignsDetial");
        tapRow(signs, 0);
        next(VitalSignsDetails.class);
        letTimersRunOut();
        release(held);
        dismissTheError();
        // After the details timeout, no progress dialog may be left showing.
        assertNoProgressShowing();
        failNext("GetVitalSignsDetial", fault());
        tapRow(signs, 0);
        next(VitalSignsDetails.class);
        dismissTheError();
        assertAnOfflinePullStopsTheSpinner(swipe);
    }

    @Test
    public void medicalConditionsOpenComplaintAndDiagnosisDetails() {
        logIn("SK-AHMED-0001", "100001", "en");
        MedicalConditions conditions = showPage(new MedicalConditions());
        ListView diagnoses = list(conditions, R.id.listDiagnosis);
        // Diagnoses and complaints are two lists on the same page, each row giving name | date.
        assertEquals(asList("Migraine | 05/02/2026", "Lumbar strain | 11/08/2025"), rows(diagnoses));
        ListView complaints = list(conditions, R.id.listComplaints);
        assertEquals(asList("Headache | 05/02/2026", "Lower back pain | 11/08/2025"), rows(complaints));
        tapRow(complaints, 0);
        List<String> complaint = rows(next(MedicalConditionsDetails.class).findViewById(R.id.listmedicalconsitions));
        // Complaint details begin with the complaint and its date; diagnosis details must contain
        // code and notes, in any order.
        assertEquals(asList("Complaint | Headache", "Date | 05/02/2026"), complaint.subList(0, 2));
        tapRow(diagnoses, 0);
        List<String> diagnosis = rows(next(MedicalConditionsDetails.class).findViewById(R.id.listmedicalconsitions));
        // containsAll checks that these three rows are present, wherever they appear.
        assertTrue(diagnosis.containsAll(asList("Diagnosis | Migraine", "Code | G43.9", "Notes | Avoid known triggers.")));
        assertNotLogged("Lumbar strain");
        assertNotLogged("G43.9");
    }

    @Test
    public void medicalConditionsShowEachFailureAndRecover() throws ReflectiveOperationException {
        logIn("SK-AHMED-0001", "100001", "en");
        // Complaints are held past their timeout while diagnoses fail with a network error, so
        // both loads fail together; one dismissal must leave no dialog or progress.
        CountDownLatch held = holdReplies("GetComplaintsInfo");
        failNext("GetDiagnosisInfo", networkError());
        MedicalConditions conditions = showPage(new MedicalConditions());
        letTimersRunOut();
        release(held);
        dismissTheError();
        assertNoProgressShowing();
        SwipeRefreshLayout swipe = conditions.getView().findViewById(R.id.swipe_container);
        failNext("GetDiagnosisInfo", fault());
        pull(swipe);
        dismissTheError();
        assertFalse(swipe.isRefreshing());
        // Diagnoses are held while complaints succeed, so the pull still brings new complaint rows
        // before the timeout error, and the spinner must stop.
        held = holdReplies("GetDiagnosisInfo");
        pullAndWaitForNewRows(swipe, list(conditions, R.id.listComplaints));
        letTimersRunOut();
        release(held);
        dismissTheError();
        assertFalse(swipe.isRefreshing());
        ListView diagnoses = list(conditions, R.id.listDiagnosis);
        pullAndWaitForNewRows(swipe, diagnoses);
        // A fully successful pull leaves no alert showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        failNext("GetComplaintsInfo", fault());
        pull(swipe);
        dismissTheError();
        failNext("GetDiagnosesDetail", fault());
        tapRow(diagnoses, 0);
        next(MedicalConditionsDetails.class);
        dismissTheError();
        // With an expired session key, a pull still brings new diagnosis rows, while the
        // complaints list ends with no rows at all.
        logIn("SK-EXPIRED", "100001", "en");
        pullAndWaitForNewRows(swipe, diagnoses);
        assertEquals(0, list(conditions, R.id.listComplaints).getAdapter().getCount());
        assertAnOfflinePullStopsTheSpinner(swipe);
    }

    @Test
    public void noComplaintsStillLoadsTheDiagnosesInArabic() {
        logIn("SK-SARA-0002", "100002", "ar");
        MedicalConditions conditions = showPage(new MedicalConditions());
        // Without complaints, the diagnoses still load; the complaints list shows a single blank
        // row rather than nothing.
        assertEquals(asList("فقر الدم بسبب نقص الحديد | 18/06/2025"), rows(list(conditions, R.id.listDiagnosis)));
        assertEquals(asList(""), rows(list(conditions, R.id.listComplaints)));
    }

    @Test
    public void surgicalProceduresOpenTheCaseDetails() {
        logIn("SK-AHMED-0001", "100001", "en");
        ListView cases = list(showPage(new SurgicalProcedure()), R.id.listsurgicalProcedures);
        assertEquals(asList("Knee Arthroscopy | 14/11/2024", "Laparoscopic Appendectomy | 20/06/2023"), rows(cases));
        tapRow(cases, 1);
        // Case details come in this fixed order of rows.
        assertEquals(asList("Procedure | Laparoscopic Appendectomy", "Date | 20/06/2023", "Surgeon | Dr. Khalid Alotaibi",
                "Anesthesia | General", "Operating Room | OR 3", "Notes | No complications."),
                rows(next(SurgicalProcedureDetails.class).findViewById(R.id.listprocedures)));
        assertNotLogged("Knee Arthroscopy");
        assertNotLogged("Dr. Khalid Alotaibi");
    }

    @Test
    public void surgicalProceduresShowEachFailureAndRecover() throws ReflectiveOperationException {
        logIn("SK-AHMED-0001", "100001", "en");
        // The page's first load times out; a pull afterwards must fill the list with both cases.
        SurgicalProcedure page = showPageThatTimesOut(new SurgicalProcedure());
        ListView cases = list(page, R.id.listsurgicalProcedures);
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipe_container);
        pullAndWaitForNewRows(swipe, cases);
        assertEquals(2, cases.getAdapter().getCount());
        CountDownLatch held = holdReplies("GetSurgicalProceduresDetial");
        tapRow(cases, 1);
        next(SurgicalProcedureDetails.class);
        letTimersRunOut();
        release(held);
        dismissTheError();
        assertNoProgressShowing();
        failNext("GetSurgicalProceduresDetial", fault());
        tapRow(cases, 1);
        next(SurgicalProcedureDetails.class);
        dismissTheError();
        failNext("GetPatientData", fault());
        pull(swipe);
        dismissTheError();
        assertAnOfflinePullStopsTheSpinner(swipe);
    }

    @Test
    public void healthMaintenanceListsItemsWithTheirDueDates() {
        // This patient has a health maintenance item; the row's value spans two lines,
        // recommendation first and due date second.
        logIn("SK-OMAR-0003", "100003", "en");
        assertEquals(asList("Dental Check-up | Recommended: Every 6 months\nDate: 20/01/2027"),
                rows(list(showPage(new HealthMaintenance()), R.id.listhealthMaintenance)));
        // The item's name must not be logged.
        assertNotLogged("Dental Check-up");
    }

    @Test
    public void healthMaintenanceShowsEachFailure() throws ReflectiveOperationException {
        logIn("SK-OMAR-0003", "100003", "en");
        HealthMaintenance page = showPageThatTimesOut(new HealthMaintenance());
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipe_container);
        failNext("GetPatientData", fault());
        pull(swipe);
        dismissTheError();
        assertAnOfflinePullStopsTheSpinner(swipe);
    }

    @Test
    public void immunizationsOpenTheirDetails() {
        logIn("SK-AHMED-0001", "100001", "en");
        ListView shots = list(showPage(new Immunization()), R.id.listOtherImmunizations);
        // The third immunization row is the one tapped below.
        assertEquals("Tetanus (Td) | 02/03/2021", rows(shots).get(2));
        tapRow(shots, 2);
        assertEquals(asList("Description | Booster dose every 10 years", "Date | 02/03/2021"),
                rows(next(ImmunizationDetails.class).findViewById(R.id.listImmunizationsDetails)));
        assertNotLogged("Tetanus");
    }

    @Test
    public void immunizationsShowAFaultAndStopAnOfflinePull() throws ReflectiveOperationException {
        logIn("SK-AHMED-0001", "100001", "en");
        failNext("getOtherImmunization", fault());
        Immunization page = showPage(new Immunization());
        dismissTheError();
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipe_container);
        assertAnOfflinePullStopsTheSpinner(swipe);
    }

    @Test
    public void noImmunizationsShowsABlankRowThatOpensNothing() {
        logIn("SK-SARA-0002", "100002", "en");
        ListView shots = list(showPage(new Immunization()), R.id.listOtherImmunizations);
        // No immunizations gives one blank row, and tapping it starts no activity.
        assertEquals(asList(""), rows(shots));
        tapRow(shots, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

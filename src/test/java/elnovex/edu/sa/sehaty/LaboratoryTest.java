/*
 * Drives the laboratory screens under Robolectric, using the shared AppTest helpers for the
 * logged-in session and for a scripted service whose operations can be failed or held by name.
 * Each test logs in first and then either opens the lab page or starts a details activity directly
 * by intent. It then taps rows and menu items and checks the next activity, the rows it lists, the
 * URL it opens and the alerts it raises. Results lead from a date to a group, then to one test,
 * then to that test's history and chart; future dates lead to their order, with instructions for
 * each test.
 */
package elnovex.edu.sa.sehaty;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;

/** Laboratory tests: result dates down to one test's history and chart, future tests, documents. */
public class LaboratoryTest extends AppTest {

    @Test
    public void showsDatesAndOpensTheResultsFormAndTheCovidPage() {
        // The session key, record number and language given here are reused below: the record
        // number reappears in the document path that is checked.
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en");
        Fragment lab = openCategory(main, "Laboratory Tests");
        // Result dates are listed newest first, in weekday day month year form.
        assertEquals(asList("Mon 12 Jan 2026", "Wed 03 Sep 2025", "Thu 20 Feb 2025"), rows(list(lab, R.id.listabResults)));
        // Future dates are computed from today, 14 and 60 days ahead, so the expected rows follow
        // the clock but keep their ascending order.
        assertEquals(asList(inDays(14, "EEE dd MMM yyyy"), inDays(60, "EEE dd MMM yyyy")), rows(list(lab, R.id.listfutureTests)));
        assertEquals(asList("Latest Lab Results Form"), toolbarMenu(main, "Latest Lab Results Form"));
        tapMenu(main, "Latest Lab Results Form");
        // The form opens in the browser with the record number and a document number in its path,
        // and that path must stay out of the log.
        assertEquals("https://patientportal.example/documents/100001/8", openInBrowser());
        assertNotLogged("/documents/100001/8");

        // The first PCR row opens the generic feedback web page activity, titled for the latest
        // PCR result.
        tapRow(list(lab, R.id.listPcrTests), 0);
        feedback page = next(feedback.class);
        assertEquals("Latest PCR Test Result", page.getTitle());
        assertEquals("https://patientportal.example/WebViews/CovidResultWebView.aspx?",
                shadowOf((WebView) page.findViewById(R.id.feedbackPage)).getLastLoadedUrl());
    }

    @Test
    public void resultsGoFromDateToGroupToTestHistoryAndItsChart() {
        logIn("SK-AHMED-0001", "100001", "en");
        // The fragment is shown directly here, rather than reached through the category menu as in
        // the first test.
        LaboratoryTests lab = showPage(new LaboratoryTests());
        ListView dates = list(lab, R.id.listabResults);
        tapRow(dates, 0);
        ListView groups = next(LabResultDetails.class).findViewById(R.id.list_lab_details);
        assertEquals(asList("Complete Blood Count", "Basic Metabolic Panel"), rows(groups));
        // Row 1 is the second group; in its list, each test row joins name, value with unit, and
        // normal range with bars.
        tapRow(groups, 1);
        ListView tests = next(LabResultDetails2.class).findViewById(R.id.list_lab_details2);
        assertEquals("Potassium | 5.4 mmol/L | Normal Range : 3.5-5.0 - mmol/L", rows(tests).get(1));
        tapRow(tests, 1);
        // The controller is kept, not only the activity, because chartAfterTurning takes the
        // controller.
        ActivityController<LabResultDetails3> history = nextController(LabResultDetails3.class);
        // History lists every result for that test newest first, as date @ time | value, including
        // the older visit.
        assertEquals(asList("12/01/2026 @ 08:30 | 5.4", "03/09/2025 @ 10:05 | 4.6"),
                rows(history.get().findViewById(R.id.list_lab_details3)));
        // The chart URL joins the service base URL with the record number and test id 88005; that
        // id shows in none of the asserted rows.
        assertEquals(service.url() + "Charts/LabChart.aspx?MRN=100001&ID=88005", chartAfterTurning(history));
        assertNotLogged("Potassium");
    }

    @Test
    public void theLabPageShowsEachFailureAndRecovers() throws ReflectiveOperationException {
        logIn("SK-AHMED-0001", "100001", "en");
        // The first load is made to time out; the first pull must then still bring rows and leave
        // no alert showing.
        LaboratoryTests lab = showPageThatTimesOut(new LaboratoryTests());
        SwipeRefreshLayout swipe = lab.getView().findViewById(R.id.swipe_container);
        pullAndWaitForNewRows(swipe, list(lab, R.id.listabResults));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Each fault is set just before the action that uses that operation, so the pull and the
        // menu click each raise their own error.
        failNext("GetPatientData", fault());
        pull(swipe);
        dismissTheError();
        failNext("GenerateDG", fault());
        shadowOf(lab.getActivity()).clickMenuItem(0);
        dismissTheError();
        CountDownLatch dates = new CountDownLatch(1);
        // This handler blocks until the latch is released and then throws anyway, so the call with
        // argument "30" first times out and then fails late.
        service.patientData("30", c -> {
            try {
                dates.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            throw fault();
        });
        // The future test list must still fill while that handler is blocked.
        pullAndWaitForNewRows(swipe, list(lab, R.id.listfutureTests));
        // Timers run out before the latch is released, so the timeout is handled first and the
        // late fault arrives after it.
        letTimersRunOut();
        release(dates);
        dismissTheError();
        assertFalse(swipe.isRefreshing());
        pull(swipe);
        dismissTheError();
        assertAnOfflinePullStopsTheSpinner(swipe);
    }

    @Test
    public void resultScreensShowEachFailure() {
        logIn("SK-AHMED-0001", "100001", "en");
        // The generic error text is read once, for the last alert check.
        String error = app.getString(R.string.error_excption);
        ListView dates = list(showPage(new LaboratoryTests()), R.id.listabResults);
        tapRow(dates, 0);
        // The same pattern repeats at each level: hold the reply, open the screen, let timers run
        // out, release, then dismiss; next set a fault, reopen and dismiss; finally open normally
        // to reach the next level.
        CountDownLatch held = holdReplies("GetPatientData");
        next(LabResultDetails.class);
        letTimersRunOut();
        release(held);
        dismissTheError();
        assertNoProgressShowing();
        failNext("GetPatientData", fault());
        tapRow(dates, 0);
        next(LabResultDetails.class);
        dismissTheError();
        tapRow(dates, 0);
        ListView groups = next(LabResultDetails.class).findViewById(R.id.list_lab_details);
        tapRow(groups, 1);
        held = holdReplies("GetLabTestDetial");
        next(LabResultDetails2.class);
        letTimersRunOut();
        release(held);
        dismissTheError();
        failNext("GetLabTestDetial", fault());
        tapRow(groups, 1);
        next(LabResultDetails2.class);
        dismissTheError();
        tapRow(groups, 1);
        ListView tests = next(LabResultDetails2.class).findViewById(R.id.list_lab_details2);
        tapRow(tests, 1);
        held = holdReplies("GetLabTestMoreDetial");
        ListView history = next(LabResultDetails3.class).findViewById(R.id.list_lab_details3);
        letTimersRunOut();
        release(held);
        dismissTheError();
        // The history list must end with an adapter set even though its load timed out.
        assertNotNull(history.getAdapter());
        failNext("GetLabTestMoreDetial", fault());
        tapRow(tests, 1);
        next(LabResultDetails3.class);
        // The last fault is checked by the alert's text instead of being dismissed.
        alert(error);
    }

    @Test
    public void historyOpenedFromAnOlderDateStopsAtThatDate() {
        logIn("SK-AHMED-0001", "100001", "en");
        // The group screen is started directly with the older date and group id, the extras the
        // date screen would pass.
        Intent group = new Intent(app, LabResultDetails2.class).putExtra("date", "03/09/2025").putExtra("id", "5502")
                .putExtra("labDateFormated", "Wed 03 Sep 2025").putExtra("groupName", "Basic Metabolic Panel");
        ListView tests = Robolectric.buildActivity(LabResultDetails2.class, group).setup().get()
                .findViewById(R.id.list_lab_details2);
        tapRow(tests, 1);
        ListView history = next(LabResultDetails3.class).findViewById(R.id.list_lab_details3);
        // Only the older entry is listed; the newer result seen in the earlier test is left out.
        assertEquals(asList("03/09/2025 @ 10:05 | 4.6"), rows(history));
    }

    @Test
    public void futureTestsShowTheirInstructionsAndTheOrderForm() {
        logIn("SK-AHMED-0001", "100001", "en");
        LaboratoryTests lab = showPage(new LaboratoryTests());
        ListView dates = list(lab, R.id.listfutureTests);
        // Row 0 is the date 14 days ahead.
        tapRow(dates, 0);
        FutureLabDetails order = next(FutureLabDetails.class);
        ListView tests = order.findViewById(R.id.list_futurelab_details);
        assertEquals(asList("Fasting Blood Glucose", "Thyroid Function"), rows(tests));
        tapRow(tests, 0);
        assertEquals("Fast for 8 hours before the test. Water is allowed.", message(alert()));
        tapMenu(order, "Latest Lab Results Form");
        // The order form path ends with that future date in day-month-year form, and it is served
        // from a different host than the results form.
        assertEquals("https://portal.clinic.example/documents/100001/9/" + inDays(14, "dd-MM-yyyy"),
                openInBrowser());
        assertNotLogged("SK-AHMED-0001");
    }

    @Test
    public void anOrderShowsEachFailure() {
        logIn("SK-AHMED-0001", "100001", "en");
        String error = app.getString(R.string.error_excption);
        // Only the date extra is given here; the formatted date is left out.
        Intent date = new Intent(app, FutureLabDetails.class).putExtra("labDate", "01/01/2020");
        CountDownLatch held = holdReplies("GetLabTestOrderDetial");
        Robolectric.buildActivity(FutureLabDetails.class, date).setup();
        // Timers run out while the reply is held, giving one error, and the released late reply
        // then gives a second one, so both are dismissed in turn.
        letTimersRunOut();
        dismissTheError();
        release(held);
        dismissTheError();
        failNext("GetLabTestOrderDetial", fault());
        // Both the order details call and document generation fail on this setup; one error is
        // dismissed and the remaining alert must still carry the generic text.
        failNext("GenerateDG", fault());
        Robolectric.buildActivity(FutureLabDetails.class, date).setup();
        dismissTheError();
        alert(error);
    }

    @Test
    public void aFutureDateWithoutTestsShowsABlankRowThatOpensNothing() {
        logIn("SK-AHMED-0001", "100001", "en");
        Intent date = new Intent(app, FutureLabDetails.class).putExtra("labDate", "01/01/2020")
                .putExtra("labDateFormated", "Wed 01 Jan 2020");
        ListView tests = Robolectric.buildActivity(FutureLabDetails.class, date).setup().get()
                .findViewById(R.id.list_futurelab_details);
        // A date with no tests still lists one empty row.
        assertEquals(asList(""), rows(tests));
        tapRow(tests, 0);
        // Tapping it raises no alert at all; no earlier alert was raised in this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anUnknownSessionShowsTheErrorAlert() throws ReflectiveOperationException {
        // An unknown session makes the first load fail, so that error is dismissed before the
        // pull.
        logIn("SK-EXPIRED", "100001", "en");
        LaboratoryTests lab = showPage(new LaboratoryTests());
        dismissTheError();
        SwipeRefreshLayout swipe = lab.getView().findViewById(R.id.swipe_container);
        pull(swipe);
        alert(app.getString(R.string.error_excption));
        assertFalse(swipe.isRefreshing());
    }
}

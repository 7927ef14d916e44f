/*
 * Opens each report category from the drawer, checks its list rows, then taps a row and reads the
 * text that OneTextActivity shows and the download link it offers. showsEachFailureAndRecovers
 * runs the same timeout, fault and offline sequence on any list page, given the page and its list
 * id. Download links are read through download() or openInBrowser(), and fault cases arm failNext
 * just before the call they target. Find a doctor is a WebView whose loaded URL carries the
 * patient's MRN, session key and locale.
 */
package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;

/** Documents, pathology and radiology reports, the financial record and find a doctor. */
public class ReportsTest extends AppTest {

    /**
     * The full text expected for the first document in the list.
     */
    private static final String AHMEDS_REPORT = "The patient is followed for hypertension. Blood pressure is controlled"
            + " on the current treatment. Review in three months.";

    /** Logs Ahmed in, opens the main screen and picks the drawer category, as the user does; returns its page. */
    private Fragment openCategory(String locale, String category) {
        // Adds a locale to AppTest's openCategory(MainActivity, String) and always uses the same
        // login.
        return openCategory(openMainScreen("SK-AHMED-0001", "100001", locale), category);
    }

    /** Taps the row and checks the report text that OneTextActivity shows. */
    private OneTextActivity report(ListView list, int row, String text) {
        tapRow(list, row);
        OneTextActivity one = next(OneTextActivity.class);
        TextView full = one.findViewById(R.id.full_text);
        // The text comes in after a load, so the check waits until it is not empty.
        waitFor(() -> full.getText().length() > 0);
        assertEquals(text, full.getText().toString());
        return one;
    }

    /**
     * Shows the list page with its first load timed out, then pulls it as the user does: a load, a faulted one and one
     * while offline. Each failure shows the error, and none leaves the progress box or the spinner up.
     */
    private void showsEachFailureAndRecovers(Fragment newPage, int listId) throws ReflectiveOperationException {
        logIn("SK-AHMED-0001", "100001", "en");
        Fragment page = showPageThatTimesOut(newPage);
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipe_container);
        // The pull after the timeout must bring new rows into the list with the given id.
        pullAndWaitForNewRows(swipe, list(page, listId));
        failNext("GetPatientData", fault());
        pull(swipe);
        dismissTheError();
        assertAnOfflinePullStopsTheSpinner(swipe);
    }

    @Test
    public void documentsOpenTheReportTextAndItsDownload() {
        ListView documents = list(openCategory("en", "Documents & Reports"), R.id.listdocuments);
        assertEquals(Arrays.asList("Medical Report | 01/12/2024", "Sick Leave Report | 15/10/2024"), rows(documents));
        OneTextActivity one = report(documents, 0, AHMEDS_REPORT);
        // The first document's download link; the second document's title must not reach the log.
        assertEquals("https://records.example/documents/100001/10/E-1001", download(one));
        assertNotLogged("Sick Leave Report");
    }

    @Test
    public void documentsShowEachFailureAndRecover() throws ReflectiveOperationException {
        showsEachFailureAndRecovers(new DocumentsReports(), R.id.listdocuments);
    }

    @Test
    public void aReportTextAndItsDownloadShowTheirFaults() {
        ListView documents = list(openCategory("en", "Documents & Reports"), R.id.listdocuments);
        // The rows must be present before a row can be tapped.
        rows(documents);
        failNext("GetReportContent", fault());
        tapRow(documents, 0);
        OneTextActivity one = next(OneTextActivity.class);
        dismissTheError();
        failNext("GenerateDG", fault());
        // The download is attempted only after the open-in-browser question is answered yes, and
        // the failing GenerateDG call then shows the error.
        shadowOf(one).clickMenuItem(R.id.download);
        answerYesToOpenInBrowser();
        alert(app.getString(R.string.error_excption));
    }

    @Test
    public void onlyADocumentWithAReportIdOffersTheSecondReport() {
        ListView documents = list(openCategory("en", "Documents & Reports"), R.id.listdocuments);
        rows(documents);
        OneTextActivity withId = report(documents, 0, AHMEDS_REPORT);
        // The menu is built by hand with RoboMenu so its item can be found by its title string and
        // selected.
        RoboMenu menu = new RoboMenu(withId);
        withId.onCreateOptionsMenu(menu);
        withId.onOptionsItemSelected(menu.findMenuItem(withId.getString(R.string.download_ar_menue)));
        // The second report item opens a download link of its own in the browser.
        assertEquals("https://records.example/documents/100001/100/E-1001", openInBrowser());
        OneTextActivity without = report(documents, 1,
                "Sick leave of three days from 15/10/2024 because of acute bronchitis.");
        menu = new RoboMenu(without);
        without.onCreateOptionsMenu(menu);
        // A document without a report id gets only one menu item.
        assertEquals(1, menu.size());
    }

    @Test
    public void pathologyReportOpensInArabic() {
        // In the Arabic locale the category is picked by its Arabic drawer title.
        ListView reports = list(openCategory("ar", "تقارير الأنسجة"), R.id.listMultiReports);
        assertEquals(Arrays.asList("خزعة جلدية | 20/11/2024"), rows(reports));
        OneTextActivity one = report(reports, 0, "خزعة جلدية: التهاب جلد مزمن. لا توجد خلايا خبيثة.");
        assertEquals("https://records.example/documents/100001/11/P-2001", download(one));
    }

    @Test
    public void pathologyReportsShowEachFailureAndRecover() throws ReflectiveOperationException {
        showsEachFailureAndRecovers(new PathologyReports(), R.id.listMultiReports);
    }

    @Test
    public void radiologyReportOpensWithItsDownload() {
        ListView reports = list(openCategory("en", "Radiology"), R.id.listMultiReports);
        assertEquals(Arrays.asList("Chest X-Ray | 15/01/2025", "Abdominal Ultrasound | 03/09/2024"), rows(reports));
        OneTextActivity one = report(reports, 1, "Abdominal ultrasound: mild fatty liver. Gallbladder and kidneys normal.");
        assertEquals("https://records.example/documents/100001/12/R-3002", download(one));
        assertNotLogged("Chest X-Ray");
    }

    @Test
    public void radiologyShowsEachFailureAndRecovers() throws ReflectiveOperationException {
        showsEachFailureAndRecovers(new Radiology(), R.id.listMultiReports);
    }

    @Test
    public void financialRecordListsThePaySlipMonths() {
        assertEquals(Arrays.asList("January 2025", "December 2024", "November 2024"),
                rows(list(openCategory("en", "Financial Record"), R.id.listMultiFinancialRecords)));
    }

    @Test
    public void findADoctorLoadsThePageForThePatient() {
        WebView page = openCategory("ar", "ابحث عن طبيب").getView().findViewById(R.id.detailspage);
        assertEquals("https://app.hospital.example/WebViews/FindADoctorWebView.aspx?mrn=100001&sessionKey=SK-AHMED-0001&locale=ar",
                shadowOf(page).getLastLoadedUrl());
        // The WebView must never allow mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        // Loading the page must record a Doctors entry in the log.
        waitFor(() -> logged("Doctors"));
    }
}

package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Hospital visits, a visit's details, and their documents. */
public class HospitalVisitsTest extends DrawerScreenTest {

    /** The options menu as the visits screen prepares it. */
    private RoboMenu menu() {
        RoboMenu menu = new RoboMenu(main);
        shown.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void hospitalVisitsListTheThreeKindsAndOfferTheirDocuments() {
        open("en", "Hospital Visits");
        assertEquals(Arrays.asList("Internal Medicine Clinic 3", "02/11/2024", "Dermatology Clinic", "18/11/2024"), rows(list(R.id.listoutVisits)));
        assertEquals(Arrays.asList("Ward 4B", "10/08/2024"), rows(list(R.id.listInpatientVisits)));
        assertEquals(Arrays.asList("Emergency Department", "03/03/2024"), rows(list(R.id.listemergencyVisits)));
        RoboMenu menu = menu();
        assertEquals(3, menu.size());
        shown.onOptionsItemSelected(menu.findMenuItem(main.getString(R.string.all_in_visits)));
        assertEquals("https://portal.example/documents/100001/14/All%20Hospital%20Visits", openInBrowser());
    }

    @Test
    public void aVisitShowsItsDetailsAndItsDocument() {
        open("en", "Hospital Visits");
        rows(list(R.id.listemergencyVisits));
        tap(list(R.id.listInpatientVisits), 0);
        HospitalVisitsDetails details = next(HospitalVisitsDetails.class);
        assertEquals(Arrays.asList("Visit Date", "10/08/2024", "Location", "Ward 4B", "Service", "General Surgery", "Doctor",
                "Dr. Saad Almutairi", "Diagnosis", "Appendicitis, appendectomy"), rows(details.findViewById(R.id.listhospitalvisitdetails)));
        assertTrue(texts(details).contains("Ward 4B"));
        assertEquals("https://portal.example/documents/100001/17/ENC-5001", download(details));
    }

    @Test
    public void aKindWithNoVisitsShowsThePlaceholderAndNoDocument() {
        synchronized (service) {
            service.data().getAsJsonObject("visits").getAsJsonObject("byMrn").getAsJsonArray("100001").remove(3);
        }
        open("en", "Hospital Visits");
        assertEquals(Arrays.asList(main.getString(R.string.empty_list)), rows(list(R.id.listemergencyVisits)));
        assertEquals(2, menu().size());
        assertNull(menu().findMenuItem(main.getString(R.string.all_ems_visits)));
        tap(list(R.id.listemergencyVisits), 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aRefreshAfterAFailedOneReportsNoError() throws Exception {
        open("en", "Hospital Visits");
        ListView emergency = list(R.id.listemergencyVisits);
        rows(emergency);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener)
                listener.get(shown.getView().findViewById(R.id.swipe_container));
        for (String url : new String[] {"http://127.0.0.1:1/", service.url()}) {
            pointAt(url);
            Object before = emergency.getAdapter();
            refresh.onRefresh();
            waitFor(() -> emergency.getAdapter() != before);
            assertEquals(1, errorAlerts());
        }
    }

    @Test
    public void aDownloadAfterAFailedOneOpensTheDocument() {
        open("en", "Hospital Visits");
        rows(list(R.id.listemergencyVisits));
        tap(list(R.id.listoutVisits), 1);
        HospitalVisitsDetails details = next(HospitalVisitsDetails.class);
        rows(details.findViewById(R.id.listhospitalvisitdetails));
        pointAt("http://127.0.0.1:1/");
        shadowOf(details).clickMenuItem(R.id.download);
        yes();
        waitFor(() -> errorAlerts() == 1);
        pointAt(service.url());
        assertEquals("https://portal.example/documents/100001/18/ENC-4002", download(details));
    }
}

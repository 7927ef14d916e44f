package elnovex.edu.sa.sehaty;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import standin.ServiceStandIn;

/** Branches and error paths under the appointment jobs. */
public class AppointmentErrorsTest extends AppTest {

    /** Waits for the error, checks that no progress box or title bar spinner is left up and closes the error, as the user does. */
    private void failsAndClosesItsProgress(Activity screen) {
        // The error dialog is fetched before the background work is awaited, so the progress
        // checks run only once the failure has been reported.
        AlertDialog error = alert(app.getString(R.string.error_excption));
        waitForBackgroundWork();
        assertNoProgressShowing();
        // The title bar spinner carries a framework id that is not in R, so it is looked up by
        // name. A screen without one counts as not turning.
        View spinner = screen.findViewById(screen.getResources().getIdentifier("progress_circular", "id", "android"));
        assertFalse("the title bar spinner still turns", spinner != null && spinner.getVisibility() == View.VISIBLE);
        error.dismiss();
    }

    @Test
    public void aTimedOutOrFaultedLoadShowsTheErrorAndAPullRecovers() throws ReflectiveOperationException {
        logIn("SK-AHMED-0001", "100001", "en");
        CountDownLatch held = holdReplies("GetPatientData");
        Appointments page = showPage(new Appointments());
        // The timers expire while the GetPatientData reply is still held. Releasing it afterwards
        // makes sure a late reply does not hide the error.
        letTimersRunOut();
        release(held);
        failsAndClosesItsProgress(page.getActivity());
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipe_container);
        // Each loading operation is then failed in turn, one pull per operation, and every pull
        // must still end in the error.
        for (String op : new String[] {"GetPatientData", "GetCovidVaccineOptions"}) {
            failNext(op, fault());
            pull(swipe);
            failsAndClosesItsProgress(page.getActivity());
        }
        // A last pull with nothing failing must refill the upcoming list, which shows the page
        // recovers.
        pullAndWaitForNewRows(swipe, list(page, R.id.listdUpcomingAppointments));
    }

    @Test
    public void actionFailuresShowTheErrorAndFreeTheScreen() {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en", "Appointments");
        ListView upcoming = main.findViewById(R.id.listdUpcomingAppointments);
        failNext("GetOptions", fault());
        tapRow(upcoming, 0);
        failsAndClosesItsProgress(main);
        failNext("GenerateDG", fault());
        tapRowAction(main, upcoming, 0, "Appointment Slip");
        failsAndClosesItsProgress(main);
        // A failed network, a fault, then a reply without a message.
        for (ServiceStandIn.Handler failure : Arrays.<ServiceStandIn.Handler>asList(c -> {
            throw networkError();
        }, c -> {
            throw fault();
        }, c -> "")) {
            for (String op : new String[] {"Cancel", "CancelVaccineAppointment", "AddEscort"}) {
                // The same failure is set for all three operations, so every action in one pass
                // meets the same kind of failure.
                service.op(op, failure);
            }
            tapRowAction(main, upcoming, 0, "Cancel the Appointment");
            // Cancelling first asks for a reason. Confirming it with the field left empty still
            // reaches the service and its failure.
            press(alert(main.getString(R.string.cancellation_reason_label)), BUTTON_POSITIVE);
            failsAndClosesItsProgress(main);
            tapRowAction(main, upcoming, 1, "Cancel Vaccine Appointment");
            failsAndClosesItsProgress(main);
            tapRowAction(main, upcoming, 0, "Request Escort Permit");
            AlertDialog form = form(R.id.EditText_name);
            // The same digits go into all three fields so the escort form passes its
            // required-field check and the request is sent.
            for (int id : new int[] {R.id.EditText_name, R.id.EditText_ssn, R.id.EditText_mobile}) {
                ((EditText) form.findViewById(id)).setText("1055443322");
            }
            press(form, BUTTON_POSITIVE);
            failsAndClosesItsProgress(main);
        }
    }

    @Test
    public void failedOrFaultedInstructionsShowTheErrorAndCloseTheProgress() {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en", "Appointments");
        ListView upcoming = main.findViewById(R.id.listdUpcomingAppointments);
        for (RuntimeException error : new RuntimeException[] {networkError(), fault()}) {
            failNext("GetInstructions", error);
            tapRowAction(main, upcoming, 0, "Instructions");
            // The Instructions action opens a OneTextActivity, so the error and the progress are
            // checked on that new screen.
            failsAndClosesItsProgress(next(OneTextActivity.class));
        }
    }

    @Test
    public void noAppointmentsShowOneBlankRowThatOpensNoMenu() {
        synchronized (service) {
            service.data().getAsJsonObject("appointments").getAsJsonObject("byMrn").add("100003", new JsonArray());
        }
        MainActivity main = openMainScreen("SK-OMAR-0003", "100003", "en", "Appointments");
        ListView upcoming = main.findViewById(R.id.listdUpcomingAppointments);
        assertEquals(Arrays.asList(""), rows(upcoming));
        tapRow(upcoming, 0);
        // Draining the main looper lets any menu the tap would open appear before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).isOverflowMenuShowing());
    }

    @Test
    public void aFailedDownloadDoesNotFailTheNext() {
        logIn("SK-AHMED-0001", "100001", "en");
        OneTextActivity report = Robolectric.buildActivity(OneTextActivity.class, new Intent(app, OneTextActivity.class)
                .putExtra("eventType", "Medical Report").putExtra("documentType", "10")
                .putExtra("eventID", "E-1").putExtra("reportID", "anyType{}")).setup().get();
        // The live address is kept so the second pass can point back at it.
        String live = service.url();
        // The report's own calls must be over before the service goes away.
        waitForBackgroundWork();
        for (String url : new String[] {"http://127.0.0.1:1/", live}) {
            pointAt(url);
            Toolbar toolbar = report.findViewById(R.id.toolbar);
            // The download item is added to the toolbar menu later, so the test waits for it and
            // then triggers it as a tap would.
            waitFor(() -> toolbar.getMenu().findItem(R.id.download) != null);
            ((MenuBuilder) toolbar.getMenu()).performIdentifierAction(R.id.download, 0);
            answerYesToOpenInBrowser();
            // The comparison is by reference. It holds only for the live pass, because the array
            // stores the same reference that url() returned, so only the unreachable pass expects
            // the error.
            if (url != live) {
                alert(report.getString(R.string.error_excption));
            }
        }
        // The intent checked last comes from the live pass. Its document address shows the
        // download works again after the failed one.
        assertEquals("https://records.example/documents/100001/10/E-1", startedIntent().getDataString());
    }
}

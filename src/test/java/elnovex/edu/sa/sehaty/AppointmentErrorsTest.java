package elnovex.edu.sa.sehaty;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.Call;

/** Branches and error paths under the appointment jobs. */
public class AppointmentErrorsTest extends AppointmentTest {

    private void failsAndClosesItsProgress(String op) {
        dialog(main.getString(R.string.error_excption));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(op + " left its progress up", d instanceof ProgressDialog && d.isShowing());
        }
    }

    @Test
    public void cancelVaccineAndEscortFailuresCloseTheirProgress() {
        for (String op : new String[] {"Cancel", "CancelVaccineAppointment", "AddEscort"}) {
            service.op(op, c -> {
                throw new Call.HttpError(503, "Service unavailable");
            });
        }
        openAppointments("SK-AHMED-0001", "100001", "en");
        act(0, "Cancel the Appointment");
        click(dialog(main.getString(R.string.cancellation_reason_label)), BUTTON_POSITIVE);
        failsAndClosesItsProgress("Cancel");
        act(1, "Cancel Vaccine Appointment");
        failsAndClosesItsProgress("CancelVaccineAppointment");
        act(0, "Request Escort Permit");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.EditText_name) != null);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        for (int id : new int[] {R.id.EditText_name, R.id.EditText_ssn, R.id.EditText_mobile}) {
            ((EditText) form.findViewById(id)).setText("1055443322");
        }
        click(form, BUTTON_POSITIVE);
        failsAndClosesItsProgress("AddEscort");
    }

    @Test
    public void noAppointmentsShowOneBlankRowThatOpensNoMenu() {
        synchronized (service) {
            service.data().getAsJsonObject("appointments").getAsJsonObject("byMrn").add("100003", new JsonArray());
        }
        openAppointments("SK-OMAR-0003", "100003", "en");
        assertEquals(Arrays.asList(""), rows(list()));
        list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
        waitFor(() -> true);
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).isOverflowMenuShowing());
    }

    @Test
    public void aFailedDownloadDoesNotFailTheNext() {
        logIn("SK-AHMED-0001", "100001", "en");
        OneTextActivity report = Robolectric.buildActivity(OneTextActivity.class, new Intent(app, OneTextActivity.class)
                .putExtra("eventType", "Medical Report").putExtra("documentType", "10")
                .putExtra("eventID", "E-1").putExtra("reportID", "anyType{}")).setup().get();
        String live = service.url();
        for (String url : new String[] {"http://127.0.0.1:1/", live}) {
            pointAt(url);
            Toolbar toolbar = report.findViewById(R.id.toolbar);
            waitFor(() -> toolbar.getMenu().findItem(R.id.download) != null);
            ((MenuBuilder) toolbar.getMenu()).performIdentifierAction(R.id.download, 0);
            click(dialog(report.getString(R.string.open_browser)), BUTTON_POSITIVE);
            if (url != live) {
                dialog(report.getString(R.string.error_excption));
            }
        }
        assertEquals("https://records.example/documents/100001/10/E-1", started().getDataString());
    }
}

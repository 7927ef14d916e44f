package elnovex.edu.sa.sehaty;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The upcoming appointments list and the actions of a tapped appointment. */
public class AppointmentsTest extends AppointmentTest {

    static String day(int fromToday) {
        return LocalDate.now().plusDays(fromToday).format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH));
    }

    @Test
    public void listsUpcomingAppointmentsAndRefreshes() throws Exception {
        openAppointments("SK-AHMED-0001", "100001", "en");
        assertEquals(Arrays.asList("Dr. Khalid Alotaibi | Clinic 3 - Building A\n" + day(3) + " @09:30",
                "Vaccination Team | Vaccination Centre - Building D\n" + day(5) + " @08:10",
                "Dr. Hind Alharbi | Heart Centre - Building C\n" + day(9) + " @08:30"), rows(list()));
        synchronized (service) {
            appointment("100001", "A-502").addProperty("time", "11:00");
        }
        refresh();
        assertEquals("Dr. Hind Alharbi | Heart Centre - Building C\n" + day(9) + " @11:00", rows(list()).get(2));
    }

    @Test
    public void instructionsShowTheClinicInstructions() {
        openAppointments("SK-AHMED-0001", "100001", "en");
        act(0, "Instructions");
        TextView text = next(OneTextActivity.class).findViewById(R.id.full_text);
        waitFor(() -> text.getText().length() > 0);
        assertEquals("Please arrive 15 minutes early and bring your ID card.", text.getText().toString());
    }

    @Test
    public void sendShowsTheReplyOfItsAddress() {
        openAppointments("SK-AHMED-0001", "100001", "en");
        act(0, "Send Reminder");
        dialog("A reminder of your appointment on " + day(3) + " at 09:30 was sent to 0501234567.");
        assertEquals(1, appointment("100001", "A-501").get("reminders").getAsInt());
    }

    @Test
    public void cancelTakesTheAppointmentOffTheList() {
        openAppointments("SK-AHMED-0001", "100001", "en");
        act(0, "Cancel the Appointment");
        AlertDialog ask = dialog(main.getString(R.string.cancellation_reason_label));
        ((EditText) shadowOf(ask).getView()).setText("Travelling");
        click(ask, BUTTON_POSITIVE);
        click(dialog("Your appointment on " + day(3) + " at 09:30 has been cancelled."), BUTTON_POSITIVE);
        waitFor(() -> rows(list()).size() == 2);
        assertTrue(rows(list()).get(0).startsWith("Vaccination Team"));
        JsonArray cancelled = service.data().getAsJsonObject("appointments").getAsJsonArray("cancelled");
        assertEquals("Travelling", cancelled.get(0).getAsJsonObject().get("reason").getAsString());
    }

    @Test
    public void vaccineOptionsOpenTheirPageAndAVaccineAppointmentCancels() {
        openAppointments("SK-AHMED-0001", "100001", "en");
        ListView covid = main.findViewById(R.id.listCovid);
        waitFor(() -> covid.getAdapter() != null && covid.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Book a vaccine appointment"), texts(covid.getAdapter().getView(0, null, covid)));
        covid.performItemClick(covid.getAdapter().getView(0, null, covid), 0, 0);
        Intent page = started();
        assertEquals(feedback.class.getName(), page.getComponent().getClassName());
        assertEquals(service.url() + "vaccine?MRN=100001", page.getStringExtra("pageURL"));
        act(1, "Cancel Vaccine Appointment");
        click(dialog("Your appointment on " + day(5) + " at 08:10 has been cancelled."), BUTTON_POSITIVE);
        waitFor(() -> rows(list()).size() == 2);
        assertNull(appointment("100001", "A-503"));
    }

    @Test
    public void slipOpensTheDocumentAddress() throws Exception {
        openAppointments("SK-AHMED-0001", "100001", "en");
        act(0, "Appointment Slip");
        click(dialog(main.getString(R.string.open_browser)), BUTTON_POSITIVE);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://portal.hospital.example/documents/100001/19/A-501", view.getDataString());
        byte[] served = new URL(service.url() + view.getData().getPath().substring(1)).openStream().readAllBytes();
        assertEquals("Appointment slip - Ahmed Ali Alharbi - A-501", new String(served, StandardCharsets.UTF_8));
    }

    @Test
    public void escortNeedsEveryFieldAndIsAdded() {
        openAppointments("SK-AHMED-0001", "100001", "en");
        for (String id : new String[] {"", "1055443322"}) {
            act(0, "Request Escort Permit");
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.EditText_name) != null);
            AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) form.findViewById(R.id.EditText_name)).setText("Salem Alharbi");
            ((EditText) form.findViewById(R.id.EditText_ssn)).setText(id);
            ((EditText) form.findViewById(R.id.EditText_mobile)).setText("0551112233");
            click(form, BUTTON_POSITIVE);
            dialog(id.isEmpty() ? main.getString(R.string.required_field_err)
                    : "Salem Alharbi has been added as your escort for the appointment on " + day(3) + ".");
        }
        JsonArray escorts = appointment("100001", "A-501").getAsJsonArray("escorts");
        assertEquals(1, escorts.size());
        assertEquals("1055443322", escorts.get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void medicalCallAndLocationViewTheirAddresses() {
        openAppointments("SK-AHMED-0001", "100001", "en");
        List<String> expected = Arrays.asList(service.url() + "documents/100001/medical-file", "tel:0112345603", "geo:24.7136,46.6753");
        List<String> labels = Arrays.asList("Medical File", "Call Clinic", "Clinic location");
        for (int i = 0; i < labels.size(); i++) {
            act(0, labels.get(i));
            Intent view = started();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(expected.get(i), view.getDataString());
        }
    }
}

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

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The upcoming appointments list and the actions of a tapped appointment. */
public class AppointmentsTest extends AppTest {

    /**
     * Both fields stay null until openAppointments runs, so every test calls it first.
     */
    private MainActivity main;
    private ListView upcoming;

    /** The day this many days from today, as the appointments show it. */
    static String day(int fromToday) {
        return inDays(fromToday, "dd MMM yyyy");
    }

    /** Logs Ahmed in and opens Appointments as the drawer does; waits for the list. */
    private void openAppointments() {
        main = openMainScreen("SK-AHMED-0001", "100001", "en", "Appointments");
        upcoming = main.findViewById(R.id.listdUpcomingAppointments);
        // The rows are read only for the waiting this does. The result is thrown away.
        rows(upcoming);
    }

    /** Pulls to refresh and waits for the new list. */
    private void refresh() throws ReflectiveOperationException {
        pullAndWaitForNewRows(main.findViewById(R.id.swipe_container), upcoming);
    }

    @Test
    public void listsUpcomingAppointmentsAndRefreshes() throws Exception {
        openAppointments();
        // Each row reads as doctor or team, then clinic and building, then a line break, the day
        // and the time. Rows are ordered by day.
        assertEquals(Arrays.asList("Dr. Khalid Alotaibi | Clinic 3 - Building A\n" + day(3) + " @09:30",
                "Vaccination Team | Vaccination Centre - Building D\n" + day(5) + " @08:10",
                "Dr. Hind Alharbi | Heart Centre - Building C\n" + day(9) + " @08:30"), rows(upcoming));
        synchronized (service) {
            storedItem("A-502", "appointments", "byMrn", "100001").addProperty("time", "11:00");
        }
        refresh();
        assertEquals("Dr. Hind Alharbi | Heart Centre - Building C\n" + day(9) + " @11:00", rows(upcoming).get(2));
    }

    @Test
    public void instructionsShowTheClinicInstructions() {
        openAppointments();
        tapRowAction(main, upcoming, 0, "Instructions");
        TextView text = next(OneTextActivity.class).findViewById(R.id.full_text);
        // The instruction text arrives after the screen opens, so the test waits until it is
        // non-empty.
        waitFor(() -> text.getText().length() > 0);
        assertEquals("Please arrive 15 minutes early and bring your ID card.", text.getText().toString());
    }

    @Test
    public void sendShowsTheReplyOfItsAddress() {
        openAppointments();
        tapRowAction(main, upcoming, 0, "Send Reminder");
        alertHolding("A reminder of your appointment on " + day(3) + " at 09:30 was sent to 0501234567.");
        // The reply also counts one reminder on A-501, the first row.
        assertEquals(1, storedItem("A-501", "appointments", "byMrn", "100001").get("reminders").getAsInt());
        // The phone number shown to the user must not appear in the log.
        assertNotLogged("0501234567");
    }

    @Test
    public void cancelTakesTheAppointmentOffTheList() {
        openAppointments();
        tapRowAction(main, upcoming, 0, "Cancel the Appointment");
        AlertDialog ask = alert(main.getString(R.string.cancellation_reason_label));
        ((EditText) shadowOf(ask).getView()).setText("Travelling");
        press(ask, BUTTON_POSITIVE);
        press(alertHolding("Your appointment on " + day(3) + " at 09:30 has been cancelled."), BUTTON_POSITIVE);
        // The list drops from three rows to two and the vaccination row moves to the top, so the
        // cancelled row was A-501.
        waitFor(() -> rows(upcoming).size() == 2);
        assertTrue(rows(upcoming).get(0).startsWith("Vaccination Team"));
        JsonArray cancelled = service.data().getAsJsonObject("appointments").getAsJsonArray("cancelled");
        assertEquals("Travelling", cancelled.get(0).getAsJsonObject().get("reason").getAsString());
    }

    @Test
    public void vaccineOptionsOpenTheirPageAndAVaccineAppointmentCancels() {
        openAppointments();
        ListView covid = main.findViewById(R.id.listCovid);
        // The vaccine options list fills on its own schedule, so the test waits for its single
        // entry.
        waitFor(() -> covid.getAdapter() != null && covid.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Book a vaccine appointment"), texts(covid.getAdapter().getView(0, null, covid)));
        tapRow(covid, 0);
        Intent page = startedIntent();
        assertEquals(feedback.class.getName(), page.getComponent().getClassName());
        // The page address is the service root plus the vaccine path and the patient's MRN, so for
        // patient 100001 it ends in vaccine?MRN=100001.
        assertEquals(service.url() + "vaccine?MRN=100001", page.getStringExtra("pageURL"));
        tapRowAction(main, upcoming, 1, "Cancel Vaccine Appointment");
        press(alertHolding("Your appointment on " + day(5) + " at 08:10 has been cancelled."), BUTTON_POSITIVE);
        waitFor(() -> rows(upcoming).size() == 2);
        // Cancelling the vaccine row (row 1, five days ahead) removes A-503 from the stored data
        // entirely, unlike an ordinary cancel.
        assertNull(storedItem("A-503", "appointments", "byMrn", "100001"));
    }

    @Test
    public void slipOpensTheDocumentAddress() throws Exception {
        openAppointments();
        tapRowAction(main, upcoming, 0, "Appointment Slip");
        String document = openInBrowser();
        assertEquals("https://portal.hospital.example/documents/100001/19/A-501", document);
        byte[] served = new URL(service.url() + URI.create(document).getPath().substring(1)).openStream().readAllBytes();
        assertEquals("Appointment slip - Ahmed Ali Alharbi - A-501", new String(served, StandardCharsets.UTF_8));
    }

    @Test
    public void escortNeedsEveryFieldAndIsAdded() {
        openAppointments();
        // The first pass leaves the ID empty and must get the required-field error. The second
        // pass fills it and must succeed.
        for (String id : new String[] {"", "1055443322"}) {
            tapRowAction(main, upcoming, 0, "Request Escort Permit");
            AlertDialog form = form(R.id.EditText_name);
            ((EditText) form.findViewById(R.id.EditText_name)).setText("Salem Alharbi");
            ((EditText) form.findViewById(R.id.EditText_ssn)).setText(id);
            ((EditText) form.findViewById(R.id.EditText_mobile)).setText("0551112233");
            press(form, BUTTON_POSITIVE);
            alertHolding(id.isEmpty() ? main.getString(R.string.required_field_err)
                    : "Salem Alharbi has been added as your escort for the appointment on " + day(3) + ".");
        }
        JsonArray escorts = storedItem("A-501", "appointments", "byMrn", "100001").getAsJsonArray("escorts");
        // Exactly one escort is stored, so the failed pass sent nothing to the service.
        assertEquals(1, escorts.size());
        assertEquals("1055443322", escorts.get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void medicalCallAndLocationViewTheirAddresses() {
        openAppointments();
        List<String> expected = Arrays.asList(service.url() + "documents/100001/medical-file", "tel:0112345603", "geo:24.7136,46.6753");
        List<String> labels = Arrays.asList("Medical File", "Call Clinic", "Clinic location");
        for (int i = 0; i < labels.size(); i++) {
            tapRowAction(main, upcoming, 0, labels.get(i));
            Intent view = startedIntent();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(expected.get(i), view.getDataString());
        }
    }
}

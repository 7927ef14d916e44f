/*
 * Moves appointment A-501 to a free slot, either from the upcoming list's row action or from the
 * screen an appointment notification opens, and checks the confirmation, the moved list row and
 * the stored time. pickSlot taps a slot row and returns its AppointmentVO, whose date and period
 * build the expected question and reply texts. confirm waits until the postpone item exists and is
 * enabled, triggers it, and answers the question. shown() rebuilds the date and time text that
 * list rows display. Failures are staged with failNext, holdReplies and service.op before the call
 * they target.
 */
package elnovex.edu.sa.sehaty;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static elnovex.edu.sa.sehaty.AppointmentsTest.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import elnovex.edu.sa.sehaty.objects.AppointmentVO;

/** Rescheduling from the action menu (AppointmentsDetails) and from an appointment notification (ApptDetails). */
public class RescheduleTest extends AppTest {

    /** Waits for the free slots and picks the one in this row; returns it. */
    private static AppointmentVO pickSlot(AppointmentsDetails details, int row) {
        ListView slots = details.findViewById(R.id.list_app_details);
        tapRow(slots, row);
        return (AppointmentVO) slots.getAdapter().getItem(row);
    }

    /** Opens the reschedule screen of Ahmed's appointment A-501. */
    private AppointmentsDetails openDetails() {
        // prevAppointment is the place and day that the reschedule question quotes as the old
        // appointment.
        return Robolectric.buildActivity(AppointmentsDetails.class, new Intent(app, AppointmentsDetails.class)
                .putExtra("appointmentId", "A-501").putExtra("prevAppointment", "Clinic 3 - Building A\n" + day(3))).setup().get();
    }

    /** Taps the postpone item once it is on, checks that the question names the move and answers it. */
    private static void confirm(AppointmentsDetails details, String move) {
        Toolbar toolbar = details.findViewById(R.id.toolbar);
        waitFor(() -> toolbar.getMenu().findItem(R.id.postpone) != null && toolbar.getMenu().findItem(R.id.postpone).isEnabled());
        ((MenuBuilder) toolbar.getMenu()).performIdentifierAction(R.id.postpone, 0);
        AlertDialog question = alert();
        assertTrue(message(question), message(question).contains(move));
        // The negative button is the one that carries out the move: the tests see the move's reply
        // right after it.
        press(question, BUTTON_NEGATIVE);
    }

    private static String shown(AppointmentVO slot) {
        // The formatted date must parse as an ISO date and the period must be four digits, hours
        // then minutes; a period "0930" gives "@09:30".
        return LocalDate.parse(slot.getVisitEnglishGregorianDateTimeFormated()).format(DateTimeFormatter.ofPattern("dd MMM yyyy"))
                + " @" + slot.getPeriod().substring(0, 2) + ":" + slot.getPeriod().substring(2);
    }

    @Test
    public void rescheduleMovesTheAppointmentAndTheListShowsIt() throws Exception {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en", "Appointments");
        ListView upcoming = main.findViewById(R.id.listdUpcomingAppointments);
        tapRowAction(main, upcoming, 0, "Reschedule");
        AppointmentsDetails details = next(AppointmentsDetails.class);
        AppointmentVO slot = null;
        for (int row = 0; row < 2; row++) { // moved, then moved again to another slot
            slot = pickSlot(details, row);
            // On both passes the question still quotes the original place and day, followed by the
            // new slot's date and time.
            confirm(details, "Clinic 3 - Building A\n" + day(3) + " " + details.getString(R.string.to) + " " + slot.getVisitEnglishGregorianDateTime());
            // The reply spells the time with " at " where list rows use " @".
            alertHolding("Your appointment was moved to " + shown(slot).replace(" @", " at ") + ".").dismiss();
        }
        // A pull reloads the list, so it shows the slot chosen on the second pass.
        pullAndWaitForNewRows(main.findViewById(R.id.swipe_container), upcoming);
        assertTrue(rows(upcoming).contains("Dr. Khalid Alotaibi | Clinic 3 - Building A\n" + shown(slot)));
    }

    @Test
    public void aSlotTakenMeanwhileIsRefused() {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en", "Appointments");
        ListView upcoming = main.findViewById(R.id.listdUpcomingAppointments);
        tapRowAction(main, upcoming, 0, "Reschedule");
        AppointmentsDetails details = next(AppointmentsDetails.class);
        AppointmentVO slot = pickSlot(details, 0);
        // Books the picked slot's date and time under another MRN, so the slot is taken by the
        // time the move is confirmed; period "0930" is stored as "09:30".
        JsonObject other = new JsonObject();
        other.addProperty("id", "A-900");
        other.addProperty("clinic", "C10");
        other.addProperty("physician", "P7");
        other.addProperty("date", slot.getVisitEnglishGregorianDateTimeFormated());
        other.addProperty("time", slot.getPeriod().substring(0, 2) + ":" + slot.getPeriod().substring(2));
        synchronized (service) {
            stored("appointments", "byMrn", "100002").add(other);
        }
        confirm(details, slot.getVisitEnglishGregorianDateTime());
        alertHolding("This time is no longer available. Please choose another time.");
        // The refusal leaves A-501's stored time at 09:30.
        assertEquals("09:30", storedItem("A-501", "appointments", "byMrn", "100001").get("time").getAsString());
    }

    @Test
    public void aNotifiedAppointmentShowsItsFieldsAndReschedules() {
        logIn("SK-AHMED-0001", "100001", "en");
        Map<String, String> data = new HashMap<>();
        String[][] fields = {{"notificationtype", "POP"}, {"lang", "en"}, {"patientname", "Ahmed Ali Alharbi"}, {"mrn", "100001"},
                {"building", "Building A"}, {"visitdate", day(3) + " 09:30"}, {"facility", "Family Medicine"},
                {"visitplace", "Clinic 3 - Building A"}, {"specialty", "Family Medicine"}, {"appointmentId", "A-501"},
                {"pnnumber", "PN-1"}, {"title", "Appointment"}, {"body", "You have an appointment"}};
        for (String[] f : fields) {
            data.put(f[0], f[1]);
        }
        // The message is built through RemoteMessage.Builder with the fields as its data map.
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification's last saved intent is the one that opens ApptDetails.
        Intent[] opened = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntents();
        ApptDetails appt = Robolectric.buildActivity(ApptDetails.class, opened[opened.length - 1]).setup().get();
        ListView fieldsList = appt.findViewById(R.id.listApptsDetails);
        // Row 0 shows the patient name label and value, and row 3 the visit date.
        assertEquals(Arrays.asList("Patient name", "Ahmed Ali Alharbi"), texts(fieldsList.getAdapter().getView(0, null, fieldsList)));
        assertEquals(Arrays.asList("Visit date", day(3) + " 09:30"), texts(fieldsList.getAdapter().getView(3, null, fieldsList)));
        tapText(appt, appt.getString(R.string.reschedule_btn));
        AppointmentsDetails details = next(AppointmentsDetails.class);
        assertEquals("A-501", details.getIntent().getStringExtra("appointmentId"));
        AppointmentVO slot = pickSlot(details, 0);
        // Coming from a notification, the question begins with "Reschedule the appointment" and
        // quotes the visit place and visit date.
        confirm(details, "Reschedule the appointment Clinic 3 - Building A\n" + day(3) + " 09:30 "
                + details.getString(R.string.to) + " " + slot.getVisitEnglishGregorianDateTime());
    }

    @Test
    public void eachFailureOfTheSlotsOrTheMoveShowsTheError() {
        logIn("SK-AHMED-0001", "100001", "en");
        // holdReplies stalls the slots call so letTimersRunOut makes the screen time out; the late
        // reply released afterwards must leave the error and no progress box.
        CountDownLatch held = holdReplies("GetAppointmentAvaliableSlots");
        openDetails();
        letTimersRunOut();
        release(held);
        dismissTheError();
        assertNoProgressShowing();
        // A faulted slots load must show the error too.
        failNext("GetAppointmentAvaliableSlots", fault());
        openDetails();
        dismissTheError();
        AppointmentsDetails details = openDetails();
        AppointmentVO slot = pickSlot(details, 0);
        failNext("Reschedule", fault());
        confirm(details, slot.getVisitEnglishGregorianDateTime());
        dismissTheError();
        // The Reschedule handler is replaced with one that returns an empty string, and a reply
        // without a message must still show the generic error.
        service.op("Reschedule", c -> ""); // a reply without a message
        confirm(details, slot.getVisitEnglishGregorianDateTime());
        alert(app.getString(R.string.error_excption));
    }
}

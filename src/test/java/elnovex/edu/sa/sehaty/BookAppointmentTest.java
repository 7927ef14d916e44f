/*
 * Books an appointment end to end: clinic, physician, day and time are chosen through spinners and
 * the date picker, then the booking is confirmed and appears in the upcoming list. choose waits
 * for a spinner to fill before selecting, pick waits for the offered days before opening the
 * picker, and pickDay runs them in order because each list is loaded from the choice before it.
 * The first test also checks that a booked time is no longer offered and that a day with every
 * time taken hides Book. The second arms a failure at each of the five service calls in turn,
 * driving the screen only as far as that call.
 */
package elnovex.edu.sa.sehaty;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Booking from the main screen: clinic, physician, a day in the date picker, a time, then Book. */
public class BookAppointmentTest extends AppTest {

    /**
     * Waits until the adapter holds the wanted position, selects it, then waits for the selection
     * to take; selecting before the adapter is filled would index past its items.
     */
    private static void choose(Spinner spinner, int position) {
        waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > position);
        spinner.setSelection(position, false); // as a tap does (the one-argument form is shadowed to notify twice)
        waitFor(() -> spinner.getSelectedItemPosition() == position);
    }

    /** Opens booking from the main screen, picks Family Medicine, Dr. Khalid Alotaibi and the given (else the first) offered day. */
    private BookAppointment pickDay(MainActivity main, Calendar day) {
        main.findViewById(R.id.bookAppointemnt).performClick();
        BookAppointment book = next(BookAppointment.class);
        Spinner clinics = book.findViewById(R.id.spinnerClinic);
        choose(clinics, 1);
        // Position 2 of the clinic list is shown but reported disabled by the adapter, which is
        // why the test picks position 1.
        assertEquals("Dermatology", spinnerItems(clinics).get(2));
        assertFalse(((android.widget.BaseAdapter) clinics.getAdapter()).isEnabled(2));
        choose(book.findViewById(R.id.spinnerPhs), 1);
        pick(book, day);
        // The slot adapter appears only after times for the picked day have been loaded, which
        // marks the end of the whole chain.
        waitFor(() -> ((Spinner) book.findViewById(R.id.spinnerSlots)).getAdapter() != null);
        return book;
    }

    /** Once the offered days are in, picks the given (else the first) one in the date picker. */
    private static void pick(BookAppointment book, Calendar day) {
        // book.days holds the offered days; the picker is opened only after they exist so that its
        // selectable days are set.
        waitFor(() -> book.days != null && book.days.length > 0);
        book.findViewById(R.id.button_datepicker).performClick();
        // Idling the main looper lets the dialog fragment attach, so it can then be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) book.getFragmentManager().findFragmentByTag("DatePickerDialog");
        // Without a given day, the first selectable day in the picker is used.
        Calendar pick = day != null ? day : picker.getSelectableDays()[0];
        picker.onDayOfMonthSelected(pick.get(Calendar.YEAR), pick.get(Calendar.MONTH), pick.get(Calendar.DAY_OF_MONTH));
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
    }

    private static void tapBookOnceShown(BookAppointment book) {
        // Book is hidden until there is a time to book, so the tap waits for it to become visible.
        waitFor(() -> book.findViewById(R.id.bookAppt_button).getVisibility() == View.VISIBLE);
        book.findViewById(R.id.bookAppt_button).performClick();
    }

    @Test
    public void bookedAppointmentIsListedAndItsTimeNoLongerOffered() throws Exception {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en", "Appointments");
        ListView upcoming = main.findViewById(R.id.listdUpcomingAppointments);
        // Loads the upcoming list once before booking, so the later pull has earlier rows to
        // compare against.
        rows(upcoming);
        BookAppointment book = pickDay(main, null);
        Spinner slots = book.findViewById(R.id.spinnerSlots);
        Calendar day = book.days[0];
        String time = spinnerItems(slots).get(0);
        tapBookOnceShown(book);
        // The confirmation writes the day as dd MMM yyyy in English, so day 5 of June reads "05
        // Jun" followed by the year.
        String date = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(day.getTime());
        press(alertHolding("Your appointment is booked for " + date + " at " + time + "."), BUTTON_POSITIVE);
        assertTrue(book.isFinishing());
        pullAndWaitForNewRows(main.findViewById(R.id.swipe_container), upcoming);
        // The new row joins physician and location with " | ", then gives date, " @" and time on a
        // second line.
        assertTrue(rows(upcoming).contains("Dr. Khalid Alotaibi | Clinic 3 - Building A\n" + date + " @" + time));
        BookAppointment again = pickDay(main, day);
        Spinner times = again.findViewById(R.id.spinnerSlots);
        List<String> offered = spinnerItems(times);
        assertFalse(offered.contains(time));
        // Booking removes exactly that slot: the times now offered for the same day are the
        // earlier list without its first entry, in the same order.
        assertEquals(spinnerItems(slots).subList(1, spinnerItems(slots).size()), offered);
        // Another offered day, whose times others took meanwhile, leaves nothing to book.
        waitFor(() -> again.findViewById(R.id.bookAppt_button).getVisibility() == View.VISIBLE);
        // The second offered day; storing four appointments of another patient at each of that
        // physician's times leaves the service nothing to offer.
        Calendar taken = again.days[1];
        synchronized (service) {
            for (String at : new String[] {"09:00", "09:30", "10:00", "10:30"}) { // all of Dr. Khalid Alotaibi's
                JsonObject other = new JsonObject();
                // Each ID is built from its time without the colon, for example A-90900 for 09:00,
                // so the four records differ.
                other.addProperty("id", "A-9" + at.replace(":", ""));
                other.addProperty("clinic", "C10");
                other.addProperty("physician", "P7");
                other.addProperty("date", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(taken.getTime()));
                other.addProperty("time", at);
                stored("appointments", "byMrn", "100002").add(other);
            }
        }
        pick(again, taken);
        // With an empty slot list, the Book button is GONE, not merely disabled.
        waitFor(() -> times.getAdapter().getCount() == 0);
        assertEquals(View.GONE, again.findViewById(R.id.bookAppt_button).getVisibility());
    }

    @Test
    public void aFailureAtEachStepShowsTheErrorAndKeepsTheScreen() {
        logIn("SK-AHMED-0001", "100001", "en");
        String[] ops = {"GetAvaliableClinics", "GetClinicPhysicians", "GetAvailableDateSlots", "GetAvailableTimeSlots", "Book"};
        // failing runs from 0 to 5: values 0 to 4 fault the matching call and 5 makes Book reply
        // with an empty text; every step before that call is driven first. For example, failing =
        // 3 chooses clinic and physician and picks a day, so GetAvailableTimeSlots is the call
        // that faults.
        for (int failing = 0; failing <= ops.length; failing++) {
            if (failing < ops.length) {
                failNext(ops[failing], fault());
            } else {
                service.op("Book", c -> ""); // at last, a booking reply without a message
            }
            BookAppointment book = Robolectric.buildActivity(BookAppointment.class).setup().get();
            if (failing > 0) {
                choose(book.findViewById(R.id.spinnerClinic), 1);
            }
            if (failing > 1) {
                choose(book.findViewById(R.id.spinnerPhs), 1);
            }
            if (failing > 2) {
                pick(book, null);
            }
            if (failing > 3) {
                tapBookOnceShown(book);
            }
            // Every case, including the empty booking reply, must end in an error dialog, and the
            // screen must stay open after it is dismissed.
            dismissTheError();
            assertFalse(book.isFinishing());
        }
    }
}

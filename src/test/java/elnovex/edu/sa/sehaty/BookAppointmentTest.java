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

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Booking from the main screen: clinic, physician, a day in the date picker, a time, then Book. */
public class BookAppointmentTest extends AppTest {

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
        assertEquals("Dermatology", spinnerItems(clinics).get(2));
        assertFalse(((android.widget.BaseAdapter) clinics.getAdapter()).isEnabled(2));
        choose(book.findViewById(R.id.spinnerPhs), 1);
        waitFor(() -> book.days != null && book.days.length > 0);
        book.findViewById(R.id.button_datepicker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) book.getFragmentManager().findFragmentByTag("DatePickerDialog");
        Calendar pick = day != null ? day : picker.getSelectableDays()[0];
        picker.onDayOfMonthSelected(pick.get(Calendar.YEAR), pick.get(Calendar.MONTH), pick.get(Calendar.DAY_OF_MONTH));
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        waitFor(() -> ((Spinner) book.findViewById(R.id.spinnerSlots)).getAdapter() != null);
        return book;
    }

    @Test
    public void bookedAppointmentIsListedAndItsTimeNoLongerOffered() throws Exception {
        MainActivity main = openMainScreen("SK-AHMED-0001", "100001", "en", "Appointments");
        ListView upcoming = main.findViewById(R.id.listdUpcomingAppointments);
        rows(upcoming);
        BookAppointment book = pickDay(main, null);
        Spinner slots = book.findViewById(R.id.spinnerSlots);
        Calendar day = book.days[0];
        String time = spinnerItems(slots).get(0);
        waitFor(() -> book.findViewById(R.id.bookAppt_button).getVisibility() == View.VISIBLE);
        book.findViewById(R.id.bookAppt_button).performClick();
        String date = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(day.getTime());
        press(alertHolding("Your appointment is booked for " + date + " at " + time + "."), BUTTON_POSITIVE);
        assertTrue(book.isFinishing());
        pullAndWaitForNewRows(main.findViewById(R.id.swipe_container), upcoming);
        assertTrue(rows(upcoming).contains("Dr. Khalid Alotaibi | Clinic 3 - Building A\n" + date + " @" + time));
        List<String> offered = spinnerItems(pickDay(main, day).findViewById(R.id.spinnerSlots));
        assertFalse(offered.contains(time));
        assertEquals(spinnerItems(slots).subList(1, spinnerItems(slots).size()), offered);
    }
}

package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import standin.ServiceStandIn;

/** Allergies: details of a tapped allergy, and adding one from the current-allergies list. */
public class AllergyTest extends AppTest {

    private MainActivity main;
    private ListView allergies;

    private void openHealthProfile() {
        main = openMainScreen("SK-AHMED-0001", "100001", "en");
        allergies = main.findViewById(R.id.listMultiAllergies);
        // Waits for the first rows, so later taps and pulls meet a filled list.
        rows(allergies);
    }

    /** Opens the add screen from the allergies heading, chooses the allergy and taps the add button; returns the reply. */
    private String add(String allergy) {
        main.findViewById(R.id.currentAllergies).performClick();
        AddAllergy add = next(AddAllergy.class);
        Spinner spinner = add.findViewById(R.id.spinnerAllergies);
        // The spinner gets its adapter only when the allergy list reply arrives on another thread.
        waitFor(() -> spinner.getAdapter() != null);
        List<String> names = spinnerItems(spinner);
        assertEquals(Arrays.asList("Penicillin", "Peanuts", "Latex", "Aspirin", "Shellfish", "Dust Mites"), names);
        spinner.setSelection(names.indexOf(allergy));
        // Runs queued main-thread work so the selection takes effect before the add button is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        tapText(add, add.getString(R.string.add_allergy));
        return message(alert());
    }

    @Test
    public void aTappedAllergyShowsItsDetails() {
        openHealthProfile();
        tapRow(allergies, 0);
        AllergiesDetials details = next(AllergiesDetials.class);
        assertEquals("AL-1", details.getIntent().getStringExtra("allergieId"));
        assertEquals(Arrays.asList("Substance | Penicillin", "Category | Drug", "Reaction | Rash", "Severity | Moderate",
                "Updated | 01/02/2024", "Source | Clinic", "Comments | Appeared after a course of antibiotics."),
                rows(details.findViewById(R.id.listallergiesdetails)));
    }

    @Test
    public void anAddedAllergyIsThenAmongTheCurrentOnes() throws ReflectiveOperationException {
        String[] vocabulary = new String[1];
        ServiceStandIn.Handler[] usual = new ServiceStandIn.Handler[1];
        // Wraps the usual handler to capture the SourceVocabulary sent with the add; the
        // one-element arrays let the lambda reach the saved handler and hand back the value.
        usual[0] = service.op("NewAllergyEnteryFromPatient", c -> {
            vocabulary[0] = c.p("SourceVocabulary");
            return usual[0].reply(c);
        });
        openHealthProfile();
        assertEquals("The allergy has been added to your record.", add("Latex"));
        assertEquals("Multum Drug", vocabulary[0]);
        pull((SwipeRefreshLayout) main.findViewById(R.id.swipe_container));
        // The refresh answers on another thread, so the test polls until the new row is listed.
        waitFor(() -> rows(allergies).contains("Latex | Environment"));
    }

    @Test
    public void faultsOfTheDetailsTheListAndTheAddShowTheError() {
        String error = app.getString(R.string.error_excption);
        openHealthProfile();
        // Each failNext spoils only the next call of its operation, so the steps below fail one at
        // a time.
        failNext("GetAllergiesDetail", fault());
        tapRow(allergies, 0);
        next(AllergiesDetials.class);
        dismissTheError();
        failNext("GetAllergiesList", fault());
        main.findViewById(R.id.currentAllergies).performClick();
        AddAllergy add = next(AddAllergy.class);
        dismissTheError();
        failNext("NewAllergyEnteryFromPatient", fault());
        tapText(add, add.getString(R.string.add_allergy));
        alert(error);
        // The faulted add left the patient's two stored allergies unchanged.
        assertEquals(2, stored("allergies", "byMrn", "100001").size());
    }

    @Test
    public void anAllergyAlreadyRecordedIsNotAddedAgain() {
        openHealthProfile();
        assertEquals("This allergy is already in your record.", add("Peanuts"));
        // Peanuts was already recorded, so the count stays at two.
        assertEquals(2, stored("allergies", "byMrn", "100001").size());
    }
}

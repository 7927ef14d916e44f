package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Screens that the user opens from the main screen's drawer, and the questions and addresses they lead to. */
public abstract class DrawerScreenTest extends AppTest {

    MainActivity main;
    Fragment shown;

    /** Logs Ahmed in, opens the main screen and picks the drawer category, as the user does. */
    void open(String locale, String category) {
        logIn("SK-AHMED-0001", "100001", locale);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.ca_navigation_drawer);
        waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 0);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drops the start-up's permission request
        }
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItem(i).toString().contains(category + "=")) {
                tap(drawer, i);
            }
        }
        shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    ListView list(int id) {
        return shown.getView().findViewById(id);
    }

    /** Waits for the list to be filled and returns the texts of all its rows. */
    static List<String> rows(ListView list) {
        waitFor(() -> list.getAdapter() != null);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    static void tap(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Waits for the "open in browser?" question and answers Yes. */
    void yes() {
        String question = app.getString(R.string.open_browser);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && question.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Answers Yes and returns the address that the app then opens. */
    String openInBrowser() {
        yes();
        Intent[] view = new Intent[1];
        waitFor(() -> (view[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        return view[0].getDataString();
    }

    String download(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.download);
        return openInBrowser();
    }

    long errorAlerts() {
        String error = app.getString(R.string.error_excption);
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && error.equals(shadowOf((AlertDialog) d).getMessage().toString())).count();
    }
}

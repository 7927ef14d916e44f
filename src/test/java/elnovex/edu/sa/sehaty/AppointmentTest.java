package elnovex.edu.sa.sehaty;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.Call;

/** What the appointment tests share: the Appointments screen in MainActivity, its rows, action menu and dialogs. */
public abstract class AppointmentTest extends AppTest {

    protected MainActivity main;

    /** Logs in and opens Appointments as the drawer does; waits for the list. */
    protected void openAppointments(String session, String mrn, String locale) {
        logIn(session, mrn, locale);
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("fragmentType", "Appointments")).setup().get();
        waitFor(() -> list().getAdapter() != null);
    }

    protected ListView list() {
        return main.findViewById(R.id.listdUpcomingAppointments);
    }

    /** The text of every row, its lines joined by " | ". */
    protected List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    /** Pulls to refresh and waits for the new list. */
    protected void refresh() throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ListAdapter old = list().getAdapter();
        ((SwipeRefreshLayout.OnRefreshListener) f.get(main.findViewById(R.id.swipe_container))).onRefresh();
        waitFor(() -> list().getAdapter() != old);
    }

    /** Taps appointment row i and, when its action menu opens, the action with this label. */
    protected void act(int row, String label) {
        ListView list = list();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        waitFor(() -> toolbar.isOverflowMenuShowing() && item(menu, label) >= 0);
        ((MenuBuilder) menu).performItemAction(menu.getItem(item(menu, label)), 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static int item(Menu menu, String label) {
        for (int i = 0; i < menu.size(); i++) {
            if (label.contentEquals(menu.getItem(i).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for a shown alert whose message contains the text. */
    protected static AlertDialog dialog(String text) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The next activity the app started. */
    protected Intent started() {
        Intent[] out = new Intent[1];
        waitFor(() -> (out[0] = shadowOf(app).getNextStartedActivity()) != null);
        return out[0];
    }

    /** A patient's appointment in the stand-in's store, or null. */
    protected JsonObject appointment(String mrn, String id) {
        for (JsonObject a : Call.objects(service.data().getAsJsonObject("appointments").getAsJsonObject("byMrn").getAsJsonArray(mrn))) {
            if (a.get("id").getAsString().equals(id)) {
                return a;
            }
        }
        return null;
    }
}

package elnovex.edu.sa.sehaty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** What the medication, refill, request and supply tests share: Ahmed's session and the taps on his screens. */
public abstract class MedsAndSuppliesTest extends AppTest {

    /** Logs Ahmed in and opens a drawer screen ("Medications", "My Requests", ...) in the main activity. */
    protected MainActivity open(String fragmentType, String locale) {
        logIn("SK-AHMED-0001", "100001", locale);
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("fragmentType", fragmentType)).setup().get();
    }

    /** The list's rows once it has some, each as the texts it shows joined by "|". */
    protected static List<String> rows(Activity a, int listId) {
        ListView list = a.findViewById(listId);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.join("|", texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    protected static void tapRow(Activity a, int listId, int position) {
        ListView list = a.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Titles of the toolbar's menu once it holds the given one. */
    protected static List<String> menu(Activity a, String waitFor) {
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        List<String> titles = new ArrayList<>();
        waitFor(() -> {
            titles.clear();
            for (int i = 0; i < menu.size(); i++) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
            return titles.contains(waitFor);
        });
        return titles;
    }

    /** Taps the toolbar's menu item with this title. */
    protected static void tapMenu(Activity a, String title) {
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                a.onOptionsItemSelected(item);
            }
        }
    }

    /** The message of the alert (not a progress dialog) that is showing, once one shows. */
    protected static String alert() {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && !(d instanceof ProgressDialog) && d.isShowing() && shadowOf(d).getMessage() != null;
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A list in the stand-in's store. */
    protected JsonArray stored(String... path) {
        synchronized (service) {
            JsonElement e = service.data();
            for (String key : path) {
                e = e.getAsJsonObject().get(key);
            }
            return e.getAsJsonArray();
        }
    }
}

package elnovex.edu.sa.sehaty;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Helpers of the tests of the main screen, its drawer and the screens opened from them. */
abstract class ScreenTest extends AppTest {

    /** Stores the session and opens the main screen, as the launcher does for a stored session (permissions granted). */
    MainActivity main(String sessionKey, String mrn, String locale) {
        logIn(sessionKey, mrn, locale);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits until the list has rows, then returns the texts of every row (built through its adapter). */
    static List<String> rows(ListView list) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    /** Taps the drawer category with this title and returns the page then shown. */
    static Fragment openCategory(MainActivity main, String title) {
        ListView drawer = main.findViewById(R.id.ca_navigation_drawer);
        tap(drawer, rows(drawer).indexOf(" " + title));
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The view showing this text. */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Pulls the list down, as the user does to refresh it. */
    static void pull(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Whether the service has logged a visit of this tab. */
    boolean logged(String category) {
        synchronized (service) {
            for (JsonElement e : service.log()) {
                if (category.equals(e.getAsJsonObject().get("category").getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits for the app to start an activity and returns the intent, without starting the activity. */
    Intent started() {
        Intent[] out = new Intent[1];
        waitFor(() -> (out[0] = shadowOf(app).getNextStartedActivity()) != null);
        return out[0];
    }

    /** Waits for a message box (not a progress box) to show and returns it. */
    static AlertDialog alert() {
        AlertDialog[] out = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                out[0] = d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog) ? (AlertDialog) d : out[0];
            }
            return out[0] != null;
        });
        return out[0];
    }

    static String message(AlertDialog alert) {
        return String.valueOf(shadowOf(alert).getMessage());
    }
}

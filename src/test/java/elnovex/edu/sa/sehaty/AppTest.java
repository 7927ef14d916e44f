package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.securepreferences.SecurePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import elnovex.edu.sa.sehaty.conf.Conf;
import standin.Call;
import standin.ServiceStandIn;

/**
 * Base of the app's tests: starts the service stand-in with its data file, points the app's service
 * addresses at it and does the device's Firebase start-up step, as the host would. Its helpers open the
 * app's screens, read them and act on them as the user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** How long a wait may take before the test fails (slow only on a busy machine: waits end on their condition). */
    private static final long WAIT_MILLIS = 60000;

    protected ServiceStandIn service;
    protected Application app;

    @Before
    public void startStandIn() throws IOException {
        service = ServiceStandIn.start(0, Paths.get("stubs/service/data.json"));
        pointAt(service.url());
        app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
    }

    /** Lets the app's service calls, and those they start, finish first, so that none of them reaches into the next test. */
    @After
    public void stopStandIn() {
        waitForBackgroundWork();
        service.stop();
    }

    /** Points every service address of the app at the stand-in, keeping each address's path. */
    static void pointAt(String url) {
        Conf.sehatyUrl = url + "3.0/Sehaty/";
        Conf.AdUrl = url + "3.0/";
        Conf.portalUrl = url + "2.0/portal.asmx?WSDL";
        Conf.labActionUrl = url + "2.7/sehatyaction.asmx?WSDL";
        Conf.actionUrl = url + "2.7/sehatyaction.asmx?WSDL";
        Conf.profileOptionsUrl = url + "3.0/Sehaty/Profile.asmx?WSDL";
        Conf.secondKeyUrl = url + "1.0/ad.asmx?WSDL";
        Conf.secondKeyAccountsUrl = url + "1.0/AD.asmx?WSDL";
        Conf.supplyImagesUrl = url + "Nutrition_Formula/";
    }

    // Waiting

    /** Runs the main looper, letting its clock move on, until the condition holds (the service replies on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the app's service calls are all done and their results shown, with none that they started left.
     * The app runs its calls as AsyncTasks one after another, and a page's calls start each other from onPostExecute.
     */
    protected static void waitForBackgroundWork() {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            FutureTask<Void> queuedLast = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(queuedLast);
            try {
                queuedLast.get(WAIT_MILLIS, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                throw new AssertionError("the app's service calls did not finish", e);
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app's service calls kept starting others");
            }
        }
    }

    // Failures of the network and the service

    /** The device loses its network. */
    void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** A SOAP fault from the service, as for an expired session. */
    static Call.Fault fault() {
        return new Call.Fault("Session expired");
    }

    /** A failure of the network, which the app's client reads as an IOException. */
    static Call.HttpError networkError() {
        return new Call.HttpError(503, "Service unavailable");
    }

    /** The service ends the next call of this operation with the error (a fault or a network error) and answers later ones as usual. */
    void failNext(String op, RuntimeException error) {
        ServiceStandIn.Handler[] usual = new ServiceStandIn.Handler[1];
        boolean[] failed = new boolean[1];
        usual[0] = service.op(op, c -> {
            if (!failed[0]) {
                failed[0] = true;
                throw error;
            }
            return usual[0].reply(c);
        });
    }

    /**
     * The service holds its replies to this operation until the returned latch is released, then answers as usual.
     * Meanwhile {@link #letTimersRunOut()} lets the app's timers cancel the waiting calls.
     */
    CountDownLatch holdReplies(String op) {
        CountDownLatch release = new CountDownLatch(1);
        ServiceStandIn.Handler[] usual = new ServiceStandIn.Handler[1];
        usual[0] = service.op(op, c -> {
            try {
                release.await(WAIT_MILLIS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return usual[0].reply(c);
        });
        return release;
    }

    /** Lets 30 seconds pass on the main looper's clock, so that the app's 30-second timers run. */
    static void letTimersRunOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    /** Releases the held replies and waits until the app has dealt with the cancelled calls. */
    static void release(CountDownLatch held) {
        held.countDown();
        waitForBackgroundWork();
    }

    /**
     * Shows the page while the service holds its GetPatientData replies, until the 30-second timer cancels the load:
     * the error must show, and no progress box stay.
     */
    <F extends Fragment> F showPageThatTimesOut(F page) {
        CountDownLatch held = holdReplies("GetPatientData");
        showPage(page);
        letTimersRunOut();
        release(held);
        dismissTheError();
        assertNoProgressShowing();
        return page;
    }

    /** Waits for the app's error message and closes it, as the user does. */
    void dismissTheError() {
        alert(app.getString(R.string.error_excption)).dismiss();
    }

    /** The device goes offline and the user pulls the page: the spinner must stop. */
    void assertAnOfflinePullStopsTheSpinner(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        goOffline();
        pull(swipe);
        assertFalse(swipe.isRefreshing());
    }

    /** Fails when a progress box is still showing. */
    static void assertNoProgressShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse("a progress box is still showing", d instanceof ProgressDialog && d.isShowing());
        }
    }

    /** Fails when the device log holds this text (a patient's data, a session key). */
    static void assertNotLogged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse("the log holds " + text, String.valueOf(item.msg).contains(text));
        }
    }

    // Logging in and opening screens

    /** Stores a session as a log in would; the locale is "en" or "ar". */
    protected void logIn(String sessionKey, String mrn, String locale) {
        new SecurePreferences(app, "", "login").edit().putString("sessionKey", sessionKey)
                .putString("mrn", mrn).putString("localLang", locale).commit();
    }

    /** The value that the app keeps under this key of its login store, or "NO". */
    String loginValue(String key) {
        return new SecurePreferences(app, "", "login").getString(key, "NO");
    }

    /** The login screen as the launcher starts it. */
    LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("sessionKey", "NO")).setup().get();
    }

    static void logInWith(LoginActivity login, String user, String password) {
        login.username.setText(user);
        login.password.setText(password);
        tapText(login, "Log in");
    }

    /** Stores the session and opens the main screen on its first page, as the launcher does (permissions granted). */
    MainActivity openMainScreen(String sessionKey, String mrn, String locale) {
        return openMainScreen(sessionKey, mrn, locale, null);
    }

    /** Stores the session and opens the main screen on the page of this drawer category ("Medications", "My Requests", ...). */
    MainActivity openMainScreen(String sessionKey, String mrn, String locale, String fragmentType) {
        logIn(sessionKey, mrn, locale);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("fragmentType", fragmentType)).setup().get();
    }

    /** Taps the drawer category with this title and returns the page then shown. */
    static Fragment openCategory(MainActivity main, String title) {
        ListView drawer = main.findViewById(R.id.ca_navigation_drawer);
        tapRow(drawer, rows(drawer).indexOf(" " + title));
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Shows the page in an activity of its own. */
    static <F extends Fragment> F showPage(F page) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page;
    }

    /** Waits for the app to start an activity and returns the intent, without starting the activity. */
    Intent startedIntent() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for the app to start an activity and starts it, as the device would. */
    protected <T extends Activity> T next(Class<T> type) {
        return nextController(type).get();
    }

    <T extends Activity> ActivityController<T> nextController(Class<T> type) {
        Intent started = startedIntent();
        if (!type.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("started " + started.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, started).setup();
    }

    // Reading screens

    /** The texts that the screen shows (a field's hint while it is empty), in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.add(shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The shown view with this text, or null. */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    static ListView list(Fragment page, int id) {
        return page.getView().findViewById(id);
    }

    /** Waits until the list has rows, then returns the texts of every row (built through its adapter), joined by " | ". */
    static List<String> rows(ListView list) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    /** The items that the spinner offers. */
    static List<String> spinnerItems(Spinner spinner) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            out.add(String.valueOf(spinner.getAdapter().getItem(i)));
        }
        return out;
    }

    /** The patient's name in the main screen's header, once it shows one. */
    static String patientName(MainActivity main) {
        TextView header = main.findViewById(R.id.logedin);
        waitFor(() -> header.getText().length() > 0);
        return header.getText().toString();
    }

    /** A string of the app in Arabic. */
    String arabic(int id) {
        Configuration arabic = new Configuration(app.getResources().getConfiguration());
        arabic.setLocale(new Locale("ar"));
        return app.createConfigurationContext(arabic).getString(id);
    }

    /** The date this many days from today, in the pattern. */
    static String inDays(int days, String pattern) {
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
    }

    // Acting on screens

    /** Taps the row once the list has it. */
    static void tapRow(ListView list, int row) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Taps the shown view with this text. */
    static void tapText(Activity screen, String text) {
        View view = withText(screen.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no " + text + " in " + texts(screen));
        }
        view.performClick();
    }

    /** Pulls the page down, as the user does to refresh it. */
    static void pull(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Pulls the page down and waits until the list is filled anew. */
    static void pullAndWaitForNewRows(SwipeRefreshLayout swipe, ListView list) throws ReflectiveOperationException {
        ListAdapter old = list.getAdapter();
        pull(swipe);
        waitFor(() -> list.getAdapter() != old);
    }

    /** Titles of the toolbar's menu once it holds the given one. */
    static List<String> toolbarMenu(Activity screen, String waitForTitle) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        List<String> titles = new ArrayList<>();
        waitFor(() -> {
            titles.clear();
            for (int i = 0; i < menu.size(); i++) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
            return titles.contains(waitForTitle);
        });
        return titles;
    }

    /** Taps the toolbar's menu item with this title, once the menu holds it. */
    static void tapMenu(Activity screen, String title) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        ((MenuBuilder) menu).performItemAction(menu.getItem(toolbarMenu(screen, title).indexOf(title)), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row and, when the toolbar's action menu opens for it, the action with this title. */
    static void tapRowAction(Activity screen, ListView list, int row, String action) {
        tapRow(list, row);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        waitFor(toolbar::isOverflowMenuShowing);
        tapMenu(screen, action);
    }

    // Message boxes

    /** Waits for a dialog that is wanted to show and returns the newest such. */
    private static AlertDialog shownDialog(Predicate<AlertDialog> wanted) {
        AlertDialog[] out = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                out[0] = d.isShowing() && d instanceof AlertDialog && wanted.test((AlertDialog) d) ? (AlertDialog) d : out[0];
            }
            return out[0] != null;
        });
        return out[0];
    }

    /** Waits for a message box (not a progress box) to show and returns the newest. */
    static AlertDialog alert() {
        return shownDialog(d -> !(d instanceof ProgressDialog) && shadowOf(d).getMessage() != null);
    }

    /** Waits for a message box with this message to show and returns it. */
    static AlertDialog alert(String message) {
        return shownDialog(d -> message.equals(message(d)));
    }

    /** Waits for a message box whose message holds this text (a reply of the service, say) to show and returns it. */
    static AlertDialog alertHolding(String text) {
        return shownDialog(d -> message(d).contains(text));
    }

    /** Waits for a form (a dialog holding a field with this id) to show and returns it. */
    static AlertDialog form(int fieldId) {
        return shownDialog(d -> d.findViewById(fieldId) != null);
    }

    static String message(AlertDialog alert) {
        return String.valueOf(shadowOf(alert).getMessage());
    }

    static void press(AlertDialog alert, int button) {
        alert.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the "open in browser?" question and answers Yes. */
    void answerYesToOpenInBrowser() {
        press(alert(app.getString(R.string.open_browser)), AlertDialog.BUTTON_POSITIVE);
    }

    /** Answers Yes to the "open in browser?" question and returns the address that the app then opens. */
    String openInBrowser() {
        answerYesToOpenInBrowser();
        Intent view = startedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    /** Taps the screen's download item and returns the address that the app opens once the user says Yes. */
    String download(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.download);
        return openInBrowser();
    }

    /** Turns the device to landscape and returns the address of the chart that the screen then shows. */
    String chartAfterTurning(ActivityController<?> screen) {
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        WebView web = next(DetailsActivity1.class).findViewById(R.id.details_web);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    // The stand-in's store

    /** Whether the service has logged a visit of this page. */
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

    /** A list in the stand-in's store, by its keys ("medications", "byMrn", "100001"). */
    protected JsonArray stored(String... keys) {
        synchronized (service) {
            JsonElement e = service.data();
            for (String key : keys) {
                e = e.getAsJsonObject().get(key);
            }
            return e.getAsJsonArray();
        }
    }

    /** The item with this id in a list of the stand-in's store, or null. */
    protected JsonObject storedItem(String id, String... keys) {
        for (JsonElement e : stored(keys)) {
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}

package elnovex.edu.sa.sehaty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.securepreferences.SecurePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import elnovex.edu.sa.sehaty.conf.Conf;
import standin.ServiceStandIn;

/**
 * Base of the app's tests: starts the service stand-in with its data file, points the app's service
 * addresses at it and does the device's Firebase start-up step, as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ServiceStandIn service;
    protected Application app;

    @Before
    public void startStandIn() throws IOException {
        service = ServiceStandIn.start(0, Paths.get("stubs/service/data.json"));
        pointAt(service.url());
        app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
    }

    /** Lets the app's queued service calls finish first, so that none of them reaches into the next test. */
    @After
    public void stopStandIn() throws Exception {
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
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
    }

    /** Stores a session as a log in would; the locale is "en" or "ar". */
    protected void logIn(String sessionKey, String mrn, String locale) {
        new SecurePreferences(app, "", "login").edit().putString("sessionKey", sessionKey)
                .putString("mrn", mrn).putString("localLang", locale).commit();
    }

    /** Runs the main looper, letting its clock move on, until the condition holds (the service replies on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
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

    /** Waits for the app to start an activity and starts it, as the device would. */
    protected <T extends Activity> T next(Class<T> type) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        if (!type.getName().equals(started[0].getComponent().getClassName())) {
            throw new AssertionError("started " + started[0].getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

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
}

package elnovex.edu.sa.sehaty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The host's part for the README's start command (not one of the tests): opens LauncherActivity as the
 * device would, against the service stand-in, follows the activities the app starts, and prints what
 * the screen the user lands on shows.
 */
public class RunApp extends AppTest {

    @Test
    public void run() throws ClassNotFoundException {
        Activity screen = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        for (Intent intent; (intent = nextStarted()) != null; ) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, intent).setup().get();
        }
        System.out.println("Stand-in at " + service.url() + "; the screen shows (" + screen.getClass().getSimpleName() + "):");
        for (String text : texts(screen)) {
            System.out.println("  " + text);
        }
    }

    /** The next activity that the app starts within a few seconds, or null once it stays on a screen. */
    private Intent nextStarted() {
        long end = System.currentTimeMillis() + 3000;
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null || System.currentTimeMillis() > end);
        return started[0];
    }
}

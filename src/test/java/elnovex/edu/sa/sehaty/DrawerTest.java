/*
 * Checks the navigation drawer built from the service's category list: titles and icons, which
 * fragment each title opens in English and in Arabic, switching language, failures while loading
 * the list, and the session check made on opening a category. open logs in, shows the main screen
 * and keeps its drawer and row titles in fields that the tests then read. Titles come with a
 * leading space, which the tests trim before tapping.
 */
package elnovex.edu.sa.sehaty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import com.google.gson.JsonArray;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The drawer: categories from the service, opening the fragment a category names, and the session check. */
public class DrawerTest extends AppTest {

    private MainActivity main;
    private ListView drawer;
    private List<String> titles;

    private void open(String locale) {
        main = openMainScreen("SK-AHMED-0001", "100001", locale);
        drawer = main.findViewById(R.id.ca_navigation_drawer);
        titles = rows(drawer);
    }

    @Test
    public void listsTheCategoriesWithIconsAndOpensTheOneTapped() {
        open("en");
        // English has 19 categories, while the Arabic list checked below has 18.
        assertEquals(19, titles.size());
        assertEquals(" Health Profile", titles.get(0));
        TextView row = (TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.categoryName);
        // Index 0 of the compound drawables is the icon drawn at the start of the row.
        assertNotNull(row.getCompoundDrawables()[0]);
        assertTrue(openCategory(main, "Personal Profile") instanceof PersonalProfile);
        assertEquals("Personal Profile", main.getTitle().toString());
        // Opening a category logs its English title.
        waitFor(() -> logged("Personal Profile"));
    }

    @Test
    public void everyCategoryOpensItsFragment() {
        open("en");
        for (String title : titles) {
            // Each English title must name its fragment class once spaces and ampersands are
            // removed, so "Personal Profile" opens PersonalProfile.
            String name = title.trim().replace(" ", "").replace("&", "");
            assertEquals(name, openCategory(main, title.trim()).getClass().getSimpleName());
        }
    }

    @Test
    public void arabicTitlesOpenTheirFragmentsThroughTheTable() {
        open("ar");
        assertEquals(18, titles.size());
        assertEquals(" الملف الطبي", titles.get(0));
        for (String title : titles) {
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            // Arabic titles cannot map to class names, so each must replace whatever fragment the
            // container held before; assertNotSame proves that a new one was shown.
            assertNotSame(shown, openCategory(main, title.trim()));
        }
        assertTrue(openCategory(main, "الملف الشخصي") instanceof PersonalProfile);
        assertEquals("الملف الشخصي", main.getTitle().toString());
    }

    @Test
    public void anArabicTitleMissingFromTheTableLeavesThePageAsItIs() {
        synchronized (service) {
            JsonArray categories = service.data().getAsJsonObject("categories").getAsJsonObject("groups").getAsJsonArray("HEALTH RECORD");
            // Gives the last HEALTH RECORD category an Arabic title that has no entry in the app's
            // table.
            categories.get(categories.size() - 1).getAsJsonObject().getAsJsonObject("title").addProperty("ar", "السجل المالي");
        }
        open("ar");
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The very same fragment instance stays shown, so an unknown title changes nothing.
        assertSame(shown, openCategory(main, "السجل المالي"));
    }

    @Test
    public void switchingToArabicReopensTheMainScreenInArabic() {
        open("en");
        ((NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).setLocale(null);
        assertTrue(main.isFinishing());
        MainActivity arabic = next(MainActivity.class);
        assertEquals(" الملف الطبي", rows(arabic.findViewById(R.id.ca_navigation_drawer)).get(0));
    }

    @Test
    public void aFaultedOrTimedOutCategoryListShowsTheError() {
        // First the category call faults and the error is dismissed; then its reply is held until
        // the timers run out, and once released the drawer must still get an adapter.
        failNext("GetCategories", fault());
        openMainScreen("SK-AHMED-0001", "100001", "en");
        dismissTheError();
        CountDownLatch held = holdReplies("GetCategories");
        main = openMainScreen("SK-AHMED-0001", "100001", "en");
        letTimersRunOut();
        release(held);
        assertNotNull(((ListView) main.findViewById(R.id.ca_navigation_drawer)).getAdapter());
    }

    @Test
    public void anExpiredSessionGoesBackToTheLogin() {
        open("en");
        synchronized (service) {
            // Removing the session from the service's data makes the next session check fail, so
            // opening a category returns to login and finishes the main screen.
            service.data().getAsJsonObject("sessions").remove("SK-AHMED-0001");
        }
        openCategory(main, "Personal Profile");
        assertEquals(LoginActivity.class.getName(), startedIntent().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}

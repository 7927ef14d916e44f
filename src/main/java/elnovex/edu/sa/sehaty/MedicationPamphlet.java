package elnovex.edu.sa.sehaty;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.util.Locale;

/**
 * Stand-in for the missing MedicationPamphlet screen, opened from the "Pamphlet" action of
 * MedicationDetails with the extra "orderId". No service the app calls returns a pamphlet, so
 * this screen shows the order it was given and says that the pamphlet is not available.
 */
public class MedicationPamphlet extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved language is applied before any string is read, as on the other screens.
        String localLang = new SecurePreferences(getApplicationContext(), "", "login").getString("localLang", "en");
        Locale locale = new Locale(localLang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.medication_pamphlet);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.medication_pamphlet);

        String orderId = getIntent().getStringExtra("orderId");
        String text = getString(R.string.pamphlet_unavailable);
        if (orderId != null) {
            text = getString(R.string.pamphlet_order, orderId) + "\n\n" + text;
        }
        ((TextView) findViewById(R.id.pamphlet_text)).setText(text);
    }
}

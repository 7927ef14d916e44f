package elnovex.edu.sa.sehaty;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.Locale;

/**
 * The QSmartDetails screen, opened from a queue-ticket push notification:
 * shows the "token" number and the "message" text, in the language of the "lang" extra when
 * one is given.
 */
public class QSmartDetails extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String lang = getIntent().getStringExtra("lang");
        if (lang != null) {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
        setContentView(R.layout.activity_qsmart_details);
        setTitle(R.string.qsmart_title);
        ((TextView) findViewById(R.id.qsmartToken)).setText(getIntent().getStringExtra("token"));
        ((TextView) findViewById(R.id.qsmartMessage)).setText(getIntent().getStringExtra("message"));
    }
}

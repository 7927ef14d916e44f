package elnovex.edu.sa.sehaty;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.util.Locale;

import elnovex.edu.sa.sehaty.conf.Conf;

/**
 * The MedicationPamphlet screen, opened from the "Pamphlet" action of
 * MedicationDetails with the extra "orderId". It asks GetMedicationDetails for that order, as the
 * details screen does, and shows the medication's name as the title and its pamphlet: the column
 * just before the image column, the last one.
 */
public class MedicationPamphlet extends AppCompatActivity {

    SharedPreferences shared;
    TextView pamphletText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved language is applied before any string is read, as on the other screens.
        shared = new SecurePreferences(getApplicationContext(), "", "login");
        Locale locale = new Locale(shared.getString("localLang", "en"));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.medication_pamphlet);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.medication_pamphlet);
        pamphletText = (TextView) findViewById(R.id.pamphlet_text);
        new PamphletWS().execute(getIntent().getStringExtra("orderId"));
    }

    /**
     * Returns {name, pamphlet}, or null when the reply has no row or the call fails.
     */
    private class PamphletWS extends AsyncTask<String, Void, String[]> {
        String namespace = "https://mobilews.hospital.example/";

        @Override
        protected String[] doInBackground(String... orderId) {
            try {
                SoapObject request = new SoapObject(namespace, "GetMedicationDetails");
                String[][] params = {{"SessionKey", shared.getString("sessionKey", "NO")},
                        {"MRN", shared.getString("mrn", "NO")}, {"Locale", shared.getString("localLang", "en")},
                        {"ID", orderId[0]}};
                for (String[] p : params) {
                    PropertyInfo info = new PropertyInfo();
                    info.setName(p[0]);
                    info.setValue(p[1]);
                    info.setNamespace(namespace);
                    request.addProperty(info);
                }
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.setOutputSoapObject(request);
                new HttpTransportSE(Conf.sehatyUrl + "Medication.asmx?WSDL").call(namespace + "GetMedicationDetails", envelope);
                SoapObject table = (SoapObject) ((SoapObject) ((SoapObject) ((SoapObject) envelope.bodyIn).getProperty(0))
                        .getPropertySafely("Values")).getPropertySafely("Table");
                SoapObject row = (SoapObject) ((SoapObject) table.getPropertySafely("Rows")).getProperty(0);
                String pamphlet = row.getPropertyAsString(row.getPropertyCount() - 2);
                return pamphlet.equals("anyType{}") ? null : new String[]{row.getPropertyAsString(0), pamphlet};
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            if (result == null) {
                pamphletText.setText(R.string.pamphlet_unavailable);
            } else {
                setTitle(result[0]);
                pamphletText.setText(result[1]);
            }
        }
    }
}

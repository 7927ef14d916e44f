package elnovex.edu.sa.sehaty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.securepreferences.SecurePreferences;

import java.net.URL;

import elnovex.edu.sa.sehaty.conf.Conf;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The chart and document screen. With the extras "id" and "kind" ("Lab" or
 * "Vital Sign") it asks GetChartURLDetail for the chart address of that lab test or vital sign
 * and shows that page; with "url" (plus "date" and "fileName") it shows that document. Relative
 * addresses are resolved against the chart service, Conf.labActionUrl. "fileName" is not needed.
 */
public class DetailsActivity1 extends Activity {

    WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details1);
        web = (WebView) findViewById(R.id.details_web);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        if (getIntent().getStringExtra("date") != null)
            setTitle(getIntent().getStringExtra("date"));
        if (url != null)
            show(url);
        else
            new ChartWS().execute(getIntent().getStringExtra("id"), getIntent().getStringExtra("kind"));
    }

    void show(String link) {
        try {
            web.loadUrl(new URL(new URL(Conf.labActionUrl), link).toString());
        } catch (Exception e) {
            showAlert();
        }
    }

    void showAlert() {
        new AlertDialog.Builder(this).setTitle(R.string.error_itle).setMessage(R.string.error_excption)
                .setPositiveButton(R.string.ok, null).show();
    }

    /**
     * GetChartURLDetail on Conf.labActionUrl, sent and read as LabResultDetails3 does: the first cell of
     * the last row is the chart address. Null on a fault, an empty reply or any error.
     */
    private class ChartWS extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String namespace = "https://ws.hospital.example/";
            String link = null;
            try {
                SharedPreferences shared = new SecurePreferences(getApplicationContext(), "", "login");
                // As in LabResultDetails3, "Locale" carries the section name, not the language.
                String[][] props = {{"SessionKey", shared.getString("sessionKey", "NO")},
                        {"MRN", shared.getString("mrn", "NO")},
                        {"Locale", "Lab".equals(params[1]) ? "Laboratory Tests" : "Vital Signs"},
                        {"ID", params[0]}};
                SoapObject request = new SoapObject(namespace, "GetChartURLDetail");
                for (String[] p : props) {
                    PropertyInfo info = new PropertyInfo();
                    info.setName(p[0]);
                    info.setValue(p[1]);
                    info.setNamespace(namespace);
                    request.addProperty(info);
                }
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.bodyOut = request;
                new HttpTransportSE(Conf.labActionUrl).call(namespace + "GetChartURLDetail", envelope);
                if (envelope.bodyIn instanceof SoapFault)
                    return null;
                SoapObject result = (SoapObject) ((SoapObject) envelope.bodyIn).getProperty(0);
                if (String.valueOf(result).equals("anyType{}"))
                    return null;
                SoapObject table = (SoapObject) ((SoapObject) result.getPropertySafely("Values")).getPropertySafely("Table");
                SoapObject rows = (SoapObject) table.getPropertySafely("Rows");
                for (int i = 0; i < rows.getPropertyCount(); i++)
                    link = ((SoapObject) rows.getProperty(i)).getPropertyAsString(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return link;
        }

        @Override
        protected void onPostExecute(String link) {
            if (link != null)
                show(link);
            else
                showAlert();
        }
    }
}

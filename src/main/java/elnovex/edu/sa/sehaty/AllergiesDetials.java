/*
 * Shows the detail fields of one allergy, chosen by the allergieId intent extra, as a list of
 * label and value rows. onCreate applies the stored language, then either starts
 * AllergiesDetialsWS or shows a network error. The task calls GetAllergiesDetail and turns the
 * first data row into one single-entry map per column. SingleAdapter renders each map as a title
 * and a value, and swaps the two text views between English and other languages.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import elnovex.edu.sa.sehaty.conf.Conf;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class AllergiesDetials extends AppCompatActivity {
    SharedPreferences shared;
    AlertDialog alertDialog;
    public ListView allergiesDetails;
    public SingleAdapter allergyAdapter;
    /**
     * Set on the background thread and read in onPostExecute. It belongs to the activity rather
     * than to the task.
     */
    private Exception exceptionToBeThrown;
    /**
     * Each entry maps one column title to its text, and SingleAdapter's key and value printing
     * relies on there being just that one pair.
     */
    ArrayList<HashMap<String, String>> allergiesList = new ArrayList<>();
    HashMap<String, String> allergie;
    public ProgressDialog dialog;
    Dialog dialogDetails;
    String allergieId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.allergies_detials);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        shared = new SecurePreferences(getApplicationContext(), "", "login");
        String localLang = shared.getString("localLang", "en");
        // Applies the stored language to the default locale and to the base context's resources,
        // so getString calls made after this point, including those for the alerts, use that
        // language.
        Locale myLocale = new Locale(localLang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        Log.i("language", localLang);
        allergiesDetails = (ListView) findViewById(R.id.listallergiesdetails);

        // Null if the caller did not pass the extra; it is then sent as the ID value unchanged.
        allergieId = getIntent().getStringExtra("allergieId");
        // Only the exact code en gets the English title; every other stored language gets the
        // fixed non-English literal.
        if (localLang.equals("en")) {
            setTitle("Details");
        } else {
            setTitle("التفاصيل");
        }
        // An exception from the network check or from starting the task is swallowed, leaving an
        // empty list and no message.
        try {
            if (isNetworkConnected()) {
                new AllergiesDetialsWS().execute();
            } else {
                showAlert(getResources().getString(R.string.error_nework));
            }
        } catch (Exception e) {

        }
    }

    public void showAlert(String message) {
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.error_itle));
        alertDialog.setMessage(message);
        alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Treats any active network as connected without checking that the server can be reached; a
     * null active network means offline.
     */
    private boolean isNetworkConnected() {
        boolean internet = true;
        ConnectivityManager conMgr = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);

        if (conMgr.getActiveNetworkInfo() == null) {
            internet = false;
        }
        return internet;
    }

    /**
     * Loads one allergy's details. doInBackground fills allergiesList and records failures in the
     * activity's exceptionToBeThrown, which onPostExecute reads on the UI thread.
     */
    private class AllergiesDetialsWS extends AsyncTask<String, String, String> {
        String namespace = "https://mobilews.clinic.example/";
        String url = Conf.sehatyUrl + "Allergy.asmx?WSDL";
        private String resp;

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");
            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "GetAllergiesDetail");
                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");
                PropertyInfo pi = new PropertyInfo();
                pi.setName("SessionKey");
                pi.setValue(sessionKey);
                pi.setNamespace(namespace);
                request.addProperty(pi);

                PropertyInfo pi2 = new PropertyInfo();
                pi2.setName("MRN");
                pi2.setValue(mrn);
                pi2.setNamespace(namespace);
                request.addProperty(pi2);

                PropertyInfo pi5 = new PropertyInfo();
                pi5.setName("Locale");
                pi5.setValue(localLang);
                pi5.setNamespace(namespace);
                request.addProperty(pi5);

                PropertyInfo pi6 = new PropertyInfo();
                pi6.setName("ID");
                pi6.setValue(allergieId);
                pi6.setNamespace(namespace);
                request.addProperty(pi6);

                envelope.bodyOut = request;
                HttpTransportSE ht = new HttpTransportSE(url);
                ht.debug = true;
                try {
                    ht.call(namespace + "GetAllergiesDetail", envelope);
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {

                        SoapObject response = (SoapObject) envelope.bodyIn;
                        // A new list is built on each run; if the result prints as anyType{}, the
                        // list stays empty and the view shows no rows.
                        allergiesList = new ArrayList<>();
                        SoapObject result = (SoapObject) response.getProperty(0);
                        if (!String.valueOf(result).equals("anyType{}")) {
                            SoapObject dataSet = (SoapObject) result.getPropertySafely("Values");
                            SoapObject table = (SoapObject) dataSet.getPropertySafely("Table");
                            SoapObject columns = (SoapObject) table.getPropertySafely("Columns");
                            SoapObject rows = (SoapObject) table.getPropertySafely("Rows");
                            if (!String.valueOf(rows).equals("anyType{}")) {
                                // one list entry per column: column title paired with the first row's value
                                for (int i = 0; i < columns.getPropertyCount(); i++) {
                                    allergie = new HashMap<String, String>();
                                    String columnTitle = columns.getPropertyAsString(i);
                                    // Only row 0 is read, so any further rows are ignored. For
                                    // example, columns [Name, Severity] with row [Peanut, High]
                                    // give the two maps {Name=Peanut} and {Severity=High}.
                                    String columnText = ((SoapObject) rows.getProperty(0)).getPropertyAsString(i);
                                    // Empty cells print as anyType{}, so they are shown blank
                                    // instead.
                                    if (columnText.equals("anyType{}")) {
                                        columnText = "";
                                    }
                                    allergie.put(columnTitle, columnText);
                                    allergiesList.add(allergie);
                                }
                            } else {
                                // When there are no rows, one entry is shown whose key is the
                                // localized empty-list text and whose value is blank.
                                allergie = new HashMap<>();
                                allergie.put(getResources().getString(R.string.empty_list), "");
                                allergiesList.add(allergie);
                            }
                        }
                    }
                } catch (IOException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                }
            } catch (Exception e) {
                exceptionToBeThrown = e;
                e.printStackTrace();
                resp = e.getMessage();
            }

            return resp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (exceptionToBeThrown != null) {
                    // A SOAP fault, a transport error and a parsing exception all lead to the same
                    // generic message.
                    showAlert(getResources().getString(R.string.error_excption));
                } else {
                    // Binds the list built in the background; SingleAdapter supplies the row
                    // views.
                    allergyAdapter = new SingleAdapter(allergiesList);
                    allergiesDetails.setAdapter(allergyAdapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Renders each single-entry map in two text views. Since each map has one key, printing
     * keySet() or values() and stripping the brackets yields the bare title or value, so
     * [Severity] becomes Severity.
     */
    private class SingleAdapter extends ArrayAdapter<HashMap<String, String>> {

        public SingleAdapter(ArrayList<HashMap<String, String>> items) {
            super(AllergiesDetials.this.getApplication(), android.R.layout.simple_list_item_1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated once with no parent; later calls reuse the row passed in as
                // convertView.
                convertView = getLayoutInflater().inflate(R.layout.list_item_single, null);
            }
            try {

                String sessionKey = shared.getString("sessionKey", "NO");
                // The language is read again for each row to decide which text view receives the
                // title.
                String localLang = shared.getString("localLang", "en");
                final HashMap<String, String> item = getItem(position);


                TextView column1 = (TextView) convertView.findViewById(R.id.labelRaw);
                TextView column2 = (TextView) convertView.findViewById(R.id.labelColumn);
                if (localLang.equals("en")) {

                    // English: labelColumn shows the column title in green and labelRaw shows the
                    // value, with <br /> tags turned into line breaks.
                    column2.setText(item.keySet().toString().replace("[", "").replace("]", "").trim());
                    column1.setText(item.values().toString().replace("[", "").replace("]", "").replace("<br />","\n").trim());
                    column2.setTextColor(getResources().getColor(android.R.color.holo_green_dark));


                } else {
                    // Other languages swap the roles: labelRaw gets the green title and
                    // labelColumn gets the value.
                    column1.setText(item.keySet().toString().replace("[", "").replace("]", "").trim());
                    column2.setText(item.values().toString().replace("[", "").replace("]", "").replace("<br />","\n").trim());
                    column1.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                }
            } catch (Exception e) {
                // If filling the row fails, the error is printed and the row is returned as
                // inflated or recycled, which may leave text from an earlier item.
                e.printStackTrace();

            }


            return convertView;
        }


    }

}

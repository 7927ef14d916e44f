/*
 * Shows one medical condition's details as a list of label and value pairs. onCreate applies the
 * saved language and reads the condition ID and the SOAP operation name from the launching Intent.
 * When a network is active, it starts MedicalConditionsDetialsWS. That task sends SessionKey, MRN,
 * Locale and ID to Conf.actionUrl, turns the first table row of the reply into one single-entry
 * map per column in medicalConditionsList, and records any failure in exceptionToBeThrown.
 * onPostExecute then either shows the generic error alert or binds the list through SingleAdapter,
 * whose getView places each key and value by language.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;
import elnovex.edu.sa.sehaty.conf.Conf;

/**
 * Expects the Intent extras medicalconditionsId and servicesOperation; both are read once in
 * onCreate and sent unchanged in the request.
 */
public class MedicalConditionsDetails extends AppCompatActivity {

    public ListView medicalConditionsDetails;
    /**
     * Written on the worker thread by any failure and read in onPostExecute on the UI thread; it
     * is never reset, and onCreate starts at most one task per activity instance.
     */
    private Exception exceptionToBeThrown;
    public SingleAdapter medicalConditionsAdapter;
    /**
     * Replaced by a fresh list in doInBackground before parsing; if the result element is empty,
     * that new list stays empty, and the screen shows neither rows nor a placeholder.
     */
    ArrayList<HashMap<String,String>> medicalConditionsList=new ArrayList<HashMap<String,String>>();
    /**
     * Scratch reference reused while parsing; each loop pass assigns a new map, so every list
     * entry is a distinct one-entry map.
     */
    HashMap<String,String>medicalConditions;
    public ProgressDialog dialog;
    /**
     * servicesOperation names the SOAP method to call and also forms the SOAPAction as namespace +
     * servicesOperation.
     */
    String medicalconditionsId,servicesOperation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medical_conditions_details);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Opens the encrypted preference store named login; the same instance is read later on the
        // worker thread for sessionKey and mrn, and in getView for the language.
        shared = new SecurePreferences(getApplicationContext(),"","login");
        String lang = shared.getString("localLang","en");


        // Setting the default locale and the base context configuration makes the getString calls
        // below, such as error_nework, resolve in the saved language.
        Locale locale = new Locale( lang );
        Locale.setDefault( locale );
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = locale;

        getBaseContext().getResources().updateConfiguration( config ,
                getBaseContext().getResources().getDisplayMetrics());
        Log.i("language",lang);


        medicalConditionsDetails= (ListView)findViewById(R.id.listmedicalconsitions);
        // Both extras are read before the task starts, because doInBackground uses these fields to
        // build the request.
        medicalconditionsId = getIntent().getStringExtra("medicalconditionsId");
        servicesOperation = getIntent().getStringExtra("servicesOperation");

        // Only the exact string "en" gives the English title; every other saved language gets the
        // fixed title in the else branch.
        if (lang.equals("en"))
        {
            this.setTitle("Details");

        }
        else
        {
            this.setTitle("التفاصيل");
        }

        // Without an active network no request is made, and the list stays empty behind the alert;
        // any exception thrown while starting the task is swallowed here.
        try {
            if (isNetworkConnected()) {

                MedicalConditionsDetails.MedicalConditionsDetialsWS medicalConditionsDetialsWS
                        = new MedicalConditionsDetails.MedicalConditionsDetialsWS();
                medicalConditionsDetialsWS.execute();
            }
            else{
                showAlert(getResources().getString(R.string.error_nework));
            }
        }catch (Exception e){

        }
    }
    AlertDialog alertDialog;
    /**
     * Builds a fresh dialog on each call and keeps it in alertDialog, so the OK listener dismisses
     * that same instance; a later call replaces the reference.
     */
    public void showAlert(String msg){

        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.error_itle));
        alertDialog.setMessage(msg);
        alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();

            }
        });
        alertDialog.show();

    }


    /**
     * Returns true exactly when getActiveNetworkInfo returns non-null; the connection state of
     * that network is not examined.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.


            return false;
        } else
            return true;
    }

    /**
     * Calls the operation named by servicesOperation and fills medicalConditionsList on the
     * background thread. onPostExecute then binds that list on the UI thread.
     */
    private class MedicalConditionsDetialsWS extends AsyncTask<String, String, String> {

        /**
         * Stays null unless the outer catch stores an exception message; onPostExecute ignores
         * this value and decides by exceptionToBeThrown.
         */
        private String resp;
        String namespace = "https://mobilews.hospital.example/";
        String url= Conf.actionUrl;
        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents..."); // Calls onProgressUpdate()
            try {
                // SOAP 1.1 envelope; the properties are added in the order SessionKey, MRN,
                // Locale, ID, and are serialized in that order.
                final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope
                        .VER11);
                SoapObject request = new SoapObject(namespace, servicesOperation);

                // Missing preferences fall back to "NO" and "en", and those values are still sent;
                // the call is not skipped.
                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn","NO");

                PropertyInfo propertyInfo = new PropertyInfo();
                propertyInfo.setName("SessionKey");

                propertyInfo.setValue(sessionKey);

                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);
                propertyInfo = new PropertyInfo();

                propertyInfo.setName("MRN");
                propertyInfo.setValue(mrn);
                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);
                propertyInfo = new PropertyInfo();
                propertyInfo.setName("Locale");
                propertyInfo.setValue(localLang);
                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);
                propertyInfo = new PropertyInfo();
                propertyInfo.setName("ID");
                propertyInfo.setValue(medicalconditionsId);
                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);
                envelope.setOutputSoapObject(request);
                //Creating the HTTP transport for sending a raw SOAP request message in a synchronous way:

                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);

                // With debug on, the transport keeps the raw request and response text for
                // inspection.
                androidHttpTransport.debug = true;
                try {

                    // Blocking call made on the AsyncTask worker thread; the parsed reply lands in
                    // envelope.bodyIn.
                    androidHttpTransport.call(namespace + servicesOperation, envelope);
                    // A SOAP fault is recorded as an error, so the alert is shown rather than an
                    // empty list.
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str=((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {

                        SoapObject response = (SoapObject) envelope.bodyIn;
                        //I made an array to store the results.
                        medicalConditionsList = new ArrayList<HashMap<String, String>>();
                        // The expected shape is response, then result, then Values, then Table
                        // holding Columns and Rows; an empty result element prints as anyType{}
                        // and is skipped.
                        SoapObject result = (SoapObject) response.getProperty(0);

                        if (!String.valueOf(result).equals("anyType{}")) {
                            SoapObject resultValues = (SoapObject) result.getPropertySafely("Values");
                            SoapObject resultTable = (SoapObject) resultValues.getPropertySafely("Table");
                            SoapObject columns = (SoapObject) resultTable.getPropertySafely("Columns");
                            SoapObject rows = (SoapObject) resultTable.getPropertySafely("Rows");


                            if (!String.valueOf(rows).equals("anyType{}")) {
                                // Only the first row is read: column index i pairs the i-th column
                                // name with the i-th value of row 0, giving one map per column.
                                // For example, columns [Name, Status] with row 0 [Asthma,
                                // anyType{}] yield [{Name=Asthma}, {Status=}].
                                for (int i = 0; i < columns.getPropertyCount(); i++) {
                                    medicalConditions = new HashMap<String, String>();
                                    String column = columns.getPropertyAsString(i);
                                    SoapObject row = (SoapObject) rows.getProperty(0);
                                    String value= row.getPropertyAsString(i);
                                    // Empty cells arrive as the text anyType{} and are shown
                                    // blank.
                                    if (value.equals("anyType{}"))
                                    {
                                        value="";
                                    }
                                    medicalConditions.put(column, value);
                                    medicalConditionsList.add(medicalConditions);

                                }

                            }


                            else {

                                // With columns but no rows, a single entry keyed by the empty_list
                                // string with a blank value is listed, so the user sees a message
                                // instead of an empty screen.
                                medicalConditions = new HashMap<String, String>();
                                medicalConditions.put(getResources().getString(R.string.empty_list), "");
                                medicalConditionsList.add(medicalConditions);

                            }

                        }
                    }
                } catch (IOException e) {

                    // Network and parse failures are stored rather than rethrown, so onPostExecute
                    // on the UI thread can report them.
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {

                    exceptionToBeThrown = e;
                    e.printStackTrace();
                }

            } catch (Exception e) {
                // Any other exception, such as a failed cast on an unexpected reply, is recorded
                // the same way, and its message becomes the task result.
                exceptionToBeThrown= e;
                e.printStackTrace();
                resp = e.getMessage();
            }

            return resp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Turns on the activity's indeterminate progress indicator while the request runs.
            setProgressBarIndeterminateVisibility(Boolean.TRUE);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {


                // A recorded failure shows the generic error alert instead of binding the parsed
                // list.
                if (exceptionToBeThrown!=null) {
                    showAlert(((MedicalConditionsDetails.this.getResources()).getString(R.string.error_excption)));
                }else {

                    // AsyncTask runs this after doInBackground has returned, so the list reference
                    // assigned on the worker thread is visible here.
                    medicalConditionsAdapter = new MedicalConditionsDetails.SingleAdapter(medicalConditionsList);
                    medicalConditionsDetails.setAdapter(medicalConditionsAdapter);
                }
            }catch (Exception e){
                e.printStackTrace();


            }

        }

    }



    /**
     * Adapts maps that each hold one entry; getView inflates list_item_single in place of the
     * layout passed to super.
     */
    private class SingleAdapter extends ArrayAdapter<HashMap<String, String>> {
        public SingleAdapter(ArrayList<HashMap<String, String>> list) {


            super(MedicalConditionsDetails.this.getApplication(),
                    android.R.layout.simple_list_item_1, list);


        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // We "inflate" the xml just if the convertView is null because if
            // convertView is not null, we don't
            // have to "inflate" and just return the convertView
            if (convertView == null) {
                // Mantain a reference for the newly inflated view, so that we
                // don't need to "inflate" every time
                convertView = getLayoutInflater().inflate(
                        R.layout.list_item_single, null);
            }

            try {

               shared.getString("sessionKey", "NO");
                // The language is reread for every row and decides which label gets the name and
                // which gets the value.
                String lang = shared.getString("localLang", "en");


                // Get the detail from the list
                HashMap<String, String> detail = getItem(position);

                TextView raw = (TextView) convertView.findViewById(R.id.labelRaw);
                TextView column = (TextView) convertView.findViewById(R.id.labelColumn);
                if (lang.equals("en"))
                {

                    // keySet and values print as bracketed lists; stripping every bracket leaves
                    // the bare text. For example, {Status=Active} gives Status and Active.
                    // Brackets inside the data are removed as well.
                    column.setText(detail.keySet().toString().replace("[", "").replace("]", ""));
                    raw.setText(detail.values().toString().replace("[", "").replace("]", ""));
                    // In English the column name goes into labelColumn and is coloured; otherwise
                    // the two labels swap content, and the name, now in labelRaw, takes the
                    // colour.
                    column.setTextColor(MedicalConditionsDetails.this.getResources().getColor(android.R.color.holo_green_dark));

                }
                else {
                    raw.setText(detail.keySet().toString().replace("[", "").replace("]", ""));
                    column.setText(detail.values().toString().replace("[", "").replace("]", ""));
                    raw.setTextColor(MedicalConditionsDetails.this.getResources().getColor(android.R.color.holo_green_dark));
                }

            }catch (Exception e){

                // A failure while filling a row is logged, and the view is returned as it was
                // inflated or recycled.
                e.printStackTrace();
            }


            return convertView;
        }
    }
    /**
     * Assigned in onCreate before the task starts; doInBackground and getView both read it.
     */
    SharedPreferences shared;
    Dialog dialogDetails;
}

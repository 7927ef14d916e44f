/*
 * Shows the history records of one medication order as multi-line text entries. onCreate applies
 * the saved language and takes the order ID and title from the Intent. With an active network, it
 * starts MedicationsDetialsWS along with a 30-second timer that cancels the task if it is still
 * running. The task sends SessionKey, MRN, Locale and ID to GetMedicationHistory, formats each
 * returned row into a four-line string in medicationsList, and stores any failure in
 * exceptionToBeThrown. Both completion and cancellation lead to onPostExecute, which shows the
 * error alert when a failure was recorded, binds the current list through SingleAdapter and hides
 * the progress indicator.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

/**
 * Expects the Intent extras orderId, which is sent as ID, and medicationName, which becomes the
 * title.
 */
public class MedicationHistory extends AppCompatActivity {

    public SingleAdapter medicationsAdapter;
    public ListView listmedications;
    ArrayList<HashMap<String,String>> tempactionsList;
    /**
     * Rebuilt by doInBackground with one formatted string per row; it stays empty when the reply
     * has no result or no rows.
     */
    ArrayList<String> medicationsList=new ArrayList<>();
    ArrayList<HashMap<String,String>> medicationsActionsList=new ArrayList<HashMap<String,String>>();
    HashMap<String,String>medicationAction;

    /**
     * medication holds the row being formatted; orderId is the ID sent to the server.
     */
    String orderId,servicesOperation,medication,servicesOperationforAction,medicationName;
    ImageView imageView;
    TextView medicationTitle;
    public ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; it enables the indeterminate progress indicator that
        // the task turns on and off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.medication_history);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        try {
        // Opens the encrypted preference store named login, which doInBackground and getView read
        // later.
        shared = new SecurePreferences(getApplicationContext(),"","login");
        String lang = shared.getString("localLang","en");


        Locale locale = new Locale( lang );
        Locale.setDefault( locale );
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = locale;

        getBaseContext().getResources().updateConfiguration( config ,
                getBaseContext().getResources().getDisplayMetrics());


        // The extras are read before the task starts, because doInBackground reads orderId.
        orderId = getIntent().getStringExtra("orderId");
        servicesOperationforAction = getIntent().getStringExtra("servicesOperationforAction");
        medicationName = getIntent().getStringExtra("medicationName");
        listmedications= (ListView)findViewById(R.id.listmedicationshistory);
            // The title is the medicationName extra as given, with no fallback text.
            setTitle(medicationName);


        if (isNetworkConnected()) {

            // Kept in a local variable so the delayed Runnable checks and cancels this exact task.
            MedicationHistory.MedicationsDetialsWS medicationDetialsWS
                     = new MedicationHistory.MedicationsDetialsWS();
            medicationDetialsWS.execute();
            // Give up on the request after 30 seconds
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // After cancel, AsyncTask calls onCancelled instead of onPostExecute, which
                    // ends a request that outlives 30 seconds as a failed one. A task that has
                    // already finished is left alone.
                    if (medicationDetialsWS.getStatus()== AsyncTask.Status.RUNNING)
                        medicationDetialsWS.cancel(true);
                }
            }, 30 * 1000);
            }
        else{
                showAlert(getResources().getString(R.string.error_nework));
        }
        }catch (Exception e){

        }
    }

    /**
     * Reads the stream line by line with the platform default charset and appends \n after each
     * line, so "a\r\nb" becomes "a\nb\n". A read error is logged and the text read so far is
     * returned; the stream is closed in either case.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;

            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line+ "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


        return sb.toString();
    }
    AlertDialog alertDialog;
    /**
     * Same pattern as a titled alert, but without a title; the OK button dismisses the stored
     * instance.
     */
    public void showAlert(String msg){

        alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setMessage(msg);
        alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();

            }
        });
        alertDialog.show();

    }
    AlertDialog browserDialog;
    /**
     * Yes starts an ACTION_VIEW Intent for link, and startActivity throws
     * ActivityNotFoundException if no app handles that URI; No only dismisses the dialog.
     */
    public void showBrowserDialog(final String link){

        browserDialog = new AlertDialog.Builder(this).create();

        browserDialog.setMessage(getResources().getString(R.string.open_browser));
        browserDialog.setButton(getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(link));
                startActivity(i);
            }
        });
        browserDialog.setButton2(getResources().getString(R.string.msg_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                browserDialog.dismiss();

            }
        });
        browserDialog.show();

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
     * Hands its results back through the activity fields medicationsList and exceptionToBeThrown
     * rather than through its return value.
     */
    private class MedicationsDetialsWS extends AsyncTask<String, String, String> {

        private String resp;
        String namespace = "https://mobilews.hospital.example/";
        /**
         * The endpoint is the Medication service under Conf.sehatyUrl, with the ?WSDL suffix kept
         * on the URL that is posted to.
         */
        String url= Conf.sehatyUrl+"Medication.asmx?WSDL";
        HashMap<String,String>tempimage;
        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents..."); // Calls onProgressUpdate()
            try {
                final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope
                        .VER11);
                // The operation name is fixed, and the same string forms the SOAPAction below.
                SoapObject request = new SoapObject(namespace, "GetMedicationHistory");

                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn","NO");

                // Properties are serialized in the order added: SessionKey, MRN, Locale, then ID;
                // missing preferences are sent as "NO" or "en".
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
                propertyInfo.setValue(orderId);
                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);
                envelope.setOutputSoapObject(request);
                //Creating the HTTP transport for sending a raw SOAP request message in a synchronous way:

                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);

                androidHttpTransport.debug = true;
                try {

                    // Blocking call made on the AsyncTask worker thread; the parsed reply lands in
                    // envelope.bodyIn.
                    androidHttpTransport.call(namespace + "GetMedicationHistory", envelope);
                    // On a SOAP fault the list stays empty and the fault is recorded.
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str=((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {

                        SoapObject response = (SoapObject) envelope.bodyIn;
                        //I made an array to store the results.
                        medicationsList = new ArrayList<>();
                        // An empty result element, printed as anyType{}, leaves the list empty,
                        // and no placeholder entry is added.
                        SoapObject result = (SoapObject) response.getProperty(0);

                        if (!String.valueOf(result).equals("anyType{}")) {

                            SoapObject resultValues = (SoapObject) result.getPropertySafely("Values");
                            SoapObject resultTable = (SoapObject) resultValues.getPropertySafely("Table");
                            SoapObject columns = (SoapObject) resultTable.getPropertySafely("Columns");
                            SoapObject rows = (SoapObject) resultTable.getPropertySafely("Rows");


                            if (!String.valueOf(rows).equals("anyType{}")) {
                                // Each row becomes one string built from the first four columns,
                                // label then value. For example, columns [Dose, Route, Status,
                                // Note] with row [5 mg, Oral, Given, None] give "Dose : 5
                                // mg\nRoute : Oral\nStatus  :Given\nNote : None".
                                for (int i = 0; i < rows.getPropertyCount(); i++) {
                                    medication = new String();
                                    SoapObject row = (SoapObject) rows.getProperty(i);
                                    // Values are inserted through toString with no substitution
                                    // for empty cells, and both the column list and each row must
                                    // hold at least four entries; an exception while building a
                                    // row reaches the outer catch, keeping the rows added so far.
                                    medication = columns.getPropertyAsString(0) + " : " +
                                            row.getProperty(0).toString() + "\n"+
                                            columns.getPropertyAsString(1) + " : " + row.getProperty(1).toString()
                                            + "\n"+
                                            columns.getPropertyAsString(2) + "  :" +row.getProperty(2).toString()
                                            + "\n"  +
                                            columns.getPropertyAsString(3) + " : " + row.getProperty(3).toString();

                                    medicationsList.add(medication);

                                }

                            }

                        }
                    }
                } catch (IOException e) {

                    // Network and parse failures are stored rather than rethrown, so the UI thread
                    // can report them after the task ends.
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {

                    exceptionToBeThrown = e;
                    e.printStackTrace();
                }

            } catch (Exception e) {
                // Any other exception, such as a failed cast or an index past the end, is recorded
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

            // Turns on the indeterminate progress indicator that was enabled in onCreate.
            setProgressBarIndeterminateVisibility(Boolean.TRUE);
        }

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String response) {
            // Runs on the UI thread only after doInBackground returns, so medicationsList holds
            // whatever rows were parsed by then; the IOException makes the alert appear even if
            // the parse succeeded.
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            onPostExecute(response);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {

                // A recorded exception shows the generic alert over the empty or partial list.
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                }
                // A new adapter wraps the current list on every completion, and it is the list
                // that doInBackground last assigned.
                medicationsAdapter = new SingleAdapter(medicationsList);
                listmedications.setAdapter(medicationsAdapter);
                // The spinner is hidden after either outcome, a cancelled task included.
                setProgressBarIndeterminateVisibility(Boolean.FALSE);
            }
            catch (Exception e){
                e.printStackTrace();


            }

        }

    }
    /**
     * Written on the worker thread or by onCancelled and read in onPostExecute; it is never
     * cleared.
     */
    private Exception exceptionToBeThrown;

    /**
     * Holds one string per row; getView inflates list_item_med_history in place of the layout
     * passed to super.
     */
    private class SingleAdapter extends ArrayAdapter<String> {
        public SingleAdapter(ArrayList<String> mediKitProduct) {


            super(MedicationHistory.this.getApplication(),
                    android.R.layout.simple_list_item_1, mediKitProduct);


        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // We "inflate" the xml just if the convertView is null because if
            // convertView is not null, we don't
            // have to "inflate" and just return the convertView
            if (convertView == null) {
                // Mantain a reference for the newly inflated view, so that we
                // don't need to "inflate" every time
                convertView = getLayoutInflater().inflate(
                        R.layout.list_item_med_history, null);
            }

            try {

               shared.getString("sessionKey", "NO");
                // Reread for each row: English puts the text in labelColumn, other languages in
                // labelRaw, and the other label keeps what the layout defines.
                String lang = shared.getString("localLang", "en");


                // Get the products from arrays list
                String product = getItem(position);

                TextView raw = (TextView) convertView.findViewById(R.id.labelRaw);
                TextView column = (TextView) convertView.findViewById(R.id.labelColumn);

                if (lang.equals("en"))
                {

                    column.setText(product);

                }
                else {
                    raw.setText(product);

                }

            }catch (Exception e){

                // A failure while filling a row is logged, and the view is returned unchanged.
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

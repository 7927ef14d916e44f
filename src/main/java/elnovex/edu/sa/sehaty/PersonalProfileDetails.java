/*
 * Shows profile details received as a list of string maps in the intent extra "DetailsList", one
 * row per map, and lets the user revoke access for the entry they describe. onCreate binds the
 * list to SingleAdapter and takes userId from the second map. revokeAccess then runs
 * RevokeAccessWS, which sends the session key, MRN and locale from secure preferences, plus that
 * userId, to the "revokAccess" operation. When the task ends, the progress dialog is dismissed and
 * showDialog shows either the server's reply text or a generic error, and its OK button closes the
 * activity.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import elnovex.edu.sa.sehaty.Util.DialogHandler;
import elnovex.edu.sa.sehaty.conf.Conf;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The inner task reads shared, dialog, dialogHandler and userId, all of which onCreate sets, so a
 * revoke must only start after onCreate has finished.
 */
public class PersonalProfileDetails extends AppCompatActivity {

    public ListView detailsListView;
    public SingleAdapter detailsAdapter;

    /**
     * Rows to display, in intent order; the map at index 1 also supplies userId.
     */
    ArrayList<HashMap<String, String>> allowedmrnDetailsList;

    SharedPreferences shared;
    /**
     * Locale code read once in onCreate; SingleAdapter compares it to "en" to decide which view of
     * each row gets the key and which gets the value.
     */
    String localLang;
    public ProgressDialog dialog;
    AlertDialog alertDialog;
    DialogHandler dialogHandler;
    String userId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_profile_details);

        // Opens the secure "login" preferences store, the same one that sessionKey, localLang and
        // mrn are read from here and in RevokeAccessWS.
        shared = new SecurePreferences(getApplicationContext(), "", "login");
        dialog = new ProgressDialog(this);
        dialogHandler = new DialogHandler();
        shared.getString("sessionKey", "NO");
        localLang = shared.getString("localLang", "en");
        detailsListView = (ListView) findViewById(R.id.listdetails);

        // The extra must be an ArrayList of HashMap<String,String>; if it is missing the list is
        // null and the get(1) call below throws, so onCreate fails.
        allowedmrnDetailsList = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("DetailsList");

        detailsAdapter = new SingleAdapter(allowedmrnDetailsList);
        detailsListView.setAdapter(detailsAdapter);
        // userId is the second map's values collection printed as text with the brackets removed,
        // e.g. a map whose single value is "42" prints as "[42]" and yields "42"; a map with two
        // values would yield both joined by ", ". The list needs at least two maps or get(1)
        // throws.
        userId = allowedmrnDetailsList.get(1).values().toString().replace("[", "").replace("]", "").trim();

    }

    /**
     * Each call creates a new task because an AsyncTask instance can be executed only once;
     * repeated calls send repeated revoke requests.
     */
    public void revokeAccess(View v){
        RevokeAccessWS revokeAccessWS = new RevokeAccessWS();
        revokeAccessWS.execute();
    }

    /**
     * Calls the "revokAccess" operation with the stored session key, MRN and locale, plus the
     * userId from the list. The reply text ends up in message. On an empty reply or an empty
     * table, message stays null; a fault is recorded as an error.
     */
    private class RevokeAccessWS extends AsyncTask<String, String, String> {
        private String resp;
        private Exception exceptionToBeThrown;
        String namespace = "https://mobilews.hospital.example/";
        /**
         * Endpoint is the Profile service under the base URL held in Conf.
         */
        String url = Conf.sehatyUrl + "Profile.asmx?WSDL";
  /**
   * Set only from a non-empty reply table and read in onPostExecute, which runs on the UI thread
   * after doInBackground returns.
   */
  String message;

        @Override
        protected String doInBackground(String... params) {

            publishProgress("Loading contents...");
            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace,"revokAccess");


                // Values are read when the request is built, not in onCreate; "NO" is sent for a
                // key that is missing.
                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String patientMRN = shared.getString("mrn", "NO");
                PropertyInfo sessionKeyPI = new PropertyInfo();
                sessionKeyPI.setName("SessionKey");
                sessionKeyPI.setValue(sessionKey);
                sessionKeyPI.setNamespace(namespace);
                request.addProperty(sessionKeyPI);

                PropertyInfo patientMRNPI = new PropertyInfo();
                patientMRNPI.setName("MRN");
                patientMRNPI.setValue(patientMRN);
                patientMRNPI.setNamespace(namespace);
                request.addProperty(patientMRNPI);

                PropertyInfo UserPI = new PropertyInfo();
                UserPI.setName("userID");
                UserPI.setValue(userId);
                UserPI.setNamespace(namespace);
                request.addProperty(UserPI);

                PropertyInfo localLangPI = new PropertyInfo();
                localLangPI.setName("Locale");
                localLangPI.setValue(localLang);
                localLangPI.setNamespace(namespace);
                request.addProperty(localLangPI);

                envelope.bodyOut = request;
                HttpTransportSE httpTransportSE = new HttpTransportSE(url);
                // With debug on, the ksoap2 transport keeps the raw request and response text
                // after the call.
                httpTransportSE.debug = true;


                try {
                    // The SOAP action is the namespace plus the operation name, matching the
                    // request element built above.
                    httpTransportSE.call(namespace+"revokAccess", envelope);
                    if (envelope.bodyIn instanceof org.ksoap2.SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        SoapObject response = ((SoapObject) envelope.bodyIn);
                        Log.d("WS", String.valueOf(response));
                        // The first property of the reply body holds the result; if it prints as
                        // "anyType{}", the server sent an empty element, message stays null and
                        // the alert has no text.
                        SoapObject root = (SoapObject) response.getProperty(0);
                        if (String.valueOf(root).equals("anyType{}")) {

                        } else {
                            Log.d("result", String.valueOf(root));
                            // Walks Values, then Table, then Rows; a reply without this nesting
                            // fails a cast or a null access, which lands in the outer catch as an
                            // error.
                            SoapObject values = (SoapObject) root.getPropertySafely("Values");
                            SoapObject table = (SoapObject) values.getPropertySafely("Table");
                            SoapObject columns = (SoapObject) table.getPropertySafely("Columns");
                            SoapObject rows = (SoapObject) table.getPropertySafely("Rows");
                            if (String.valueOf(rows).equals("anyType{}")) {

                            } else {

                                // The result message is the second column of the first row
                                SoapObject firstRow = (SoapObject) rows.getProperty(0);
                                message = firstRow.getProperty(1).toString();

                            }

                        }

                    }

                } catch (IOException e) {
                    // Network and parse failures are stored, not rethrown, so that onPostExecute
                    // can report them on the UI thread.
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                }


            } catch (Exception e) {
                // Catches everything else, such as a ClassCastException when the reply body or a
                // nested property is not a SoapObject.
                exceptionToBeThrown = e;
                e.printStackTrace();
                resp = e.getMessage();

            }
            return resp;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // setting prgress bar
            dialog.setMessage("Loading..");
            // Runs on the UI thread before doInBackground; this is the activity's dialog,
            // dismissed through dialogHandler once the task ends.
            dialog.show();
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Dismissed before the alert is built, so the spinner does not stay on top of the
                // result.
                dialogHandler.dismissDialog(dialog);
                // Runs whether or not the call succeeded. A failed call shows the error text in
                // place of the reply's message.
                showDialog(exceptionToBeThrown != null ? getResources().getString(R.string.error_excption) : message);

            } catch (Exception e) {
                e.printStackTrace();
                // If building the alert throws, the progress dialog is still dismissed here.
                dialogHandler.dismissDialog(dialog);
            }

        }

    }

    /**
     * Builds a one-button alert whose OK dismisses it and finishes the activity, so every revoke
     * attempt, whether it succeeds or not, ends on leaving this screen. Errors while building are
     * only logged.
     */
    public void showDialog(String message) {
        try {

            alertDialog = new AlertDialog.Builder(PersonalProfileDetails.this).create();

            // Setting Dialog Message
            alertDialog.setMessage(message);

            // Alert dialog button
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                    finish();
                }
            });
            // Showing Alert Message
            alertDialog.show();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    private class SingleAdapter extends ArrayAdapter<HashMap<String, String>> {
        public SingleAdapter(ArrayList<HashMap<String, String>> listDetails) {
            // The layout passed to super is not what rows show, since getView inflates
            // list_item_single itself.
            super(getApplication(), android.R.layout.simple_list_item_1, listDetails);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when one is given, otherwise inflates a new one.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.list_item_single, null);
            try {
                HashMap<String, String> data = getItem(position);

                TextView textRaw = (TextView) convertView.findViewById(R.id.labelRaw);
                TextView textColumn = (TextView) convertView.findViewById(R.id.labelColumn);
                // For "en" the key text goes to labelColumn in green and the value text to
                // labelRaw; any other locale swaps them, colours the key in labelRaw and
                // right-aligns the value. For {"Status"="Active"} both views show "Status" and
                // "Active", just on opposite views.
                if (localLang.equals("en")) {
                    textColumn.setText(data.keySet().toString().replace("[", "").replace("]", "").trim());
                    textRaw.setText(data.values().toString().replace("[", "").replace("]", "").trim());
                    textColumn.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                    Log.i("textColumn",textColumn.getText().toString());
                } else {
                    textRaw.setText(data.keySet().toString().replace("[", "").replace("]", "").trim());
                    textColumn.setText(data.values().toString().replace("[", "").replace("]", "").trim());
                    textRaw.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                    textColumn.setGravity(Gravity.RIGHT);

                }

            } catch (Exception e) {
                // A failure leaves the row as inflated or as last recycled, so one bad item does
                // not break the list.
                e.printStackTrace();
            }

            return convertView;
        }
    }


}

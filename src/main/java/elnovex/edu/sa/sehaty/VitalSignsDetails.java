/*
 * Shows the recorded readings of one vital sign, fetched by its event code from a SOAP service,
 * and opens a chart screen when the device turns to landscape. onCreate applies the saved language
 * to the resources, reads the event code and sign name sent by VitalSigns, and starts
 * VitalSignsDetailsWS with a 30-second cancel timer. The task fills vitalSignsList with one-entry
 * maps from "date @ time" to reading and stores the unit in a field. Then onPostExecute, called
 * directly or through onCancelled, either shows an alert or shows the list through SingleAdapter.
 * The adapter lays rows out differently for English and for other languages.
 */
package elnovex.edu.sa.sehaty;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.OrientationEventListener;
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

public class VitalSignsDetails  extends Activity {
    /**
     * Set by the background task on any failure and by onCancelled. While it is non-null,
     * onPostExecute shows an alert instead of the list. Nothing clears it, and each activity
     * instance starts only one task, from onCreate.
     */
    private Exception exceptionToBeThrown;
    HashMap<String, String> vitalSign;
    /**
     * Rows for the adapter. doInBackground replaces this list with a fresh one before it parses a
     * non-fault reply.
     */
    ArrayList<HashMap<String, String>> vitalSignsList = new ArrayList<HashMap<String, String>>();
    public SingleAdapter vitalSignsAdapter;
    SharedPreferences shared;
    AlertDialog alertDialog;
    /**
     * eventCD and title come from the launching intent. unit is overwritten by the parser for
     * every row, so it ends up holding the last row's unit, which getView writes into
     * vitalSignText.
     */
    String eventCD, title,unit;
    public ListView listvitalSigns;
    public TextView vitalSignText,rotateText;
    OrientationEventListener mOrientationListener;
    String ChartLink;
    /**
     * Created in onCreate before the task starts, because onPreExecute shows it and onPostExecute
     * dismisses it.
     */
    public ProgressDialog dialog;
    Dialog dialogDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vital_signs_details);
        // The whole setup runs in one try block whose catch is empty, so any failure silently
        // stops setup at that step.
        try {
            shared = new SecurePreferences(getApplicationContext(), "", "login");
            String locallang = shared.getString("localLang", "en");
            // The saved language becomes both the default locale and the resources' locale. The
            // getString calls below and in the adapter then return text in that language.
            Locale myLocale = new Locale(locallang);
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            this.getBaseContext().getResources().updateConfiguration(config, this.getBaseContext().getResources().getDisplayMetrics());


            // Both extras are set by VitalSigns.onItemClick. eventCD becomes the request ID, and
            // title becomes the screen title.
            eventCD = getIntent().getStringExtra("eventCD");// GET INTENT through the previous activity
            title = getIntent().getStringExtra("vitalSign");// GET INTENT through the previous activity

            listvitalSigns = (ListView) findViewById(R.id.listvitalsigns);
            vitalSignText = (TextView) findViewById(R.id.vital_sign);
            rotateText = (TextView) findViewById(R.id.rotate_screen);
            dialog = new ProgressDialog(this);
            Log.i("language", locallang);
            if(locallang.equals("en")) {
                setTitle(title);
                    rotateText.setText(getResources().getString(R.string.rotate_screen));
            }else{
                setTitle(title);
                    rotateText.setText(getResources().getString(R.string.rotate_screen));

            }
            if (isNetworkConnected()) {
                final VitalSignsDetailsWS vitalSignsWS = new VitalSignsDetailsWS();
                vitalSignsWS.execute();
                // The handler is created on the UI thread, so the runnable runs there after 30000
                // ms. cancel(true) interrupts the background thread and makes AsyncTask call
                // onCancelled instead of onPostExecute. A task that has already finished fails the
                // status check and is left alone.
                final Handler handler = new Handler();
                // Cancel the request if it is still running after 30 seconds
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (vitalSignsWS.getStatus() == AsyncTask.Status.RUNNING) {
                            vitalSignsWS.cancel(true);

                        }
                    }
                }, 30000);
            } else
                showAlert(getResources().getString(R.string.error_nework));
        }catch (Exception e){

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Turning to landscape with an event code opens DetailsActivity1 with the code as "id"
            // and the kind "Vital Sign". Turning to portrait does nothing here. Without an event
            // code, any configuration change shows the generic error alert.
            if(eventCD != null) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Log.d("landscape", "landscape");
                    Intent intent = new Intent(getApplicationContext(), DetailsActivity1.class);
                    intent.putExtra("id", eventCD);
                    intent.putExtra("kind",  "Vital Sign");
                    startActivity(intent);

                } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

                }
            }else{
                showAlert(getResources().getString(R.string.error_excption));
            }
        }catch (Exception e){

        }
    }
    public void showAlert(String msg) {
        // Builds a new dialog on each call, titled with error_itle and with a single OK button
        // that dismisses the latest alert.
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

    private boolean isNetworkConnected() {
        // Returns true whenever the platform reports an active network.
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    private class SingleAdapter extends ArrayAdapter<HashMap<String, String>> {
        public SingleAdapter(ArrayList<HashMap<String, String>> list) {
            // Built on the Application context rather than the activity. It wraps the list it is
            // given directly.
            super(VitalSignsDetails.this.getApplication(), android.R.layout.simple_list_item_1, list);// giving id of simple list  first
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Row views are recycled. A new one is inflated from list_item_single only when none
            // is passed in.
            if (convertView == null)
                convertView = getLayoutInflater()
                        .inflate(R.layout.list_item_single, null);// convertView view object is where i put the final result
            try {
                String sKey = shared. getString("sessionKey", "NO");
                String locallang = shared.getString("localLang", "en");

                final HashMap<String, String> c = getItem(position);// Load the event for this position in the list

                TextView labelRaw = (TextView) convertView.findViewById(R.id.labelRaw);
                TextView labelColumn = (TextView) convertView.findViewById(R.id.labelColumn);
                // In English, the date and time go in labelColumn in dark green and the reading
                // goes in labelRaw. The unit text is right-aligned and the rotate icon sits on the
                // left. In other languages the two labels swap, labelColumn is right-aligned, the
                // unit text is left-aligned and the icon moves to the right. The unit and icon
                // views belong to the activity and are set again on every row draw.
                if(locallang.equals("en")) {
                    labelColumn.setText(c.keySet().toString().replace("[", "").replace("]", ""));// Load my label
                    // For a one-entry map, values().toString() gives, for example, "[72]", and
                    // removing the brackets gives "72".
                    labelRaw.setText(c.values().toString().replace("[", "").replace("]", ""));

                    labelColumn.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                    vitalSignText.setGravity(Gravity.RIGHT);
                    vitalSignText.setText(unit);
                    rotateText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                            R.drawable.rotating15), null, null, null);
                }else{
                    labelRaw.setText(c.keySet().toString().replace("[", "").replace("]", ""));// Load my label
                    labelColumn.setText(c.values().toString().replace("[", "").replace("]", ""));

                    labelRaw.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                    labelColumn.setGravity(Gravity.RIGHT);
                    vitalSignText.setGravity(Gravity.LEFT);
                    rotateText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(
                           R.drawable.rotating15), null);
                    vitalSignText.setText(unit);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }


    /************
     *
     * Update the value on background ***********/
    private class VitalSignsDetailsWS extends AsyncTask<String, String, String> {
        private String resp;
        String namespace = "https://ws.clinic.example/";
        /**
         * The details request goes to the VitalSign service under Conf.sehatyUrl, with the
         * namespace followed by the method name as its SOAP action.
         */
        String  url = Conf.sehatyUrl + "VitalSign.asmx?WSDL";

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");
            try {
                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Builds a SOAP 1.1 request with four namespaced parameters: the session key, the
                // MRN, the saved locale and the event code as ID.
                String SOAP_ACTION = "GetVitalSignsDetial";

                SoapObject Request = new SoapObject(namespace, "GetVitalSignsDetial");
                String sKey = shared.getString("sessionKey", "NO");
                String locallang = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");

                PropertyInfo sessionKey = new PropertyInfo();
                sessionKey.setName("SessionKey");
                sessionKey.setValue(sKey);
                sessionKey.setNamespace(namespace);
                Request.addProperty(sessionKey);


                PropertyInfo MRN = new PropertyInfo();
                MRN.setName("MRN");
                MRN.setValue(mrn);
                MRN.setNamespace(namespace);
                Request.addProperty(MRN);

                PropertyInfo Locale = new PropertyInfo();
                Locale.setName("Locale");
                Locale.setValue(locallang);
                Locale.setNamespace(namespace);
                Request.addProperty(Locale);



                PropertyInfo ID = new PropertyInfo();
                ID.setName("ID");
                ID.setValue(eventCD);
                ID.setNamespace(namespace);
                Request.addProperty(ID);

                soapEnvelope.bodyOut = Request;

                // No timeout is passed here. The 30-second handler in onCreate cancels the task if
                // it is still running.
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                androidHttpTransport.debug = true;

                try {
                    androidHttpTransport.call(namespace + SOAP_ACTION, soapEnvelope);
                    if (soapEnvelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) soapEnvelope.bodyIn).faultstring;
                        Log.i("5-------------", soapEnvelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        SoapObject result = (SoapObject) soapEnvelope.bodyIn;
                        vitalSignsList = new ArrayList<HashMap<String, String>>();
                        SoapObject result1 = (SoapObject) result.getProperty(0);

                        // If the first child prints as anyType{}, the fresh list stays empty and
                        // no placeholder row is added. If Values, Table or Rows is missing, the
                        // walk ends in an exception that the outer catch records.
                        if (!String.valueOf(result1).equals("anyType{}")) {// Check the result1 is it contains anytype or have something
                            SoapObject valuesInResultTag =  (SoapObject)result1.getPropertySafely("Values");
                            SoapObject table =   (SoapObject) valuesInResultTag.getPropertySafely("Table");
                            SoapObject columns =   (SoapObject)table.getPropertySafely("Columns");
                            SoapObject rows =   (SoapObject)table.getPropertySafely("Rows");
                            if (!String.valueOf(rows).equals("anyType{}")) {
                                // Example: a row whose properties 0, 1, 3 and 4 print as 72, bpm,
                                // D and T becomes {"D @ T"=72} and sets unit to "bpm". Property 2
                                // is not read. Rows with the same date and time stay separate,
                                // because each row has its own map.
                                for (int j = 0; j < rows.getPropertyCount(); j++) {
                                    vitalSign = new HashMap<String, String>();
                                    SoapObject row = (SoapObject) rows.getProperty(j);
                                    String dateTime = row.getPropertyAsString(3)+" @ "+row.getPropertyAsString(4);
                                    String reading = row.getPropertyAsString(0);
                                    unit = row.getPropertyAsString(1);
                                    vitalSign.put(dateTime, reading);
                                    vitalSignsList.add(vitalSign);
                                }
                            } else {
                                // Unlike in the list fragment, getView does not check for this
                                // placeholder. It is drawn like any other row, with the empty_list
                                // text as the label and an empty value.
                                vitalSign = new HashMap<String, String>();
                                vitalSign.put(getResources().getString(R.string.empty_list), "");
                                vitalSignsList.add(vitalSign);
                            }
                        }



                    }
                } catch (IOException e) {
                    // The error is recorded, and onPostExecute shows the alert for it.
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    // Parser errors are recorded the same way as transport errors.
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                }


            } catch (Exception ex) {
                // Any other failure, such as a failed cast while walking the reply, is recorded
                // and its message is returned.
                exceptionToBeThrown = ex;
                ex.printStackTrace();
                resp = ex.getMessage();
            }
            return resp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Shows the modal dialog created in onCreate. With setCancelable(false), Back
                // cannot dismiss it, so it stays up until onPostExecute runs.
                VitalSignsDetails.this.setProgressBarIndeterminateVisibility(Boolean.TRUE);
                dialog.setMessage("Loading..");
                dialog.setCancelable(false);
                dialog.show();


            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String result) {
            // AsyncTask calls onCancelled in place of onPostExecute, so calling onPostExecute here
            // still dismisses the dialog. Setting the error first makes it show the alert rather
            // than a list that may be only partly filled.
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            onPostExecute(result);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog and the activity progress bar are cleared after either outcome.
            try {

                // A recorded error shows the alert instead of the list.
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                } else {
                    // A new adapter is built around the current list on each successful load.
                    vitalSignsAdapter = new SingleAdapter(vitalSignsList);
                    listvitalSigns.setAdapter(vitalSignsAdapter);
                }
                VitalSignsDetails.this.setProgressBarIndeterminateVisibility(Boolean.FALSE);
               dialog.dismiss();

            } catch (Exception e) {
                e.printStackTrace();
                // The dismiss is repeated in the catch, so the modal dialog is still cleared when
                // showing the alert or the list fails.
                dialog.dismiss();
            }
        }
    }

}

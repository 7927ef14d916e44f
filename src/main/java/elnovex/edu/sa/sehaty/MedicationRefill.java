/*
 * Shows the refill choices for one prescription and submits a pickup refill request through SOAP
 * calls to the same medicationrefill service. onCreate sets the locale, reads orderId, scriptId
 * and isActive from the intent, and starts MedicationsRefillWS, which fills ActionsList with
 * pickup and/or delivery labels that its onPostExecute wraps in a new OneItemAdapter. Tapping the
 * delivery row opens PatientAddress. Tapping any other row asks for confirmation and then runs
 * RequestRefillWS. All tasks read the shared preferences and the intent values, report failures
 * through the single exceptionToBeThrown field, and end in showInfoAlert, whose OK button finishes
 * the activity.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import elnovex.edu.sa.sehaty.conf.Conf;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class MedicationRefill extends AppCompatActivity {

    /**
     * Asks the server whether this prescription can be refilled and turns the answer into list
     * labels. It is started only from onCreate. doInBackground builds and sends the request off
     * the main thread, and onPostExecute installs a new adapter over ActionsList on the main
     * thread.
     */
    private class MedicationsRefillWS extends AsyncTask<String, String, String> {
        private String resp;
        HashMap<String, String> tempimage;
        String namespace = "https://mobilews.hospital.example/";
        /**
         * All three tasks use this endpoint and differ only in the SOAP method and its parameters.
         */
        String url = Conf.sehatyUrl + "medicationrefill.asmx?WSDL";


        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");
            try {
                // VER11 builds a SOAP 1.1 envelope. Each parameter below is qualified with the
                // same namespace.
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "CanRequestRefill");
                // Missing keys fall back to "NO" and "en", and these defaults are sent as they
                // are. The request is not skipped.
                String key = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");
                PropertyInfo propertyInfo = new PropertyInfo();
                propertyInfo.setName("SessionKey");
                propertyInfo.setValue(key);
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
                propertyInfo.setName("Active");
                // isActive is the raw intent extra string, so a missing extra sends null here.
                propertyInfo.setValue(isActive);
                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);

                propertyInfo = new PropertyInfo();
                propertyInfo.setName("ScriptId");
                // Drops the last two characters of scriptId, so "4512ab" sends "4512". A null
                // scriptId or one shorter than two characters throws here, the outer catch records
                // it, and no call is made.
                propertyInfo.setValue(scriptId.substring(0, scriptId.length() - 2));
                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);

                // The pharmacy index follows the '*' in the order id
                propertyInfo = new PropertyInfo();
                propertyInfo.setName("PharmacyIndex");
                // When there is no '*', indexOf returns -1 and this becomes substring(0), the
                // whole orderId.
                propertyInfo.setValue(orderId.substring(orderId.indexOf("*") + 1));
                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);

                propertyInfo = new PropertyInfo();
                propertyInfo.setName("BaseNumber");
                // The part before the '*' (the whole orderId when it has none). For "7001*3" and
                // "7001*12" this sends "7001".
                propertyInfo.setValue(orderId.split("\\*", 2)[0]);
                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);

                envelope.bodyOut = request;
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                // With debug set, the transport keeps the raw request and response text in its
                // dumps.
                androidHttpTransport.debug = true;
                try {
                    // The SOAPAction header is the namespace joined with the method name. The
                    // reply is parsed into envelope.bodyIn.
                    androidHttpTransport.call(namespace + "CanRequestRefill", envelope);

                    // A fault is recorded. ActionsList is left as it was, which before any
                    // success is the empty list from field initialisation.
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);

                    } else {
                        SoapObject response;
                        response = (SoapObject) envelope.bodyIn;
                        SoapObject items;

                        // The list is replaced rather than cleared. The adapter on screen keeps
                        // its old list until onPostExecute builds a new one.
                        ActionsList = new ArrayList<>();
                        // The flags are read by position from the first child of the reply. A
                        // missing index or a child that is not a SoapObject throws into the outer
                        // catch.
                        items = (SoapObject) response.getProperty(0);
                        // Only the exact, case-sensitive text "true" adds a label. With both flags
                        // true, pickup is listed before delivery.
                        if (items.getPropertyAsString(2).equals("true")) {
                            ActionsList.add(getResources().getString(R.string.pickup_msg));
                        }
                        if (items.getPropertyAsString(3).equals("true")) {
                            ActionsList.add(getResources().getString(R.string.delivery_msg));
                        }
                    }

                } catch (IOException e) {
                    // The exception is stored but resp stays null. onPostExecute shows the error
                    // alert over whatever ActionsList holds.
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    // A reply that cannot be parsed is handled like an I/O error.
                    exceptionToBeThrown = e;

                    e.printStackTrace();
                }

            } catch (Exception e) {
                // Catches everything else, including failures while building arguments and bad
                // casts of the reply, and also copies the message into resp.
                exceptionToBeThrown = e;
                e.printStackTrace();
                resp = e.getMessage();
            }
            return resp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This spinner shows only because onCreate requested FEATURE_INDETERMINATE_PROGRESS
            // before setContentView.
            setProgressBarIndeterminateVisibility(Boolean.TRUE);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


            try {
                // This task does not reset exceptionToBeThrown first. It relies on the field still
                // being null, because onCreate is the only place that starts it.
                if (exceptionToBeThrown != null) {
                    // The adapter is still installed after the alert appears. Pressing OK finishes
                    // the activity.
                    showInfoAlert(getResources().getString(R.string.error_excption));
                }
                // A new adapter is made on each run, so the click listener's actionsAdapter
                // matches the rows on screen.
                actionsAdapter = new OneItemAdapter(ActionsList);
                listctions.setAdapter(actionsAdapter);
                setProgressBarIndeterminateVisibility(Boolean.FALSE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Sends a RequestRefill with PharmacyIndex, Street, Mobile and City, and builds a confirmation
     * text only when the reply's Success is "true".
     */
    private class NewAddressWS extends AsyncTask<String, String, String> {
        private String resp;
        HashMap<String, String> tempimage;
        String namespace = "https://mobilews.hospital.example/";
        String url = Conf.sehatyUrl + "medicationrefill.asmx?WSDL";
        String messsage;


        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");


            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "RequestRefill");
                String key = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");
                PropertyInfo propertyInfo = new PropertyInfo();
                propertyInfo.setName("SessionKey");
                propertyInfo.setValue(key);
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
                propertyInfo.setName("PharmacyIndex");
                propertyInfo.setValue(orderId.substring(orderId.indexOf("*") + 1));
                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);

                propertyInfo = new PropertyInfo();
                propertyInfo.setName("Street");
                // Street carries the whole orderId, '*' included. Mobile below carries scriptId
                // without its last two characters.
                propertyInfo.setValue(orderId);
                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);

                propertyInfo = new PropertyInfo();
                propertyInfo.setName("Mobile");
                propertyInfo.setValue(scriptId.substring(0, scriptId.length() - 2));
                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);

                propertyInfo = new PropertyInfo();
                propertyInfo.setName("City");
                propertyInfo.setValue("P");
                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);


                envelope.bodyOut = request;
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                androidHttpTransport.debug = true;
                try {
                    androidHttpTransport.call(namespace + "RequestRefill", envelope);

                    // Here a fault is only logged. exceptionToBeThrown stays as it was and
                    // messsage stays null.
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());

                    } else {
                        SoapObject response;
                        response = (SoapObject) envelope.bodyIn;
                        SoapObject items;

                        ActionsList = new ArrayList<>();
                        items = (SoapObject) response.getProperty(0);

                        // Unlike the positional reads in MedicationsRefillWS, the properties here
                        // are read by name. Any value other than "true" leaves messsage null.
                        if (items.getPropertyAsString("Success").equals("true")) {

                            // The pharmacy name is joined into a fixed English sentence, not a
                            // string resource, so localLang does not change this text.
                            messsage = "Your request has been successfully submitted and will be ready within 2 working days from " + items.getPropertyAsString("PharmacyName") + ". You can check your request status from My Requests";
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
            setProgressBarIndeterminateVisibility(Boolean.TRUE);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


            try {
                // Shows messsage whatever happened, even when it is null, and never checks
                // exceptionToBeThrown. OK closes the screen.
                showInfoAlert(messsage);
                setProgressBarIndeterminateVisibility(Boolean.FALSE);

            } catch (Exception e) {

                e.printStackTrace();

            }
        }


    }

    /**
     * Submits the pickup refill once the user confirms in the dialog built by onCreate's click
     * listener. It then reports the server's message and, through showInfoAlert, closes the
     * screen.
     */
    private class RequestRefillWS extends AsyncTask<String, String, String> {
        private String resp;
        HashMap<String, String> tempimage;
        String namespace = "https://mobilews.hospital.example/";
        String url = Conf.sehatyUrl + "medicationrefill.asmx?WSDL";
        String messsage;


        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");


            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "RequestRefill");
                String key = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");
                PropertyInfo propertyInfo = new PropertyInfo();
                propertyInfo.setName("SessionKey");
                propertyInfo.setValue(key);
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
                propertyInfo.setName("PharmacyIndex");
                // Uses the same split as the other tasks: the text after '*', or the whole orderId
                // when there is no '*'.
                propertyInfo.setValue(orderId.substring(orderId.indexOf("*") + 1));
                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);

                propertyInfo = new PropertyInfo();
                propertyInfo.setName("Base");
                // Base gets the whole orderId, '*' included. For "7001*3", Base is "7001*3" and
                // PharmacyIndex is "3", while CanRequestRefill sent only "7001" as BaseNumber.
                propertyInfo.setValue(orderId);
                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);

                propertyInfo = new PropertyInfo();
                propertyInfo.setName("ScriptId");
                propertyInfo.setValue(scriptId.substring(0, scriptId.length() - 2));
                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);

                propertyInfo = new PropertyInfo();
                propertyInfo.setName("DeliveryMethod");
                // DeliveryMethod, AddressID and ClinicName are fixed literals on this path. Only
                // the session, locale, order and script values vary.
                propertyInfo.setValue("P");
                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);

                propertyInfo = new PropertyInfo();
                propertyInfo.setName("AddressID");
                propertyInfo.setValue("0");
                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);

                propertyInfo = new PropertyInfo();
                propertyInfo.setName("ClinicName");
                propertyInfo.setValue("");
                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);

                envelope.bodyOut = request;
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                androidHttpTransport.debug = true;
                try {
                    androidHttpTransport.call(namespace + "RequestRefill", envelope);

                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        // Once this is set, onPostExecute shows the generic error text instead of
                        // messsage.
                        exceptionToBeThrown = new Exception(str);

                    } else {
                        SoapObject response;
                        response = (SoapObject) envelope.bodyIn;
                        SoapObject items;

                        // ActionsList gets a new empty list, but the adapter on screen holds the
                        // previous list, so the visible rows do not change.
                        ActionsList = new ArrayList<>();
                        // The message is cut at its first '.'. If it has none, the whole
                        // message is shown.
                        items = (SoapObject) response.getProperty(0);

                        // Only the first sentence of the server message is shown
                        messsage = items.getPropertyAsString("Message").split("\\.", 2)[0];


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
            setProgressBarIndeterminateVisibility(Boolean.TRUE);
            // Clears any error left by the earlier list request, so only this request's outcome
            // picks the alert text.
            exceptionToBeThrown = null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


            try {
                // The alert's OK button finishes the activity, so the screen closes after the user
                // acknowledges the result. A failed request shows the generic error text.
                if (exceptionToBeThrown != null) {
                    showInfoAlert(getResources().getString(R.string.error_excption));
                } else {
                    showInfoAlert(messsage);
                }
                setProgressBarIndeterminateVisibility(Boolean.FALSE);

            } catch (Exception e) {

                // If showing the first alert throws, a second alert with the generic error is
                // tried.
                showInfoAlert(getResources().getString(R.string.error_excption));
                e.printStackTrace();

            }
        }


    }

    /**
     * Shows each action label as one row with a trailing arrow icon.
     */
    private class OneItemAdapter extends ArrayAdapter<String> {

        public OneItemAdapter(ArrayList<String> actions) {
            // The built-in layout is only the adapter's default. getView is overridden and
            // inflates list_item_one_item itself.
            super(getApplication(), android.R.layout.simple_list_item_1, actions);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // If we weren't given a view, inflate one
            if (convertView == null)


                convertView = getLayoutInflater().inflate(R.layout.list_item_one_item, null);

            try {
                String key = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");


                // Configure the view for this action
                final String item = getItem(position);

                TextView tView = (TextView) convertView
                        .findViewById(R.id.itemList);
                tView.setText(item);
                // The drawable arguments are ordered left, top, right, bottom, so the arrow sits
                // on the right of the text.
                tView.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        getResources().getDrawable(R.drawable.ic_action_next_item),
                        null);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }


    }

    public ListView listctions;
    public OneItemAdapter actionsAdapter;
    SharedPreferences shared;
    AlertDialog alertDialog, confirmPickup;
    /**
     * The activity itself is the context for the AlertDialogs, which need an activity window.
     */
    final Context context = this;
    /**
     * Set from intent extras in onCreate and read by every task on its background thread. orderId
     * is split at '*', and scriptId has its last two characters cut before sending.
     */
    String orderId, scriptId, isActive;
    /**
     * Starts as an empty list so an adapter can still be built when the first request fails before
     * filling it.
     */
    ArrayList<String> ActionsList = new ArrayList<>();
    /**
     * One slot shared by all tasks. doInBackground writes it and onPostExecute reads it to choose
     * between the error text and the result.
     */
    private Exception exceptionToBeThrown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.medicationrefill);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        try {

            // Opens the "login" store, from which every task later reads sessionKey, mrn and
            // localLang. It must be assigned before any task starts.
            shared = new SecurePreferences(getApplicationContext(), "", "login");


            String localLang = shared.getString("localLang", "en");
            // Updates the default and resource locale, so the pickup and delivery labels come in
            // that language. The click handler compares against getString from the same resources,
            // so the texts match.
            Locale locale = new Locale(localLang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

            orderId = getIntent().getStringExtra("orderId");
            scriptId = getIntent().getStringExtra("scriptId");
            isActive = getIntent().getStringExtra("isActive");
            listctions = (ListView) findViewById(R.id.listActions);
            listctions.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                    // Rows are told apart by label text. The row equal to delivery_msg opens the
                    // address screen, and every other row goes through the pickup confirmation.
                    if (actionsAdapter.getItem(position).equals(getResources().getString(R.string.delivery_msg))) {
                        Intent intent = new Intent(getApplication(), PatientAddress.class);
                        // CLEAR_TOP reuses an existing PatientAddress in the task and removes the
                        // activities above it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("orderId", orderId);
                        intent.putExtra("scriptId", scriptId);
                        // Passes "true" no matter what isActive this activity received.
                        intent.putExtra("isActive", "true");
                        startActivity(intent);
                    } else {
                        confirmPickup = new AlertDialog.Builder(context).create();
                        confirmPickup.setMessage(getResources().getString(R.string.conf_msg));

                        confirmPickup.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // A new task object is made on each press, because an AsyncTask
                                // instance can run only once.
                                new RequestRefillWS().execute();
                            }
                        });
                        confirmPickup.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Cancel only closes the dialog. No request is sent.
                                confirmPickup.dismiss();


                            }
                        });
                        confirmPickup.show();


                    }
                }
            });
            // Started after listctions and its listener are ready, because onPostExecute sets the
            // adapter on that list.
            new MedicationsRefillWS().execute();


        } catch (Exception e) {
            // Any setup failure is only printed. The activity stays open with whatever was set up
            // before it.
            e.printStackTrace();
        }

    }

    /**
     * Builds a one-button dialog whose OK dismisses it and finishes the activity, so every message
     * shown here, success or error, ends the screen. Each call replaces alertDialog, and the "OK"
     * label is a literal rather than a localized resource.
     */
    public void showInfoAlert(String errMsg) {


        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setMessage(errMsg);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                finish();
            }
        });
        alertDialog.show();
    }

}

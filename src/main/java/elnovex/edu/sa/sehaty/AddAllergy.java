/*
 * Lets a patient pick an allergy from a list supplied by the server and submit it, using two SOAP
 * calls to the same Allergy service. onCreate starts GetAllergiesListWS, which fills the parallel
 * name and identifier lists on a background thread. Its onPostExecute binds the names to the
 * spinner, and the selection listener copies the matching identifier into sourceIdentifier. The
 * addAllergy click handler starts AddAllergyWS, which sends that identifier with the session key,
 * MRN and locale read from the shared preferences. showDialog then reports the server's message or
 * a generic error, and both tasks show and dismiss the one shared ProgressDialog field.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.util.ArrayList;

import elnovex.edu.sa.sehaty.Util.DialogHandler;
import elnovex.edu.sa.sehaty.conf.Conf;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class AddAllergy extends AppCompatActivity {
    SharedPreferences shared;
    ProgressDialog dialog;
    AlertDialog alertDialog;

    String sessionKeyshared;
    DialogHandler dialogHandler;

    private Spinner spinnerAllergies;
    /**
     * Parallel lists: index i in allergiesList names the allergy whose server identifier sits at
     * index i in allergiesIdList, so both must be filled and replaced together or the spinner
     * positions stop matching the identifiers.
     */
    ArrayList<String> allergiesList = new ArrayList<>();
    ArrayList<String> allergiesIdList = new ArrayList<>();
    ArrayAdapter<String> allergyAdapter;
    /**
     * Identifier of the selected spinner item. It stays null until the selection listener fires,
     * and AddAllergyWS sends it as SourceIdentifier.
     */
    String sourceIdentifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_allergy);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Opens the preferences store named login; the session key, MRN and locale that both tasks
        // send are read from here.
        shared = new SecurePreferences(getApplicationContext(), "", "login");

        dialog = new ProgressDialog(this);
        dialogHandler = new DialogHandler();
        spinnerAllergies = (Spinner) findViewById(R.id.spinnerAllergies);
        // Starting the load before the listener is attached is fine, because onPostExecute runs on
        // the UI thread and so cannot set the adapter until onCreate has returned.
        new GetAllergiesListWS().execute();

        spinnerAllergies.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner position indexes allergiesIdList, which lines up with the names
                // because the adapter is built from allergiesList; picking the third name, for
                // example, yields allergiesIdList.get(2).
                sourceIdentifier = allergiesIdList.get(spinnerAllergies.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Each call starts a new AddAllergyWS, so two taps send two requests. sourceIdentifier is read
     * when the task runs in the background, not at the moment of the tap.
     */
    public void addAllergy(View v) {
        new AddAllergyWS().execute();
    }

    /**
     * Fetches the allergy list. doInBackground only fills the lists and records any failure in
     * exceptionToBeThrown, and all view work waits for onPostExecute on the UI thread.
     */
    private class GetAllergiesListWS extends AsyncTask<String, String, String> {
        String namespace = "https://mobilews.clinic.example/";
        String url = Conf.sehatyUrl + "Allergy.asmx?WSDL";
        private String resp;
        private Exception exceptionToBeThrown;
        String message;

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");
            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "GetAllergiesList");
                // When a key is missing, the session key and MRN fall back to "NO" and the locale
                // to "en", and these defaults are sent to the server unchanged.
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
                envelope.bodyOut = request;
                HttpTransportSE ht = new HttpTransportSE(url);
                ht.debug = true;
                try {
                    // The SOAP action is the namespace followed by the method name; the call
                    // blocks this background thread until the reply is parsed into
                    // envelope.bodyIn.
                    ht.call(namespace + "GetAllergiesList", envelope);
                    // A fault is recorded as an error, so onPostExecute shows the error alert.
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {

                        SoapObject response = (SoapObject) envelope.bodyIn;
                        Log.d("WS", String.valueOf(response));
                        // Fresh lists are created rather than cleared, so an adapter from an
                        // earlier load keeps its old list until onPostExecute builds a new one.
                        allergiesList = new ArrayList<>();
                        allergiesIdList = new ArrayList<>();
                        // The reply is a nested data set: the first property of the response, then
                        // Values, then Table, whose Rows hold one child per allergy.
                        SoapObject result = (SoapObject) response.getProperty(0);
                        Log.d("result", String.valueOf(result));
                        SoapObject dataSet = (SoapObject) result.getPropertySafely("Values");
                        SoapObject table = (SoapObject) dataSet.getPropertySafely("Table");
                        SoapObject columns = (SoapObject) table.getPropertySafely("Columns");
                        SoapObject rows = (SoapObject) table.getPropertySafely("Rows");
                        // An empty element prints as anyType{}, so these string checks skip the
                        // loop when there are no rows, leaving both lists empty and the spinner
                        // with no items.
                        if (!String.valueOf(rows).equals("anyType{}")) {
                            if (!String.valueOf(result).equals("anyType{}")) {
                                Log.d("result", String.valueOf(result));

                                // each row holds the allergy name first and its identifier second
                                for (int i = 0; i < rows.getPropertyCount(); i++) {
                                    SoapObject row = (SoapObject) rows.getProperty(i);
                                    allergiesList.add(row.getProperty(0).toString());
                                    allergiesIdList.add(row.getProperty(1).toString());

                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // Transport and parse failures are caught here. Any other exception, such as a
                    // cast failure on a reply of unexpected shape, falls to the outer catch, which
                    // also sets resp.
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

            // resp stays null unless the outer catch ran; onPostExecute ignores it and tests
            // exceptionToBeThrown instead.
            return resp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared progress dialog before the background work starts; each branch of
            // onPostExecute dismisses it.
            dialog.setMessage(getResources().getString(R.string.waiting_message));
            dialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // On failure the progress dialog is dismissed and the error shown. The spinner
                // keeps its earlier adapter, or none on the first load.
                if (exceptionToBeThrown != null) {
                    dialogHandler.dismissDialog(dialog);
                    showDialog(getResources().getString(R.string.error_excption));

                } else {
                    dialogHandler.dismissDialog(dialog);

                    // The adapter wraps the list built in doInBackground, so spinner positions
                    // match allergiesIdList indexes. When the list is not empty, setting it makes
                    // the spinner select position 0, which sets sourceIdentifier without any
                    // action by the user.
                    allergyAdapter = new ArrayAdapter<>(AddAllergy.this.getApplication(), android.R.layout.simple_spinner_item, allergiesList);
                    spinnerAllergies.setAdapter(allergyAdapter);
                    allergyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    dialogHandler.dismissDialog(dialog);

                }
            } catch (Exception e) {
                dialogHandler.dismissDialog(dialog);
                e.printStackTrace();
            }

        }

    }
    /**
     * Submits the chosen allergy: it sends the session key, MRN, sourceIdentifier, a fixed
     * vocabulary label and the locale, then keeps the Message text of the reply for the dialog.
     */
    private class AddAllergyWS extends AsyncTask<String, String, String> {
        String namespace = "https://mobilews.clinic.example/";
        String url = Conf.sehatyUrl + "Allergy.asmx?WSDL";
        private String resp;
        private Exception exceptionToBeThrown;
        String message;

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");
            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "NewAllergyEnteryFromPatient");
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

                PropertyInfo pi3 = new PropertyInfo();
                pi3.setName("SourceIdentifier");
                // sourceIdentifier is null if nothing was ever selected, for example when the list
                // loaded empty, and it is then sent as it is.
                pi3.setValue(sourceIdentifier);
                pi3.setNamespace(namespace);
                request.addProperty(pi3);

                PropertyInfo pi4 = new PropertyInfo();
                pi4.setName("SourceVocabulary");
                // Fixed vocabulary label sent with every request, alongside an identifier taken
                // from the list that GetAllergiesListWS loaded.
                pi4.setValue("Multum Drug");
                pi4.setNamespace(namespace);
                request.addProperty(pi4);



                PropertyInfo pi5 = new PropertyInfo();
                pi5.setName("Locale");
                pi5.setValue(localLang);
                pi5.setNamespace(namespace);
                request.addProperty(pi5);
                envelope.bodyOut = request;
                HttpTransportSE ht = new HttpTransportSE(url);
                ht.debug = true;
                try {
                    // Same request pattern as the list call: the action is the namespace plus the
                    // method name, and the reply lands in envelope.bodyIn.
                    ht.call(namespace + "NewAllergyEnteryFromPatient", envelope);
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {

                        SoapObject response = (SoapObject) envelope.bodyIn;
                        Log.d("WS", String.valueOf(response));
                        SoapObject result = (SoapObject) response.getProperty(0);
                        Log.d("result", String.valueOf(result));
                        // message stays null when the result is empty. showDialog is still called
                        // with that null.
                        if (!String.valueOf(result).equals("anyType{}")) {
                            Log.d("result", String.valueOf(result));
                            // Reads the Message child of the result as text; this is what the user
                            // sees after a reply that carries no fault.
                            message = result.getPropertyAsString("Message");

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
            dialog.setMessage(getResources().getString(R.string.waiting_message));
            dialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Every failure shows the same generic localized error instead of the server's
                // fault text or the exception message.
                if (exceptionToBeThrown != null) {
                    dialogHandler.dismissDialog(dialog);
                    showDialog(getResources().getString(R.string.error_excption));
                } else {
                    // Any reply without a fault or exception counts as success here, so its
                    // Message text is shown whatever it says. The alert is created before the
                    // progress dialog is dismissed.
                    showDialog(message);
                    dialogHandler.dismissDialog(dialog);

                }
            } catch (Exception e) {
                dialogHandler.dismissDialog(dialog);
                e.printStackTrace();
            }

        }

    }
    /**
     * Builds a new alert on each call and stores it in alertDialog, which the OK listener reads
     * when it is clicked. Exceptions while building or showing the alert are only printed.
     */
    public void showDialog(String message) {
        try {

            alertDialog = new AlertDialog.Builder(AddAllergy.this).create();
            alertDialog.setMessage(message);

            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });

            alertDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

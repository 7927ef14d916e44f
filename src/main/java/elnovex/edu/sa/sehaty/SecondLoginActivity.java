/*
 * Runs the second step of a two-step login: the user types a second key, and the screen exchanges
 * it for a session key, then looks up the patient account before opening MainActivity. login
 * starts Generatesecondkey, which sends the username from the starting intent and the typed key to
 * the SecondKeyAuthentication SOAP operation and saves the returned SessionKey both in the
 * sessionKey field and in the secure preferences store named "login". Only when that task records
 * no exception does its onPostExecute start LogedinUserWS. LogedinUserWS reads the saved key back
 * from the store, calls GetPatientAccessAccounts, stores the patient name and MRN, and passes the
 * field's sessionKey to MainActivity. Any failure in either step ends in showAlert and leaves the
 * user on this screen.
 */
package elnovex.edu.sa.sehaty;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.securepreferences.SecurePreferences;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;
import elnovex.edu.sa.sehaty.conf.Conf;

public class SecondLoginActivity extends Activity {
    /**
     * Progress dialog used only by Generatesecondkey: it is shown in onPreExecute and dismissed in
     * onPostExecute, so it covers the key check but not the account lookup.
     */
    public ProgressDialog dialog;
    /**
     * Filled on the UI thread by the runnable that Generatesecondkey posts, then sent to
     * MainActivity as the "sessionKey" extra by LogedinUserWS.
     */
    public String sessionKey;
    AlertDialog alertDialog;
    /**
     * Holds the second key the user typed; Generatesecondkey reads its text from the background
     * thread when it builds the request.
     */
    public EditText key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondlogin);
        key = (EditText) findViewById(R.id.key);
        dialog = new ProgressDialog(this);
    }

    /**
     * Starts a fresh task on each call, because an AsyncTask instance can run only once.
     */
    public void login(View view) {
        new Generatesecondkey().execute();
    }

    /**
     * Must run on the UI thread, because it builds and shows a dialog; both tasks call it only
     * from onPostExecute. The single OK button just dismisses the alert.
     */
    public void showAlert(final String err) {

        alertDialog = new AlertDialog.Builder(SecondLoginActivity.this).create();
        alertDialog.setTitle(getResources().getString(R.string.error_itle));
        alertDialog.setMessage(err);

        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Runs the key check. The background thread sets msg and exceptionToBeThrown, and
     * onPostExecute reads them; a non-null exception is the only failure signal it checks.
     */
    private class Generatesecondkey extends AsyncTask<String, String, String> {

        private String resp;
        private Exception exceptionToBeThrown;
        /**
         * Stays empty on success; each catch below and the SoapFault branch set it to "Invalid
         * Key", whatever the real cause was.
         */
        String msg ="";
        String namespace = "https://mobilews.hospital.example/";
        String url =  Conf.secondKeyUrl;

        @Override
        protected String doInBackground(String... params) {
            // No onProgressUpdate override exists here, so this text is never shown; the visible
            // "Loading.." message comes from onPreExecute.
            publishProgress("Loading contents..."); // Calls onProgressUpdate()
            try {
                String username = getIntent().getStringExtra("username");
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);

                // Construct the message

                SoapObject request = new SoapObject(namespace,
                        "SecondKeyAuthentication ");
                // Makes ksoap2 encode the request in the form .NET ASMX services expect.
                envelope.dotNet = true;

                // Properties which are part of an entity
                PropertyInfo un = new PropertyInfo();
                PropertyInfo keyProp = new PropertyInfo();

                un.setName("Username");
                un.setValue(username);
                un.setNamespace(namespace);
                request.addProperty(un);


                keyProp.setName("Key");
                // The key is read at send time, so any edit made before this line runs is the
                // value sent.
                keyProp.setValue(key.getText().toString());
                keyProp.setNamespace(namespace);
                request.addProperty(keyProp);

                envelope.bodyOut = request;
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                // debug keeps the raw request and response dumps on the transport object.
                androidHttpTransport.debug = true;
                try {


                    List headerList = new ArrayList();
                    // Sends the starting intent's "tempheaderValue" extra as the Cookie header of
                    // this one call.
                    headerList.add(new HeaderProperty("Cookie", getIntent().getStringExtra("tempheaderValue")));
                    // The SOAPAction is the namespace followed by the operation name.
                    androidHttpTransport.call(namespace + "SecondKeyAuthentication", envelope, headerList);

                    // Check answer
                    if (envelope.bodyIn instanceof SoapFault) {
                        // The server's fault text goes only into the exception; the user sees the
                        // fixed "Invalid Key" message.
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        msg = "Invalid Key";
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        SoapObject response = (SoapObject) envelope.bodyIn;
                        // The first child of the response body is the result object that carries
                        // SessionKey.
                        final SoapObject resultsRequestSOAP = (SoapObject) response
                                .getProperty(0);
                        // The session key is stored in a runnable posted to the UI thread. An
                        // exception there sets only resp and leaves exceptionToBeThrown null, so
                        // onPostExecute still goes on to LogedinUserWS.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {

                                    sessionKey = resultsRequestSOAP.getPropertySafelyAsString("SessionKey").toString();
                                    // The secure store named "login" is the same one LogedinUserWS
                                    // and SettingsActivity read.
                                    SharedPreferences sharedPreferences = new SecurePreferences(getApplicationContext(), "", "login");
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("sessionKey",sessionKey.toString());
                                    // commit writes synchronously, so the key is on disk when this
                                    // runnable returns.
                                    editor.commit();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    resp = e.getMessage();
                                }
                            }
                        });
                    }
                } catch (IOException e) {

                    msg = "Invalid Key";
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {

                    msg = "Invalid Key";
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (Exception e) {

                    msg = "Invalid Key";
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                    resp = e.getMessage();
                }

            } catch (Exception e) {
                e.printStackTrace();
                resp = e.getMessage();
            }
            // resp is null when no exception message was set; onPostExecute ignores this return
            // value and decides on exceptionToBeThrown.
            return resp;
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is already up while the
            // network call runs.
            super.onPreExecute();
            dialog.setMessage("Loading..");
            dialog.show();
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            dialog.dismiss();
            if(exceptionToBeThrown!=null){
                showAlert(msg);
            }else {

                // Chained here, not started from login, so the account lookup begins only after
                // the key check has finished without a recorded exception.
                new LogedinUserWS().execute();
            }
        }

    }

    /**
     * Fetches the patient account for the stored session key, saves the patient name and MRN, and
     * opens MainActivity when no exception was recorded.
     */
    private class LogedinUserWS extends AsyncTask<String, String, String> {

        private String resp;
        private Exception exceptionToBeThrown;
        List headerList = null;
        String namespace = "https://mobilews.hospital.example/";
        String url =  Conf.secondKeyAccountsUrl;

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents..."); // Calls onProgressUpdate()
            try {

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);


                // Construct the message
                SoapObject request = new SoapObject(namespace,
                        "GetPatientAccessAccounts");
                SharedPreferences sp = new SecurePreferences(getApplicationContext(), "", "login");
                // Reads the key that Generatesecondkey committed; "NO" is sent if none is stored.
                String sessionKey =sp.getString("sessionKey", "NO");

                // Properties which are part of an entity
                PropertyInfo sessionKeyProp = new PropertyInfo();

                sessionKeyProp.setName("SessionKey");
                sessionKeyProp.setValue(sessionKey);
                sessionKeyProp.setNamespace(namespace);
                request.addProperty(sessionKeyProp);

                envelope.bodyOut = request;
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                androidHttpTransport.debug = true;
                try {

                    // No extra request headers are sent; call returns the response headers, which
                    // are kept in headerList.
                    headerList = androidHttpTransport.call(namespace + "GetPatientAccessAccounts", envelope, null);

                    // Check answer
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);

                    } else {
                        final SoapObject resultsRequestSOAP = (SoapObject) envelope
                                .bodyIn;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {

                                    // The path is body, then its first child, then the
                                    // "PatientAccount" object, whose fields are read by position.
                                    SoapObject result = (SoapObject) resultsRequestSOAP.getProperty(0);

                                    SoapObject patientobject = (SoapObject) result.getPropertySafely("PatientAccount");
                                    SharedPreferences sharedPreferences = new SecurePreferences(getApplicationContext(), "", "login");
                                    SharedPreferences.Editor myEdit = sharedPreferences.edit();


                                    // Position 0 is taken as the patient name and position 1 as
                                    // the MRN, so a change in the server's field order would swap
                                    // or break these values.
                                    String patientName = patientobject.getProperty(0).toString();
                                    String mrn = patientobject.getProperty(1).toString();
                                    myEdit.putString("Logedinuser", patientName);
                                    myEdit.putString("mrn", mrn);
                                    myEdit.commit();



                                } catch (Exception e) {
                                    // Set on the UI thread, so a parse failure here reaches
                                    // onPostExecute only if this runnable ran first.
                                    exceptionToBeThrown = e;
                                    e.printStackTrace();
                                    resp = e.getMessage();
                                }
                            }
                        });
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
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A failed account lookup shows the error and stays on this screen.
            if (exceptionToBeThrown != null) {
                // Shows a generic resource string, not the server's fault text.
                showAlert(getResources().getString(R.string.error_excption));
                return;
            }
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);

            // Passes the activity field that Generatesecondkey filled, not the value read back
            // from preferences.
            intent.putExtra("sessionKey", sessionKey);

            startActivity(intent);

        }

    }

}

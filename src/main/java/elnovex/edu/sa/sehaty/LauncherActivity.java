/*
 * Splash screen that stores the device language and the selected category, applies the saved
 * language to the app resources, then runs a background SOAP call that asks the server for the app
 * status. When the server answers with showMessage "true", a dialog that cannot be dismissed shows
 * the server's message in English or Arabic. Otherwise, or when the user presses cancel where that
 * is allowed, it waits one second and opens the login screen if no session key is stored, or the
 * home screen if one is. The background task writes the status fields into this activity, and
 * onPostExecute and showDialog then read them.
 */
package elnovex.edu.sa.sehaty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.util.Locale;

import elnovex.edu.sa.sehaty.conf.Conf;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class LauncherActivity extends Activity {

    /**
     * Session key read from secure preferences; the placeholder "NO" means no one is logged in,
     * which routes to LoginActivity instead of MainActivity.
     */
    String sessionKey;
    SharedPreferences shared;
    /**
     * Language code used for the locale and to choose between the English and Arabic texts; any
     * value other than "en" selects Arabic.
     */
    String localLang = "";
    /**
     * Button labels set in onPostExecute just before showDialog, which reads them.
     */
    String actionButtonText;
    String cancelButtonText;
    /**
     * lockApp holds the server's text flag; only "false" gives the dialog a cancel button, so any
     * other value leaves the link button as the only way out. urlLink is the address that button
     * opens.
     */
    String lockApp,urlLink;
    /**
     * Server-supplied texts in both languages; they stay null until the status call returns a
     * non-empty status.
     */
    String messageAr,messageEn,actionButtonAr,actionButtonEn,cancelButtonAr,cancelButtonEn;
    /**
     * Server text flag; only the exact value "true" shows the dialog.
     */
    String showMessage;
    // Declaring Your View and Variables



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_launcher);

        try {

            // Opens the "login" preferences with an empty password, the same arguments LoginIAM
            // uses.
            shared = new SecurePreferences(getApplicationContext(),"",
                    "login");
            Log.d("localLang", shared.getString("localLang", "en"));

            Log.d("localLang","localLang2");

            // The language and category are written through a plain editor on the "login"
            // preferences file, while the reads below go through the SecurePreferences wrapper on
            // that name.
            SharedPreferences udata = getSharedPreferences("login",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = udata.edit();
            // Copies the static category held by NavigationDrawerFragment into preferences.
            editor.putString("selectedCategory", NavigationDrawerFragment.selectedCategory);

            // Stores the device's current language, e.g. "ar" on a phone set to Arabic, as
            // localLang.
            String langselected = Locale.getDefault().getLanguage();
            editor.putString("localLang", langselected);
            // commit writes synchronously, so the write has finished before the read just below.
            editor.commit();


            // Falls back to "en" when no value is found.
            localLang = shared.getString("localLang", "en");
            Locale locale = new Locale(localLang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;

            // Updating the base context's resources makes later string lookups use the chosen
            // language.
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());

            // Gives "NO" when no session key has been saved.
            sessionKey = shared.getString("sessionKey", "NO");

            // Started after sessionKey is set, because the routing that follows the task's result
            // reads it.
            new LockAppWS().execute();

        } catch (Exception e) {
            // Any failure above also skips the status check, so no navigation is started and the
            // launcher stays on its layout.
            e.printStackTrace();
        }



        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();



    }
    /**
     * Builds the status dialog from message and the button labels set by onPostExecute. The action
     * button always opens urlLink in an external viewer. The cancel button exists only when
     * lockApp is "false", so when the app is locked the link is the user's only choice.
     */
    public void showDialog(String message){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);

            builder.setPositiveButton(actionButtonText,
                    new DialogInterface.OnClickListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            Log.d("url", "url" + urlLink);
                            // ACTION_VIEW on the parsed server address lets the system pick an app
                            // to open it, usually a browser.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlLink)));
                        }
                    });
            if (lockApp.equals("false")){
                builder.setNegativeButton(cancelButtonText,
                        new DialogInterface.OnClickListener() {
                            @SuppressWarnings("deprecation")
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {

                                // Same one-second delayed routing as in onPostExecute: the login
                                // screen when there is no session key, the home screen otherwise.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if ("NO".equals(sessionKey)) {
                                            //send user to login screen
                                            Intent intent = new Intent(LauncherActivity.this, LoginActivity.class);
                                            // Tells the login screen it was entered without a
                                            // session.
                                            intent.putExtra("sessionKey", "NO");
                                            startActivity(intent);
                                        } else {
                                            //send user to home page (MainActivity)
                                            Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
                                            startActivity(intent);
                                        }

                                    }
                                }, 1000);

                            }
                        });
            }
            AlertDialog alertDialog = builder.create();

            // Without this, back or a tap outside would close the dialog and bypass both buttons.
            alertDialog.setCancelable(false);
            alertDialog.show();
        }catch (Exception e){
            // Failures while building or showing the dialog are only printed, and the user stays
            // on the launcher.
            e.printStackTrace();
        }
    }

    AlertDialog alertDialog;
    /**
     * Background task that asks the web service for the app status and, on a non-empty answer,
     * fills the activity's status fields. doInBackground runs off the UI thread, and AsyncTask
     * runs onPostExecute on the UI thread after it finishes, so the fields are complete when read.
     */
    private class LockAppWS extends AsyncTask<String, String, String> {

        /**
         * Set only in the outer catch, to the exception message; otherwise doInBackground returns
         * null, and onPostExecute does not use the value.
         */
        private String resp;
        String message;

        private Exception exceptionToBeThrown = null;


        String namespace = "https://mobilews.example/";
        /**
         * Service address built from the configured base URL.
         */
        String url = Conf.sehatyUrl+"Sehaty.asmx?WSDL";

        @Override
        protected String doInBackground(String... params) {

            publishProgress("Loading contents...");
            try {
                // Reloads localLang on the worker thread, so onPostExecute picks the language from
                // the stored value.
                shared = new SecurePreferences(LauncherActivity.this.getApplicationContext(), "",
                        "login");
                localLang = shared.getString("localLang", "en");

                // SOAP 1.1 envelope whose body is a getAppStatus element with one clientType
                // parameter set to "Android"; the SOAP action sent is the namespace followed by
                // the method name.
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);

                // Create the SOAP Object to pass to the Web Service
                SoapObject soapReq = new SoapObject(namespace, "getAppStatus");

                PropertyInfo pi_clientType = new PropertyInfo();
                pi_clientType.setName("clientType");
                pi_clientType.setValue("Android");
                pi_clientType.setNamespace(namespace);
                soapReq.addProperty(pi_clientType);


                // Assign it as the SOAP Request body
                envelope.setOutputSoapObject(soapReq);
                HttpTransportSE httpTransport = new HttpTransportSE(url);
                // debug keeps requestDump filled so it can be logged below.
                httpTransport.debug = true;

                try {
                    Log.i("2-----------", envelope.bodyOut.toString());
                    // this is the actual part that will call the webservice.
                    httpTransport.call( namespace + "getAppStatus",
                            envelope);

                    Log.i("3-----------", httpTransport.requestDump);

                    // A SOAP fault is only logged and leaves the status fields null, so
                    // onPostExecute goes straight to routing.
                    if (envelope.bodyIn instanceof SoapFault) {
                        SoapFault Sfault = (SoapFault) envelope.bodyIn;
                        String str = Sfault.faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                    } else {
                        SoapObject response = (SoapObject) envelope.bodyIn;
                        Log.d("WS", String.valueOf(response));
                        // The first child of the response is the status object.
                        SoapObject appStatus = (SoapObject) response.getProperty(0);
                        Log.d("result", String.valueOf(appStatus));

                        // An empty status object prints as "anyType{}"; in that case the fields
                        // stay null and no dialog is shown.
                        if (!String.valueOf(appStatus).equals("anyType{}")){

                            Log.d("result", String.valueOf(appStatus));
                            // Each value is read by element name, so these names must match the
                            // fields of the service's status structure.
                            showMessage = appStatus.getPropertyAsString("showMessage");
                            lockApp = appStatus.getPropertyAsString("lockApp");
                            messageAr = appStatus.getPropertyAsString("messageAr");
                            messageEn = appStatus.getPropertyAsString("messageEn");
                            urlLink = appStatus.getPropertyAsString("url");
                            actionButtonAr = appStatus.getPropertyAsString("actionButtonAr");
                            actionButtonEn = appStatus.getPropertyAsString("actionButtonEn");
                            cancelButtonAr = appStatus.getPropertyAsString("cancelButtonAr");
                            cancelButtonEn = appStatus.getPropertyAsString("cancelButtonEn");

                            Log.d("showMessage", showMessage);
                            Log.d("lockApp", lockApp);
                            Log.d("url", "url1" + url);

                        }
                    }

                } catch (IOException e) {
                    // Network and XML parse failures are printed and leave the status fields null,
                    // which again means routing without a dialog.
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                }
            } catch (Exception e) {

                exceptionToBeThrown = e;
                e.printStackTrace();
                // Any other failure, such as a cast of an unexpected response body, puts its
                // message in resp.
                resp = e.getMessage();
            }
            return resp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // A failed or empty status check leaves showMessage null and goes on as "no message".
                if ("true".equals(showMessage)){
                    // Exactly "en" picks the English texts; for example "ar" or "fr" picks the
                    // Arabic ones.
                    if (localLang.equals("en")) {
                        actionButtonText = actionButtonEn;
                        cancelButtonText = cancelButtonEn;
                        showDialog(messageEn);
                    } else {
                        actionButtonText = actionButtonAr;
                        cancelButtonText = cancelButtonAr;
                        showDialog(messageAr);
                    }
                }else{
                    // After a one-second pause it routes by session key: "NO" opens LoginActivity
                    // with sessionKey "NO", and any other value opens MainActivity. The launcher
                    // itself is not finished here.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if ("NO".equals(sessionKey)) {
                                //send user to login screen
                                Intent intent = new Intent(LauncherActivity.this, LoginActivity.class);
                                intent.putExtra("sessionKey", "NO");
                                startActivity(intent);
                            } else {
                                //send user to home page (MainActivity)
                                Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
                                startActivity(intent);
                            }

                        }
                    }, 1000);
                }



            }catch (Exception e){

            }

        }
    }
    @Override
    public void onBackPressed() {
        // Back closes the launcher directly.
        finish();
    }
    @Override
    public void onResume() {
        // Only logs; no state is refreshed on resume.
        Log.d("onResume", "onResumeLauncher");
        super.onResume();
    }
}

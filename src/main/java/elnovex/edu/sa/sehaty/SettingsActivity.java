/*
 * Settings screen that switches the app language, shows the installed version, and handles logout.
 * The language ("en" or "ar") is stored as "localLang" in the secure "login" store, applied
 * through Locale.setDefault and updateConfiguration, and each visible label is then reset from its
 * resource so it appears in the new language. The "rootActivity" intent extra decides whether the
 * logout row is shown, whether choosing English also registers device info through
 * UpdateDeviceInfo, and whether back or cancel returns to MainActivity or LoginActivity. Logout
 * asks for confirmation, then calls the LogOut SOAP operation and deletes the Firebase instance ID
 * in parallel; when LogOut finishes, stored session entries are removed and the user is sent to
 * LoginActivity or LoginIAM according to the stored "loginType".
 */
package elnovex.edu.sa.sehaty;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import elnovex.edu.sa.sehaty.conf.Conf;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class SettingsActivity extends AppCompatActivity {

    public Switch switchlang;
    AlertDialog alertDialog;
    Button login;
    /**
     * Language read once in onCreate, "en" if none is stored; setAr and setEn write the new value
     * to preferences but not to this field.
     */
    String localLang;
    /**
     * Same secure "login" store the login screens write the session key, device ID and login type
     * to.
     */
    SharedPreferences shared;
    public ProgressDialog dialog;
    RadioButton buttonar;
    RadioButton buttonen;
    SegmentedRadioGroup segmentLang;
    TextView logOut;
    /**
     * Value of the "rootActivity" extra. "LoginActivity" hides logout and turns on device
     * registration in setEn; "MainActivity" makes back and cancel return to MainActivity; any
     * other value returns to LoginActivity.
     */
    String rootActivity;
    AlertDialog logoutDialog;
    /**
     * Written by LogOutWS on its background thread and read in its onPostExecute to choose the
     * next screen.
     */
    String loginType;
    ScrollView scrollview;
    TextView versionLabel, versionValue, generalLabel, settingsLabel, languageLabel, otherLabel;
    LinearLayout logOutLayout;
    public static boolean mainActivityIsOpen;
    public String tempheaderValue = "";
    public String tempheaderValue2 = "";
    public static String sessionKey = "";
    public EditText username, password;
    public boolean requireSecondKey;

    @SuppressWarnings("deprecation")
    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_settings);
        // Any exception during setup, such as a missing version lookup or a null rootActivity, is
        // printed and the remaining setup steps are skipped.
        try
        {
            rootActivity   = getIntent().getStringExtra("rootActivity");

            shared = new SecurePreferences(this.getApplicationContext(),"","login");
            localLang = shared.getString("localLang", "en");
            // From here on, resource lookups in this activity use the stored language.
            Locale locale = new Locale(localLang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());

            segmentLang = (SegmentedRadioGroup) findViewById(R.id.segment_text);
            logOut = (TextView) findViewById(R.id.logout);
            otherLabel = (TextView) findViewById(R.id.other_label);
            versionLabel = (TextView) findViewById(R.id.version_label);
            versionValue = (TextView) findViewById(R.id.version_vlaue);
            // Version name comes from the installed package, not from a constant.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
            String versionName = pinfo.versionName;
            versionValue.setText(versionName.toString());
            generalLabel = (TextView) findViewById(R.id.general_label);
            languageLabel = (TextView) findViewById(R.id.language_label);
            settingsLabel = (TextView) findViewById(R.id.settings_label);
            logOutLayout = (LinearLayout) findViewById(R.id.logoutLayout);

            // Opened from the login screen, the logout row is hidden entirely.
            if(rootActivity.equals("LoginActivity"))
            {
                logOutLayout.setVisibility(View.GONE);
            }
            buttonar =  (RadioButton)findViewById(R.id.ar);
            buttonen =  (RadioButton)findViewById(R.id.en);

            dialog = new ProgressDialog(SettingsActivity.this);

            // Any stored value other than "en" selects the Arabic segment, and the selected
            // segment gets white text.
            if (localLang.equals("en")){
                segmentLang.check(R.id.en);
                buttonen.setPressed(true);
                buttonen.setTextColor(getResources().getColor(android.R.color.white));

                buttonar.setPressed(false);
            }
            else
          {
              segmentLang.check(R.id.ar);
              buttonen.setPressed(false);
              buttonar.setPressed(true);
              buttonar.setTextColor(getResources().getColor(android.R.color.white));

          }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }



    }



    /**
     * Persists "ar", switches the resource configuration, then resets every label with setText,
     * because views that are already inflated keep their old text until they are reset.
     */
    public void setAr(View view) {
        try {
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("localLang", "ar");
        editor.commit();
        Locale locale = new Locale("ar");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
            // The selected segment is marked pressed with white text, and the other gets black
            // text, so the two stay visually distinct.
            segmentLang.check(R.id.ar);
            buttonen.setPressed(false);
            buttonar.setPressed(true);
            buttonar.setTextColor(getResources().getColor(android.R.color.white));
            buttonen.setTextColor(getResources().getColor(android.R.color.black));

            // setText with a resource ID resolves against the configuration that was just updated,
            // which is what swaps the visible language.
            generalLabel.setText(R.string.general_label);
            languageLabel.setText(R.string.language_label);
            logOut.setText(R.string.logout_text);
            versionLabel.setText(R.string.version_label);
            otherLabel.setText(R.string.other_label);
            settingsLabel.setText(R.string.settings_label);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }


    /**
     * Same steps as setAr for English, plus a device-info update when the screen was opened from
     * the login screen.
     */
    public void setEn(View view) {
        try {
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("localLang", "en");
        editor.commit();
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

            segmentLang.check(R.id.en);
            buttonen.setPressed(true);
            buttonen.setTextColor(getResources().getColor(android.R.color.white));
            buttonar.setTextColor(getResources().getColor(android.R.color.black));
            buttonar.setPressed(false);
            generalLabel.setText(R.string.general_label);
            languageLabel.setText(R.string.language_label);
            logOut.setText(R.string.logout_text);
            versionLabel.setText(R.string.version_label);
            otherLabel.setText(R.string.other_label);
            settingsLabel.setText(R.string.settings_label);

            // Device registration runs only for the English choice and only when opened from
            // LoginActivity; setAr has no such call.
            if(rootActivity.equals("LoginActivity"))
            {
                new RegisterDeviceIdWS().execute();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Sends the stored session key, the fixed OS name "Android", the stored device ID and the
     * stored language to UpdateDeviceInfo. There is no onPostExecute, so the outcome is only
     * logged and the user sees nothing.
     */
    private class RegisterDeviceIdWS extends AsyncTask<String, String, String> {
        private String resp;
        String namespace = "https://mobilews.hospital.example/";

        String url = "https://tmobilews.hospital.example/2.4/ad.asmx?WSDL";


        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents..."); // Calls onProgressUpdate()
            try {

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);

                // Construct the message
                SoapObject request = new SoapObject(namespace,
                        "UpdateDeviceInfo");

                // Missing values fall back to "NO" for the key, "en" for the language and an empty
                // device ID, and the request is still sent.
                String sessionKey=shared.getString("sessionKey", "NO");
                String SessionLanguage=shared.getString("localLang", "en");
                String deviceId=shared.getString("deviceId", "");

                // Properties which are part of an entity
                PropertyInfo sessionKeyProp = new PropertyInfo();
                PropertyInfo DeviceOSProp = new PropertyInfo();
                PropertyInfo deviceIdProp = new PropertyInfo();
                PropertyInfo SessionLanguageProp = new PropertyInfo();



                sessionKeyProp.setName("SessionKey");
                sessionKeyProp.setValue(sessionKey);
                sessionKeyProp.setNamespace(namespace);
                request.addProperty(sessionKeyProp);

                DeviceOSProp.setName("DeviceOS");
                DeviceOSProp.setValue("Android");
                DeviceOSProp.setNamespace(namespace);
                request.addProperty(DeviceOSProp);

                deviceIdProp.setName("DeviceID");
                deviceIdProp.setValue(deviceId);
                deviceIdProp.setNamespace(namespace);
                request.addProperty(deviceIdProp);

                SessionLanguageProp.setName("SessionLanguage");
                SessionLanguageProp.setValue(SessionLanguage);
                SessionLanguageProp.setNamespace(namespace);
                request.addProperty(SessionLanguageProp);


                envelope.bodyOut = request;
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                androidHttpTransport.debug = true;
                try {

                    androidHttpTransport.call(namespace + "UpdateDeviceInfo", envelope);

                    // Check answer
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());

                    } else {
                        SoapObject response = (SoapObject) envelope
                                .bodyIn;
                        Log.d("WS", String.valueOf(response));
                        final SoapObject resultsRequestSOAP = (SoapObject) response
                                .getProperty(0);
                        // ksoap2 prints an empty result object as "anyType{}", so this comparison
                        // logs only a result that has content.
                        if (!String.valueOf(resultsRequestSOAP).equals("anyType{}")) {


                            Log.d("result", String.valueOf(resultsRequestSOAP));


                        }
                    }
                } catch (Exception e) {
                    // Failures are printed and recorded, but nothing after the task reads them.
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                    resp = e.getMessage();
                }
            } catch (Exception e) {
                exceptionToBeThrown = e;
                e.printStackTrace();
                resp = e.getMessage();
            }
            return resp;
        }

    }

    /**
     * Leaves settings for the screen named by rootActivity: "MainActivity" returns there, and
     * every other value goes to LoginActivity.
     */
    public void cancelActivity(View view) {
        Intent intentActivity = null;
        if (rootActivity.equals("MainActivity")) {
            intentActivity = new Intent(this,
                    MainActivity.class);

        }
        else {
            intentActivity = new Intent(this,
                    LoginActivity.class);

        }

        // NEW_TASK together with CLEAR_TASK empties the back stack, so the target becomes the only
        // activity and back cannot return to settings.
        intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intentActivity);
        finish();
    }

    /**
     * Confirms logout. "Yes" starts LogOutWS with the stored session key and, at the same time,
     * deletes the Firebase instance ID; "No" only dismisses the dialog.
     */
    public void showlogoutDialog(View view) {

        logoutDialog = new AlertDialog.Builder(SettingsActivity.this).create();
        logoutDialog.setMessage(getResources().getString(R.string.logout_msg));

        logoutDialog.setButton(getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The key is passed as params[0]; "NO" is sent if no session key is stored.
                new LogOutWS().execute(shared.getString("sessionKey", "NO"));



                // deleteInstanceId does blocking network work, so it runs on its own thread. A
                // failure is only printed and does not stop the logout.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Deletes InstanceID token
                            FirebaseInstanceId.getInstance().deleteInstanceId();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });

        // setButton2 sets the dialog's second (negative) button.
        logoutDialog.setButton2(getResources().getString(R.string.msg_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logoutDialog.dismiss();
            }
        });

        logoutDialog.show();

    }


    /**
     * Calls the LogOut operation with the session key passed to execute. Its onPostExecute clears
     * local session data and redirects whether or not the server call succeeded.
     */
    private class LogOutWS extends AsyncTask<String, String, String> {
        private String resp;
        List headerList = null;
        String namespace = "https://mobilews.hospital.example/";
        /**
         * The endpoint is built by appending the identity service path to Conf.AdUrl.
         */
        String url = Conf.AdUrl + "identity.asmx?WSDL";


        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents..."); // Calls onProgressUpdate()
            try {

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);

                // Construct the message
                SoapObject request = new SoapObject(namespace,
                        "LogOut");

                String sessionKey = shared.getString("sessionKey", "NO");
                String SessionLanguage = shared.getString("localLang", "en");
                // Defaults to "en" when unset, which does not equal "normal", so a missing login
                // type sends the user to LoginIAM.
                loginType = shared.getString("loginType", "en");

                // Properties which are part of an entity
                PropertyInfo sessionKeyProp = new PropertyInfo();

                sessionKeyProp.setName("SessionKey");
                // Uses the key passed to execute, not the sessionKey read from preferences two
                // lines above.
                sessionKeyProp.setValue(params[0].toString());
                sessionKeyProp.setNamespace(namespace);
                request.addProperty(sessionKeyProp);


                envelope.bodyOut = request;
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                androidHttpTransport.debug = true;
                try {

                    // No request headers are sent; the returned response headers are kept in
                    // headerList.
                    headerList = androidHttpTransport.call(namespace + "LogOut", envelope, null);

                    // Check answer
                    if (envelope.bodyIn instanceof SoapFault) {
                        // A server fault is only logged; logout still continues in onPostExecute.
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());

                    } else {
                        final SoapObject resultsRequestSOAP = (SoapObject) envelope
                                .bodyIn;
                        Log.d("WS", String.valueOf(resultsRequestSOAP));
                        runOnUiThread(new Runnable() {
                            public void run() {

                                try {

                                    // The first property of the response is the service's result,
                                    // and it is only logged.
                                    String result = resultsRequestSOAP.getProperty(0).toString();
                                    Log.d("logout", result);
                                } catch (Exception e) {
                                    exceptionToBeThrown = e;
                                    e.printStackTrace();
                                    resp = e.getMessage();
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    exceptionToBeThrown = e;
                    resp = e.getMessage();
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    resp = e.getMessage();
                    e.printStackTrace();
                } catch (Exception e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                    resp = e.getMessage();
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


            // Runs after every outcome, so local session entries are removed even when the server
            // call failed. Each removal is committed on its own, and "localLang" and "loginType"
            // are kept.
            shared.edit().remove("sessionKey").commit();
            shared.edit().remove("Name").commit();
            shared.edit().remove("mrn").commit();
            shared.edit().remove("deviceId").commit();

            // A "normal" login returns to LoginActivity with a cleared task. Every other value
            // opens LoginIAM with the IAM logout page and source "logout", without the clear-task
            // flags.
            if (loginType.equals("normal")) {
                Intent intentActivity = new Intent(
                        getApplicationContext(),
                        LoginActivity.class);
                intentActivity
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intentActivity);
                finish();
            } else {
                Intent intentActivity = new Intent(
                        getApplicationContext(),
                        LoginIAM.class);

                intentActivity.putExtra("pageURL", "http://nsso.hospital.example/_iam/IAMLogout.aspx?lang=");
                intentActivity.putExtra("source", "logout");
                startActivity(intentActivity);
                finish();

            }
        }



    }

    /**
     * Routes back the same way as cancelActivity, clearing the task so the previous screen is
     * rebuilt instead of resumed.
     */
    @Override
    public void onBackPressed()
    {

        Intent intentActivity = null;
        if(rootActivity.equals("MainActivity"))
        {
           intentActivity = new Intent(this,
                    MainActivity.class);

        }
        else
        {
          intentActivity = new Intent(this,
                    LoginActivity.class);

        }

        intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intentActivity);
        finish();
        super.onBackPressed();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



}

/*
 * Runs the sign-in screen. It restores the saved UI language from encrypted preferences, then
 * either resumes a session handed in by the launching intent or waits for the user to submit
 * credentials. A login tap runs Generatekey, which calls the Authenticate2 SOAP operation and
 * saves the returned session key. It then either opens SecondLoginActivity or chains into
 * LogedinUserWS, which sends the stored key to GetPatientAccessAccounts, saves the patient name
 * and record number, and opens MainActivity. The steps share state through the preferences object
 * `shared`, the progress dialog `dialog` and the Firebase token in registeredDeviceId, which
 * getToken fills asynchronously.
 */
package elnovex.edu.sa.sehaty;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import elnovex.edu.sa.sehaty.conf.Conf;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class LoginActivity extends Activity {

    /**
     * Encrypted preferences named "login", created in onCreate. The session key, language, device
     * id, login type and patient data all pass between the tasks through this object, so every
     * method here assumes onCreate has assigned it.
     */
    SharedPreferences shared;
    /**
     * Set by Generatekey from the RequireSecondKeyAuthentication response field; onPostExecute
     * uses it to choose between the second-factor screen and LogedinUserWS.
     */
    public boolean requireSecondKey;
    /**
     * This class only reads this static, forwarding it as the sessionKey extra to MainActivity;
     * the key the web services actually use is the one stored in `shared`.
     */
    public static String sessionKey = "";
    public EditText username, password;
    /**
     * Holds the ASP.NET session cookie taken from the Authenticate2 response headers, with its
     * path and HttpOnly suffix cut off; it is passed to SecondLoginActivity so the second step can
     * continue the same server session.
     */
    public String tempheaderValue = "";
    public String tempheaderValue2="";
    Button login;
    TextView help;
    ScrollView scrollview;
    public Switch switchlang;
    /**
     * Starts as the cached "deviceId" preference (empty if none) and is replaced when the Firebase
     * token callback fires. Generatekey sends whatever value it holds at that moment, so a login
     * before the token arrives uses the cached or empty id.
     */
    String registeredDeviceId;

    Context context;
    RadioButton buttonen, buttonar;
    SegmentedRadioGroup segmentLang;
    String localLang = "";
    AlertDialog alertDialog;
    /**
     * One progress dialog shared by the resume path in onCreate and by Generatekey; each task
     * outcome is responsible for dismissing it.
     */
    public ProgressDialog dialog;
    /**
     * Session key passed in the launching intent's "sessionKey" extra; null when the extra is
     * absent.
     */
    String sessionKeyTemp;
    AlertDialog supportDialog;
    ShareExternalServer appUtil;
    String regId;

    /**
     * Set to true in onCreate and never cleared in this class.
     */
    public static boolean mainActivityIsOpen;


    /**
     * The locale is applied before super.onCreate and setContentView so the inflated layout picks
     * up strings in the saved language. All setup sits in one try block, so a failure at any step
     * only prints the stack trace and leaves the later views unset.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            // Only registers an asynchronous listener; the callback writes through `shared`, which
            // is assigned just below.
            getToken();

            // Every preference key this activity touches lives in this one encrypted store, read
            // back by the AsyncTasks as well as by onCreate.
            shared = new SecurePreferences(getApplicationContext(), "", "login");
            // A two-letter language code; "en" is the fallback on first launch, and setAr/setEn
            // and onConfigurationChanged overwrite it.
            localLang = shared.getString("localLang", "en");
            shared.getString("sessionKey", "NO");
            registeredDeviceId = shared.getString("deviceId", "");

            Log.d("localLang", "localLang1");

            Locale locale = new Locale(localLang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;

            // Updating the base context's resources makes later getString and setText calls
            // resolve in the chosen language for this activity.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            super.onCreate(savedInstanceState);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mainActivityIsOpen = true;
            setContentView(R.layout.activity_login3);

            sessionKeyTemp = getIntent().getStringExtra("sessionKey");

            dialog = new ProgressDialog(this);
            username = (EditText) findViewById(R.id.username);
            login = (Button) findViewById(R.id.login);
            password = (EditText) findViewById(R.id.password);
            segmentLang = (SegmentedRadioGroup) findViewById(R.id.segment_text);
            buttonen = (RadioButton) findViewById(R.id.en);
            buttonar = (RadioButton) findViewById(R.id.ar);

            // Any extra other than "NO" (none counts as "NO") is an existing session. The key is saved first
            // because LogedinUserWS reads it back from prefs, not from this field. Credential
            // entry is skipped and the progress dialog stays up until LogedinUserWS finishes.
            if (sessionKeyTemp != null && !sessionKeyTemp.equals("NO")) {
                dialog.setMessage(getResources().getString(R.string.waiting_message));
                dialog.setCancelable(false);
                dialog.show();
                SharedPreferences.Editor editor = shared.edit();
                editor.putString("sessionKey", sessionKeyTemp);
                editor.commit();
                new LogedinUserWS().execute();
            }

            help = (TextView) findViewById(R.id.help);




                // Hints and button text are set again from resources so they follow the locale
                // applied above.
                username.setHint(R.string.username);
                password.setHint(R.string.password);
                login.setText(R.string.login_btn);


            scrollview = (ScrollView) findViewById(R.id.scrollView);
            final View activityRootView = findViewById(R.id.loginactivity);
            // Called on every layout pass, including when the soft keyboard opens or closes; it
            // hides the footer and scrolls the form so the fields stay visible above the keyboard.
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {

                            // Receives the part of the window not covered by system UI or the
                            // keyboard.
                            final Rect r = new Rect();
                            activityRootView.getWindowVisibleDisplayFrame(r);

                            final int screenHeight = activityRootView.getRootView().getHeight();

                            // Looked up on each callback; when this view id is missing from the
                            // layout, setVisibility below throws inside the callback.
                            RelativeLayout footer = (RelativeLayout) findViewById(R.id.footer);


                            // r.bottom is the position above soft keypad or device button.
                            // if keypad is shown, the r.bottom is smaller than that before.
                            int keypadHeight = screenHeight - r.bottom;

                            Log.d("height", "keypadHeight = " + keypadHeight);
                            Log.d("height", "screenHeight = " + screenHeight);

                            // Example: screenHeight 2000 and r.bottom 1200 give keypadHeight 800,
                            // above 300 (15 percent), so the keyboard counts as open. A navigation
                            // bar alone, say r.bottom 1880, gives 120 and counts as closed.
                            if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to
                                // determine keypad height.
                                // On keyboard visible


                                if (username.isFocused()) {
                                    scrollview.scrollTo(0, scrollview.getBottom());
                                    Log.d("open", "open = " + (scrollview.getBottom()) + "");

                                    footer.setVisibility(View.INVISIBLE);
                                } else {
                                    scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                                    footer.setVisibility(View.INVISIBLE);
                                }



                            } else {
                                // Keyboard hidden
                                footer.setVisibility(View.VISIBLE);





                            }
                        }

                    });


        } catch (Exception e) {
            // Any setup failure is only logged, and the activity stays open with whatever views
            // were set before the error.
            e.printStackTrace();
        }


        Intent intent = getIntent();
        String action = intent.getAction();


        Uri data = intent.getData();


    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Saves the current default locale's language, which onCreate, setAr or setEn set, so the next
     * launch restores it. The hints and login text are then re-read from resources.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        SharedPreferences.Editor editor = shared.edit();
        editor.putString("localLang", Locale.getDefault().getLanguage());

        editor.commit();


        username.setHint(R.string.username);
        password.setHint(R.string.password);
        login.setText(R.string.login_btn);


        super.onConfigurationChanged(newConfig);
    }

    /**
     * Adds the extra rootActivity=LoginActivity to the SettingsActivity launch.
     */
    public void openSettings(View v) {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("rootActivity", "LoginActivity");
        startActivity(intent);
    }

    /**
     * Opens the support chat link through ACTION_VIEW, so any app that handles the link can take
     * it.
     */
    public void openHelpWtsp(View v) {
        Uri uri = Uri.parse("https://wa.me/message/EXAMPLE00000000");
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    /**
     * Places the support call at once only when CALL_PHONE is already granted. Otherwise this tap
     * just asks for the permission, and a later tap, after the user grants it, places the call.
     */
    public void openHelp(View v) {

        if (hasPermissions(getApplicationContext(), Manifest.permission.CALL_PHONE)) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:5550100"));
            startActivity(intent);
        } else {
            requestPermission();
        }

    }

    /**
     * The login type is committed before the network check, so it is recorded as "normal" even
     * when the attempt stops at the offline alert.
     */
    public void login(View v) {

        SharedPreferences.Editor editor = shared.edit();
        editor.putString("loginType", "normal");
        editor.commit();

        // With no active network the request is never started, and the user sees the network error
        // alert instead.
        if (isNetworkConnected()) {
            new Generatekey().execute();
        } else {

            showAlert(getResources().getString(R.string.error_nework));
        }
    }

    /**
     * Records "iam" as the login type and hands the whole sign-in to LoginIAM; no web service is
     * called from here.
     */
    public void loginIAM(View v) {

        SharedPreferences.Editor editor = shared.edit();
        editor.putString("loginType", "iam");
        editor.commit();
        Intent intent = new Intent(getApplicationContext(), LoginIAM.class);
        startActivity(intent);
    }

    /**
     * Pinning the intent to the Chrome package means startActivity throws
     * ActivityNotFoundException on devices without Chrome; openforgot works the same way.
     */
    public void openReg(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/en/home#Register"));
        intent.setPackage("com.android.chrome");
        startActivity(intent);
    }

    public void openforgot(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/en/home#Reset"));
        intent.setPackage("com.android.chrome");
        startActivity(intent);
    }

    /**
     * Persists and applies Arabic, then refreshes only the login button text. The username and
     * password hints keep their previous language until onConfigurationChanged or the next
     * onCreate resets them.
     */
    public void setAr(View v) {

        SharedPreferences.Editor editor = shared.edit();
        editor.putString("localLang", "ar");
        editor.commit();

        Locale locale = new Locale("ar");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        login.setText(R.string.login_btn);
        // The segment check, the pressed flags and the text colours together mark the Arabic
        // button as the selected one; setEn applies the mirror image.
        segmentLang.check(R.id.ar);
        buttonen.setPressed(false);
        buttonar.setPressed(true);
        buttonar.setTextColor(getResources().getColor(android.R.color.white));
        buttonen.setTextColor(getResources().getColor(android.R.color.black));
    }

    public void setEn(View v) {

        SharedPreferences.Editor editor = shared.edit();
        editor.putString("localLang", "en");
        editor.commit();


        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());


        login.setText(R.string.login_btn);
        segmentLang.check(R.id.en);
        buttonen.setPressed(true);
        buttonen.setTextColor(getResources().getColor(android.R.color.white));
        buttonar.setTextColor(getResources().getColor(android.R.color.black));
        buttonar.setPressed(false);
    }

    /**
     * The dialog is kept in a field so the button listener can dismiss it. A second call replaces
     * the field, and the OK button of any dialog then dismisses the newest one.
     */
    public void showAlert(String msg) {

        alertDialog = new AlertDialog.Builder(
                LoginActivity.this).create();

        // Setting Dialog Title
        alertDialog.setTitle(getResources().getString(R.string.error_itle));

        // Setting Dialog Message
        alertDialog.setMessage(msg);

        // Setting OK Button
        alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {

                alertDialog.dismiss();
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Writes the id through the plain Android preferences API under "login", not through the
     * encrypted `shared` object that the rest of the class reads.
     */
    private void storeRegistrationId(Context context, String regId) {

        final SharedPreferences prefs = getSharedPreferences(
                "login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("deviceId", regId);
        editor.commit();
    }

    /**
     * Fetches the Firebase instance token asynchronously. On failure it only logs, so the cached
     * deviceId stays. On success it commits the token to preferences and updates
     * registeredDeviceId, which Generatekey sends as DeviceID.
     */
    public void getToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("TokenFaild", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        SharedPreferences.Editor editor = shared.edit();
                        editor.putString("deviceId", token);
                        editor.commit();

                        // Log
                        Log.d("Token", "Token" +token);
                        registeredDeviceId = token;
                    }
                });
    }

    /**
     * Returns false at the first permission that is not granted. A null context or a null array
     * skips the loop and yields true; for example, hasPermissions(null, CALL_PHONE) is true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Asks only when the permission is still missing, using request code 1.
     */
    public void requestPermission() {
        String[] permissions = {android.Manifest.permission.CALL_PHONE};
        if (!hasPermissions(LoginActivity.this, permissions)) {
            ActivityCompat.requestPermissions(LoginActivity.this, permissions,
                    1);
        }
    }

    /**
     * Treats any active network as online; in airplane mode getActiveNetworkInfo returns null, and
     * login shows the network error instead.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Performs the credential check. onPreExecute shows the progress dialog, doInBackground calls
     * Authenticate2, and onPostExecute decides where the user goes next. The fields below carry
     * results from the UI-thread parsing runnable to onPostExecute.
     */
    private class Generatekey extends AsyncTask<String, String, String> {

        private String resp;
        private Exception exceptionToBeThrown;
        String namespace = "https://ws.example/";
        String url = Conf.AdUrl + "identity.asmx?WSDL";
        /**
         * Receives the HTTP response headers returned by the call; they are scanned for the
         * ASP.NET session cookie.
         */
        List headerList = null;
        String msg = "";
        /**
         * Stays false unless the response parses with Result "true"; onPostExecute treats false as
         * a failed login.
         */
        Boolean resultws = false;

        @Override
        protected String doInBackground(String... params) {

            publishProgress("Loading contents...");
            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                String MethodName = "Authenticate2";
                SoapObject Request = new SoapObject(namespace,
                        MethodName);
                // Makes the envelope follow the conventions ASP.NET SOAP services expect for the
                // request body.
                envelope.dotNet = true;

                PropertyInfo pi1 = new PropertyInfo();
                PropertyInfo pi2 = new PropertyInfo();

                pi1.setName("Username");
                pi1.setValue(username.getText().toString());
                pi1.setNamespace(namespace);
                Request.addProperty(pi1);

                pi2.setName("Password");
                pi2.setValue(password.getText().toString());
                pi2.setNamespace(namespace);
                Request.addProperty(pi2);

                PropertyInfo pi3 = new PropertyInfo();
                pi3.setName("Kind");
                pi3.setValue("Mobile");
                pi3.setNamespace(namespace);
                Request.addProperty(pi3);

                PropertyInfo pi4 = new PropertyInfo();
                pi4.setName("DeviceOS");
                pi4.setValue("Android");
                pi4.setNamespace(namespace);
                Request.addProperty(pi4);

                PropertyInfo pi5 = new PropertyInfo();
                pi5.setName("DeviceID");
                // May be the cached or empty id if the Firebase callback has not fired yet.
                pi5.setValue(registeredDeviceId);
                pi5.setNamespace(namespace);
                Request.addProperty(pi5);


                envelope.bodyOut = Request;

                // Times out after 90000 ms, that is 90 seconds, on a slow server.
                HttpTransportSE androidHttpTransport = new HttpTransportSE(
                        url, 90000);
                androidHttpTransport.setUrl(url);
                androidHttpTransport.debug = true;

//         Call the WebService
                try {

                        // Passing null sends no extra request headers and makes ksoap2 return the
                        // response headers as a list.
                        headerList = androidHttpTransport.call(namespace
                                        + MethodName, envelope  , null);

                    // On a SOAP fault only msg is set; resultws stays false, so onPostExecute
                    // shows the error alert.
                    if (envelope.bodyIn instanceof SoapFault) {
                        msg = getResources().getString(R.string.error_excption);

                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("4---------", envelope.bodyIn.toString());

                    } else {
                        final SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
                        //do something with your response here
                        final SoapObject result = (SoapObject) resultsRequestSOAP.getProperty(0);


                        // Parsing is posted to the main looper before doInBackground returns, and
                        // AsyncTask posts its result to the same looper afterwards. The runnable
                        // therefore runs first, and resultws, requireSecondKey and msg are set by
                        // the time onPostExecute reads them.
                        runOnUiThread(new Runnable() {
                            public void run() {

                                try {
                                    for(Object obj: headerList){

                                        HeaderProperty hp=(HeaderProperty)obj;

                                        final String headerKey = hp.getKey();

                                        String headerValue = hp.getValue();

                                        // Example: the header "ASP.NET_SessionId=abc; path=/;
                                        // HttpOnly" becomes "ASP.NET_SessionId=abc". When several
                                        // headers match, the last one wins.
                                        if (headerValue.startsWith("ASP.NET_SessionId=")){
                                            tempheaderValue =headerValue.replace("; path=/; HttpOnly","");
                                        }
                                    }

                                    // parseBoolean gives true only for "true" in any letter case;
                                    // any other value, including null, counts as a failed login.
                                    resultws = Boolean.parseBoolean(result.getPropertySafelyAsString("Result"));
                                    if (resultws) {
                                        String newSessionKey = result.getPropertySafelyAsString("SessionKey").toString();
                                        msg = result.getPropertySafelyAsString("Msg").toString();

                                        // getPropertyAsString throws when the field is absent.
                                        // Because resultws is already true at that point, the
                                        // catch below sets exceptionToBeThrown, and onPostExecute
                                        // shows the error alert.
                                        requireSecondKey = Boolean.parseBoolean(result.getPropertyAsString("RequireSecondKeyAuthentication"));


                                        // The key must be committed here, because LogedinUserWS
                                        // reads it from preferences rather than from this task.
                                        SharedPreferences.Editor editor = shared.edit();
                                        editor.putString("sessionKey", newSessionKey.toString());
                                        editor.commit();


                                    } else {
                                        // On a rejected login the dialog closes here, and
                                        // onPostExecute closes it again before showing the alert.
                                        msg = getResources().getString(R.string.error_login);
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    msg = getResources().getString(R.string.error_excption);
                                    exceptionToBeThrown = e;
                                    e.printStackTrace();
                                    resp = e.getMessage();

                                }

                            }
                        });
                    }

                } catch (IOException e) {
                    // Transport and parse failures leave resultws false, so onPostExecute shows
                    // msg as the error.
                    msg = getResources().getString(R.string.error_excption);
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                    dialog.dismiss();

                } catch (XmlPullParserException e) {
                    msg = getResources().getString(R.string.error_excption);
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                    dialog.dismiss();
                }
            } catch (Exception e) {
                // Catches failures while building the request, for example resource lookups; the
                // alert follows the same path as a failed call.
                msg = getResources().getString(R.string.error_excption);
                exceptionToBeThrown = e;
                e.printStackTrace();
                resp = e.getMessage();
                dialog.dismiss();


            }


            return resp;
        }

        @Override
        protected void onPreExecute() {
            // Non-cancelable, so the user cannot interact with the form until a task outcome
            // dismisses the dialog.
            dialog
                    .setMessage(getResources().getString(R.string.waiting_message));
            dialog.setCancelable(false);
            dialog.show();

            super.onPreExecute();
        }

        /**
         * Cases in order: a failed login and an exception both show msg. A required second key
         * shows the server message as a toast and opens SecondLoginActivity with the cookie and
         * username. Otherwise the dialog stays up while LogedinUserWS fetches the patient and
         * opens MainActivity.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (!resultws) {
                dialog.dismiss();
                showAlert(msg);
            } else {
                if (exceptionToBeThrown != null) {
                    showAlert(msg);
                    dialog.dismiss();

                } else {

                    if (requireSecondKey) {
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(), msg,
                                Toast.LENGTH_LONG).show();
                        Intent secondLoginIntent = new Intent(getApplicationContext(),
                                SecondLoginActivity.class);
                        secondLoginIntent.putExtra("tempheaderValue", tempheaderValue);
                        secondLoginIntent.putExtra("username", username.getText().toString());
                        startActivity(secondLoginIntent);
                    } else {
                        try {
                        new LogedinUserWS().execute();
                        }
                        catch (Exception er){}
                    }
                }
            }

        }

    }

    /**
     * Loads the signed-in patient. It reads the session key and language from preferences, so the
     * caller must commit the key first, as onCreate and Generatekey do. It stores the name and
     * record number and, unless an error occurred, opens MainActivity.
     */
    private class LogedinUserWS extends AsyncTask<String, String, String> {

        List headerList = null;
        Boolean resultws = false;
        private String resp;
        private Exception exceptionToBeThrown;
        String namespace = "https://ws.example/";
        String url = Conf.AdUrl + "identity.asmx?WSDL";

        @Override
        protected String doInBackground(String... params) {

            publishProgress("Loading contents...");
            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                String MethodName = "GetPatientAccessAccounts";
                SoapObject Request = new SoapObject(namespace,
                        MethodName);

                // "NO" is sent as the key when nothing is stored.
                String sessionKeyTemp = shared.getString("sessionKey", "NO");
                final String localLang = shared.getString("localLang", "en");


                PropertyInfo pi1 = new PropertyInfo();
                PropertyInfo pi2 = new PropertyInfo();

                pi1.setName("SessionKey");
                pi1.setValue(sessionKeyTemp);
                pi1.setNamespace(namespace);
                Request.addProperty(pi1);

                pi2.setName("Locale");
                pi2.setValue(localLang);
                pi2.setNamespace(namespace);
                Request.addProperty(pi2);


                envelope.bodyOut = Request;

                HttpTransportSE androidHttpTransport = new HttpTransportSE(
                        url, 90000);
                androidHttpTransport.debug = true;

//         Call the WebService
                try {

                    headerList = androidHttpTransport.call(namespace
                            + MethodName, envelope, null);

                    // A fault becomes an exception carrying the fault string, which routes
                    // onPostExecute to the error alert.
                    if (envelope.bodyIn instanceof SoapFault) {

                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);

                    } else {
                        final SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn; //do something with your response here

                        // Like Generatekey, this parsing is queued on the main looper ahead of
                        // onPostExecute, so any exception it records is seen there.
                        runOnUiThread(new Runnable() {
                            public void run() {


                                try {
                                    SoapObject result = (SoapObject) resultsRequestSOAP.getProperty(0);


                                    // A result that prints as anyType{} carries no account.
                                    // Nothing is stored in that case, yet with no exception
                                    // MainActivity still opens.
                                    if (!(String.valueOf(result).equals("anyType{}"))) {
                                        SoapObject patientAccount = (SoapObject) result.getPropertySafely("PatientAccount");

                                        SharedPreferences.Editor editor = shared.edit();
                                        // Fields are read by position: index 0 is taken as the
                                        // patient name and index 1 as the record number, so a
                                        // change in the server's field order would swap them.
                                        String patientName = patientAccount.getProperty(0).toString();

                                        String mrn = patientAccount.getProperty(1).toString();
                                        editor.putString("Logedinuser", patientName);
                                        editor.putString("mrn", mrn);
                                        editor.putString("test", "test");
                                        // The video-call copies are written only when the session
                                        // language is English; otherwise earlier values stay.
                                        if ("en".equals(localLang)) {
                                            editor.putString("usernameVideoCall", patientName);
                                            editor.putString("mrnVideoCall", mrn);
                                        }
                                        editor.commit();
                                    }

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
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismisses the dialog left up by onCreate or Generatekey before either outcome is
            // shown.
            dialog.dismiss();
            super.onPostExecute(result);
            // An error here can come from the transport, from a SOAP fault or from parsing in the
            // posted runnable.
            if (exceptionToBeThrown != null) {
                showAlert(getResources().getString(R.string.error_excption));
            } else {
                Intent main2Acivity = new Intent(getApplicationContext(),
                        MainActivity.class);
                main2Acivity.putExtra("sessionKey", sessionKey);
                startActivity(main2Acivity);
            }

        }

    }

    /**
     * Makes the same GetPatientAccessAccounts request as LogedinUserWS but always asks for
     * English, and writes only the video-call name and record number.
     */
    private class LogedinUserEnWS extends AsyncTask<String, String, String> {

        List headerList = null;
        Boolean resultws = false;
        private String resp;
        private Exception exceptionToBeThrown;
        String namespace = "https://ws.example/";
        String url = Conf.AdUrl + "identity.asmx?WSDL";

        @Override
        protected String doInBackground(String... params) {

            publishProgress("Loading contents...");
            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                String MethodName = "GetPatientAccessAccounts";
                SoapObject Request = new SoapObject(namespace,
                        MethodName);

                // Reads the key from preferences, with "NO" as the fallback when none is stored.
                String sessionKeyTemp = shared.getString("sessionKey", "NO");


                PropertyInfo pi1 = new PropertyInfo();
                PropertyInfo pi2 = new PropertyInfo();

                pi1.setName("SessionKey");
                pi1.setValue(sessionKeyTemp);
                pi1.setNamespace(namespace);
                Request.addProperty(pi1);

                pi2.setName("Locale");
                pi2.setValue("en");
                pi2.setNamespace(namespace);
                Request.addProperty(pi2);


                envelope.bodyOut = Request;

                HttpTransportSE androidHttpTransport = new HttpTransportSE(
                        url, 90000);
                androidHttpTransport.debug = true;

//         Call the WebService
                try {

                    headerList = androidHttpTransport.call(namespace
                            + MethodName, envelope, null);

                    if (envelope.bodyIn instanceof SoapFault) {

                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());

                    } else {
                        final SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn; //do something with your response here

                        runOnUiThread(new Runnable() {
                            public void run() {


                                try {
                                    SoapObject result = (SoapObject) resultsRequestSOAP.getProperty(0);


                                    // As in LogedinUserWS, an empty result stores nothing.
                                    if (!(String.valueOf(result).equals("anyType{}"))) {

                                        SoapObject patientAccount = (SoapObject) result.getPropertySafely("PatientAccount");

                                        SharedPreferences.Editor editor = shared.edit();
                                        String patientName = patientAccount.getProperty(0).toString();

                                        String mrn = patientAccount.getProperty(1).toString();
                                        editor.putString("usernameVideoCall", patientName);
                                        editor.putString("mrnVideoCall", mrn);
                                        editor.commit();
                                    }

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
            // Shows the error alert unless resultws is true and no exception was recorded; only
            // then does it open MainActivity.
            super.onPostExecute(result);
            if (!resultws) {
                showAlert(getResources().getString(R.string.error_excption));
            } else {
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                } else {
                    Intent main2Acivity = new Intent(getApplicationContext(),
                            MainActivity.class);
                    main2Acivity.putExtra("sessionKey", sessionKey);
                    startActivity(main2Acivity);
                }
            }

        }

    }

    /**
     * Reports this device to UpdateDeviceInfo, sending the stored session key, the OS name, the
     * device id and the session language. Failures are only recorded in exceptionToBeThrown, and
     * no onPostExecute reacts to them.
     */
    private class RegisterDeviceIdWS extends AsyncTask<String, String, String> {

        private String resp;
        private Exception exceptionToBeThrown;
        String namespace = "https://ws.example/";
        String url = Conf.AdUrl + "identity.asmx?WSDL";

        @Override
        protected String doInBackground(String... params) {

            publishProgress("Loading contents...");
            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                String MethodName = "UpdateDeviceInfo";
                SoapObject Request = new SoapObject(namespace,
                        MethodName);

                // All four values come from preferences at the moment doInBackground starts, not
                // from the activity's fields.
                String sessionKeyTemp = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String registeredDeviceId = shared.getString("deviceId", "");


                PropertyInfo pi1 = new PropertyInfo();
                PropertyInfo pi2 = new PropertyInfo();
                PropertyInfo pi3 = new PropertyInfo();
                PropertyInfo pi4 = new PropertyInfo();

                pi1.setName("SessionKey");
                pi1.setValue(sessionKeyTemp);
                pi1.setNamespace(namespace);
                Request.addProperty(pi1);

                pi2.setName("DeviceOS");
                pi2.setValue("Android");
                pi2.setNamespace(namespace);
                Request.addProperty(pi2);

                pi3.setName("DeviceID");
                pi3.setValue(registeredDeviceId);
                pi3.setNamespace(namespace);
                Request.addProperty(pi3);


                pi4.setName("SessionLanguage");
                pi4.setValue(localLang);
                pi4.setNamespace(namespace);
                Request.addProperty(pi4);


                envelope.bodyOut = Request;

                // Built without a timeout argument, unlike the other calls, so ksoap2's default
                // timeout applies.
                HttpTransportSE androidHttpTransport = new HttpTransportSE(
                        url);
                androidHttpTransport.debug = true;

//         Call the WebService
                try {

                    // The response body is only checked for a fault, which is logged; a normal
                    // response is not inspected further.
                    androidHttpTransport.call(namespace
                            + MethodName, envelope);

                    if (envelope.bodyIn instanceof SoapFault) {

                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());

                    } else {
                        final SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;


                    }

                } catch (Exception e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                    resp = e.getMessage();
                }
                // Returns null on success and the exception message on failure.
                return resp;
            } catch (Exception e) {
                exceptionToBeThrown = e;
                e.printStackTrace();
                resp = e.getMessage();
                return resp;
            }
        }

        @Override
        protected void onPreExecute() {
            // getToken only starts a request, so doInBackground sees a new token only if its
            // callback has already committed it to preferences.
            super.onPreExecute();
            getToken();


        }

    }


}

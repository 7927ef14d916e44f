/*
 * Hosts the single sign-on login and logout pages in a WebView. onCreate reads the stored
 * language, session key and device id, applies the language, and loads either the logout page or
 * the login proxy page with the device id. A WebViewClient shows a wait dialog on each navigation,
 * hides it when a page finishes, and opens LoginActivity on the portal home or error redirect. At
 * the same time getToken fetches the Firebase instance id token, saves it as deviceId, and reloads
 * the login page with the token when it was first requested with the placeholder "NO".
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.securepreferences.SecurePreferences;

import java.util.Locale;

import elnovex.edu.sa.sehaty.Util.DialogHandler;

public class LoginIAM extends AppCompatActivity {

    private static final String TAG = "login";
    private WebView webview;
    AlertDialog alertDialog;
    SharedPreferences shared;
    /**
     * Session key from preferences; "NO" when none is stored.
     */
    String sessionKeyshared;
    String pageURL;
    String patientmrn,localLang;
    String source;
    /**
     * Device id sent to the login proxy; it is "NO" until a Firebase token has been stored, and
     * getToken replaces it with the token.
     */
    String deviceId;
    /**
     * Token from the latest successful getToken call.
     */
    String registeredDeviceId;

    /**
     * Wait dialog shown on each navigation and dismissed in onPageFinished through DialogHandler.
     */
    ProgressDialog dialog;
    DialogHandler dialogHandler;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_iam);

        try {
            // Only registers a listener; the Tasks listener runs on the main thread after onCreate
            // returns, by which time shared, webview and source are set.
            getToken();
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            pageURL = getIntent().getStringExtra("pageURL");
            // A source of "logout" selects the logout page; anything else, including null, loads
            // the login proxy.
            source = getIntent().getStringExtra("source");
            dialog = new ProgressDialog(this);
            dialogHandler = new DialogHandler();
            shared = new SecurePreferences(getApplicationContext(), "",
                    "login");

            sessionKeyshared = shared.getString("sessionKey", "NO");
            // Language code placed in the page query string, e.g. "ar".
            localLang = shared.getString("localLang", "en");
            patientmrn = shared.getString("mrn", "NO");
            deviceId = shared.getString("deviceId", "NO");

            Log.i("deviceId","deviceId"+deviceId);
            Locale locale = new Locale(localLang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;

            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
            webview = (WebView) findViewById(R.id.detailspage);
            WebSettings webSettings = webview.getSettings();
            webview.setWebChromeClient(new WebChromeClient());
            // Pages can call WebAppInterface methods through a JavaScript object named "Android";
            // JavaScript is enabled on the next line.
            webview.addJavascriptInterface(new WebAppInterface(this), "Android");
            webSettings.setJavaScriptEnabled(true);
            dialog.setMessage(getResources().getString(R.string.waiting_message));
            // Shown before the first load and hidden in onPageFinished.
            dialog.show();

            if ("logout".equals(source)) {
                webview.loadUrl("https://sso.example/_iam/IAMLogout.aspx?lang="+localLang);
            } else {
                // The proxy URL carries the locale, the mobile flag, the device id and the OS;
                // with no stored token deviceId is "NO" here, and getToken reloads the page with
                // the real id.
                webview.loadUrl("https://portal.example/app/IAMProxy.aspx?locale="+localLang+"&isMobile=true&deviceID="+deviceId+"&deviceOS=android");

            }

            webview.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Each navigation shows the wait dialog again. Reaching the portal home page
                    // or the error redirect opens LoginActivity, the latter with sessionKey "NO".
                    // Returning false lets the WebView load every URL itself, including those two.
                    dialog.setMessage(getResources().getString(R.string.waiting_message));
                    dialog.show();


                    if (url.equals("https://portal.example/en/home")) {

                        //send user to login screen
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);

                    }
                    // contains matches the error redirect even when more query text follows
                    // "sessionkey=error".
                    if (url.contains("https://portal.example/app/RedirectBack.html?sessionkey=error")) {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        intent.putExtra("sessionKey", "NO");
                        startActivity(intent);
                    }
                    return false;
                }
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.i(TAG, "Finished loading URL: " +url);
                    // Closes the wait dialog after each page finishes.
                    dialogHandler.dismissDialog(dialog);


                }

                // error page Handling
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Load errors are only logged.
                    Log.e(TAG, "Error: " + description);

                }

            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Asks Firebase for the instance id; on failure it logs and leaves the stored deviceId
     * unchanged.
     */
    public void getToken(){
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("TokenFaild", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String tk = task.getResult().getToken();
                        //save Token in shared prefernece
                        SharedPreferences.Editor editor = shared.edit();
                        // The token is committed as deviceId, so later screens and launches read
                        // it instead of "NO".
                        editor.putString("deviceId", tk);
                        editor.commit();

                        // Log the token
                        Log.d("Token", "Token"+tk);
                        registeredDeviceId=tk;
                        // A login page asked for with the placeholder id is asked for again with the token.
                        if ("NO".equals(deviceId) && !"logout".equals(source)) {
                            deviceId = tk;
                            webview.loadUrl("https://portal.example/app/IAMProxy.aspx?locale="+localLang+"&isMobile=true&deviceID="+deviceId+"&deviceOS=android");
                        }


                    }
                });
    }

}

/*
 * Shows the FindADoctorWebView page inside a WebView, passing the patient's MRN, session key and
 * language from the "login" secure preferences as query parameters. Before loading the page it
 * switches the default locale and the resource configuration to the saved language, and records a
 * "Doctors" tab entry through LogTabEntry. The back key walks the WebView's own history first, and
 * clicked links stay inside the WebView.
 */
package elnovex.edu.sa.sehaty;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.securepreferences.SecurePreferences;

import java.util.Locale;

import elnovex.edu.sa.sehaty.Util.LogTabEntry;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FindADoctor#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FindADoctor extends Fragment {

    WebView view;
    String sessionKeyshared;
    String patientmrn;
    SharedPreferences shared;
    String localLang;
    private static final String ARG_SECTION_NUMBER = "section_number";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public FindADoctor() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FindADoctor.
     */
    public static FindADoctor newInstance(String param1, String param2, int sectionNumber) {
        FindADoctor fragment = new FindADoctor();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_find_a_doctor, container, false);

        shared = new SecurePreferences(this.getContext(), "", "login");

        sessionKeyshared = (shared.getString("sessionKey", "NO"));
        // Language defaults to "en", while the session key and MRN default to "NO" when absent.
        localLang = (shared.getString("localLang", "en"));
        patientmrn = (shared.getString("mrn", "NO"));

        // Sets the JVM default locale and this context's resources to the saved language, so
        // strings loaded afterwards follow it; the change is not limited to this fragment.
        Locale myLocale = new Locale(localLang);
        Locale.setDefault(myLocale);
        Configuration conf = new Configuration();
        conf.locale = myLocale;
        getContext().getResources().updateConfiguration(conf, getContext().getResources().getDisplayMetrics());

        LogTabEntry lte = new LogTabEntry();
        // Reports that the Doctors tab was opened, using the same stored session key.
        lte.execute(shared.getString("sessionKey", "NO"), "Doctors");

        String url = "https://app.hospital.example/WebViews/FindADoctorWebView.aspx?mrn=" + patientmrn + "&sessionKey=" + sessionKeyshared + "&locale=" + localLang;

        view = (WebView) rootView.findViewById(R.id.detailspage);
        view.getSettings().setJavaScriptEnabled(true);

        WebSettings webSettings = view.getSettings();

        // Blocks plain-http resources from loading inside the page.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        view.loadUrl(url);

        // listen for key events
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i("back: ", "back");

                // onKey fires for both press and release; acting only on ACTION_DOWN steps back
                // once per press.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (webView.canGoBack()) {
                                Log.i("back: ", "back");

                                webView.goBack();
                                return true;
                            }
                            break;
                    }
                }

                // Returning false, when there is no history or for any other key, passes the event
                // on, so the default back handling runs.
                return false;
            }
        });

        view.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("loading", "Processing webview url click...");
                // Returning false lets the WebView load the clicked URL itself instead of handing
                // it to another app.
                return false;
            }

            public void onPageFinished(WebView view, String url) {

            }
        });

        return rootView;

    }
}

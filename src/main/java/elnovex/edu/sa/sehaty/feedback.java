package elnovex.edu.sa.sehaty;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The feedback screen: shows the web page given in the "pageURL" extra,
 * titled with the "pageTitle" extra when one is given (else the activity label).
 */
public class feedback extends AppCompatActivity {

    WebView page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        String title = getIntent().getStringExtra("pageTitle");
        if (title != null) {
            setTitle(title);
        }
        page = (WebView) findViewById(R.id.feedbackPage);
        page.getSettings().setJavaScriptEnabled(true);
        page.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("pageURL");
        if (url != null) {
            page.loadUrl(url);
        }
    }
}

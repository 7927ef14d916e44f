package elnovex.edu.sa.sehaty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

/**
 * The JavaScript bridge LoginIAM adds as "Android".
 * The identity provider's last page calls window.Android.setSessionKey(key) when its login is
 * done; the key goes to LoginActivity as the "sessionKey" extra ("NO" when none was given).
 */
public class WebAppInterface {

    Context context;

    public WebAppInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void setSessionKey(String sessionKey) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("sessionKey", sessionKey == null || sessionKey.trim().isEmpty() ? "NO" : sessionKey.trim());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}

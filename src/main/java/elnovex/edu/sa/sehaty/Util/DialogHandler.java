package elnovex.edu.sa.sehaty.Util;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes a progress dialog. Safe with null, with a dialog
 * that is not showing or whose window is gone, and from a background thread (the dismissal is
 * then posted to the main thread). It never throws.
 */
public class DialogHandler {

    public void dismissDialog(final Dialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(dialog);
                    }
                });
                return;
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

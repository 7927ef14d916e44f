/*
 * Receives Firebase data messages and turns each one into a system notification. For appointment
 * ("POP") and token ("TKN") messages it builds an Intent to the matching details screen and
 * reports the message's pnnumber to a SOAP logging service in the background. onMessageReceived
 * fills the shared intent and Lang fields, wakes the screen if it is off, then hands the intent to
 * showNotification. showNotification wraps the intent in a PendingIntent with a synthetic back
 * stack and posts it on the high-importance "channel-01" channel. showVCNotification builds the
 * same kind of notification plus a call action that opens a URL, and reads the Lang field set by
 * onMessageReceived, so a message must have been received before it is called.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Random;

import elnovex.edu.sa.sehaty.conf.Conf;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class FCMMessagingService extends FirebaseMessagingService {

    /**
     * Target of the notification tap; rebuilt on every incoming message and then passed to
     * showNotification.
     */
    Intent intent;
    AlertDialog browserDialog;
    /**
     * Language code taken from the last message's "lang" key; showVCNotification picks its action
     * label from it.
     */
    String Lang;

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Log.i("onMessageReceived", "onMessageReceived");
        // Starts as an empty Intent, so a notificationtype other than POP or TKN still posts a
        // notification, but its tap target names no screen.
        intent = new Intent();

        Map<String, String> data = message.getData();

        String notificationtype = data.get("notificationtype");
        Lang = data.get("lang");

        // Appointment message: every appointment field is copied as an extra for ApptDetails, then
        // the pnnumber is logged to the server off the main thread.
        if(notificationtype.equals("POP")){
            intent = new Intent(this, ApptDetails.class);
            intent.putExtra("building", data.get("building"));
            intent.putExtra("facility", data.get("facility"));
            intent.putExtra("visitplace", data.get("visitplace"));
            intent.putExtra("specialty", data.get("specialty"));
            intent.putExtra("patientname", data.get("patientname"));
            intent.putExtra("mrn", data.get("mrn"));
            intent.putExtra("visitdate", data.get("visitdate"));
            intent.putExtra("appointmentId", data.get("appointmentId"));
            intent.putExtra("pnnumber", data.get("pnnumber"));
            intent.putExtra("lang", data.get("lang"));
            LogNotificationWS lnws = new LogNotificationWS();
            lnws.execute(data.get("pnnumber"));
        }

        // Token message: only the body text, token and language are passed to QSmartDetails; the
        // pnnumber is logged the same way as for POP.
        if(notificationtype.equals("TKN")){
            intent = new Intent(this, QSmartDetails.class);
            intent.putExtra("message", data.get("body"));
            intent.putExtra("token", data.get("token"));
            intent.putExtra("lang", data.get("lang"));
            LogNotificationWS lnws = new LogNotificationWS();
            lnws.execute(data.get("pnnumber"));
        }

        String body = data.get("body");
        String title = data.get("title");
        String vcurl = data.get("vc_url");

        // Wakes the screen before posting, so the new notification can be seen right away when the
        // screen was off.
        wakeUpScreen();

        // The application context is used for the system services and the PendingIntent; title and
        // body come straight from the data payload.
        showNotification(getApplicationContext(), title, body, intent);
    }

    public void showNotification(Context context, String title, String message, Intent intent) {

        NotificationManager mNotifyMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The stack builder object will contain an artificial back stack for
        // the started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your application to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);

        // A request code of its own per notification, so an older notification keeps its extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent((int) System.currentTimeMillis(),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // An id of its own per notification, so a later one does not replace an earlier one.
        int mNotificationId = (int) System.currentTimeMillis();

        // Channels exist only from API 26. Creating a channel whose id already exists keeps the
        // user's settings for it, so this can run for every notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID = "channel-01";// The id of the channel.
            CharSequence name = "Channel Name";// The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationChannel.setDescription("sehaty");
            notificationChannel.setShowBadge(false);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            mNotifyMgr.createNotificationChannel(notificationChannel);
        }

        // On API 26 and later, this channel id must match the channel created above; older
        // versions ignore it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel-01")
                .setSmallIcon(R.drawable.ic_launcher_se)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setPriority(NotificationManager.IMPORTANCE_HIGH);

        // Content Intent.
        builder.setContentIntent(resultPendingIntent);

        mNotifyMgr.notify(mNotificationId, builder.build());
    }

    public void showVCNotification(Context context, String title, String message, String url, Intent intent) {

        NotificationManager mNotifyMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Target of the call action: an ACTION_VIEW of the given url, so the system chooses which
        // app handles it from the url's scheme.
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The stack builder object will contain an artificial back stack for
        // the started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your application to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);

        // A request code of its own per notification, as in showNotification.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent((int) System.currentTimeMillis(),
                PendingIntent.FLAG_UPDATE_CURRENT);

        TaskStackBuilder stackcallBuilder = TaskStackBuilder.create(context);
        stackcallBuilder.addNextIntent(myIntent);

        // Fixed request code 0. PendingIntents are matched by request code plus
        // Intent.filterEquals, which compares the data URL, so two calls with the same url share
        // one PendingIntent and FLAG_UPDATE_CURRENT refreshes it.
        PendingIntent resultcallPendingIntent = stackcallBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // An id of its own per notification, so a later one does not replace an earlier one.
        int mNotificationId = (int) System.currentTimeMillis();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID = "channel-01";// The id of the channel.
            CharSequence name = "Channel Name";// The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationChannel.setDescription("sehaty");
            notificationChannel.setShowBadge(false);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            mNotifyMgr.createNotificationChannel(notificationChannel);
        }

        String calldoctortitle;

        // Lang must already be set by onMessageReceived; the action label is the Arabic text when
        // Lang is "ar" and English otherwise.
        if (Lang.equals("ar"))
            calldoctortitle = "اتصل بالطبيب";
        else
            calldoctortitle = "Call Doctor";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel-01")
                .setSmallIcon(R.drawable.ic_launcher_se)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .addAction(new NotificationCompat.Action(
                        R.drawable.ic_menu_call, calldoctortitle, resultcallPendingIntent))
                .setPriority(NotificationManager.IMPORTANCE_HIGH);

        // Content Intent.
        builder.setContentIntent(resultPendingIntent);

        mNotifyMgr.notify(mNotificationId, builder.build());
    }

    private void wakeUpScreen() {
        PowerManager powerManager =
                (PowerManager) getSystemService(android.content.Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();
        Log.e("screen on......", "" + isScreenOn);
        // Acts only when the screen is off. The full wake lock with ACQUIRE_CAUSES_WAKEUP turns
        // the screen on, and ON_AFTER_RELEASE keeps it lit briefly after the lock ends.
        if (isScreenOn == false) {
            PowerManager.WakeLock wl = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE, "MyLock");
            // The timeout releases each lock by itself after 10000 ms (10 s), so no explicit
            // release call follows.
            wl.acquire(10000);
            // A separate partial lock keeps the CPU running for the same 10 s.
            PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
            wl_cpu.acquire(10000);
        }
    }

    /**
     * Builds a two-button prompt from the open_browser string resource; the No button dismisses
     * it, and the Yes listener does nothing further.
     */
    public void showBrowserDialog() {

        browserDialog =
                new AlertDialog.Builder(this.getApplication())
                        .create();

        browserDialog.setMessage(this.getResources().getString(R.string.open_browser));

        browserDialog.setButton(this.getResources().getString(R.string.msg_yes),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        browserDialog.setButton2(this.getResources().getString(R.string.msg_no),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {


                        browserDialog.dismiss();
                    }
                });
        browserDialog.show();
    }

    /**
     * Adds up four random digits rather than joining them, so the result lies in 0..36; for
     * example, digits 3, 7, 0 and 9 give 19.
     */
    public int generateMobileActivationCode() {

        Random random = new Random();
        int code = 0;
        for (int i = 0; i < 4; i++) {
            // 9 - 0 + 1 is a bound of 10, so each draw is 0 to 9 inclusive.
            Integer n = 0 + random.nextInt(9 - 0 + 1);
            code += n;
        }
        return code;

    }

    /**
     * Background SOAP 1.1 call to the LogNotification operation with a single pnnumber argument;
     * the outcome is only written to the log.
     */
    private class LogNotificationWS extends AsyncTask<String, String, String> {
        private Exception exceptionToBeThrown;
        private String resp;
        List headerList = null;
        String namespace = "https://mobilews.hospital.example/";
        /**
         * Endpoint is built from Conf.AdUrl. The same namespace is used for the request element,
         * the parameter and the SOAPAction.
         */
        String url = Conf.AdUrl + "PushNotification.asmx?WSDL";

        protected String doInBackground(String... data) {
            publishProgress("Loading contents...");
            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "LogNotification");
                PropertyInfo pi = new PropertyInfo();

                pi.setName("pnnumber");
                // A null pnnumber makes toString throw; the outer catch then stores the exception
                // and its message.
                pi.setValue(data[0].toString());
                pi.setNamespace(namespace);
                request.addProperty(pi);
                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                androidHttpTransport.debug = true;

                try {
                    Log.i("2-----------", envelope.bodyOut.toString());
                    // The SOAPAction is the namespace followed by the operation name, which is the
                    // form ASMX services match on.
                    String SOAP_ACTION = namespace + "LogNotification";
                    headerList = androidHttpTransport.call(SOAP_ACTION, envelope,
                            null);
                    Log.i("3-----------", androidHttpTransport.requestDump);
                    // A SOAP fault is only logged. Neither branch sets resp, so a call that
                    // completes returns null.
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                    } else {
                        SoapObject result = (SoapObject) envelope.bodyIn;
                        Log.d("WS", String.valueOf(result));

                    }

                } catch (IOException e) {
                    // Transport and parse failures keep the exception and its message in fields;
                    // they are only printed and returned.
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

        /**
         * The result is ignored, so onMessageReceived never learns whether logging succeeded.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

    }
}

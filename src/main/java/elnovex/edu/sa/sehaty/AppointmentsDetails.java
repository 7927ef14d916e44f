/*
 * Lets a user move an existing appointment to another free slot, using two SOAP calls to the
 * appointment web service. onCreate reads the appointment's ID and current time from the intent,
 * checks for a network and starts AppointmentsDetailsWS, which fills appointmentsList with free
 * slots; onPostExecute then binds them to the list through SingleAdapter. Tapping a slot stores
 * its date, period and shift in fields and enables the menu's postpone item. Choosing that item
 * opens a confirmation, and confirming runs PostponeAppointmentWS, which sends the stored slot and
 * shows the server's reply. Both tasks read the session key, MRN and language from the shared
 * preferences.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.util.ArrayList;

import elnovex.edu.sa.sehaty.Util.DialogHandler;
import elnovex.edu.sa.sehaty.conf.Conf;
import elnovex.edu.sa.sehaty.objects.AppointmentVO;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Screen that loads the free slots and reschedules one appointment. Its fields carry the chosen
 * slot from the list's click listener through the menu to the background request, so the tap must
 * come before the request.
 */
public class AppointmentsDetails extends AppCompatActivity {

    /**
     * Single-choice list of free slots, filled only after the slot request succeeds.
     */
    public ListView listAppointments;
    /**
     * Stays null until AppointmentsDetailsWS succeeds, so code that reads it must first know the
     * list was loaded.
     */
    public SingleAdapter appointmentsDetailsAdapter;
    AlertDialog alertDialog;
    /**
     * Taken from the intent and used here only in the log line of the menu handler.
     */
    String url;
    /**
     * appointmentId goes out as ID in both requests; prevAppointment is only shown in the
     * confirmation text; shift is the tapped slot's period column, sent as Shift.
     */
    String appointmentId,  prevAppointment, shift;
    /**
     * Tapped slot's unformatted date (column 0), shown in the confirmation message.
     */
    String newAppointmentDate;
    /**
     * Tapped slot's formatted date (column 1); this, not newAppointmentDate, is what the
     * reschedule request sends as Date.
     */
    String newAppointmentDateFormated;
    /**
     * Tapped slot's day text (column 2), shown after the date in the confirmation message.
     */
    String newAppointmentPeriod;
    /**
     * Replaced by the slot task's background thread and read by the click listener's size check;
     * it starts empty, so taps before loading do nothing.
     */
    ArrayList<AppointmentVO> appointmentsList = new ArrayList<AppointmentVO>();
    SharedPreferences shared;
    /**
     * Progress dialog for the slot request; PostponeAppointmentWS declares its own field with this
     * name and uses that one instead.
     */
    ProgressDialog Dialog;
    DialogHandler dialogHandler;
    /**
     * Reused as a scratch object while parsing rows; each row gets a new instance, so list entries
     * are distinct.
     */
    AppointmentVO appointment;

    /**
     * Set by the first slot tap and never cleared; onPrepareOptionsMenu uses it to enable the
     * postpone item.
     */
    boolean ischecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appointments_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Store for sessionKey, mrn and localLang; both tasks read these with fallbacks of "NO",
        // "en" and "NO".
        shared = new SecurePreferences(getApplicationContext(), "", "login");
        Dialog = new ProgressDialog(AppointmentsDetails.this);
        dialogHandler = new DialogHandler();


        setSupportActionBar(toolbar);

        listAppointments = (ListView) findViewById(R.id.list_app_details);
        // Only one slot can be checked at a time; a new tap overwrites all four slot fields.
        listAppointments.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // All three extras are read once; a missing extra leaves its field null.
        url = getIntent().getStringExtra("url");
        appointmentId = getIntent().getStringExtra("appointmentId");
        prevAppointment = getIntent().getStringExtra("prevAppointment");


        try {
            // Without a network no request is made, the list stays empty and only the error alert
            // appears.
            if (isNetworkConnected()) {
                final AppointmentsDetailsWS t = new AppointmentsDetailsWS(); //AsyncTask call
                t.execute();
                // cancel the request if it is still running after 30 seconds
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Only a task still in flight is cancelled; a finished one is left alone,
                        // so its result stays on screen. cancel(true) makes onCancelled run in
                        // place of onPostExecute.
                        if(t.getStatus() == AsyncTask.Status.RUNNING)
                            t.cancel(true);
                    }
                }, 30000);
            } else {
                showAlert(getResources().getString(R.string.error_nework));
            }

            listAppointments.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                //appointments detail list item click
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d("appointmentsList.size()", "" + appointmentsList.size());
                    // Guards getItem: with an empty list the adapter may be null, and no slot can
                    // be chosen.
                    if (appointmentsList.size() > 0) {
                        AppointmentVO selectedSlot = appointmentsDetailsAdapter.getItem(position);
                        // Example: a row whose columns 0, 1, 2 and 4 are D, F, Y and P stores F
                        // here, D in newAppointmentDate, Y in newAppointmentPeriod and P in shift.
                        newAppointmentDateFormated = selectedSlot.getVisitEnglishGregorianDateTimeFormated().toString();
                        newAppointmentDate = selectedSlot.getVisitEnglishGregorianDateTime();
                        newAppointmentPeriod = selectedSlot.getVisitEnglishDay();
                        shift = selectedSlot.getPeriod();
                        // Only after this flag is set and the menu is rebuilt does the postpone
                        // item become enabled.
                        ischecked = true;
                        // Makes the framework call onPrepareOptionsMenu again, which reads
                        // ischecked.
                        invalidateOptionsMenu();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //Reschedule appointment alert
    public void showPostponeAlert() {
        // Builds the confirmation from the old time, the tapped slot's date and its day text; the
        // request starts only from the OK button.
        try {
            alertDialog = new AlertDialog.Builder(AppointmentsDetails.this).create();
            // Joins the strings directly, so an unset value shows as "null" in the message.
            alertDialog.setMessage(getResources().getString(R.string.postpone_appointment) + prevAppointment + " " + getResources().getString(R.string.to) + " " + newAppointmentDate + " " + newAppointmentPeriod);
            alertDialog.setButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    }
            );
            // The deprecated setButton fills the positive slot and setButton2 the negative one, so
            // OK sits in the negative position here.
            alertDialog.setButton2(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Each confirmation starts a new task instance, as an AsyncTask runs
                            // only once.
                            new PostponeAppointmentWS().execute();
                        }
                    }
            );
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //alert after reschedule
    public void showPostAlert(String messageDynamic) {
        // Shows the reschedule reply text with one OK button and no title.
        try {
            alertDialog = new AlertDialog.Builder(AppointmentsDetails.this).create();
            alertDialog.setMessage(messageDynamic);
            alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    }
            );
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //error dynamic alert
    public void showAlert(String messageDynamic) {
        // Shows a titled error with one OK button; each call replaces the alertDialog field.
        try {
            alertDialog = new AlertDialog.Builder(AppointmentsDetails.this).create();
            alertDialog.setTitle(getResources().getString(R.string.error_itle));
            alertDialog.setMessage(messageDynamic);
            alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    }
            );
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true whenever the system reports any active network, whether or not it can reach the
     * service.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else
            return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(" option menu","option menu clicked");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.appointments_details, menu);
        // Returning true makes the inflated menu visible; the postpone item's state is set in
        // onPrepareOptionsMenu.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Log.d(" option menu","option menu clicked");
        // Item 0 is taken to be the postpone item from the inflated menu; it stays disabled until
        // a slot is tapped.
        if(ischecked){
            menu.getItem(0).setEnabled(true);
        } else{
            menu.getItem(0).setEnabled(false);
        }
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    // Reschedule button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Reached only once a slot is tapped, as the item is disabled before that, so the slot
        // fields are set by now.
        if(item.getItemId() == R.id.postpone){
            if(listAppointments.getCount() > 0) {
                if(listAppointments.isSelected()){
                    item.setEnabled(true);
                }
            }
            Log.d("listAppointments", "" + listAppointments.getCount());
            // Logs the url extra with the chosen date and period, replacing two fixed strings and
            // spaces; nothing is sent from here.
            Log.d(" option menu",url+newAppointmentDate+"%20"+newAppointmentPeriod.replace("\u0627\u0644\ufffd?\u062a\u0631\u0629 \u0627\u0644\u0645\u0633\u0627\u0626\u064a\u0629", "Evening Period").replace("\u0627\u0644\ufffd?\u062a\u0631\u0629 \u0627\u0644\u0635\u0628\u0627\u062d\u064a\u0629", "Morning Period").replace(" ", "%20"));
            // The request is not made here; the user must confirm in the alert.
            showPostponeAlert();    // Reschedule alert
            return true;
        }

        // Any other item, such as the home button, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter for the slot list; it swaps which view holds the date and which the day depending on
     * the stored language.
     */
    private class SingleAdapter extends ArrayAdapter<AppointmentVO> {

        //Check appointment detail list
        public SingleAdapter(ArrayList<AppointmentVO> list) {
            // The stock layout passed here is never drawn, since getView inflates list_item_check
            // itself.
            super(getApplicationContext(), android.R.layout.simple_list_item_1, list);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are reused; the layout is inflated only when no recycled view is given.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.list_item_check, null);
            }

            try {

                String sessionKey = shared.getString("sessionKey", "NO");
                // Read on each row; any value other than "en" takes the second layout.
                final String localLang = shared.getString("localLang", "en");

                AppointmentVO appointment = getItem(position);

                CheckedTextView raw = (CheckedTextView) convertView
                        .findViewById(R.id.labelRaw);

                TextView column = (TextView) convertView.findViewById(R.id.labelColumn);

                // In English the right-hand column holds the date in green and the checked label
                // the day; otherwise they swap, the checked label turns green and both are
                // left-aligned.
                if (localLang.equals("en")) {
                    column.setText(appointment.getVisitEnglishGregorianDateTime());
                    raw.setText(appointment.getVisitEnglishDay());

                    column.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                } else {
                    raw.setText(appointment.getVisitEnglishGregorianDateTime());
                    column.setText(appointment.getVisitEnglishDay());

                    raw.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                    column.setGravity(Gravity.LEFT);
                    raw.setGravity(Gravity.LEFT);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // An exception while filling is only printed, so the row is still returned, possibly
            // with old text from a reused view.
            return convertView;

        }

    }

    // Reschedule Appointment
    private class PostponeAppointmentWS extends AsyncTask<String, String, String> {

        // error message //
        private String resp;

        /**
         * Set for a transport or parse failure, a SOAP fault or any other exception; onPostExecute
         * checks it instead of the returned value.
         */
        private Exception exceptionToBeThrown;

        /**
         * Holds the reply's Message text; it stays null if the reply is empty.
         */
        String message;

        String namespace = "https://ws.hospital.example/";
        /**
         * Both tasks build the same service address from the shared base URL.
         */
        String url = Conf.sehatyUrl + "Appointment.asmx?WSDL";

        /**
         * Own progress dialog, created with the task, separate from the activity's one.
         */
        private ProgressDialog Dialog = new ProgressDialog(AppointmentsDetails.this);


        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");
            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Reschedule request with six fields in this order: SessionKey, MRN, Shift, Date,
                // Locale and ID.
                SoapObject request = new SoapObject(namespace, "Reschedule");
                String sessionKey = shared.getString("sessionKey", "NO");
                final String localLang = shared.getString("localLang", "en");
                final String mrn = shared.getString("mrn", "NO");

                PropertyInfo propertySessionKey = new PropertyInfo();
                propertySessionKey.setName("SessionKey");
                propertySessionKey.setValue(sessionKey);
                propertySessionKey.setNamespace(namespace);
                request.addProperty(propertySessionKey);

                PropertyInfo propertyMrn = new PropertyInfo();
                propertyMrn.setName("MRN");
                propertyMrn.setValue(mrn);
                propertyMrn.setNamespace(namespace);
                request.addProperty(propertyMrn);

                PropertyInfo propertyShift = new PropertyInfo();
                propertyShift.setName("Shift");
                // shift and the formatted date are the fields set by the last slot tap.
                propertyShift.setValue(shift);
                propertyShift.setNamespace(namespace);
                request.addProperty(propertyShift);

                PropertyInfo propertyDate = new PropertyInfo();
                propertyDate.setName("Date");
                propertyDate.setValue(newAppointmentDateFormated);
                propertyDate.setNamespace(namespace);
                request.addProperty(propertyDate);

                PropertyInfo propertyLocale = new PropertyInfo();
                propertyLocale.setName("Locale");
                propertyLocale.setValue(localLang);
                propertyLocale.setNamespace(namespace);
                request.addProperty(propertyLocale);

                PropertyInfo propertyID = new PropertyInfo();
                propertyID.setName("ID");
                // The ID from the intent names which appointment is moved.
                propertyID.setValue(appointmentId);
                propertyID.setNamespace(namespace);
                request.addProperty(propertyID);

                envelope.bodyOut = request;
                HttpTransportSE httpTransport = new HttpTransportSE(url);
                // Keeps the raw request and reply on the transport for inspection.
                httpTransport.debug = true;
                try {
                    // The SOAP action is the namespace followed by the method name.
                    httpTransport.call(namespace + "Reschedule", envelope);

                    // A SOAP fault is recorded as the error, so onPostExecute shows the error alert.
                    if (envelope.bodyIn instanceof SoapFault) {

                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);

                    } else {
                        SoapObject root = (SoapObject) envelope.bodyIn;
                        Log.d("WS", String.valueOf(root));

                        // A list of this task's own: the slot list that taps check stays as loaded.
                        ArrayList<AppointmentVO> appointmentsList = new ArrayList<AppointmentVO>();
                        SoapObject rsltResponse = (SoapObject) root.getProperty(0);
                        // An element with no content prints as anyType{}. Comparing that text
                        // skips reading Message when the service sent back nothing, in which case
                        // message stays null and onPostExecute shows the error alert.
                        if (!String.valueOf(rsltResponse).equals("anyType{}")) {
                            Log.d("result", String.valueOf(rsltResponse));

                            message = rsltResponse.getPropertyAsString("Message");
                        }

                    }

                } catch (IOException exception) {
                    exceptionToBeThrown = exception;
                    exception.printStackTrace();
                } catch (XmlPullParserException exception) {
                    exceptionToBeThrown = exception;
                    exception.printStackTrace();
                }


            } catch (Exception e) {
                exceptionToBeThrown = e;
                e.printStackTrace();
                resp = e.getMessage();
            }

            // resp is set only in the outer catch, so a normal run returns null.
            return resp;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setProgressBarIndeterminateVisibility(true);

            Dialog.setMessage(getResources().getString(R.string.waiting_message));
            Dialog.show();
        }

        @Override
        protected void onPostExecute(String resp) {
            super.onPostExecute(resp);
            try {
                // A transport or parsing failure, a fault or a reply without a Message shows the
                // generic error. Otherwise the server's Message text is shown, which covers
                // outcomes the service reports in that text.
                if (exceptionToBeThrown != null || message == null) {
                    // hide progress dialog
                    dialogHandler.dismissDialog(Dialog);
                    // The dialog is closed in both branches before the alert appears.
                    setProgressBarIndeterminateVisibility(false);
                    if (getResources() != null) {
                        showAlert(getResources().getString(R.string.error_excption));
                    }
                } else {
                    dialogHandler.dismissDialog(Dialog);
                    setProgressBarIndeterminateVisibility(false);
                    // The server's text is shown as-is in a plain alert, whether it reports
                    // success or another result.
                    showPostAlert(message.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    // Check Appointment List
    private class AppointmentsDetailsWS extends AsyncTask<String, String, String> {

        /**
         * Set only when an exception is caught in doInBackground; onPostExecute does not read it.
         */
        private String resp;
        private Exception exceptionToBeThrown;

        String namespace = "https://ws.hospital.example/";
        String url = Conf.sehatyUrl + "Appointment.asmx?WSDL";

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");
            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Asks for the free slots of the appointment in ID, sending SessionKey, MRN,
                // Locale and ID.
                SoapObject request = new SoapObject(namespace, "GetAppointmentAvaliableSlots");
                String sessionKey = shared.getString("sessionKey", "NO");
                final String localLang = shared.getString("localLang", "en");
                final String mrn = shared.getString("mrn", "NO");

                PropertyInfo propertySessionKey = new PropertyInfo();
                propertySessionKey.setName("SessionKey");
                propertySessionKey.setValue(sessionKey);
                propertySessionKey.setNamespace(namespace);
                request.addProperty(propertySessionKey);

                PropertyInfo propertyMrn = new PropertyInfo();
                propertyMrn.setName("MRN");
                propertyMrn.setValue(mrn);
                propertyMrn.setNamespace(namespace);
                request.addProperty(propertyMrn);

                PropertyInfo propertyLocale = new PropertyInfo();
                propertyLocale.setName("Locale");
                propertyLocale.setValue(localLang);
                propertyLocale.setNamespace(namespace);
                request.addProperty(propertyLocale);

                PropertyInfo propertyID = new PropertyInfo();
                propertyID.setName("ID");
                propertyID.setValue(appointmentId);
                propertyID.setNamespace(namespace);
                request.addProperty(propertyID);

                envelope.bodyOut = request;
                HttpTransportSE httpTransport = new HttpTransportSE(url);
                httpTransport.debug = true;
                try {
                    httpTransport.call(namespace + "GetAppointmentAvaliableSlots", envelope);

                    if (envelope.bodyIn instanceof SoapFault) {

                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);

                    } else {
                        SoapObject root = (SoapObject) envelope.bodyIn;
                        Log.d("WS", String.valueOf(root));

                        // The activity's field is replaced on the background thread, so a failed
                        // or empty reply leaves an empty list.
                        appointmentsList = new ArrayList<AppointmentVO>();
                        SoapObject rsltResponse = (SoapObject) root.getProperty(0);
                        if (!String.valueOf(rsltResponse).equals("anyType{}")) {
                            Log.d("result", String.valueOf(rsltResponse));
                            // Walks the reply's nested path Values, then Table, then Rows; each
                            // row element is one slot.
                            SoapObject entity = (SoapObject) rsltResponse.getPropertySafely("Values");
                            SoapObject table = (SoapObject) entity.getPropertySafely("Table");
                            SoapObject columns = (SoapObject) table.getPropertySafely("Columns");
                            SoapObject rows = (SoapObject) table.getPropertySafely("Rows");

                            // An empty Rows element prints as anyType{}, so no rows are read and
                            // the list is shown empty.
                            if (!String.valueOf(rows).equals("anyType{}")) {
                                for (int i = 0; i < rows.getPropertyCount(); i++) {

                                    SoapObject entry = (SoapObject) rows.getProperty(i);

                                    appointment = new AppointmentVO();
                                    // Columns are read by position: 2 is the day text, 1 the
                                    // formatted date, 0 the date and 4 the period; column 3 is not
                                    // read.
                                    appointment.setVisitEnglishDay(entry.getProperty(2).toString().toString());
                                    appointment.setVisitEnglishGregorianDateTimeFormated(entry.getProperty(1).toString().toString());
                                    appointment.setVisitEnglishGregorianDateTime(entry.getProperty(0).toString().toString());
                                    appointment.setPeriod(entry.getProperty(4).toString());

                                    Log.d("VisitEnglishDay", appointment.getVisitEnglishDay());
                                    Log.d("VisitEnglishGregorianDateTimeFormated", appointment.getVisitEnglishGregorianDateTimeFormated());
                                    Log.d("VisitEnglishGregorianDateTime", appointment.getVisitEnglishGregorianDateTime());

                                    // Rows are added in the order the service returns them, which
                                    // is the order they appear on screen.
                                    appointmentsList.add(appointment);
                                }
                            }
                        }

                    }

                } catch (IOException exception) {
                    exceptionToBeThrown = exception;
                    exception.printStackTrace();
                } catch (XmlPullParserException exception) {
                    exceptionToBeThrown = exception;
                    exception.printStackTrace();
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

            setProgressBarIndeterminateVisibility(true);

            // Uses the activity's progress dialog, which onPostExecute closes on every path.
            Dialog.setMessage(getResources().getString(R.string.waiting_message));
            Dialog.show();
        }

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String resp) {
            // The error set here makes onPostExecute show the error alert and leave the list
            // empty.
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            onPostExecute(resp);
        }

        @Override
        protected void onPostExecute(String resp) {
            super.onPostExecute(resp);
            try {
                // On failure the adapter is not created, so appointmentsDetailsAdapter stays null
                // and the click listener's size check blocks taps.
                if (exceptionToBeThrown != null) {
                    if (getResources() != null) {
                        showAlert(getResources().getString(R.string.error_excption));
                    }
                } else {
                    // A new adapter over the loaded list, even an empty one, replaces any earlier
                    // one.
                    appointmentsDetailsAdapter = new SingleAdapter(appointmentsList);
                    listAppointments.setAdapter(appointmentsDetailsAdapter);

                }
                // hide progress dialog
                dialogHandler.dismissDialog(Dialog);
                // Runs after both branches, so the progress dialog closes on success, on failure
                // and on the 30-second cancellation.
                setProgressBarIndeterminateVisibility(false);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

}

/*
 * Guides a patient through booking an appointment as a chain of SOAP calls, each run by its own
 * AsyncTask that shows the shared progress dialog before it starts and dismisses it when it ends.
 * Opening the screen fetches clinics. Picking a real clinic fetches its physicians, and picking a
 * physician fetches the bookable dates that limit the date picker. Picking a date fetches that
 * day's time slots, and the book button sends the chosen slot. Each task's background step fills
 * activity fields that its UI-thread completion turns into spinner adapters, and every request
 * carries the session key, MRN and locale from the secure preferences, with any SOAP fault or
 * transport error shown as a generic error alert.
 */
package elnovex.edu.sa.sehaty;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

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

public class BookAppointment extends AppCompatActivity implements DatePickerDialog
        .OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Parallel with clinicsIdList and enabledClinicsList, so index i in all three describes the
     * same clinic. Index 0 is the placeholder prompt, which has an empty id and an empty flag.
     */
    ArrayList<String> clinicsList = new ArrayList<String>();
    ArrayList<String> clinicsIdList = new ArrayList<String>();
    /**
     * A value of exclude makes the clinic adapter disable that row and grey it out. Any other
     * value, including the placeholder's empty string, leaves the row selectable.
     */
    ArrayList<String> enabledClinicsList = new ArrayList<String>();
    /**
     * Parallel with PhsIdList. Index 0 holds the physician placeholder prompt and its id is empty.
     */
    ArrayList<String> PhsList = new ArrayList<String>();
    ArrayList<String> PhsIdList = new ArrayList<String>();
    ArrayList<AppointmentVO> availableSlotsList = new ArrayList<AppointmentVO>();
    ArrayList<String> availableSlotsIdList = new ArrayList<String>();
    /**
     * Dates parsed from the GetAvailableSlotsWS rows. They are copied into days, and the date
     * picker reads days, not this list.
     */
    ArrayList<Calendar> availableDays = new ArrayList<Calendar>();
    /**
     * Kept the same length and order as slots, so a position in the slot spinner indexes straight
     * into this list.
     */
    ArrayList<AppointmentVO> appointmentsList = new ArrayList<AppointmentVO>();
    /**
     * selectedClinic holds the clinic id, sent as Clinic and as ClinicAlias. selectedClinicName
     * holds the display label, sent as ClinicName.
     */
    String selectedClinic;
    /**
     * Physician id taken from PhsIdList; it is sent as Physician by the slot, time and booking
     * requests.
     */
    String selectedPhs;
    String selectedClinicName;
    /**
     * Selectable dates handed to the date picker. The field is null until GetAvailableSlotsWS
     * completes without error, and it becomes an empty array when no dates come back.
     */
    Calendar[] days;
    private Spinner spinnerClinic;
    private Spinner spinnerPhs;
    private Spinner spinnerSlots;
    /**
     * formatedDate holds dd-MM-yyyy and is sent as slotsDate. bApptformatedDate holds yyyy-MM-dd
     * and is sent as Date by BookWS. onDateSet sets both.
     */
    String formatedDate = "";
    String bApptformatedDate = "";
    String tempDate = "";
    String sessionKeyshared;
    int Year, Month, Day, Hour, Minute;
    Calendar calendar;
    DatePickerDialog datePickerDialog;
    TimePickerDialog timePickerDialog;
    /**
     * One progress dialog shared by all tasks. Each onPreExecute shows it and each onPostExecute
     * dismisses it through dialogHandler.
     */
    ProgressDialog dialog;
    String patientmrn;
    /**
     * Replaced on every showDialog or showAlert call. The click handlers dismiss whatever dialog
     * this field holds at that moment.
     */
    AlertDialog alertDialog;
    ArrayAdapter<String> clinicAdapter;
    AppointmentVO appointmentVO = null;
    Button button_datepicker;
    Button button_book;
    /**
     * Display strings of the day's time slots in HH:MM form. The list is null until the first
     * time-slot response and is rebuilt on each one.
     */
    ArrayList<String> slots = null;
    ArrayList<String> shifts = null;
    ArrayList<String> defIds = null;
    ArrayList<String> schIds = null;
    String selectedschId;
    String selectedShift;
    String selecteddefId;
    String selectedDate;
    /**
     * Set by the slot spinner. It supplies the def id, the scheduled appointment id and the visit
     * time to BookWS.
     */
    AppointmentVO selectedAppointmentVO;
    // app settings
    SharedPreferences shared;
    String localLang;
    DialogHandler dialogHandler;

    /**
     * Loads the login settings and sets the stored language as the default locale. It then binds
     * the views, starts the clinic fetch, and wires the three spinners and the date button so that
     * each choice starts the next request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_appointment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // shared preferences
        shared = new SecurePreferences(getApplicationContext(), "", "login");

        // get session key from shared XML
        sessionKeyshared = shared.getString("sessionKey", "NO");
        // A missing language falls back to en, and a missing MRN or session key falls back to NO.
        // The tasks send these defaults to the server as they are.
        localLang = shared.getString("localLang", "en");
        patientmrn = shared.getString("mrn", "NO");
        Locale locale = new Locale(localLang);  //"en" for English, "ar" for Arabic
        // The default locale also governs SimpleDateFormat objects created without an explicit
        // locale, such as those in getDateFormated and getDatePickerCalnder.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        setTitle(getResources().getString(R.string.title_activity_book_appointment));
        toolbar.setTitleMargin(180, 0, 0, 0);
        // Built once here and reused by every task below.
        dialog = new ProgressDialog(BookAppointment.this);
        dialogHandler = new DialogHandler();

        spinnerClinic = (Spinner) findViewById(R.id.spinnerClinic);
        spinnerPhs = (Spinner) findViewById(R.id.spinnerPhs);
        spinnerSlots = (Spinner) findViewById(R.id.spinnerSlots);
        button_book = (Button) findViewById(R.id.bookAppt_button);


        // Its result can only be delivered on the UI thread after onCreate returns. The listeners
        // attached below therefore already exist when the clinic adapter is set.
        new GetClinicstWS().execute();

        // Reads the name and id at the same position of the parallel lists. It hides the date
        // button, book button and slot spinner so that a date or slot from the previous clinic
        // cannot be booked.
        spinnerClinic.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedClinicName = clinicsList.get(spinnerClinic.getSelectedItemPosition());
                selectedClinic = clinicsIdList.get(spinnerClinic.getSelectedItemPosition());
                // button_datepicker is assigned further down in onCreate. This still works because
                // the spinner has no adapter, and so no selection, until GetClinicstWS finishes
                // after onCreate.
                button_datepicker.setVisibility(View.GONE);
                button_book.setVisibility(View.GONE);
                spinnerSlots.setVisibility(View.GONE);
                // The placeholder is recognised by its display text. Choosing it stops after the
                // hiding above and leaves the physician spinner as it was.
                if (!selectedClinicName.equals(getResources().getString(R.string.spinner_clinic))) {
                    spinnerPhs.setVisibility(View.VISIBLE);
                    new GetPhysiciansWS().execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        // Stores the physician id at the selected position and hides the slot spinner and book
        // button. It also resets the date button text so that an old date is not shown for a new
        // physician.
        spinnerPhs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedPhs = PhsIdList.get(spinnerPhs.getSelectedItemPosition());
                spinnerSlots.setVisibility(View.GONE);
                button_book.setVisibility(View.GONE);
                button_datepicker.setText(getResources().getString(R.string.choose_date_btn));
                // The physician placeholder is matched by text. Only a real physician reveals the
                // date button and starts the date fetch.
                if (!PhsList.get(spinnerPhs.getSelectedItemPosition()).equals(getResources().getString(R.string.spinner_physician))) {
                    button_datepicker.setVisibility(View.VISIBLE);
                    // Fetches the dates open for the selected clinic and physician; the result
                    // fills days.
                    new GetAvailableSlotsWS().execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        // The position indexes appointmentsList because that list is built in step with slots.
        // Showing the book button here means a booking can only start after a slot has been
        // chosen.
        spinnerSlots.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedAppointmentVO = appointmentsList.get(position);
                button_book.setVisibility(View.VISIBLE);


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        button_datepicker = (Button) findViewById(R.id.button_datepicker);
        button_datepicker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // newInstance is a static factory, so calling it through the field does not depend
                // on the field's earlier value.
                datePickerDialog = datePickerDialog.newInstance(BookAppointment.this, Year, Month, Day);
                datePickerDialog.setThemeDark(false);
                datePickerDialog.showYearPickerFirst(false);
                Calendar now = Calendar.getInstance();

                // Dates before today stay unselectable even if they appear in days.
                datePickerDialog.setMinDate(now);
                // Limits the picker to the dates from the last GetAvailableSlotsWS response.
                datePickerDialog.setSelectableDays(days);

                // Cancelling leaves the date button text, the slot spinner and the book button as
                // they were.
                datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                    }
                });
                datePickerDialog.show(getFragmentManager(), "DatePickerDialog");
            }
        });


    }

    /**
     * Builds two zero-padded forms of the chosen date, shows the dd-MM-yyyy form on the button,
     * and requests that day's time slots. With dayOfMonth 5, monthOfYear 2 and year Y, it gives
     * 05-03-Y and Y-03-05; one is added to the month because the picker counts months from zero.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Any exception here is swallowed with no message, and then no time-slot request is made.
        try {
            String date = "" + dayOfMonth;
            String month = "" + (monthOfYear + 1);
            Log.i("monthOfYear", "" + monthOfYear);
            if (dayOfMonth < 10)
                date = "0" + date;
            if (monthOfYear + 1 < 10)
                month = "0" + month;
            formatedDate = date.toString() + "-" + month.toString()
                    + "-" + (year);
            bApptformatedDate = (year) + "-" + month.toString()
                    + "-" + date.toString();
            Log.i("tempDate", formatedDate);
            button_datepicker.setText(formatedDate);
            // The book button shows again once a time of this date is selected.
            button_book.setVisibility(View.GONE);
            new GetAvailableTimeSlotsWS().execute();
        } catch (Exception e) {
        }
    }

    /**
     * Required by TimePickerDialog.OnTimeSetListener; no code in this activity opens a time
     * picker.
     */
    @Override
    public void onTimeSet(TimePickerDialog timePickerDialog, int hourOfDay, int minute, int second) {

    }

    /**
     * Calls GetAvaliableClinics and rebuilds the three parallel clinic lists in the background. On
     * success, onPostExecute wraps them in an adapter that disables excluded clinics.
     */
    private class GetClinicstWS extends AsyncTask<String, String, String> {
        String namespace = "https://mobilews.example/";
        String url = Conf.sehatyUrl + "Appointment.asmx?WSDL";
        /**
         * Non-null marks failure. The field belongs to this task instance, so each execute starts
         * with it cleared, and onPostExecute checks it to choose between the error alert and the
         * adapter.
         */
        private Exception exceptionToBeThrown;
        /**
         * Set only by the outer catch. It becomes the task result passed to onPostExecute, which
         * does not use it.
         */
        private String resp;
        String message;

        @Override
        protected String doInBackground(String... params) {

            publishProgress("Loading contents..."); // Calls onProgressUpdate()
            try {
                // ksoap2 builds a SOAP 1.1 envelope from here.
                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject wsRequest = new SoapObject(namespace, "GetAvaliableClinics");
                // These locals shadow the activity fields of the same names and are read fresh
                // from the preferences on the background thread.
                String sessionKeyshared = shared.getString("sessionKey", "NO");
                // get language from shared XML
                String localLang = shared.getString("localLang", "en");
                String patientmrn = shared.getString("mrn", "NO");
                // Request parameters in order: SessionKey, MRN, Locale, each in the service
                // namespace.
                PropertyInfo sk_info = new PropertyInfo();
                sk_info.setName("SessionKey");
                sk_info.setValue(sessionKeyshared);
                sk_info.setNamespace(namespace);
                wsRequest.addProperty(sk_info);

                PropertyInfo mrn_info = new PropertyInfo();
                mrn_info.setName("MRN");
                mrn_info.setValue(patientmrn);
                mrn_info.setNamespace(namespace);
                wsRequest.addProperty(mrn_info);

                PropertyInfo Lang_info = new PropertyInfo();
                Lang_info.setName("Locale");
                Lang_info.setValue(localLang);
                Lang_info.setNamespace(namespace);
                wsRequest.addProperty(Lang_info);
                soapEnvelope.bodyOut = wsRequest;

                // The second argument is the connection timeout in milliseconds, so a stalled call
                // fails after 30 seconds with an IOException.
                HttpTransportSE httpTransport = new HttpTransportSE(url, 30000);
                // Debug mode makes the transport keep the raw request and response text.
                httpTransport.debug = true;

                try {
                    // The SOAPAction is the namespace followed by the method name, and this call
                    // blocks until the reply is parsed into soapEnvelope.bodyIn.
                    httpTransport.call(namespace + "GetAvaliableClinics", soapEnvelope);

                    // A SOAP fault is recorded as the error, so onPostExecute shows the error alert
                    // and leaves the lists as they were before this call.
                    if (soapEnvelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) soapEnvelope.bodyIn).faultstring;
                        Log.i("5-------------", soapEnvelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        // The reply body's first property is the method's return value, the list
                        // of clinics.
                        wsRequest = (SoapObject) soapEnvelope.bodyIn;
                        Log.d("WS", String.valueOf(wsRequest));
                        // Fresh lists replace the old ones, so entries from an earlier load never
                        // mix with this one.
                        clinicsList = new ArrayList<String>();
                        clinicsIdList = new ArrayList<String>();
                        enabledClinicsList = new ArrayList<String>();

                        SoapObject result = (SoapObject) wsRequest.getProperty(0);
                        // An empty result, whose string form is anyType{}, leaves all three lists
                        // empty without even the placeholder, so the clinic spinner shows nothing.
                        if (!String.valueOf(result).equals("anyType{}")) {
                            Log.d("result", String.valueOf(result));
                            // The placeholder goes first with an empty id and empty flag. This
                            // keeps positions aligned, so clinic k from the server sits at index
                            // k+1 in every list.
                            clinicsList.add(getResources().getString(R.string.spinner_clinic));
                            clinicsIdList.add("");
                            enabledClinicsList.add("");
                            for (int i = 0; i < result.getPropertyCount(); i++) {
                                // Each clinic entry carries its id in property 0, its name in
                                // property 1 and its enabled flag in property 2.
                                SoapObject obj = (SoapObject) result.getProperty(i);
                                enabledClinicsList.add(obj.getProperty(2).toString());
                                clinicsList.add(obj.getProperty(1).toString());
                                clinicsIdList.add(obj.getProperty(0).toString());

                            }
                            Log.d("clinicsIdList", "clinicsIdList" + clinicsIdList.size());

                        }
                    }
                } catch (IOException e) {
                    // IOException covers connection failures and timeouts; the error is only
                    // recorded, and onPostExecute reports it.
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // Catches what the inner block does not, such as a ClassCastException when the
                // reply does not have the expected shape. It is also the only place that sets
                // resp.
                exceptionToBeThrown = e;
                e.printStackTrace();
                resp = e.getMessage();
            }
            return resp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                setProgressBarIndeterminateVisibility(true);
                dialog.setMessage(getResources().getString(R.string.waiting_message));
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {

                if (exceptionToBeThrown != null) {

                    showAlert(getResources().getString(R.string.error_excption));
                    dialogHandler.dismissDialog(dialog);
                } else {
                    Log.d("enabledClinicsList", "enabledClinicsList" + enabledClinicsList.size());
                    dialogHandler.dismissDialog(dialog);
                    clinicAdapter = new ArrayAdapter<String>(getApplication(),
                            android.R.layout.simple_spinner_item, clinicsList) {
                        @Override
                        public boolean isEnabled(int position) {
                            // A row flagged exclude cannot be selected. The placeholder's empty
                            // flag keeps it enabled so that it can serve as the starting
                            // selection.
                            return !enabledClinicsList.get(position).equals("exclude");
                        }

                        @Override
                        public View getDropDownView(int position, View convertView,
                                                    ViewGroup parent) {
                            View view = super.getDropDownView(position, convertView, parent);
                            TextView tv = (TextView) view;
                            // Both branches set a colour because dropdown views are reused through
                            // convertView, and a reused grey row would otherwise stay grey for an
                            // enabled clinic.
                            if (enabledClinicsList.get(position).equals("exclude")) {
                                // Set the disable item text color
                                tv.setTextColor(Color.GRAY);
                            } else {
                                tv.setTextColor(Color.BLACK);
                            }
                            return view;
                        }
                    };
                    spinnerClinic.setPrompt("Select");
                    spinnerClinic.setAdapter(clinicAdapter);
                    clinicAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    dialogHandler.dismissDialog(dialog);


                }
            } catch (Exception e) {
                dialogHandler.dismissDialog(dialog);
                e.printStackTrace();
            }
        }

    }


    /**
     * Calls GetClinicPhysicians for selectedClinic, read from the field when the background step
     * runs, and rebuilds the physician lists.
     */
    private class GetPhysiciansWS extends AsyncTask<String, String, String> {
        String namespace = "https://mobilews.example/";
        String url = Conf.sehatyUrl + "Appointment.asmx?WSDL";
        private Exception exceptionToBeThrown;
        private String resp;
        String message;

        @Override
        protected String doInBackground(String... params) {

            publishProgress("Loading contents..."); // Calls onProgressUpdate()
            try {
                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject wsRequest = new SoapObject(namespace, "GetClinicPhysicians");
                String sessionKeyshared = shared.getString("sessionKey", "NO");
                // get language from shared XML
                String localLang = shared.getString("localLang", "en");
                String patientmrn = shared.getString("mrn", "NO");
                PropertyInfo sk_info = new PropertyInfo();
                sk_info.setName("SessionKey");
                sk_info.setValue(sessionKeyshared);
                sk_info.setNamespace(namespace);
                wsRequest.addProperty(sk_info);

                PropertyInfo mrn_info = new PropertyInfo();
                mrn_info.setName("MRN");
                mrn_info.setValue(patientmrn);
                mrn_info.setNamespace(namespace);
                wsRequest.addProperty(mrn_info);

                PropertyInfo provider_info = new PropertyInfo();
                // Despite the variable name, this carries the clinic id as the Clinic parameter.
                provider_info.setName("Clinic");
                provider_info.setValue(selectedClinic);
                provider_info.setNamespace(namespace);
                wsRequest.addProperty(provider_info);

                PropertyInfo Lang_info = new PropertyInfo();
                Lang_info.setName("Locale");
                Lang_info.setValue(localLang);
                Lang_info.setNamespace(namespace);
                wsRequest.addProperty(Lang_info);
                soapEnvelope.bodyOut = wsRequest;

                HttpTransportSE httpTransport = new HttpTransportSE(url, 30000);
                httpTransport.debug = true;

                try {
                    httpTransport.call(namespace + "GetClinicPhysicians", soapEnvelope);

                    if (soapEnvelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) soapEnvelope.bodyIn).faultstring;
                        Log.i("5-------------", soapEnvelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        wsRequest = (SoapObject) soapEnvelope.bodyIn;
                        Log.d("WS", String.valueOf(wsRequest));
                        // Fresh lists replace the previous clinic's physicians before the new
                        // reply is parsed.
                        PhsList = new ArrayList<String>();
                        PhsIdList = new ArrayList<String>();
                        // The placeholder is added before the empty check, so even a clinic with
                        // no physicians yields a spinner holding the prompt.
                        PhsList.add(getResources().getString(R.string.spinner_physician));
                        PhsIdList.add("");
                        SoapObject result = (SoapObject) wsRequest.getProperty(0);
                        if (!String.valueOf(result).equals("anyType{}")) {
                            Log.d("result", String.valueOf(result));
                            for (int i = 0; i < result.getPropertyCount(); i++) {
                                SoapObject obj = (SoapObject) result.getProperty(i);
                                // Each physician entry carries its name in property 1 and its id
                                // in property 0.
                                PhsList.add(obj.getProperty(1).toString());
                                PhsIdList.add(obj.getProperty(0).toString());

                            }
                        }
                    }

                } catch (SocketTimeoutException e) {
                    // SocketTimeoutException is a subclass of IOException, so its catch must come
                    // first to compile. Both catches record the error the same way.
                    exceptionToBeThrown = e;
                    e.printStackTrace();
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
            try {
                dialog.setMessage(getResources().getString(R.string.waiting_message));
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                    dialogHandler.dismissDialog(dialog);
                } else {
                    dialogHandler.dismissDialog(dialog);
                    ArrayAdapter<String> phsAdapter = new ArrayAdapter<String>(getApplication(),
                            android.R.layout.simple_spinner_item, PhsList);
                    phsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerPhs.setAdapter(phsAdapter);
                    dialogHandler.dismissDialog(dialog);

                }
            } catch (Exception e) {
                dialogHandler.dismissDialog(dialog);
                e.printStackTrace();
            }
        }

    }

    /**
     * Calls GetAvailableDateSlots for the selected clinic and physician and turns each returned
     * row into a Calendar date. On success it publishes the dates as days for the date picker, and
     * when none come back it reports that no slots exist.
     */
    private class GetAvailableSlotsWS extends AsyncTask<String, String, String> {
        String namespace = "https://mobilews.example/";
        String url = Conf.sehatyUrl + "Appointment.asmx?WSDL";
        private Exception exceptionToBeThrown;
        private String resp;
        String message;

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents..."); // Calls onProgressUpdate()
            try {
                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject wsRequest = new SoapObject(namespace, "GetAvailableDateSlots");
                String sessionKeyshared = shared.getString("sessionKey", "NO");
                // get language from shared XML
                String localLang = shared.getString("localLang", "en");
                String patientmrn = shared.getString("mrn", "NO");
                PropertyInfo sk_info = new PropertyInfo();
                sk_info.setName("SessionKey");
                sk_info.setValue(sessionKeyshared);
                sk_info.setNamespace(namespace);
                wsRequest.addProperty(sk_info);

                PropertyInfo mrn_info = new PropertyInfo();
                mrn_info.setName("MRN");
                mrn_info.setValue(patientmrn);
                mrn_info.setNamespace(namespace);
                wsRequest.addProperty(mrn_info);

                PropertyInfo clinic_info = new PropertyInfo();
                clinic_info.setName("Clinic");
                clinic_info.setValue(selectedClinic);
                clinic_info.setNamespace(namespace);
                wsRequest.addProperty(clinic_info);

                PropertyInfo provider_info = new PropertyInfo();
                provider_info.setName("Physician");
                provider_info.setValue(selectedPhs);
                provider_info.setNamespace(namespace);
                wsRequest.addProperty(provider_info);

                PropertyInfo action_info = new PropertyInfo();
                action_info.setName("Action");
                // Every request from this activity that sends Action sends the fixed value Book
                // together with ID 0.
                action_info.setValue("Book");
                action_info.setNamespace(namespace);
                wsRequest.addProperty(action_info);

                PropertyInfo schid_info = new PropertyInfo();
                schid_info.setName("ID");
                schid_info.setValue("0");
                schid_info.setNamespace(namespace);
                wsRequest.addProperty(schid_info);

                PropertyInfo Lang_info = new PropertyInfo();
                Lang_info.setName("Locale");
                Lang_info.setValue(localLang);
                Lang_info.setNamespace(namespace);
                wsRequest.addProperty(Lang_info);

                soapEnvelope.bodyOut = wsRequest;

                HttpTransportSE httpTransport = new HttpTransportSE(url, 30000);
                httpTransport.debug = true;

                try {
                    httpTransport.call(namespace + "GetAvailableDateSlots", soapEnvelope);

                    if (soapEnvelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) soapEnvelope.bodyIn).faultstring;
                        Log.i("5-------------", soapEnvelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        wsRequest = (SoapObject) soapEnvelope.bodyIn;
                        Log.d("WS", String.valueOf(wsRequest));
                        availableSlotsList = new ArrayList<AppointmentVO>();
                        availableDays = new ArrayList<Calendar>();

                        SoapObject result = (SoapObject) wsRequest.getProperty(0);
                        Log.d("result", String.valueOf(result));
                        // The reply is a table nested as Values, then Table, then Rows. A missing
                        // level makes a later call fail, and the outer catch turns that into the
                        // error alert.
                        SoapObject values = (SoapObject) result.getPropertySafely("Values");
                        SoapObject table = (SoapObject) values.getPropertySafely("Table");
                        SoapObject columns = (SoapObject) table.getPropertySafely("Columns");
                        SoapObject rows = (SoapObject) table.getPropertySafely("Rows");
                        // Empty rows or an empty result leave availableDays empty, which
                        // onPostExecute reports as no slots.
                        if (!String.valueOf(rows).equals("anyType{}") && !String.valueOf(result).equals("anyType{}")) {
                            Log.d("result", String.valueOf(result));
                            for (int i = 0; i < rows.getPropertyCount(); i++) {
                                Log.d("getPropertyCount", "getPropertyCount" + rows.getPropertyCount());
                                SoapObject row = (SoapObject) rows.getProperty(i);
                                // Column 1 of each row must read dd/MM/yyyy. getDatePickerCalnder
                                // returns null for a string it cannot parse, and that null is
                                // added to the list as well.
                                availableDays.add(getDatePickerCalnder(row.getProperty(1).toString()));

                            }
                        }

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
            dialog.setMessage(getResources().getString(R.string.waiting_message));
            dialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                    dialogHandler.dismissDialog(dialog);
                } else {
                    dialogHandler.dismissDialog(dialog);
                    Log.d("availableDays", "availableDays" + availableDays.size());
                    // With no dates, the no-slots alert is shown and the date button, book button
                    // and slot spinner are hidden, so the user has to choose another physician or
                    // clinic.
                    if (availableDays.size() == 0) {
                        showAlert(getResources().getString(R.string.error_no_slots));
                        button_datepicker.setVisibility(View.GONE);
                        button_book.setVisibility(View.GONE);
                        spinnerSlots.setVisibility(View.GONE);
                    }
                    // The array is rebuilt from the list on each success. The date picker reads it
                    // the next time it opens, and with zero dates it becomes an empty array.
                    days = new Calendar[availableDays.size()];
                    days = availableDays.toArray(new Calendar[availableDays.size()]);

                }
            } catch (Exception e) {
                dialogHandler.dismissDialog(dialog);
                e.printStackTrace();
            }
        }

    }

    /**
     * Same parameters as GetAvailableSlotsWS plus slotsDate, the dd-MM-yyyy form of the chosen
     * day. It fills appointmentsList and slots from the reply, and onPostExecute shows them in the
     * slot spinner.
     */
    private class GetAvailableTimeSlotsWS extends AsyncTask<String, String, String> {
        String namespace = "https://mobilews.example/";
        String url = Conf.sehatyUrl + "Appointment.asmx?WSDL";
        private Exception exceptionToBeThrown;
        private String resp;
        String message;

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents..."); // Calls onProgressUpdate()
            try {
                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject wsRequest = new SoapObject(namespace, "GetAvailableTimeSlots");
                String sessionKeyshared = shared.getString("sessionKey", "NO");
                // get language from shared XML
                String localLang = shared.getString("localLang", "en");
                String patientmrn = shared.getString("mrn", "NO");
                PropertyInfo sk_info = new PropertyInfo();
                sk_info.setName("SessionKey");
                sk_info.setValue(sessionKeyshared);
                sk_info.setNamespace(namespace);
                wsRequest.addProperty(sk_info);

                PropertyInfo mrn_info = new PropertyInfo();
                mrn_info.setName("MRN");
                mrn_info.setValue(patientmrn);
                mrn_info.setNamespace(namespace);
                wsRequest.addProperty(mrn_info);

                PropertyInfo clinic_info = new PropertyInfo();
                clinic_info.setName("Clinic");
                clinic_info.setValue(selectedClinic);
                clinic_info.setNamespace(namespace);
                wsRequest.addProperty(clinic_info);

                PropertyInfo provider_info = new PropertyInfo();
                provider_info.setName("Physician");
                provider_info.setValue(selectedPhs);
                provider_info.setNamespace(namespace);
                wsRequest.addProperty(provider_info);

                PropertyInfo action_info = new PropertyInfo();
                action_info.setName("Action");
                action_info.setValue("Book");
                action_info.setNamespace(namespace);
                wsRequest.addProperty(action_info);

                PropertyInfo schid_info = new PropertyInfo();
                schid_info.setName("ID");
                schid_info.setValue("0");
                schid_info.setNamespace(namespace);
                wsRequest.addProperty(schid_info);

                PropertyInfo Lang_info = new PropertyInfo();
                Lang_info.setName("Locale");
                Lang_info.setValue(localLang);
                Lang_info.setNamespace(namespace);
                wsRequest.addProperty(Lang_info);

                PropertyInfo date_info = new PropertyInfo();
                date_info.setName("slotsDate");
                // The time-slot request takes the day-first date, while BookWS sends the
                // year-first form.
                date_info.setValue(formatedDate);
                date_info.setNamespace(namespace);
                wsRequest.addProperty(date_info);

                soapEnvelope.bodyOut = wsRequest;

                HttpTransportSE httpTransport = new HttpTransportSE(url, 30000);
                httpTransport.debug = true;

                try {
                    httpTransport.call(namespace + "GetAvailableTimeSlots", soapEnvelope);

                    if (soapEnvelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) soapEnvelope.bodyIn).faultstring;
                        Log.i("5-------------", soapEnvelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        wsRequest = (SoapObject) soapEnvelope.bodyIn;
                        Log.d("WS", String.valueOf(wsRequest));
                        availableSlotsList = new ArrayList<AppointmentVO>();
                        // availableDays is cleared here, but the date picker reads days, built
                        // earlier. Picking another date therefore still offers the same set of
                        // dates.
                        availableDays = new ArrayList<Calendar>();
                        // appointmentsList and slots are recreated together and grow one entry per
                        // row, so their positions always match.
                        appointmentsList = new ArrayList<AppointmentVO>();
                        slots = new ArrayList<String>();

                        SoapObject result = (SoapObject) wsRequest.getProperty(0);
                        Log.d("result", String.valueOf(result));
                        SoapObject values = (SoapObject) result.getPropertySafely("Values");
                        SoapObject table = (SoapObject) values.getPropertySafely("Table");
                        SoapObject columns = (SoapObject) table.getPropertySafely("Columns");
                        SoapObject rows = (SoapObject) table.getPropertySafely("Rows");
                        // An empty reply leaves slots empty, so the spinner is shown with nothing
                        // to select and the book button stays hidden.
                        if (!String.valueOf(rows).equals("anyType{}") && !String.valueOf(result).equals("anyType{}")) {
                            Log.d("result", String.valueOf(result));
                            for (int i = 0; i < rows.getPropertyCount(); i++) {
                                Log.d("getPropertyCount", "getPropertyCount" + rows.getPropertyCount());
                                SoapObject row = (SoapObject) rows.getProperty(i);
                                AppointmentVO appointmentVO = new AppointmentVO();

                                // The first four characters of column 0 become the visit time sent
                                // later as Shift. A value shorter than four characters throws, and
                                // the outer catch turns that into the error alert.
                                appointmentVO.setVisitTime(row.getProperty(0).toString().substring(0, 4));

                                // Column 2 holds the scheduled appointment id and column 4 holds
                                // the def id; BookWS sends both back.
                                appointmentVO.setScheduledAppointmentId(row.getProperty(2).toString());
                                appointmentVO.setAppDefId(row.getProperty(4).toString());
                                appointmentsList.add(appointmentVO);
                                // The regex inserts a colon after each pair of characters not at
                                // the end, so 0930 becomes 09:30.
                                slots.add(row.getProperty(0).toString().substring(0, 4).replaceAll("..(?!$)", "$0:"));

                            }

                        }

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
            dialog.setMessage(getResources().getString(R.string.waiting_message));
            dialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                    dialogHandler.dismissDialog(dialog);
                } else {

                    ArrayAdapter<String> aa = new ArrayAdapter<String>(getApplication(),
                            android.R.layout.simple_spinner_item, slots);
                    spinnerSlots.setPrompt("Select");
                    spinnerSlots.setAdapter(aa);
                    aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerSlots.setVisibility(View.VISIBLE);
                    dialogHandler.dismissDialog(dialog);

                }
            } catch (Exception e) {
                dialogHandler.dismissDialog(dialog);
                e.printStackTrace();
            }
        }

    }


    /**
     * Calls Book with the whole selection: clinic name and id, physician id, the slot's def id,
     * scheduled id and visit time, and the year-first date. On success it reads the reply's
     * Message field and shows it.
     */
    private class BookWS extends AsyncTask<String, String, String> {
        String namespace = "https://mobilews.example/";
        String url = Conf.sehatyUrl + "Appointment.asmx?WSDL";
        private Exception exceptionToBeThrown;
        private String resp;
        String message;

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents..."); // Calls onProgressUpdate()
            try {
                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject wsRequest = new SoapObject(namespace, "Book");
                String sessionKeyshared = shared.getString("sessionKey", "NO");
                // get language from shared XML
                String localLang = shared.getString("localLang", "en");
                String patientmrn = shared.getString("mrn", "NO");
                PropertyInfo sk_info = new PropertyInfo();
                sk_info.setName("SessionKey");
                sk_info.setValue(sessionKeyshared);
                sk_info.setNamespace(namespace);
                wsRequest.addProperty(sk_info);

                PropertyInfo mrn_info = new PropertyInfo();
                mrn_info.setName("MRN");
                mrn_info.setValue(patientmrn);
                mrn_info.setNamespace(namespace);
                wsRequest.addProperty(mrn_info);

                PropertyInfo ClinicName_info = new PropertyInfo();
                ClinicName_info.setName("ClinicName");
                ClinicName_info.setValue(selectedClinicName);
                ClinicName_info.setNamespace(namespace);
                wsRequest.addProperty(ClinicName_info);

                PropertyInfo ProviderName_info = new PropertyInfo();
                ProviderName_info.setName("Physician");
                // This is the physician id from PhsIdList, not a display name.
                ProviderName_info.setValue(selectedPhs);
                ProviderName_info.setNamespace(namespace);
                wsRequest.addProperty(ProviderName_info);

                PropertyInfo apdid_info = new PropertyInfo();
                apdid_info.setName("Apply_DEF_ID");
                // selectedAppointmentVO is only set by the slot spinner. Without a chosen slot
                // this line throws, and the outer catch turns it into the error alert.
                apdid_info.setValue(selectedAppointmentVO.getAppDefId());
                apdid_info.setNamespace(namespace);
                wsRequest.addProperty(apdid_info);

                PropertyInfo ID_info = new PropertyInfo();
                ID_info.setName("ID");
                ID_info.setValue(selectedAppointmentVO.getScheduledAppointmentId());
                ID_info.setNamespace(namespace);
                wsRequest.addProperty(ID_info);

                PropertyInfo Date_info = new PropertyInfo();
                Date_info.setName("Date");
                // The booking takes the yyyy-MM-dd form of the chosen date.
                Date_info.setValue(bApptformatedDate);
                Date_info.setNamespace(namespace);
                wsRequest.addProperty(Date_info);

                PropertyInfo shift_info = new PropertyInfo();
                shift_info.setName("Shift");
                shift_info.setValue(selectedAppointmentVO.getVisitTime());
                shift_info.setNamespace(namespace);
                wsRequest.addProperty(shift_info);

                PropertyInfo ClinicAlias_info = new PropertyInfo();
                ClinicAlias_info.setName("ClinicAlias");
                ClinicAlias_info.setValue(selectedClinic);
                ClinicAlias_info.setNamespace(namespace);
                wsRequest.addProperty(ClinicAlias_info);

                PropertyInfo Lang_info = new PropertyInfo();
                Lang_info.setName("Locale");
                Lang_info.setValue(localLang);
                Lang_info.setNamespace(namespace);
                wsRequest.addProperty(Lang_info);

                soapEnvelope.bodyOut = wsRequest;

                HttpTransportSE httpTransport = new HttpTransportSE(url, 30000);
                httpTransport.debug = true;

                try {
                    httpTransport.call(namespace + "Book", soapEnvelope);

                    if (soapEnvelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) soapEnvelope.bodyIn).faultstring;
                        Log.i("5-------------", soapEnvelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        SoapObject response = (SoapObject) soapEnvelope.bodyIn;
                        Log.d("WS", String.valueOf(response));
                        SoapObject result = (SoapObject) response.getProperty(0);
                        Log.d("result", String.valueOf(result));
                        if (!String.valueOf(result).equals("anyType{}")) {
                            Log.d("result", String.valueOf(result));
                            // message stays null when the result is empty, and onPostExecute then
                            // shows the error alert.
                            message = result.getPropertyAsString("Message");
                        }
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
            dialog.setMessage(getResources().getString(R.string.waiting_message));
            dialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // A reply without a Message counts as a failure even when no exception was
                // recorded.
                if (exceptionToBeThrown != null || message == null) {
                    dialogHandler.dismissDialog(dialog);
                    showAlert(getResources().getString(R.string.error_excption));
                } else {
                    // showDialog closes the activity when its OK button is pressed, ending the
                    // booking flow.
                    showDialog(message);
                    dialogHandler.dismissDialog(dialog);
                }
            } catch (Exception e) {
                dialogHandler.dismissDialog(dialog);
                e.printStackTrace();
            }
        }

    }

    /**
     * Starts BookWS, which reads the selection fields when its background step runs, not at the
     * moment of this call.
     */
    public void bookNewAppointment(View view) {
        Log.i("selectedShift", "selectedShift" + selectedShift);
        Log.i("selecteddefId", "selecteddefId" + selecteddefId);
        Log.i("selectedschId", "selectedschId" + selectedschId);
        new BookWS().execute();

    }

    /**
     * Shows a message whose OK button finishes the activity. It is used for the booking reply, so
     * the user leaves this screen after reading it.
     */
    public void showDialog(String showMsgin) {
        try {

            alertDialog = new AlertDialog.Builder(
                    BookAppointment.this).create();

            // Setting Dialog Message
            alertDialog.setMessage(showMsgin);

            // Setting OK Button
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // finish() only schedules the activity to close, so the dialog can still be
                    // dismissed on the next line.
                    finish();
                    alertDialog.dismiss();
                }
            });

            // Showing Alert Message
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a message whose OK button only dismisses it. Errors leave the activity open with its
     * current selections.
     */
    public void showAlert(String showMsgin) {

        alertDialog = new AlertDialog.Builder(BookAppointment.this).create(); // create a new instance of an AlertDialog every time we wish to display a message
        alertDialog.setMessage(showMsgin); // set text to display in the AlertDialog
        alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        // display the AlertDialog
        alertDialog.show();
    }
    /**
     * Converts a dd-MM-yyyy string to yyyy-MM-dd, the same reshaping that onDateSet does by hand;
     * 05-03-Y gives Y-03-05. Unparseable input returns an empty string. The parser is lenient by
     * default, so a day such as 32 rolls into the next month instead of failing.
     */
    @SuppressLint("SimpleDateFormat")
    public String getDateFormated(String inputDate) {
        String outputDate = "";
        try {
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("dd-MM-yyyy");
            Date date = inputDateFormat.parse(inputDate);
            SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            outputDate = outputDateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outputDate;
    }
    /**
     * Parses a dd/MM/yyyy string into a Calendar at midnight in the default time zone. On a
     * ParseException the stack trace is printed and null is returned.
     */
    @SuppressLint("SimpleDateFormat")
    public Calendar getDatePickerCalnder(String inputDate) {
        Calendar outputDate = null;
        try {
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            Date date = inputDateFormat.parse(inputDate);
            outputDate = Calendar.getInstance();
            outputDate.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outputDate;
    }

    /**
     * Maps Arabic-Indic digits U+0660 to U+0669 and Extended Arabic-Indic digits U+06F0 to U+06F9
     * to the ASCII digits 0 to 9, leaving every other character unchanged. The output always has
     * the same length as the input.
     */
    private static String arabicToDecimal(String arabicTxt) {
        char[] cs = new char[arabicTxt.length()];
        for (int i = 0; i < arabicTxt.length(); i++) {
            char ch = arabicTxt.charAt(i);
            // Subtracting the distance between a block's zero and the ASCII 0 shifts the digit
            // into ASCII; U+0665 minus (0x0660 minus 0x30) gives 0x35, the digit 5.
            if (ch >= 0x0660 && ch <= 0x0669)
                ch -= 0x0660 - '0';
            else if (ch >= 0x06f0 && ch <= 0x06F9)
                ch -= 0x06f0 - '0';
            cs[i] = ch;
        }
        return new String(cs);
    }


}

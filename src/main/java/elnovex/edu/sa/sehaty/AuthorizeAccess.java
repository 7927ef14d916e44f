/*
 * Sends a SOAP grantAccess request built from a form: the user ID text, the relation chosen in a
 * spinner and endDate, which only onDateSet writes. addAuthorized runs GrantAccessWS, which adds
 * the session key, MRN and locale kept in the SecurePreferences "login" store. The task shows a
 * progress dialog, makes the call off the UI thread, takes the reply text from the first row of
 * the returned table, then shows either that text or a generic error in a dialog whose OK closes
 * the activity. If no date was picked, endDate is still null when the request is built.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.securepreferences.SecurePreferences;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.IOException;
import java.util.Calendar;

import elnovex.edu.sa.sehaty.Util.DialogHandler;
import elnovex.edu.sa.sehaty.conf.Conf;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class AuthorizeAccess extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {



    EditText usernsmetxt;
    Spinner spinnerRelations;
    public ProgressDialog dialog ;
    Button button_datepicker;
    DialogHandler dialogHandler;
    DatePickerDialog dpd;
    /**
     * Written only by onDateSet in dd/MM/yyyy form; read by GrantAccessWS when building the
     * request.
     */
    String endDate;
    AlertDialog alertDialog ;
    /**
     * Opened in onCreate; the task reads sessionKey, localLang and mrn from it, with "NO", "en"
     * and "NO" as fallbacks when a key is absent.
     */
    SharedPreferences shared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorize_access);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        shared = new SecurePreferences(getApplicationContext(), "", "login");

        dialog = new ProgressDialog(AuthorizeAccess.this);
        dialogHandler = new DialogHandler();

        usernsmetxt = (EditText)findViewById(R.id.username_edittext);
        spinnerRelations = (Spinner)findViewById(R.id.spinner_relation);

        button_datepicker = (Button) findViewById(R.id.button_datepicker);
        button_datepicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                // The picker opens on today's date, and setMinDate with the same calendar keeps
                // earlier days from being chosen.
                dpd = DatePickerDialog.newInstance(AuthorizeAccess.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dpd.setThemeDark(false);
                dpd.showYearPickerFirst(false);
                dpd.setMinDate(calendar);
                // Cancelling leaves endDate and the button text unchanged.
                dpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                    }
                });
                dpd.show(getFragmentManager(), "DatePickerDialog");
            }
        });
    }

    /**
     * monthOfYear is zero-based, hence the +1, and single digits get a leading zero: day 5 with
     * monthOfYear 2 becomes "05/03/" followed by the year. The result is stored in endDate and
     * shown on the picker button.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        String tempDate = "";
        String tempMonth = "";
        tempDate += dayOfMonth;
        tempMonth += (monthOfYear+1);

        if (dayOfMonth < 10) {
            tempDate = "0" + tempDate;
        }

        if (monthOfYear + 1 < 10) {
            tempMonth = "0" + tempMonth;
        }

        endDate = tempDate + "/" + tempMonth + "/" + year;
        Log.i("tempDate", "Date: " + tempDate + "/" + tempMonth + "/" + year);
        button_datepicker.setText(endDate);
        Log.i("endDate",endDate);
    }

    /**
     * Takes a View so it can act as a click handler; each call starts a new task instance, since
     * an AsyncTask instance can run only once.
     */
    public void addAuthorized(View view) {

        new GrantAccessWS().execute();
    }

    /**
     * The OK button dismisses the dialog and finishes the activity, so the screen closes after
     * both success and error results. Exceptions while building the dialog are only printed.
     */
    public void showDialog (String mess){

        try {
            alertDialog = new AlertDialog.Builder(AuthorizeAccess.this).create();
            alertDialog.setMessage(mess);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                    AuthorizeAccess.this.finish();
                }
            });
            alertDialog.show();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private class GrantAccessWS extends AsyncTask<String, String, String> {
        /**
         * Used for the request element, every parameter element and, with the method name
         * appended, the SOAP action passed to the call.
         */
        String namespace = "https://mobilews.hospital.example/";
        String url = Conf.sehatyUrl+"Profile.asmx?WSDL";
        SoapObject request;
        SoapSerializationEnvelope envelope;
        /**
         * Set only in the outer catch, to the exception message; onPostExecute ignores the
         * returned value and relies on exceptionToBeThrown and message instead.
         */
        private String resp;
        /**
         * Reply text shown on success; stays null unless the reply contains at least one table
         * row, and that null is what onPostExecute passes to showDialog.
         */
        String message;
        /**
         * Non-null marks the call as failed; set on a SOAP fault, an I/O or XML parse error, or
         * any other exception in doInBackground.
         */
        private Exception exceptionToBeThrown;

        PropertyInfo sessionKeyPI;
        PropertyInfo mrnPI;
        PropertyInfo relationNamePI;
        PropertyInfo userIDPI;
        PropertyInfo endDatePI;
        PropertyInfo localePI;

        @Override
        protected String doInBackground(String... arg0) {
            publishProgress("Loading contents...");
            try {

                // SOAP 1.1 envelope
                envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                request = new SoapObject(namespace, "grantAccess");

                String sessionKey = shared.getString("sessionKey","NO");
                String locale = shared.getString("localLang","en");
                String mrn = shared.getString("mrn","NO");

                // Parameters are added in this order: SessionKey, MRN, userID, endDate, relation,
                // Locale.
                sessionKeyPI = new PropertyInfo();
                sessionKeyPI.setName("SessionKey");
                sessionKeyPI.setValue(sessionKey);
                sessionKeyPI.setNamespace(namespace);
                request.addProperty(sessionKeyPI);

                mrnPI = new PropertyInfo();
                mrnPI.setName("MRN");
                mrnPI.setValue(mrn);
                mrnPI.setNamespace(namespace);
                request.addProperty(mrnPI);

                userIDPI = new PropertyInfo();
                userIDPI.setName("userID");
                userIDPI.setValue(usernsmetxt.getText().toString());
                userIDPI.setNamespace(namespace);
                request.addProperty(userIDPI);

                endDatePI = new PropertyInfo();
                endDatePI.setName("endDate");
                endDatePI.setValue(endDate);
                endDatePI.setNamespace(namespace);
                request.addProperty(endDatePI);

                relationNamePI = new PropertyInfo();
                relationNamePI.setName("relation");
                // The spinner's selected item is passed as the object itself, without converting
                // it to a string first.
                relationNamePI.setValue(spinnerRelations.getSelectedItem());
                relationNamePI.setNamespace(namespace);
                request.addProperty(relationNamePI);


                localePI = new PropertyInfo();
                localePI.setName("Locale");
                localePI.setValue(locale);
                localePI.setNamespace(namespace);
                request.addProperty(localePI);

                envelope.bodyOut = request;

                final HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                androidHttpTransport.debug = true;
                try {
                    SoapObject resultData;
                    SoapObject response;

                    androidHttpTransport.call(namespace+"grantAccess", envelope);

                    // A fault is recorded as an error, so onPostExecute shows the error text.
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        response = (SoapObject) envelope.bodyIn;
                        resultData = (SoapObject) response.getProperty(0);
                        // ksoap2 prints an empty element as "anyType{}", so this check and the one
                        // on Rows skip replies with no result or no rows, leaving message null.
                        if(!String.valueOf(resultData).equals("anyType{}")) {
                            SoapObject tempValue = (SoapObject) resultData.getPropertySafely("Values");
                            SoapObject tempTable = (SoapObject) tempValue.getPropertySafely("Table");
                            SoapObject Columns = (SoapObject) tempTable.getPropertySafely("Columns");
                            SoapObject Rows = (SoapObject) tempTable.getPropertySafely("Rows");

                            if (!String.valueOf(Rows).equals("anyType{}")) {
                                // The message is the second field (index 1) of the first row; any
                                // further rows are ignored.
                                SoapObject firstRow = (SoapObject) Rows.getProperty(0);

                                message = firstRow.getProperty(1).toString();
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

            } catch (Exception ex) {
                exceptionToBeThrown = ex;
                ex.printStackTrace();
                resp = ex.getMessage();
            }
            return resp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Loading..");
            dialog.show();
        }

        @Override
        protected void onPostExecute(String response) {
            // The progress dialog is dismissed on both paths: after the result dialog is shown, or
            // after showing it threw.
            super.onPostExecute(response);

            try {

                // A failed call shows the error text in place of the reply's message.
                showDialog(exceptionToBeThrown != null ? getResources().getString(R.string.error_excption) : message);
                dialogHandler.dismissDialog(dialog);
            } catch (Exception ex) {
                ex.printStackTrace();
                dialogHandler.dismissDialog(dialog);
            }
        }
    }
    }

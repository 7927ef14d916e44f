/*
 * Shows one block of text fetched from SOAP services and lets the user open a generated PDF
 * document in another app. onCreate reads the identifiers passed in the launching Intent and
 * starts one of two background tasks: the instructions request when an appointment id is present,
 * otherwise the report-content request. Both tasks write the returned text to the shared message
 * field, and their onPostExecute puts it into the full_text view. Choosing an options-menu item
 * sets documentType and asks for confirmation, after which DocumentGeneratorWS builds a link and
 * hands it to an ACTION_VIEW Intent. Every task reads the session key, MRN and locale from the
 * preferences store opened in onCreate, so onCreate must run before any task starts.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.IOException;

import elnovex.edu.sa.sehaty.Util.DialogHandler;
import elnovex.edu.sa.sehaty.conf.Conf;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class OneTextActivity extends AppCompatActivity {
    /**
     * Holds the most recent error alert; the OK button's listener dismisses whatever dialog this
     * field refers to at the moment it is clicked.
     */
    AlertDialog alertDialog;
    AlertDialog browserDialog;
    /**
     * Text for full_text, written on a background thread by the instructions and report-content
     * tasks and read in their onPostExecute, which AsyncTask runs on the UI thread after
     * doInBackground returns. It stays null if the service gives no content before any text was
     * set.
     */
    String message;
    TextView fulltext;
    /**
     * These three come from the launching Intent and are null when the extra is absent:
     * appointmentId picks the request onCreate starts, eventID is sent by the report and document
     * requests, and reportID only gates the extra menu item.
     */
    String appointmentId;
    String eventID;
    String reportID;
    String eventType="";
    /**
     * Sent as DocumentType by DocumentGeneratorWS; onOptionsItemSelected overwrites it before each
     * confirmation dialog, so the value in effect is the one set by the last menu choice.
     */
    String documentType;
    /**
     * Error slot used by the three link tasks, which declare none of their own; the instructions
     * and report-content tasks shadow it with a private field of the same name, so their failures
     * never reach this one.
     */
    public Exception exceptionToBeThrown;
    /**
     * Progress dialog shared by EnDocReportLinkWS and DocumentGeneratorWS; both show it in
     * onPreExecute and dismiss it through dialogHandler in onPostExecute.
     */
    public ProgressDialog dialog;
    DialogHandler dialogHandler;
    /**
     * Opened in onCreate as the login store; each task reads sessionKey, mrn and localLang from it
     * on its background thread, falling back to NO, NO and en.
     */
    SharedPreferences shared;
    /**
     * The fields are filled from the Intent before any task starts, because each task's
     * doInBackground reads appointmentId, eventID or eventType from them. Exactly one request runs
     * per creation: a non-null appointmentId selects the instructions request, anything else the
     * report-content request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_text);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        dialog =new ProgressDialog(this);
        shared = new SecurePreferences(this, "", "login");
        dialogHandler = new DialogHandler();

        fulltext = (TextView)findViewById(R.id.full_text);
        appointmentId = getIntent().getStringExtra("appointmentId");
        eventID = getIntent().getStringExtra("eventID");
        reportID = getIntent().getStringExtra("reportID");
        // Replaces the "" default; null when the launcher gives none (the appointment Instructions action).
        eventType=getIntent().getStringExtra("eventType");
        // Kept for the download menu item; onOptionsItemSelected reads the same extra again when
        // that item is chosen.
        documentType=getIntent().getStringExtra("documentType");
        if (appointmentId!=null)
            new AppointmentInstructionsWS().execute();
        else
            new RepertsDetailsWS().execute();
    }

    /**
     * Shows a titled error dialog with the given text; the tasks pass only the generic error
     * string, never the exception or fault message.
     */
    public void showAlert(String message) {
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.error_itle));
        alertDialog.setMessage(message);
        alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Asks before leaving the app; only the positive button starts DocumentGeneratorWS, which uses
     * documentType as set by the menu choice that opened this dialog. The negative button just
     * dismisses, so nothing is requested.
     */
    public void showBrowserDialog() {
        browserDialog = new AlertDialog.Builder(this).create();
        browserDialog.setMessage(getResources().getString(R.string.open_browser));
        browserDialog.setButton(getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new DocumentGeneratorWS().execute();

            }
        });
        browserDialog.setButton2(getResources().getString(R.string.msg_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                browserDialog.dismiss();
            }
        });
        browserDialog.show();

    }
        /**
         * The extra item is added only for a Medical Report event opened without an appointment
         * whose reportID is not the empty-result placeholder anyType{}. Comparing from the literal
         * keeps a null eventType from throwing. The item gets id Menu.NONE, so choosing it takes
         * the else branch of onOptionsItemSelected and requests document type 100.
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            if("Medical Report".equals(eventType)) {
                if(appointmentId==null&&!reportID.equals("anyType{}"))
                    menu.add(1, Menu.NONE, 2, getResources().getString(R.string.download_ar_menue));
            }
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.one_text, menu);
            // Returning true lets the menu be displayed.
            return true;
        }

        /**
         * Every item, not only the download ones, leads to the confirmation dialog; the return
         * value is the superclass's.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // The download item uses the document type passed in; any other item requests type 100.
            if (item.getItemId() == R.id.download) {

                // Read from the Intent again rather than reusing the field, because an earlier
                // non-download choice may have set it to 100.
                documentType=getIntent().getStringExtra("documentType");

            } else {
                documentType="100";
            }
            showBrowserDialog();
            return super.onOptionsItemSelected(item);
        }
    /**
     * Fetches appointment instructions for appointmentId and puts them in full_text. AsyncTask
     * instances run only once, so onCreate creates a new one, and its private exceptionToBeThrown
     * starts null, meaning the task reports only its own failure.
     */
    private class AppointmentInstructionsWS extends AsyncTask<String, String, String> {
        private Exception exceptionToBeThrown;
        private String resp;
        String namespace ="https://mobilews.hospital.example/";
        /**
         * The namespace is also the prefix of the SOAPAction passed to transport.call, and the url
         * is the configured base plus the Appointment service path.
         */
        String url = Conf.sehatyUrl+"Appointment.asmx?WSDL";
        /**
         * Created per task instance, so each execute() gets its own dialog. onPostExecute
         * dismisses it on both paths.
         */
        private ProgressDialog Dialog = new ProgressDialog(OneTextActivity.this);

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");

            try {
                // SOAP 1.1 envelope; the request object becomes its body, and the reply is read
                // back from bodyIn after the call.
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope( SoapEnvelope.VER11);

                SoapObject Request = new SoapObject(namespace, "GetInstructions");

                // set properties
                String sessionKey=shared.getString("sessionKey", "NO");
                // Missing values are not checked here; the fallbacks NO and en are sent as they
                // are.
                String locale=shared.getString("localLang", "en");
                String mrn=shared.getString("mrn", "NO");
                // Each parameter is qualified with the service namespace and added in this order:
                // SessionKey, MRN, Locale, ID.
                PropertyInfo pi = new PropertyInfo();
                pi.setName("SessionKey");
                pi.setValue(sessionKey);
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                PropertyInfo pi1 = new PropertyInfo();
                pi1.setName("MRN");
                pi1.setValue(mrn);
                pi1.setNamespace(namespace);
                Request.addProperty(pi1);

                PropertyInfo pi2 = new PropertyInfo();
                pi2.setName("Locale");
                pi2.setValue(locale);
                pi2.setNamespace(namespace);
                Request.addProperty(pi2);

                PropertyInfo pi3 = new PropertyInfo();
                pi3.setName("ID");
                pi3.setValue(appointmentId);
                pi3.setNamespace(namespace);
                Request.addProperty(pi3);

                envelope.bodyOut = Request;

                HttpTransportSE transport = new HttpTransportSE(url);
                transport.debug = true;
                try {
                    // The SOAPAction is the namespace plus the operation name; the call blocks
                    // this background thread until the reply arrives or the transport throws.
                    transport.call(namespace + "GetInstructions", envelope);

                    // A fault is logged and recorded as an exception, so onPostExecute shows the
                    // error alert.
                    if (envelope.bodyIn instanceof SoapFault) {
                        // The fault text becomes the exception message, but onPostExecute shows
                        // only a generic string, so this text appears only in the log.
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);

                    } else {

                        // A non-fault body is cast to SoapObject; a ClassCastException here lands
                        // in the outer catch and is reported like any other failure.
                        SoapObject result = (SoapObject) envelope.bodyIn;
                        String instructions;

                        instructions = result.getPropertyAsString("GetInstructionsResult");

                        // String.valueOf turns a null result into the text null, so the comparison
                        // cannot throw; a null result then fails at toString and ends in the outer
                        // catch. For the anyType{} placeholder, message keeps its earlier value,
                        // null on first load, and setText(null) leaves the view empty.
                        if (!String.valueOf(instructions).equals("anyType{}")) {
                            message = instructions.toString();
                        }

                    }

                } catch (IOException e) {
                    // Network and parse errors are recorded rather than rethrown, because
                    // doInBackground has no caller to throw to; onPostExecute checks the field
                    // instead.
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                }

            } catch (Exception e) {
                exceptionToBeThrown = e;
                e.printStackTrace();
                // resp is set only here, so every other path returns null; onPostExecute ignores
                // the value and decides by exceptionToBeThrown.
                resp = e.getMessage();
            }
            return resp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Starts the progress dialog

            setProgressBarIndeterminateVisibility(Boolean.TRUE);
            // onPreExecute runs on the UI thread before the request, so this task's own dialog is
            // visible while doInBackground waits.
            Dialog.setMessage(OneTextActivity.this.getResources().getString(R.string.waiting_message));
            Dialog.show();
        }

        /**
         * Both branches dismiss the dialog and clear the title-bar indicator before touching
         * views; the error branch shows the generic error text, not the fault string recorded in
         * doInBackground.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (exceptionToBeThrown == null) {

                    dialogHandler.dismissDialog(Dialog);
                    setProgressBarIndeterminateVisibility(Boolean.FALSE);
                    fulltext.setText(message);

                } else {
                    dialogHandler.dismissDialog(Dialog);
                    setProgressBarIndeterminateVisibility(Boolean.FALSE);
                    showAlert(getResources().getString(R.string.error_excption));
                }
            } catch (Exception e) {
                // Failures while updating the UI are printed and otherwise swallowed.
                e.printStackTrace();

            }
        }
    }
    /**
     * Requests a radiology document link with fixed parameter values and opens it with
     * ACTION_VIEW. It sends a GenerateDG element under the Generate2 action, reads the link from
     * Generate2Result, records failures in the activity's shared exceptionToBeThrown, and uses
     * only the title-bar indicator, no progress dialog.
     */
    private class RadReportLinkWS extends AsyncTask<String, String, String> {
        private String resp;
        String reportLink;
        String namespace ="https://mobilews.hospital.example/";
        String url = Conf.sehatyUrl+"Document.asmx?WSDL";

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");

            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope( SoapEnvelope.VER11);

                SoapObject Request = new SoapObject(namespace, "GenerateDG");

                // set properties
                String sessionKey=shared.getString("sessionKey", "NO");
                String locale=shared.getString("localLang", "en");
                String mrn=shared.getString("mrn", "NO");
                PropertyInfo pi = new PropertyInfo();
                pi.setName("SessionKey");
                pi.setValue(sessionKey);
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                PropertyInfo pi1 = new PropertyInfo();
                pi1.setName("MRN");
                pi1.setValue(mrn);
                pi1.setNamespace(namespace);
                Request.addProperty(pi1);

                PropertyInfo pi2 = new PropertyInfo();
                pi2.setName("Locale");
                pi2.setValue(locale);
                pi2.setNamespace(namespace);
                Request.addProperty(pi2);

                PropertyInfo pi3 = new PropertyInfo();
                pi3.setName("ReportType");
                pi3.setValue("Radiology");
                pi3.setNamespace(namespace);
                Request.addProperty(pi3);

                PropertyInfo pi4 = new PropertyInfo();
                pi4.setName("DocumentType");
                // DocumentType and ID are sent as Integer values, unlike the string parameters
                // above.
                pi4.setValue(5);
                pi4.setNamespace(namespace);
                Request.addProperty(pi4);

                PropertyInfo pi5= new PropertyInfo();
                pi5.setName("ID");
                pi5.setValue(3);
                pi5.setNamespace(namespace);
                Request.addProperty(pi5);
                envelope.bodyOut = Request;

                HttpTransportSE transport = new HttpTransportSE(url);
                transport.debug = true;
                try {
                    transport.call(namespace + "Generate2", envelope);

                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                    } else {

                        SoapObject result = (SoapObject) envelope.bodyIn;
                        reportLink = result.getPropertyAsString("Generate2Result");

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
            setProgressBarIndeterminateVisibility(Boolean.TRUE);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                } else {
                    // reportLink is the service's string as returned, with no host prefix added,
                    // unlike DocumentGeneratorWS.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(reportLink));
                    OneTextActivity.this.startActivity(i);
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }
    /**
     * Asks the Generate operation for a PDF of the Medical Report application for eventID and
     * opens the returned link; it uses the activity's shared progress dialog and shared
     * exceptionToBeThrown.
     */
    private class EnDocReportLinkWS extends AsyncTask<String, String, String> {
        private String resp;
        String reportLink;
        String namespace ="https://mobilews.hospital.example/";
        String url = Conf.sehatyUrl+"Document.asmx?WSDL";

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");

            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope( SoapEnvelope.VER11);

                SoapObject Request = new SoapObject(namespace, "Generate");

                // set properties
                String sessionKey=shared.getString("sessionKey", "NO");
                String locale=shared.getString("localLang", "en");
                String mrn=shared.getString("mrn", "NO");
                PropertyInfo pi = new PropertyInfo();
                pi.setName("SessionKey");
                pi.setValue(sessionKey);
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                PropertyInfo pi1 = new PropertyInfo();
                pi1.setName("MRN");
                pi1.setValue(mrn);
                pi1.setNamespace(namespace);
                Request.addProperty(pi1);

                PropertyInfo pi2 = new PropertyInfo();
                pi2.setName("Locale");
                pi2.setValue(locale);
                pi2.setNamespace(namespace);
                Request.addProperty(pi2);

                PropertyInfo pi3 = new PropertyInfo();
                pi3.setName("Application");
                pi3.setValue("Medical Report");
                pi3.setNamespace(namespace);
                Request.addProperty(pi3);

                PropertyInfo pi4 = new PropertyInfo();
                pi4.setName("Tab");
                pi4.setValue("PDF");
                pi4.setNamespace(namespace);
                Request.addProperty(pi4);

                PropertyInfo pi5= new PropertyInfo();
                pi5.setName("ID");
                // eventID is null here when the Intent lacked that extra.
                pi5.setValue(eventID);
                pi5.setNamespace(namespace);
                Request.addProperty(pi5);
                envelope.bodyOut = Request;

                HttpTransportSE transport = new HttpTransportSE(url);
                transport.debug = true;
                try {
                    transport.call(namespace + "Generate", envelope);

                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                    } else {

                        SoapObject result = (SoapObject) envelope.bodyIn;
                        String link;

                        link = result.getPropertyAsString("GenerateResult");

                        reportLink = link;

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

            // Starts the progress dialog

            setProgressBarIndeterminateVisibility(Boolean.TRUE);
            OneTextActivity.this.dialog.setMessage("Loading..");
            OneTextActivity.this.dialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The dialog is dismissed on all three paths, including an exception from parsing
                // the link or starting the activity, such as ActivityNotFoundException when no app
                // handles it.
                if (exceptionToBeThrown != null) {
                    dialogHandler.dismissDialog(dialog);
                    showAlert(getResources().getString(R.string.error_excption));
                } else {

                    dialogHandler.dismissDialog(dialog);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(reportLink));
                    OneTextActivity.this.startActivity(i);
                }
            } catch (Exception e) {
                dialogHandler.dismissDialog(dialog);
                e.printStackTrace();

            }
        }
    }
    /**
     * Generates a PDF for eventID with the documentType chosen from the menu and opens it; it is
     * started from the confirmation dialog's Yes button. It relies on the activity-level
     * exceptionToBeThrown, cleared in onPreExecute, and on the activity's shared progress dialog.
     */
    private class DocumentGeneratorWS extends AsyncTask<String, String, String> {
        private String resp;
        String reportLink;
        String namespace ="https://mobilews.hospital.example/";
        String url = Conf.sehatyUrl+"Document.asmx?WSDL";

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");

            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope( SoapEnvelope.VER11);

                SoapObject Request = new SoapObject(namespace, "GenerateDG");

                // set properties
                String sessionKey=shared.getString("sessionKey", "NO");
                String locale=shared.getString("localLang", "en");
                String mrn=shared.getString("mrn", "NO");
                PropertyInfo pi = new PropertyInfo();
                pi.setName("SessionKey");
                pi.setValue(sessionKey);
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                PropertyInfo pi1 = new PropertyInfo();
                pi1.setName("MRN");
                pi1.setValue(mrn);
                pi1.setNamespace(namespace);
                Request.addProperty(pi1);

                PropertyInfo pi2 = new PropertyInfo();
                pi2.setName("Locale");
                pi2.setValue(locale);
                pi2.setNamespace(namespace);
                Request.addProperty(pi2);

                // Param1 carries eventID; DocumentType below is sent as a string, either the
                // Intent extra or "100", not as a number.
                PropertyInfo pi3 = new PropertyInfo();
                pi3.setName("Param1");
                pi3.setValue(eventID);
                pi3.setNamespace(namespace);
                Request.addProperty(pi3);

                PropertyInfo pi4 = new PropertyInfo();
                pi4.setName("Tab");
                pi4.setValue("PDF");
                pi4.setNamespace(namespace);
                Request.addProperty(pi4);

                PropertyInfo pi5= new PropertyInfo();
                pi5.setName("DocumentType");
                pi5.setValue(documentType);
                pi5.setNamespace(namespace);
                Request.addProperty(pi5);
                envelope.bodyOut = Request;

                HttpTransportSE transport = new HttpTransportSE(url);
                transport.debug = true;
                try {
                    transport.call(namespace + "GenerateDG", envelope);

                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        // A fault is turned into an exception here so onPostExecute shows the
                        // error alert and does not try to open a link.
                        exceptionToBeThrown = new Exception(str);
                    } else {

                        SoapObject result = (SoapObject) envelope.bodyIn;
                        String path;

                        path = result.getPropertyAsString("GenerateDGResult");

                        // The service returns a path and a fixed host base is prepended: for a
                        // result of /docs/a.pdf, reportLink becomes the base followed by
                        // /docs/a.pdf. A null result becomes the base followed by the text null,
                        // since string concatenation renders null that way.
                        reportLink = "https://records.example"+path;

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

            // Starts the progress dialog

            setProgressBarIndeterminateVisibility(Boolean.TRUE);
            // Cleared before each run because the field lives on the activity and would otherwise
            // keep an earlier run's failure, turning a later success into an error alert.
            exceptionToBeThrown = null;
            OneTextActivity.this.dialog.setMessage("Loading..");
            OneTextActivity.this.dialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The error branch shows the alert before dismissing the progress dialog; the
                // success branch dismisses first and then opens the link in whichever app handles
                // ACTION_VIEW for it.
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                    dialogHandler.dismissDialog(dialog);
                } else {
                    dialogHandler.dismissDialog(dialog);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(reportLink));
                    OneTextActivity.this.startActivity(i);
                }
            } catch (Exception e) {
                // An exception from Uri parsing or startActivity still dismisses the dialog, but
                // the user sees no alert.
                dialogHandler.dismissDialog(dialog);
                e.printStackTrace();

            }
        }
    }
    /**
     * Fetches the report text for eventType and eventID and shows it in full_text; onCreate uses
     * it when no appointmentId was passed. It keeps its own exceptionToBeThrown, so the field
     * shared by the link tasks is not touched.
     */
    private class RepertsDetailsWS extends AsyncTask<String, String, String> {
        private Exception exceptionToBeThrown;
        String fileName;
        private String resp;
        String namespace ="https://mobilews.hospital.example/";
        String url = Conf.sehatyUrl+"Reports.asmx?WSDL";
        private ProgressDialog Dialog = new ProgressDialog(OneTextActivity.this);


        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");

            try {

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);

                SoapObject Request = new SoapObject(namespace,
                        "GetReportContent");

                // set properties
                String sessionKey=shared.getString("sessionKey", "NO");
                String locale=shared.getString("localLang", "en");
                String mrn=shared.getString("mrn", "NO");
                PropertyInfo pi = new PropertyInfo();
                pi.setName("SessionKey");
                pi.setValue(sessionKey);

                pi.setNamespace(namespace);
                Request.addProperty(pi);

                PropertyInfo pi1 = new PropertyInfo();
                pi1.setName("MRN");
                pi1.setValue(mrn);
                pi1.setNamespace(namespace);
                Request.addProperty(pi1);

                PropertyInfo pi2 = new PropertyInfo();
                // AsHtml goes as the string false, not a boolean; parameters are added in the
                // order SessionKey, MRN, AsHtml, Locale, EventType, EventID.
                pi2.setName("AsHtml");
                pi2.setValue("false");
                pi2.setNamespace(namespace);
                Request.addProperty(pi2);

                PropertyInfo pi3 = new PropertyInfo();
                pi3.setName("Locale");
                pi3.setValue(locale);
                pi3.setNamespace(namespace);
                Request.addProperty(pi3);

                PropertyInfo pi4 = new PropertyInfo();
                pi4.setName("EventType");
                pi4.setValue(eventType);
                pi4.setNamespace(namespace);
                Request.addProperty(pi4);

                PropertyInfo pi5 = new PropertyInfo();
                pi5.setName("EventID");
                pi5.setValue(eventID);
                pi5.setNamespace(namespace);
                Request.addProperty(pi5);
                envelope.bodyOut = Request;

                HttpTransportSE transport = new HttpTransportSE(url);
                transport.debug = true;
                try {
                    transport.call(namespace + "GetReportContent", envelope);

                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);

                    } else {

                        SoapObject result = (SoapObject) envelope.bodyIn;

                        String content;

                        content = result.getPropertyAsString("GetReportContentResult");

                        // Same placeholder handling as the instructions task: anyType{} leaves
                        // message unchanged, and a null result reaches the outer catch through
                        // toString.
                        if (!String.valueOf(content).equals("anyType{}")) {
                            message = content.toString();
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

            // Only the title-bar indicator is turned on; unlike the instructions task, this one
            // does not show its Dialog.
            setProgressBarIndeterminateVisibility(Boolean.TRUE);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialogHandler.dismissDialog(Dialog);
            try {
                // On failure the generic error alert is shown and full_text is not updated.
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                } else {
                    dialogHandler.dismissDialog(Dialog);
                    fulltext.setText(message);

                }
                // The title-bar indicator is cleared on both the error and success paths, as in
                // the instructions task.
                setProgressBarIndeterminateVisibility(Boolean.FALSE);
            } catch (Exception e) {
                // UI failures are printed and swallowed, so the activity stays open with whatever
                // text it already had.
                e.printStackTrace();

            }
        }
    }

}

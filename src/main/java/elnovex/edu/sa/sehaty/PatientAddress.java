/*
 * Lets a patient choose where a medication refill is delivered. It loads the patient's saved
 * addresses and a list of cities from a SOAP refill service, shows them in a list, and sends the
 * refill request for either the chosen address or a newly typed one. onCreate prepares the address
 * form, applies the stored language and starts PatientAdressWS, whose result fills the list and
 * the city spinner. Tapping a row sets addressId and, for the "Other" row that is always appended
 * last, selectedCity from the form, then starts RequestRefillWS. Both tasks read session values
 * from the same preferences and report failures through the shared exceptionToBeThrown field. Both
 * then show their outcome through showInfoAlert, whose OK button closes the activity.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import elnovex.edu.sa.sehaty.Util.DialogHandler;
import elnovex.edu.sa.sehaty.conf.Conf;
import elnovex.edu.sa.sehaty.objects.PatientAddressVO;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Expects the launching intent to carry orderId, scriptId and isActive as string extras.
 * RequestRefillWS cuts pieces out of orderId and scriptId, so a null extra there ends in the
 * generic error alert.
 */
public class PatientAddress extends AppCompatActivity {

    /**
     * Replaced on the background thread by PatientAdressWS and read by the list adapter once the
     * load ends. After a successful parse, its last element is the "Other" entry.
     */
    ArrayList<PatientAddressVO> AddressesList = new ArrayList<PatientAddressVO>();
    /**
     * City names for the form spinner, filled from the Cities part of the same response as the
     * addresses.
     */
    ArrayList<String> citiesList = new ArrayList<String>();
    PatientAddressVO patientAddressVO;
    SharedPreferences shared;
    DialogHandler dialogHandler;
    /**
     * Sent unchanged to CanRequestRefill. RequestRefillWS sends orderId whole and also a cut part
     * of it, and sends scriptId shortened.
     */
    String orderId, scriptId, isActive;
    /**
     * Shared by both tasks: set in doInBackground on a SOAP fault or a failed call, and checked in
     * onPostExecute. Only RequestRefillWS clears it before running.
     */
    private Exception exceptionToBeThrown;
    /**
     * One progress dialog, built in onCreate, serves both tasks.
     */
    public ProgressDialog dialog;
    public ListView listAddresses;
    public OneItemAdapter addressAdapter;
    /**
     * alertDialog holds the new-address form dialog, and later any info alert from showInfoAlert.
     * confirmPickup asks the user to confirm a saved address.
     */
    AlertDialog alertDialog, confirmPickup;
    AlertDialog addressForm;
    EditText street, mobile;
    Spinner cities;
    HashMap<String, String> city = new HashMap<String, String>();
    /**
     * Sent as AddressID: either the id of a saved address or the literal "Other" for a typed one.
     */
    String addressId;
    /**
     * Sent as City: empty for a saved address, and the spinner's selection for a new one.
     */
    String selectedCity = "";
    final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_patient_address);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try{
            LayoutInflater li = LayoutInflater.from(context);
            // Inflated once and kept for the life of the activity. street, mobile and cities point
            // into this view, so typed text persists between dialogs and is read later by
            // RequestRefillWS.
            final View layout = li.inflate(R.layout.addressform, null);

            street = (EditText) layout.findViewById(R.id.street);
            mobile = (EditText) layout.findViewById(R.id.mobile);
            cities = (Spinner) layout.findViewById(R.id.spinner1);

            // Encrypted preferences file named "login". The tasks read sessionKey, localLang and
            // mrn from it.
            shared = new SecurePreferences(getApplicationContext(), "", "login");
            dialogHandler = new DialogHandler();
            dialog = new ProgressDialog(this);

            // Applies the stored language, defaulting to "en". Strings fetched later through
            // getResources, such as dialog titles and button labels, then come in that language.
            String localLang = shared.getString("localLang", "en");
            Locale locale = new Locale(localLang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

            orderId = getIntent().getStringExtra("orderId");
            scriptId = getIntent().getStringExtra("scriptId");
            isActive = getIntent().getStringExtra("isActive");
            listAddresses = (ListView) findViewById(R.id.listAddresses);

            // Rows exist only after PatientAdressWS sets addressAdapter in its onPostExecute, so
            // this listener runs only once that adapter is in place.
            listAddresses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // A row whose street is "Other" opens the new-address form. Any other row asks
                    // the user to confirm that saved address.
                    if(addressAdapter.getItem(position).getStreet().equals("Other")){
                        addressId = "Other";
                        alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle(getResources().getString(R.string.new_address));
                        // The form view is reused, so detach it from any previous dialog first
                        if (layout.getParent() != null) {
                            ((ViewGroup) layout.getParent()).removeView(layout);
                        }
                        alertDialog.setView(layout);
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE , getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // String.valueOf turns a null selection from an empty spinner into
                                // the text "null" instead of throwing.
                                selectedCity = String.valueOf(cities.getSelectedItem());
                                new RequestRefillWS().execute();
                            }
                        });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE ,getResources().getString(R.string.msg_no),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    } else {
                        // Clears a city left over from an earlier new-address attempt, so a saved
                        // address is sent with an empty City.
                        selectedCity = "";
                        addressId = addressAdapter.getItem(position).getId();
                        confirmPickup = new AlertDialog.Builder(context).create();
                        confirmPickup.setMessage(getResources().getString(R.string.conf_msg));
                        confirmPickup.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new RequestRefillWS().execute();
                            }
                        });
                        confirmPickup.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmPickup.dismiss();
                            }
                        });
                        confirmPickup.show();
                    }

                }
            });

            // Starts the address and city load. Until it finishes, the list has no adapter and
            // shows nothing.
            new PatientAdressWS().execute();
        }catch(Exception e) {
            // A setup failure is only printed, which leaves the screen without a load and without
            // a click listener if it happens early.
            e.printStackTrace();
        }
    }

    /**
     * Pressing OK also finishes the activity, so every refill result, success or error, and a
     * failed address load close this screen.
     */
    public void showInfoAlert(String message){
        // Replaces whatever alertDialog held before, including the new-address form dialog.
        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Calls CanRequestRefill with the session, MRN, language and the three intent extras, and
     * turns the reply into AddressesList and citiesList for onPostExecute.
     */
    private class PatientAdressWS extends AsyncTask<String, String, String>{
        final String namespace ="https://mobilews.hospital.example/";
        /**
         * Both tasks post to this same endpoint and differ only in the SOAP action and parameters.
         */
        final String url = Conf.sehatyUrl + "medicationrefill.asmx?WSDL";
        private String resp;
        HashMap<String,String> tempimage;
        @Override
        protected String doInBackground(String... arg0) {
            publishProgress("Loading contents...");
            try{
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject Request = new SoapObject(namespace, "CanRequestRefill");

                // A missing session key or MRN is sent as the text "NO", and a missing language as
                // "en".
                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String MRN = shared.getString("mrn", "NO");

                PropertyInfo pi = new PropertyInfo();
                pi.setName("SessionKey");
                pi.setValue(sessionKey);
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                pi = new PropertyInfo();
                pi.setName("MRN");
                pi.setValue(MRN);
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                pi = new PropertyInfo();
                pi.setName("Locale");
                pi.setValue(localLang);
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                pi = new PropertyInfo();
                pi.setName("ID");
                pi.setValue(orderId);
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                pi = new PropertyInfo();
                pi.setName("Active");
                pi.setValue(isActive);
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                pi = new PropertyInfo();
                pi.setName("Script");
                pi.setValue(scriptId);
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                envelope.setOutputSoapObject(Request);

                HttpTransportSE httpTransport = new HttpTransportSE(url);
                // Makes the ksoap2 transport keep the raw request and response text.
                httpTransport.debug = true;

                try {
                    httpTransport.call(namespace+"CanRequestRefill", envelope);

                    // On a fault nothing is parsed, and the fault is recorded.
                    if(envelope.bodyIn instanceof SoapFault){
                        String str=((SoapFault)envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    }else{
                        SoapObject obj = (SoapObject) envelope.bodyIn;
                        AddressesList = new ArrayList<PatientAddressVO>();
                        citiesList = new ArrayList<String>();
                        // Expected reply shape: the first property of the body holds an Addresses
                        // list and a Cities list, both read by name.
                        SoapObject root = (SoapObject) obj.getProperty(0);
                        SoapObject result = (SoapObject) root.getPropertySafely("Addresses");
                        // This local name shadows the cities Spinner field inside this block only.
                        // onPostExecute still sees the Spinner.
                        SoapObject cities = (SoapObject) root.getPropertySafely("Cities");
                        SoapObject tempObj;
                        // Each address entry is read by position: 0 id, 1 street, 2 city, 3
                        // country, 4 availability.
                        for (int i = 0; i < result.getPropertyCount(); i++) {
                            patientAddressVO = new PatientAddressVO();
                            tempObj = (SoapObject) result.getProperty(i);
                            patientAddressVO.setId(tempObj.getPropertyAsString(0));
                            patientAddressVO.setStreet(tempObj.getPropertyAsString(1));
                            patientAddressVO.setCity(tempObj.getPropertyAsString(2));
                            patientAddressVO.setCountry(tempObj.getPropertyAsString(3));
                            patientAddressVO.setAvailable(tempObj.getPropertyAsString(4));
                            // Only entries whose availability is exactly "true" are listed. An
                            // entry holding "false" or "True" is dropped.
                            if(patientAddressVO.getAvailable().equals("true"))
                                AddressesList.add(patientAddressVO);
                        }
                        // Entry that opens the form for a new address
                        patientAddressVO = new PatientAddressVO();
                        // setId is never called for this entry. The click handler and the adapter
                        // recognise it by its street alone.
                        patientAddressVO.setStreet("Other");
                        AddressesList.add(patientAddressVO);

                        for (int j = 0; j < cities.getPropertyCount(); j++){
                            tempObj = (SoapObject) cities.getProperty(j);
                            // Only the second property of each city entry goes into the spinner
                            // list, in the order the server sent.
                            citiesList.add(tempObj.getPropertyAsString(1));
                        }
                    }
                } catch (IOException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                }
            }catch (Exception ex){
                // Any other failure, such as a failed cast or a missing property while parsing,
                // also ends up here and sets the error.
                exceptionToBeThrown = ex;
                ex.printStackTrace();
                resp = ex.getMessage();
            }

            // resp is set only by the outer catch, and onPostExecute never reads its argument.
            return resp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // The title-bar spinner enabled by requestWindowFeature in onCreate is shown
                // together with the blocking progress dialog.
                setProgressBarIndeterminateVisibility(true);
                dialog.setMessage("Loading..");
                dialog.setCancelable(false);
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // On failure the error alert appears, and its OK closes the activity. The code
                // below still binds the lists as they stand, which after a fault are the initial
                // empty ones.
                if (exceptionToBeThrown != null) {
                    showInfoAlert(getResources().getString(R.string.error_excption));
                }
                addressAdapter = new OneItemAdapter(AddressesList);
                listAddresses.setAdapter(addressAdapter);
                // The spinner lives in the form layout, not the activity layout. It gets its
                // adapter here even though it only becomes visible when the new-address dialog
                // opens.
                ArrayAdapter<String> citiesAdapter = new ArrayAdapter<String>(getApplication(), R.layout.spinner_item, citiesList);
                citiesAdapter.setDropDownViewResource(R.layout.spinner_item);
                cities.setAdapter(citiesAdapter);

                setProgressBarIndeterminateVisibility(false);
                // The progress dialog is dismissed through DialogHandler in both the normal path
                // and the exception path.
                dialogHandler.dismissDialog(dialog);
            } catch (Exception e) {
                e.printStackTrace();
                dialogHandler.dismissDialog(dialog);
            }
        }
    }

    /**
     * Calls RequestRefill with the chosen address and the form contents, then turns the reply into
     * the text shown to the user.
     */
    private class RequestRefillWS extends AsyncTask<String, String, String>{
        final String namespace ="https://mobilews.hospital.example/";
        final String url = Conf.sehatyUrl + "medicationrefill.asmx?WSDL";
        private String resp;
        HashMap<String,String> tempimage;
        String messsage ;

        @Override
        protected String doInBackground(String... arg0) {
            publishProgress("Loading contents...");
            try{
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject Request = new SoapObject(namespace, "RequestRefill");

                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String MRN = shared.getString("mrn", "NO");

                PropertyInfo pi = new PropertyInfo();
                pi.setName("SessionKey");
                pi.setValue(sessionKey);
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                pi = new PropertyInfo();
                pi.setName("MRN");
                pi.setValue(MRN);
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                pi = new PropertyInfo();
                pi.setName("Locale");
                pi.setValue(localLang);
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                // Pharmacy index is the part of the order id after '*'
                pi = new PropertyInfo();
                pi.setName("PharmacyIndex");
                // indexOf gives -1 when there is no '*', so the whole order id is sent. For
                // "123*4" the value sent is "4".
                pi.setValue(orderId.substring(orderId.indexOf("*")+ 1));
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                pi = new PropertyInfo();
                pi.setName("Base");
                pi.setValue(orderId);
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                // Script id is sent without its last two characters
                pi = new PropertyInfo();
                pi.setName("ScriptId");
                // Needs at least two characters: "ABC01" becomes "ABC". A shorter or null id
                // throws, reaches the outer catch and leads to the generic error alert.
                pi.setValue(scriptId.substring(0, scriptId.length()-2));
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                pi = new PropertyInfo();
                pi.setName("DeliveryMethod");
                // This screen always sends the delivery method as "M".
                pi.setValue("M");
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                pi = new PropertyInfo();
                pi.setName("AddressID");
                // addressId is "Other" for a typed address and the saved id otherwise, as set by
                // the row click.
                pi.setValue(addressId);
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                pi = new PropertyInfo();
                pi.setName("ClinicName");
                pi.setValue("");
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                pi = new PropertyInfo();
                pi.setName("Street");
                // The form fields are sent for both kinds of address. For a saved address they
                // hold whatever was last typed, or stay empty if the form never opened.
                pi.setValue(street.getText().toString());
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                pi = new PropertyInfo();
                pi.setName("Mobile");
                pi.setValue(mobile.getText().toString());
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                pi = new PropertyInfo();
                pi.setName("City");
                pi.setValue(selectedCity);
                pi.setNamespace(namespace);
                Request.addProperty(pi);

                envelope.setOutputSoapObject(Request);

                HttpTransportSE httpTransport = new HttpTransportSE(url);
                httpTransport.debug = true;
                try {
                    httpTransport.call(namespace+"RequestRefill", envelope);

                    if(envelope.bodyIn instanceof SoapFault){
                        String str=((SoapFault)envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    }else{
                        SoapObject obj = (SoapObject) envelope.bodyIn;
                        SoapObject root = (SoapObject) obj.getProperty(0);
                        // Success and Message are read by name from the first property of the
                        // reply body.
                        if(root.getPropertyAsString("Success").equals("true")){
                            // Keeps the text before the first '.', e.g. "Refill requested. Ref 5"
                            // becomes "Refill requested". Without a '.', the whole text is kept.
                            messsage = (root.getPropertyAsString("Message")).split("\\.", 2)[0];
                        }

                    }
                } catch (IOException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                }
            }catch (Exception ex){
                exceptionToBeThrown = ex;
                ex.printStackTrace();
                resp = ex.getMessage();
            }

            // resp is set only by the outer catch. onPostExecute shows messsage or the error instead.
            return resp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                setProgressBarIndeterminateVisibility(true);
                dialog.setMessage("Loading..");
                // This reuses the same dialog the address load made non-cancelable, so that
                // setting still applies here.
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clears any error left by the address load or a previous request, so only this run's
            // outcome decides which alert appears.
            exceptionToBeThrown = null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // messsage is null when Success was not "true", so the alert then shows no text.
                // A fault or a failed call shows the generic error instead.
                if (exceptionToBeThrown != null) {
                    showInfoAlert(getResources().getString(R.string.error_excption));
                } else {
                    showInfoAlert(messsage);
                }
                // Runs after the alert is shown. The progress indicators close while the alert
                // stays on screen.
                setProgressBarIndeterminateVisibility(false);
                dialogHandler.dismissDialog(dialog);
            } catch (Exception e) {
                // Fallback for when showing the result throws. Like every showInfoAlert, it
                // finishes the activity on OK.
                showInfoAlert(getResources().getString(R.string.error_excption));
                e.printStackTrace();
                dialogHandler.dismissDialog(dialog);
            }
        }
    }



    /**
     * Shows each address as a single text row with an arrow icon.
     */
    private class OneItemAdapter extends ArrayAdapter<PatientAddressVO> {

        public OneItemAdapter(ArrayList<PatientAddressVO> results) {
            // The built-in layout passed to super is never displayed, because getView inflates its
            // own row layout.
            super(getApplication(), android.R.layout.simple_list_item_1, results);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Recycled rows are reused as they are. Only new rows are inflated.
            if (v == null)
                v= (getLayoutInflater()).inflate(R.layout.list_item_one_item, null);
            try {
                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                PatientAddressVO item = getItem(position);
                TextView itemList = (TextView) v.findViewById(R.id.itemList);
                // The "Other" entry has no city, so it shows its street alone. Saved addresses
                // show as "street - city".
                if("Other".equals(item.getStreet())){
                    itemList.setText(item.getStreet());
                } else {
                    itemList.setText(item.getStreet() + " - " + item.getCity());
                }


                // Each row gets the next-item icon on its right edge, set again on every bind.
                Drawable drawableIcon = getResources().getDrawable(R.drawable.ic_action_next_item);
                itemList.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableIcon, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return v;
        }

    }
}

/*
 * Shows one medication's details from a SOAP web service as a two-column list with an optional
 * picture, and builds the options menu from a second service call that returns the allowed
 * actions. onCreate reads the order and script identifiers from the launching Intent, applies the
 * saved language, and starts the background tasks: a refill-eligibility check always runs, then,
 * with a network, the details load and, unless the operation is GetOrderedMedicationDetails, the
 * actions load. Each task writes shared activity fields (list contents, action list, refill flag,
 * clinic name) that later UI callbacks read. Menu items are added in the action list's order, and
 * that order is the index used to find the chosen action.
 */
package elnovex.edu.sa.sehaty;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import elnovex.edu.sa.sehaty.Util.DialogHandler;
import elnovex.edu.sa.sehaty.conf.Conf;
import elnovex.edu.sa.sehaty.objects.ActionButton;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class MedicationDetails extends AppCompatActivity {


    /**
     * Scratch map refilled for each column while a details response is parsed; each new instance
     * is added to medicationsList.
     */
    HashMap<String, String> medication;
    ArrayList<HashMap<String, String>> tempactionsList;
    /**
     * Values taken from the launching Intent in onCreate; the web-service tasks read them as
     * request parameters, and servicesOperation also chooses which details operation is called.
     */
    String orderId, scriptId, servicesOperation, servicesOperationforAction, medicationName, isActive;
    /**
     * Receives the last exception caught by any of the web-service tasks.
     */
    private Exception exceptionToBeThrown;
    TextView medicationTitle;
    ImageView imageView;
    public ProgressDialog dialog;
    Dialog dialogDetails;

    public ListView listmedications;
    /**
     * Created after each details load so the ListView shows the current medicationsList.
     */
    public SingleAdapter medicationsAdapter;
    /**
     * Encrypted preference store named "login", read for the language, session key and MRN that
     * every request sends.
     */
    SharedPreferences shared;
    DialogHandler dialogHandler;
    /**
     * One single-entry map per detail field; replaced on the background thread by
     * MedicationsDetialsWS and handed to the adapter on the UI thread.
     */
    ArrayList<HashMap<String, String>> medicationsList = new ArrayList<HashMap<String, String>>();
    /**
     * Only enabled actions, in the order the server listed them; menu item order i maps back to
     * entry i here.
     */
    ArrayList<ActionButton> medicationsActionsList = new ArrayList<ActionButton>();
    ActionButton medicationAction;

    /**
     * Kept as fields so the button listeners can dismiss the same dialog instance they were
     * attached to.
     */
    AlertDialog alertDialog;
    AlertDialog browserDialog;

    /**
     * Stays empty until CanRequestRefill answers; only the exact value "true" makes the Request
     * action call RequestNewRefill directly, so before that answer arrives the action opens
     * MedicationRefill instead.
     */
    String isNewRefill = "";
    /**
     * Filled from the CanRequestRefill response and passed on unchanged as the ClinicName
     * parameter of RequestNewRefill; null until that response is read.
     */
    String clinicName;

    /**
     * Sets up the screen, applies the saved language and starts the loading tasks; every step sits
     * in one try block whose catch does nothing, so a failure partway leaves the screen as far as
     * it got.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or the later
        // setProgressBarIndeterminateVisibility calls have no indicator to show.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.medication_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        try {
            dialog = new ProgressDialog(this);
            dialogHandler = new DialogHandler();

            shared = new SecurePreferences(this.getApplicationContext(), "", "login");
            // Defaults to "en" when no language was saved; any other value takes the non-English
            // branches below and in the adapter.
            String localLang = shared.getString("localLang", "en");
            Locale locale = new Locale(localLang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            // Updates the base context's resources, so string lookups made after this point, such
            // as the alert texts, use the saved language.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

            Intent intent = getIntent();
            orderId = intent.getStringExtra("orderId");
            scriptId = intent.getStringExtra("scriptId");
            servicesOperation = intent.getStringExtra("servicesOperation");
            servicesOperationforAction = intent.getStringExtra("servicesOperationforAction");
            isActive = intent.getStringExtra("isActive");
            medicationName = intent.getStringExtra("medicationName");

            listmedications = (ListView) findViewById(R.id.listmedications);
            imageView = (ImageView) findViewById(R.id.medication_image);

            Log.i("language", localLang);

            // Runs whether or not a network is present, so the refill flag may already be set when
            // the action menu is first used.
            new MedicationsRefillWS().execute();


            if (localLang.equals("en")) {
                this.setTitle("Medication Details");
            } else {
                this.setTitle("تفاصيل الدواء");
            }


            if (isNetworkConnected()) {
                new MedicationsDetialsWS().execute();

                // For GetOrderedMedicationDetails no actions are loaded, so the menu stays empty,
                // and the picture view is hidden.
                if (!servicesOperation.equals("GetOrderedMedicationDetails")) {
                    new MedicationsDetialsActionsWS().execute();

                } else {
                    imageView.setVisibility(View.GONE);
                }

            } else {
                // Without a network the alert's OK button also finishes the activity, so the user
                // is returned to the previous screen.
                showAlert(getResources().getString(R.string.error_nework));
            }


        } catch (Exception e) {
        }
    }

    /**
     * Reads the whole stream line by line and re-adds a newline after each line, including the
     * last, so "a\r\nb" becomes "a\nb\n"; the stream is closed in all cases.
     */
    private static String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Shows a one-button message; pressing OK both dismisses it and finishes this activity, so
     * each message shown this way ends the screen.
     */
    public void showAlert(String message){
        alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setMessage(message);
        alertDialog.setButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        alertDialog.dismiss();
                        finish();
                    }
                });

        alertDialog.show();
    }

    /**
     * Asks whether to open the given address; Yes starts an ACTION_VIEW intent for it, so the
     * system picks the app that handles it, and No only closes the dialog.
     */
    public void showBrowserDialog(final String url){
        browserDialog = new AlertDialog.Builder(this).create();

        browserDialog.setMessage(getResources().getString(R.string.open_browser));
        browserDialog.setButton(getResources().getString(R.string.msg_yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                });
        browserDialog.setButton2(getResources().getString(R.string.msg_no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        browserDialog.dismiss();
                    }
                });
        browserDialog.show();
    }

    /**
     * Decides only on whether the system reports an active network; a non-null NetworkInfo counts
     * as connected without checking its connection state.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else
            return true;
    }

    /**
     * Returns false at the first permission not granted; a null context, a null array or no
     * permissions at all all give true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Asks only for permissions still missing, with request code 1.
     */
    public void requestPermission() {
        String[] PERMISSIONS = {Manifest.permission.CALL_PHONE};
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }
    }

    /**
     * Places the call only when CALL_PHONE is already granted; otherwise it just asks for the
     * permission, so the user has to choose the action again after granting it.
     */
    private void callNumber() {
        if (hasPermissions(getApplicationContext(), Manifest.permission.CALL_PHONE)) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + "0110000000"));
            startActivity(callIntent);
        } else {
            requestPermission();
        }
    }

    /**
     * Rebuilds the menu from scratch on each preparation so it always mirrors
     * medicationsActionsList, which can change after the actions task finishes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d(" option menu", "option menu clicked");
        menu.clear();
        ActionButton action;
        Log.d("actionsList.size()", "" + medicationsActionsList.size());
        for (int i = 0; i < medicationsActionsList.size(); i++) {
            action = medicationsActionsList.get(i);
            SpannableString s = new SpannableString(action.getDisplayName());
            // Shrinks each title to 90 percent of the normal size over its whole length.
            s.setSpan(new RelativeSizeSpan(0.9f), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // Uses i as the item's order so onOptionsItemSelected can map getOrder() straight back
            // to the list index.
            menu.add(Menu.NONE, Menu.NONE, i, s);
        }
        return super.onPrepareOptionsMenu(menu);
    }



    /**
     * Finds the chosen action by its menu order and dispatches on words in its display name,
     * tested in a fixed sequence, so a name matching two tests takes the first branch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        ActionButton action = medicationsActionsList.get(menuItem.getOrder());

        // Each test matches either an English word or an Arabic one, because display names come
        // back in the language sent as Locale.
        if (action.getDisplayName().contains("Request") || action.getDisplayName().contains("طلب")) {


            // A "true" refill flag from CanRequestRefill submits the refill request at once; any
            // other value, including the empty start value, opens the refill screen with the order
            // and script ids.
            if (isNewRefill.equals("true")) {
                new RequestNewRefillWS().execute();
            } else {
                intent = new Intent(getApplication(), MedicationRefill.class);
                intent.putExtra("orderId", orderId);
                intent.putExtra("scriptId", scriptId);
                intent.putExtra("isActive", "true");
                startActivity(intent);

            }
        } else if (action.getDisplayName().contains("Pamphlet") || action.getDisplayName().contains("كتيب")) {

            intent = new Intent(getApplication(), MedicationPamphlet.class);
            intent.putExtra("orderId", orderId);
            startActivity(intent);
        } else if (action.getDisplayName().contains("History") || action.getDisplayName().contains("تاريخ")) {

            intent = new Intent(this, MedicationHistory.class);
            intent.putExtra("orderId", orderId);
            intent.putExtra("medicationName", medicationName);
            startActivity(intent);
        } else if (action.getDisplayName().contains("prescription") || action.getDisplayName().contains("الوصفة")) {

            // The prescription action places a phone call rather than opening a screen.
            callNumber();
        }
        return super.onOptionsItemSelected(menuItem);
    }


    /**
     * Renders each single-entry map as one row: the map's key is the field name and its value the
     * field text.
     */
    private class SingleAdapter extends ArrayAdapter<HashMap<String, String>> {

        public SingleAdapter(ArrayList<HashMap<String, String>> medication) {

            // The simple_list_item_1 resource passed here is not the one used; getView inflates
            // list_item_med_details itself.
            super(getApplication(), android.R.layout.simple_list_item_1, medication);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are reused; only a new row is inflated, and every row's texts and layout params
            // are reset below.
            if (convertView == null) {

                convertView = getLayoutInflater().inflate(R.layout.list_item_med_details, null);
            }

            try {
                String key = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");

                HashMap<String, String> med = getItem(position);
                TextView rowView = (TextView) convertView.findViewById(R.id.labelRaw);
                TextView columnView = (TextView) convertView.findViewById(R.id.labelColumn);

                Log.d("not url", med.keySet().toString().replace("[", "").replace("]", ""));

                // Turns the map's one-key set into plain text by stripping the brackets from its
                // toString, so "[Dose]" becomes "Dose"; any bracket inside the name is removed
                // too.
                columnView.setText(med.keySet().toString().replace("[", "").replace("]", ""));

                // Same bracket stripping on the single value, so "[10 mg]" shows as "10 mg".
                rowView.setText(med.values().toString().replace("[", "").replace("]", ""));


                columnView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));

                // In English the value goes right and the name left; other languages swap sides so
                // the layout reads right to left.
                if (localLang.equals("en")) {

                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    params1.gravity = Gravity.RIGHT;
                    rowView.setLayoutParams(params1);

                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    params2.gravity = Gravity.LEFT;
                    columnView.setLayoutParams(params2);
                } else {

                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    params1.gravity = Gravity.RIGHT;
                    columnView.setLayoutParams(params1);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    params2.gravity = Gravity.LEFT;
                    rowView.setLayoutParams(params2);

                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;

        }
    }

    /**
     * Downloads a picture off the UI thread and puts it into the given view when done.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        Bitmap bitmap = null;


        public DownloadImage(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first argument is read.
            String urldisplay = urls[0];

            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                // When the URL cannot be opened or decoded, bitmap stays null and onPostExecute
                // sets a null bitmap, clearing the view.
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Calls the details operation named by servicesOperation and turns the first row of the
     * returned table into one map per column, keeping the last column aside as the picture
     * address.
     */
    private class MedicationsDetialsWS extends AsyncTask<String, String, String> {

        HashMap<String, String> tempimage;
        private String resp;
        /**
         * Namespace used for the request element, every parameter and the SOAP action, which is
         * namespace plus the operation name.
         */
        String namespace = "https://mobilews.hospital.example/";
        String url = Conf.sehatyUrl + "Medication.asmx?WSDL";


        @Override
        protected String doInBackground(String... params) {


            publishProgress("Loading contents...");

            try {

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                // The operation name comes from the Intent, so one task serves both ordered and
                // other medication details.
                SoapObject request = new SoapObject(namespace, servicesOperation);


                String key = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");

// Set all input params
                PropertyInfo inputparams = new PropertyInfo();
                inputparams.setName("SessionKey");
                inputparams.setValue(key);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                inputparams = new PropertyInfo();
                inputparams.setName("MRN");
                inputparams.setValue(mrn);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                inputparams = new PropertyInfo();
                inputparams.setName("Locale");
                inputparams.setValue(localLang);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                inputparams = new PropertyInfo();
                inputparams.setName("ID");
                inputparams.setValue(orderId);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                inputparams = new PropertyInfo();
                inputparams.setName("Active");
                inputparams.setValue(isActive);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                // Parameters go out in the order added: SessionKey, MRN, Locale, ID (the order id)
                // and Active.
                envelope.bodyOut = request;

                HttpTransportSE transport = new HttpTransportSE(url);
                // Debug mode keeps the raw request and response text on the transport object.
                transport.debug = true;
                try {
                    transport.call(namespace + servicesOperation, envelope);
                    Object respObj = envelope.bodyIn;
                    // A SOAP fault leaves medicationsList as it was before the call, so the list
                    // shows whatever it already held.
                    if (respObj instanceof SoapFault) {
                        SoapFault fault = (SoapFault) respObj;
                        String errMsg = fault.faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                    } else {
                        SoapObject soapresp = (SoapObject) respObj;
                        Log.d("WS", String.valueOf(soapresp));

                        // A new list is started so a repeated load does not add to earlier rows.
                        medicationsList = new ArrayList<>();

                        SoapObject result = (SoapObject) soapresp.getProperty(0);
                        // An empty response element prints as "anyType{}", which here means there
                        // is nothing to show and the list stays empty.
                        if (!String.valueOf(result).equals("anyType{}")) {

                            Log.d("result", String.valueOf(result));
                            //ServiceResponse Values
                            SoapObject values = (SoapObject) result.getPropertySafely("Values");

                            SoapObject Table = (SoapObject) values.getPropertySafely("Table");

                            SoapObject Columns = (SoapObject) Table.getPropertySafely("Columns");
                            SoapObject Rows = (SoapObject) Table.getPropertySafely("Rows");

                            // Same empty check for the rows; only the first row is read below, and
                            // any further rows are ignored.
                            if (!String.valueOf(Rows).equals("anyType{}")) {


                                // Pairs column i's name with cell i of the first row; with columns
                                // Name, Dose, Image the list gets three maps, and the last one is
                                // then moved out of the list.
                                for (int i = 0; i < Columns.getPropertyCount(); i++) {
                                    medication = new HashMap<String, String>();


                                    String columnName = Columns.getPropertyAsString(i);

                                    String cellValue = ((SoapObject) Rows.getProperty(0)).getPropertyAsString(i);

                                    // Empty cells come back as "anyType{}" and are shown as blank
                                    // text.
                                    if (cellValue.equals("anyType{}")) {
                                        cellValue = "";
                                    }

                                    medication.put(columnName, cellValue);

                                    medicationsList.add(medication);


                                }

                                // the last entry holds the image URL; removed so it is not listed
                                tempimage = medicationsList.remove(medicationsList.size() - 1);
                            } else {
                                medication = new HashMap<String, String>();

                                // The empty-list message becomes the row's name with a blank
                                // value, so the adapter shows it as one row.
                                medication.put(getResources().getString(R.string.empty_list), "");

                                medicationsList.add(medication);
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
                // resp is only set here, on an error outside the inner try; onPostExecute does not
                // use it.
                resp = e.getMessage();
            }

            return resp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {

                // Turns on the title-bar spinner; MedicationsDetialsActionsWS turns it off when it
                // finishes.
                MedicationDetails.this.setProgressBarIndeterminateVisibility(Boolean.TRUE);
                dialog.setMessage("Loading..");
                // Non-cancelable, so the user waits until onPostExecute dismisses it.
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

                // The adapter is set before the picture request, so the rows appear even when the
                // line below fails.
                medicationsAdapter = new SingleAdapter(medicationsList);
                listmedications.setAdapter(medicationsAdapter);

                // When no row came back, tempimage is null, this call throws, and the catch still
                // dismisses the progress dialog.
                new DownloadImage(imageView).execute(tempimage.values().toString().replace("[", "").replace("]", ""));

                dialogHandler.dismissDialog(dialog);

            } catch (Exception e) {
                e.printStackTrace();
                // Dismissing here too keeps the non-cancelable dialog from staying on screen after
                // an error.
                dialogHandler.dismissDialog(dialog);
            }

        }
    }

    /**
     * Loads the actions allowed for this medication and, on the UI thread, rebuilds the options
     * menu from them.
     */
    private class MedicationsDetialsActionsWS extends AsyncTask<String, String, String> {
        private String resp;
        String namespace = "https://mobilews.hospital.example/";
        String url = Conf.sehatyUrl + "Medication.asmx?WSDL";


        @Override
        protected String doInBackground(String... params) {


            publishProgress("Loading contents...");

            try {

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                // The request element is always GetMedicationActions, while the SOAP action below
                // comes from servicesOperationforAction.
                SoapObject request = new SoapObject(namespace, "GetMedicationActions");


                String key = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");

// Set all input params
                PropertyInfo inputparams = new PropertyInfo();
                inputparams.setName("SessionKey");
                inputparams.setValue(key);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                inputparams = new PropertyInfo();
                inputparams.setName("MRN");
                inputparams.setValue(mrn);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                inputparams = new PropertyInfo();
                inputparams.setName("Locale");
                inputparams.setValue(localLang);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                inputparams = new PropertyInfo();
                inputparams.setName("ID");
                inputparams.setValue(orderId);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                inputparams = new PropertyInfo();
                inputparams.setName("Active");
                inputparams.setValue(isActive);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                // This task also sends the script id untrimmed as Script, after the same five
                // parameters the details call uses.
                inputparams = new PropertyInfo();
                inputparams.setName("Script");
                inputparams.setValue(scriptId);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);


                envelope.bodyOut = request;

                HttpTransportSE transport = new HttpTransportSE(url);
                transport.debug = true;
                try {
                    transport.call(namespace + servicesOperationforAction, envelope);
                    Object respObj = envelope.bodyIn;
                    if (respObj instanceof SoapFault) {
                        SoapFault fault = (SoapFault) respObj;
                        String errMsg = fault.faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                    } else {
                        SoapObject soapresp = (SoapObject) respObj;
                        Log.d("WS", String.valueOf(soapresp));

                        // A new list replaces the old one so the menu never mixes actions from two
                        // responses.
                        medicationsActionsList = new ArrayList<>();

                        SoapObject result = (SoapObject) soapresp.getProperty(0);
                        if (!String.valueOf(result).equals("anyType{}")) {
                            Log.d("result", String.valueOf(result));
                            //ServiceResponse Values
                            SoapObject responseColumnsRow = (SoapObject) result.getPropertySafely("Actions");

                            // Walks each item under Actions, reading DisplayName and DisableButton
                            // by name.
                            for (int i = 0; i < responseColumnsRow.getPropertyCount(); i++) {

                                SoapObject actionsItem = (SoapObject) responseColumnsRow.getProperty(i);
                                medicationAction = new ActionButton();
                                medicationAction.setDisplayName(actionsItem.getPropertySafelyAsString("DisplayName"));
                                medicationAction.setDisableButton(actionsItem.getPropertySafelyAsString("DisableButton"));
                                // Keeps an action only when DisableButton is exactly "false";
                                // "true" or any other text drops it from the menu.
                                if (medicationAction.getDisableButton().equals("false")) {
                                    medicationsActionsList.add(medicationAction);
                                }

                                Log.d("medicationsActionsList", "size" + medicationsActionsList.size());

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
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // Makes the system call onPrepareOptionsMenu again so the newly loaded actions
                // appear.
                invalidateOptionsMenu();
                // Hides the spinner that MedicationsDetialsWS turned on.
                setProgressBarIndeterminateVisibility(Boolean.FALSE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Asks the refill service whether this script can be refilled and stores the answer and clinic
     * name for the Request action; it has no onPostExecute, so nothing on screen changes when it
     * ends.
     */
    private class MedicationsRefillWS extends AsyncTask<String, String, String> {
        private String resp;
        HashMap<String, String> tempimage;
        String namespace = "https://mobilews.hospital.example/";
        String url = Conf.sehatyUrl + "medicationrefill.asmx?WSDL";


        @Override
        protected String doInBackground(String... params) {


            publishProgress("Loading contents...");

            try {

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                // Uses the refill service address in url, not the medication one.
                SoapObject request = new SoapObject(namespace, "CanRequestRefill");


                String key = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");

// Set all input params
                PropertyInfo inputparams = new PropertyInfo();
                inputparams.setName("SessionKey");
                inputparams.setValue(key);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                inputparams = new PropertyInfo();
                inputparams.setName("MRN");
                inputparams.setValue(mrn);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                inputparams = new PropertyInfo();
                inputparams.setName("Locale");
                inputparams.setValue(localLang);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                inputparams = new PropertyInfo();
                inputparams.setName("Active");
                inputparams.setValue(isActive);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                inputparams = new PropertyInfo();
                inputparams.setName("ScriptId");
                // Drops the last two characters of the script id, so "123401" is sent as "1234";
                // an id shorter than two characters throws and is caught by the outer catch.
                inputparams.setValue(scriptId.substring(0, scriptId.length() - 2));
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                inputparams = new PropertyInfo();
                inputparams.setName("PharmacyIndex");
                // Sends the part of orderId after its first "*": "5678*2" gives "2", and with no
                // "*" indexOf is -1, so the whole orderId is sent.
                inputparams.setValue(orderId.substring(orderId.indexOf("*") + 1));
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                inputparams = new PropertyInfo();
                inputparams.setName("BaseNumber");
                // The base number is the part of orderId before its "*" (the whole orderId when
                // it has none), so "5678*2" and "5678*12" give "5678".
                inputparams.setValue(orderId.split("\\*", 2)[0]);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                envelope.bodyOut = request;

                HttpTransportSE transport = new HttpTransportSE(url);
                transport.debug = true;
                try {
                    transport.call(namespace + "CanRequestRefill", envelope);
                    Object respObj = envelope.bodyIn;
                    if (respObj instanceof SoapFault) {
                        SoapFault fault = (SoapFault) respObj;
                        String errMsg = fault.faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                    } else {
                        SoapObject soapresp = (SoapObject) respObj;
                        Log.d("WS", String.valueOf(soapresp));

                        SoapObject result = (SoapObject) soapresp.getProperty(0);
                        // Reads the result by position, not by name, so the server must keep its
                        // field order for these two values to be the refill flag and the clinic
                        // name.
                        isNewRefill = result.getPropertyAsString(6);

                        clinicName = result.getPropertyAsString(11);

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


    }

    /**
     * Submits a new refill request for this script and shows the server's message in an alert
     * whose OK button closes the screen.
     */
    private class RequestNewRefillWS extends AsyncTask<String, String, String> {
        /**
         * messsage holds the server's Message text for onPostExecute; it stays null after a fault
         * or exception.
         */
        private String resp,messsage;
        HashMap<String, String> tempimage;
        String namespace = "https://mobilews.hospital.example/";
        String url = Conf.sehatyUrl + "medicationrefill.asmx?WSDL";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Turns on the title-bar spinner until onPostExecute clears it.
            MedicationDetails.this.setProgressBarIndeterminateVisibility(Boolean.TRUE);
        }

        @Override
        protected String doInBackground(String... params) {


            publishProgress("Loading contents...");

            try {

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                SoapObject request = new SoapObject(namespace, "RequestNewRefill");


                String key = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");

// Set all input params
                PropertyInfo inputparams = new PropertyInfo();
                inputparams.setName("SessionKey");
                inputparams.setValue(key);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                inputparams = new PropertyInfo();
                inputparams.setName("MRN");
                inputparams.setValue(mrn);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                inputparams = new PropertyInfo();
                inputparams.setName("Locale");
                inputparams.setValue(localLang);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                inputparams = new PropertyInfo();
                inputparams.setName("Base");
                // Base is the full orderId, unlike the CanRequestRefill call, which sends the part
                // before "*" as BaseNumber.
                inputparams.setValue(orderId);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                inputparams = new PropertyInfo();
                inputparams.setName("ScriptId");
                // Same trimming as in MedicationsRefillWS: the last two characters of the script
                // id are removed.
                inputparams.setValue(scriptId.substring(0, scriptId.length() - 2));
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                // The delivery method and address id are fixed values; only session, language, ids
                // and clinic name vary per request.
                inputparams = new PropertyInfo();
                inputparams.setName("DeliveryMethod");
                inputparams.setValue("P");
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                inputparams = new PropertyInfo();
                inputparams.setName("AddressID");
                inputparams.setValue("0");
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                inputparams = new PropertyInfo();
                inputparams.setName("ClinicName");
                // Uses the clinic name read earlier by MedicationsRefillWS; it is null if that
                // response has not been read.
                inputparams.setValue(clinicName);
                inputparams.setNamespace(namespace);
                request.addProperty(inputparams);

                envelope.bodyOut = request;

                HttpTransportSE transport = new HttpTransportSE(url);
                transport.debug = true;
                try {
                    transport.call(namespace + "RequestNewRefill", envelope);
                    Object respObj = envelope.bodyIn;
                    if (respObj instanceof SoapFault) {
                        SoapFault fault = (SoapFault) respObj;
                        String errMsg = fault.faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                    } else {
                        SoapObject soapresp = (SoapObject) respObj;
                        Log.d("WS", String.valueOf(soapresp));

                        SoapObject result = (SoapObject) soapresp.getProperty(0);

                        // Success and failure both take the server's Message, so the user sees the
                        // server's own wording either way.
                        if (result.getPropertyAsString("Success").equals("true")){

                            messsage = result.getPropertyAsString("Message");

                        }else{

                            messsage = result.getPropertyAsString("Message");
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
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {

                // The alert's OK button finishes the activity, so after any refill result the user
                // leaves this screen.
                showAlert(messsage);

                MedicationDetails.this.setProgressBarIndeterminateVisibility(Boolean.FALSE);
            }catch(Exception e){
                // If the alert cannot be built, a generic error alert is shown instead; the
                // spinner line above is skipped in that case.
                showAlert(getResources().getString(R.string.error_excption));
                e.printStackTrace();
            }
        }
    }
}

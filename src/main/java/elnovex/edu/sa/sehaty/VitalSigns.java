/*
 * Shows the vital-sign types recorded for the signed-in patient as a tappable list, loaded from a
 * SOAP list service, and opens a detail screen for the sign that is tapped. onCreateView logs the
 * tab visit through LogTabEntry and starts a VitalSignsWS task, and each pull-to-refresh starts
 * another. The task reads the session key, MRN and language from the "login" SecurePreferences and
 * builds vitalSignsList on a background thread. Its onPostExecute then either shows an error alert
 * or wraps the list in a OneItemAdapter. Each row is a one-entry map from a sign name to its event
 * code, and onItemClick passes both to VitalSignsDetails.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import elnovex.edu.sa.sehaty.Util.LogTabEntry;
import elnovex.edu.sa.sehaty.conf.Conf;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A Vital signs fragment
 */
public class VitalSigns extends Fragment  implements AdapterView.OnItemClickListener {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Set from doInBackground when the request fails or parsing throws, and cleared when a load
     * starts. While it is non-null, onPostExecute shows an error alert instead of building the list.
     */
    public Exception exceptionToBeThrown;
    /**
     * Holds the row currently being built in doInBackground. Each row gets its own new one-entry
     * map, so the list holds one map per vital sign.
     */
    HashMap<String, String> vitalSign;
    /**
     * Rows shown by the adapter. doInBackground replaces this list with a fresh one before it
     * parses a non-fault reply, so a refresh does not add to the earlier rows. After a fault the
     * old list stays, but it is not shown because onPostExecute takes the alert path.
     */
    ArrayList<HashMap<String, String>> vitalSignsList = new ArrayList<HashMap<String, String>>();
    /**
     * Created again on every successful load in onPostExecute. The list only has rows to click
     * once this is set, which is why onItemClick can read from it.
     */
    public OneItemAdapter vitalSignsAdapter;
    /**
     * Opened in onCreateView. The task and the adapter both read sessionKey, localLang and mrn
     * from it, getting "NO" or "en" when a key is missing.
     */
    SharedPreferences shared;
    /**
     * Keeps the most recent alert so that its OK button can dismiss it. Each showAlert call
     * replaces it.
     */
    AlertDialog alertDialog;
    public ListView listvitalSigns;
    public TextView futureTests;
    /**
     * Pull-to-refresh container. Its spinner is stopped by onPostExecute, or by onRefresh straight
     * away when there is no network.
     */
    SwipeRefreshLayout swipeLayout;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static VitalSigns newInstance(int sectionNumber) {
        // The section number goes into the arguments bundle, which the platform keeps when it
        // recreates the fragment. Nothing in this class reads it back.
        VitalSigns fragment = new VitalSigns();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the platform can recreate them. Pass the
     * section number through newInstance instead.
     */
    public VitalSigns() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Everything after the inflate runs inside one try block. A failure there is only printed,
        // and the inflated view is still returned, possibly without its click listener or refresh
        // handler.
        View rootView = inflater.inflate(R.layout.fragment_vital_signs, container, false);
        try{
            shared = new SecurePreferences(getContext(), "", "login");
            listvitalSigns = (ListView) rootView.findViewById(R.id.listVitalSigns);
            listvitalSigns.setOnItemClickListener(this);
            // With a network, the visit is logged with the session key and the "Vital Signs"
            // label, and then the list load starts. Both are asynchronous tasks, so this method
            // returns before any data arrives.
            if(isNetworkConnected()) {
                LogTabEntry log = new LogTabEntry();
                String [] params = new String [2];
                params[0] = shared.getString("sessionKey","NO");
                params[1] = "Vital Signs";
                log.execute(params);
                VitalSignsWS vitalSignsWS = new VitalSignsWS();
                vitalSignsWS.execute();
            }else showAlert(getResources().getString(R.string.error_nework));
            // The refresh listener is attached even when the first load was skipped for lack of a
            // network, so the user can retry by pulling down.
            swipeLayout = (SwipeRefreshLayout)rootView. findViewById(R.id.swipe_container);
            // Pull-to-refresh repeats the same request only when a network is active. The spinner
            // is cleared in that request's onPostExecute, or at once without a network.
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if(isNetworkConnected()) {
                        VitalSignsWS vitalSignsWsSlide  = new VitalSignsWS();
                        vitalSignsWsSlide.execute();
                    } else {
                        swipeLayout.setRefreshing(false);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each row map has exactly one entry, so keySet().toString() gives, for example,
        // "[Pulse]", and removing the brackets gives "Pulse"; values() gives the event code the
        // same way. Every bracket in the text is removed, including any inside a name. The
        // placeholder row, keyed by the empty_list text, opens nothing.
        HashMap<String, String> item = vitalSignsAdapter.getItem(position);
        if (!item.keySet().toString().replace("[", "").replace("]", "").equals(getResources().getString(R.string.empty_list))){
            Intent intent = new Intent(getActivity(), VitalSignsDetails.class);
            // The event code is sent as "eventCD" and the sign name as "vitalSign".
            // VitalSignsDetails uses the first as its request ID and the second as its screen
            // title.
            intent.putExtra("eventCD", item.values().toString().replace("[", "").replace("]", ""));
            intent.putExtra("vitalSign", item.keySet().toString().replace("[", "").replace("]", ""));
            startActivity(intent);
        }
    }

    public void showAlert(String msg) {
        // Builds a new dialog on each call, titled with error_itle and with a single OK button.
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getResources().getString(R.string.error_itle));
        alertDialog.setMessage(msg);

        alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    private boolean isNetworkConnected() {
        // Returns true whenever the platform reports an active network.
        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }
    private class OneItemAdapter extends ArrayAdapter<HashMap<String, String>> {
        /**
         * Wraps the list it is given directly, so it shows whatever rows doInBackground put into
         * that list.
         */
        public OneItemAdapter(ArrayList<HashMap<String, String>> listc) {
            super(VitalSigns.this.getActivity(),android.R.layout.simple_list_item_1,listc);// giving id of simple list  first
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled. A new one is inflated from list_item_one_item only when none
            // is passed in.
            if(convertView == null)
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.list_item_one_item, null);// convertView view object is where i put the final result
            try {

                String sKey = shared.getString("sessionKey", "NO");
                String locallang = shared.getString("localLang", "en");
                // Load the event for this position in the list
                HashMap<String, String> c = getItem(position);

                TextView labels = (TextView) convertView.findViewById(R.id.itemList);
                // A real row shows the sign name with a next-item arrow on its right. For the
                // placeholder row the label text is left as inflated, and the list selector is
                // made transparent so the row gives no tap highlight.
                if (!c.keySet().toString().replace("[", "").replace("]", "").equals(getResources().getString(R.string.empty_list))) {

                    labels.setText(c.keySet().toString().replace("[", "").replace("]", ""));
                    labels.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_next_item), null);
                } else {
                    listvitalSigns.setSelector(android.R.color.transparent);
                }

            }catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /************
     *
     * Update the value on background ***********/
    private class VitalSignsWS extends AsyncTask<String, String, String> {
        /**
         * Set only to the exception message when building or parsing the request throws, and
         * returned as null otherwise. onPostExecute decides what to do from exceptionToBeThrown,
         * not from this value.
         */
        private String resp;
        String namespace = "https://ws.clinic.example/";
        /**
         * The request goes to the lists service under Conf.sehatyUrl. The SOAP action sent with
         * the call is the namespace followed by the method name.
         */
        String url = Conf.sehatyUrl + "lists.asmx?WSDL";
        /**
         * Created when the task object is constructed. That happens in onCreateView or onRefresh,
         * both of which run on the UI thread.
         */
        private ProgressDialog Dialog = new ProgressDialog(getActivity());
        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");
            try {
                // Builds a SOAP 1.1 request with seven namespaced parameters: the session key, the
                // MRN, fixed category and sub-category names, the fields to return, the saved
                // locale and a fixed ID.
                SoapSerializationEnvelope soapEnvelope =new  SoapSerializationEnvelope(SoapEnvelope.VER11);
                String SOAP_ACTION = "GetPatientData";
                SoapObject Request = new SoapObject(namespace, "GetPatientData");
                String sKey = shared.getString("sessionKey", "NO");
                String locallang = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");

                PropertyInfo sessionKey = new PropertyInfo();
                sessionKey.setName("SessionKey");
                sessionKey.setValue(sKey);
                sessionKey.setNamespace(namespace);
                Request.addProperty(sessionKey);

                PropertyInfo MRN = new PropertyInfo();
                MRN.setName("MRN");
                MRN.setValue(mrn);
                MRN.setNamespace(namespace);
                Request.addProperty(MRN);

                PropertyInfo category = new PropertyInfo();
                category.setName("Category");
                category.setValue("Vital Signs");
                category.setNamespace(namespace);
                Request.addProperty(category);

                PropertyInfo SubCategory = new PropertyInfo();
                SubCategory.setName("SubCategory");
                SubCategory.setValue("VitalSigns");
                SubCategory.setNamespace(namespace);
                Request.addProperty(SubCategory);

                PropertyInfo Fields = new PropertyInfo();
                Fields.setName("Fields");
                // The parser below reads each row's property 0 as the sign name and property 1 as
                // its event code.
                Fields.setValue("VitalSign,Event_CD");
                Fields.setNamespace(namespace);
                Request.addProperty(Fields);

                PropertyInfo Locale = new PropertyInfo();
                Locale.setName("Locale");
                Locale.setValue(locallang);
                Locale.setNamespace(namespace);
                Request.addProperty(Locale);

                PropertyInfo ID = new PropertyInfo();
                ID.setName("ID");
                ID.setValue("37");
                ID.setNamespace(namespace);
                Request.addProperty(ID);

                soapEnvelope.bodyOut = Request;

                // The second argument is the transport timeout in milliseconds, so 90000 allows up
                // to 90 seconds for each call.
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url, 90000);
                // With debug on, ksoap2 keeps the raw request and response text on the transport
                // object.
                androidHttpTransport.debug = true;
                try {
                    androidHttpTransport.call(namespace + SOAP_ACTION, soapEnvelope);
                    // A SOAP fault is recorded as an error, and the list is not rebuilt.
                    if (soapEnvelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) soapEnvelope.bodyIn).faultstring;
                        Log.i("5-------------",soapEnvelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        // The reply is walked as follows: first child, then Values, Table and
                        // Rows. Each row is a SoapObject whose first two properties are read. If
                        // Values, Table or Rows is missing, the walk ends in an exception that the
                        // outer catch records.
                        SoapObject result = (SoapObject) soapEnvelope.bodyIn;
                        vitalSignsList = new ArrayList<HashMap<String, String>>();
                        SoapObject result1 = (SoapObject) result.getProperty(0);
                        // If the first child prints as anyType{}, the fresh list stays empty. The
                        // adapter is then set with no rows at all, rather than with the empty_list
                        // placeholder.
                        if (!String.valueOf(result1).equals("anyType{}")) {// Check the result1 is it contains anytype or have something
                            SoapObject valuesInResultTag =  (SoapObject)result1.getPropertySafely("Values");
                            SoapObject table =   (SoapObject) valuesInResultTag.getPropertySafely("Table");
                            SoapObject columns =   (SoapObject)table.getPropertySafely("Columns");
                            SoapObject rows =   (SoapObject)table.getPropertySafely("Rows");
                            if (!String.valueOf(rows).equals("anyType{}")) {
                                // Example: a row whose first two properties print as Pulse and 123
                                // becomes the map {Pulse=123}. Two rows with the same name stay
                                // separate, because each row gets its own map.
                                for (int j = 0; j < rows.getPropertyCount(); j++) {
                                    SoapObject row = (SoapObject) rows.getProperty(j);
                                    vitalSign = new HashMap<String, String>();
                                    String name = row.getProperty(0).toString();
                                    String eventCode = row.getProperty(1).toString();
                                    vitalSign.put(name, eventCode);
                                    vitalSignsList.add(vitalSign);
                                }
                            }else{
                                // When Rows prints as anyType{}, a single placeholder map keyed by
                                // the empty_list text is added. getView and onItemClick both
                                // recognise this key.
                                vitalSign = new HashMap<String, String>();
                                vitalSign.put(getResources().getString(R.string.empty_list), "");
                                vitalSignsList.add(vitalSign);
                            }
                        }

                    }
                } catch (IOException e) {
                    // Transport and parser errors are recorded in the field only and leave resp
                    // unset. onPostExecute checks only the field.
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                }

            } catch (Exception ex) {
                // Any other failure, such as a failed cast while walking the reply, is recorded in
                // the same way.
                exceptionToBeThrown = ex;
                ex.printStackTrace();
                resp = ex.getMessage();
            }
            return resp;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request starts. Showing the dialog and the activity
            // progress bar is best effort: a failure here is only printed, and the load still goes
            // ahead.
            super.onPreExecute();
            try {
                Dialog.setMessage("Loading..");
                Dialog.setCancelable(false);
                Dialog.show();
                getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
            }catch (Exception e){
                e.printStackTrace();
            }
            exceptionToBeThrown = null;
        }

        @Override
        protected void onPostExecute(String result) {
            // All steps share one try block, so a failure in any step skips the steps after it. On
            // success the adapter is rebuilt around the list. In both outcomes the dialog, the
            // activity progress bar and the refresh spinner are then cleared.
            super.onPostExecute(result);
            try {
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                } else {
                    vitalSignsAdapter = new OneItemAdapter(vitalSignsList);
                    listvitalSigns.setAdapter(vitalSignsAdapter);
                }
                Dialog.dismiss();
                getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
                swipeLayout.setRefreshing(false);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }


}

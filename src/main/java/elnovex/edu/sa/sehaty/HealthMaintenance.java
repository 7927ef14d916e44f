/*
 * Shows a patient's health maintenance items in a pull-to-refresh list, fetched from a SOAP web
 * service. onCreateView checks for a network, then starts a HealthMaintenanceWS task with a
 * 30-second cancel timer, and wires swipe-to-refresh to start a new task. Each task reads the
 * session key, MRN and language from the SecurePreferences store and calls GetPatientData. It
 * turns every returned row into a one-entry map and stores the maps in healthMaintenanceList. Back
 * on the main thread, the task either shows the error alert or wraps that list in a
 * HealthMaintenanceAdapter, which shows each map's key and value as two lines.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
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

public class HealthMaintenance extends Fragment  implements AdapterView.OnItemClickListener {

    /**
     * Key under which newInstance stores the section number in the fragment's arguments.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Scratch map, replaced for each row; every map the task builds holds exactly one entry, from
     * item name to description.
     */
    HashMap<String,String> healthMaintenance;
    /**
     * Backing data for the adapter; each task run assigns a new list rather than clearing this
     * one, so an adapter built earlier keeps its old list.
     */
    ArrayList<HashMap<String,String>> healthMaintenanceList = new ArrayList<>();
    public ListView listMultihealthMaintenance;
    public HealthMaintenanceAdapter healthMaintenanceAdapter;
    SwipeRefreshLayout swipeLayout;
    /**
     * Opened in onCreateView and read by both the adapter and the task's background thread, so it
     * must be set before either runs.
     */
    SharedPreferences shared;
    /**
     * Holds the dialog most recently built by showAlert so that its button listener can dismiss
     * it.
     */
    AlertDialog alertDialog ;


    /**
     * The framework re-creates fragments through a public no-argument constructor; use newInstance
     * to pass a section number.
     */
    public HealthMaintenance() {
    }

    /**
     * The arguments bundle is kept by the framework across re-creation, unlike constructor
     * arguments.
     */
    public static HealthMaintenance newInstance(int sectionNumber) {
        HealthMaintenance fragment = new HealthMaintenance();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_health_maintenance, container, false);

        try{
            // Session key, MRN and display language are all read from this "login" store; each
            // read falls back to "NO" or "en" when the key is missing.
            shared = new SecurePreferences(getContext(), "", "login");
            listMultihealthMaintenance = (ListView) rootView.findViewById(R.id.listhealthMaintenance);
            // A transparent selector means tapping a row shows no highlight.
            listMultihealthMaintenance.setSelector(android.R.color.transparent);

            if(isNetworkConnected()){
                // Started with the session key, or "NO" if none is stored, and the tab label; it
                // runs apart from the data request below.
                new LogTabEntry().execute(shared.getString("sessionKey", "NO"),"Health Maintenance");

                final HealthMaintenanceWS healthMaintenanceWS = new HealthMaintenanceWS();
                // Created while the fragment is attached, because the task's ProgressDialog field
                // calls getActivity() when the task is constructed.
                healthMaintenanceWS.execute();

                // Give up on the request if it is still running after 30 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A task cancelled this way ends in onCancelled, which reports it as a
                        // failed load.
                        if(healthMaintenanceWS.getStatus() == AsyncTask.Status.RUNNING){
                            healthMaintenanceWS.cancel(true);
                        }
                    }
                }, 30000);

            }else{
                // When offline at open, no task runs and the list stays empty until a
                // pull-to-refresh succeeds.
                showAlert(getResources().getString(R.string.error_nework));
            }


            swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            swipeLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Each pull starts a new task whose onPostExecute stops the spinner;
                            // this task has no 30-second timer, so it ends only when the call
                            // returns or fails.
                            if(isNetworkConnected()){
                                new HealthMaintenanceWS().execute();
                            } else {
                                // With no network no task runs, so the spinner is stopped here,
                                // without an alert.
                                swipeLayout.setRefreshing(false);
                            }
                        }
                    });
        }catch(Exception ex){
            // A setup failure is only printed; the inflated view is still returned, possibly with
            // no refresh listener attached.
            ex.printStackTrace();
        }

        return rootView;
    }

    /**
     * Builds a new dialog on each call; its single button only dismisses it.
     */
    public void showAlert(String message) {
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getResources().getString(R.string.error_itle));
        alertDialog.setMessage(message);
        alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }


    /**
     * Counts the device as online whenever an active network exists; it does not test whether the
     * server can be reached.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null);
    }




    private class HealthMaintenanceAdapter extends ArrayAdapter<HashMap<String,String>> {

        public HealthMaintenanceAdapter(ArrayList<HashMap<String,String>> healthMaintenanceList) {
            // The simple_list_item_1 layout passed here is not what is shown, because getView
            // inflates list_item_multi itself.
            super(getActivity(), android.R.layout.simple_list_item_1, healthMaintenanceList);
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Recycled rows are reused as they are; only new rows are inflated.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_multi, null);
            }

            try{
                String sessionKey = shared.getString("sessionKey", "NO");
                String Language = shared.getString("localLang", "en");
                HashMap<String,String> object = getItem(position);
                TextView item1 = (TextView) convertView.findViewById(R.id.itemFirst);
                TextView item2 = (TextView) convertView.findViewById(R.id.itemSecond);
                // With one entry, keySet().toString() gives "[Flu shot]", and removing the
                // brackets leaves "Flu shot"; any bracket inside the text itself is removed as
                // well.
                item1.setText(object.keySet().toString().replace("[","").replace("]",""));
                // For the empty-list placeholder the value is "", so the second line is blank.
                item2.setText(object.values().toString().replace("[","").replace("]",""));

                // Arabic right-aligns both lines; any other language keeps the layout's own
                // gravity.
                if(Language.equals("ar")){
                    item1.setGravity(Gravity.RIGHT);
                    item2.setGravity(Gravity.RIGHT);
                }

            }catch(Exception ex){
                ex.printStackTrace();
            }


            return convertView;
        }

    }

    /**
     * An AsyncTask can run only once, so every load, including each refresh, creates a new
     * instance.
     */
    private class HealthMaintenanceWS extends AsyncTask<String, String, String> {

        private ProgressDialog Dialog = new ProgressDialog(getActivity());

        String namespace = "https://mobilews.hospital.example/";
        String url = Conf.sehatyUrl + "lists.asmx?WSDL";
        private String resp;
        /**
         * Set by the fault branch, by any caught exception or by onCancelled; onPostExecute shows
         * the error alert whenever it is non-null.
         */
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {

            publishProgress("Loading contents...");;
            try {

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // The request carries seven named parameters, all in the same namespace, added
                // below in the order SessionKey, MRN, Category, SubCategory, Fields, Locale, ID.
                SoapObject request = new SoapObject(namespace, "GetPatientData");


                String sessionKey = shared.getString("sessionKey", "NO");
                String Language = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");


                PropertyInfo sessionKeyProp = new PropertyInfo();
                sessionKeyProp.setName("SessionKey");
                sessionKeyProp.setValue(sessionKey);
                sessionKeyProp.setNamespace(namespace);
                request.addProperty(sessionKeyProp);

                PropertyInfo mrnProp = new PropertyInfo();
                mrnProp.setName("MRN");
                mrnProp.setValue(mrn);
                mrnProp.setNamespace(namespace);
                request.addProperty(mrnProp);

                PropertyInfo categoryProp = new PropertyInfo();
                categoryProp.setName("Category");
                categoryProp.setValue("Health Maintenance ");
                categoryProp.setNamespace(namespace);
                request.addProperty(categoryProp);


                PropertyInfo subCategoryProp = new PropertyInfo();
                subCategoryProp.setName("SubCategory");
                subCategoryProp.setValue("Health Maintenance");
                subCategoryProp.setNamespace(namespace);
                request.addProperty(subCategoryProp);

                PropertyInfo fieldsProp = new PropertyInfo();
                fieldsProp.setName("Fields");
                fieldsProp.setValue("");
                fieldsProp.setNamespace(namespace);
                request.addProperty(fieldsProp);

                PropertyInfo localeProp = new PropertyInfo();
                localeProp.setName("Locale");
                // This is the same localLang value the adapter checks to right-align text.
                localeProp.setValue(Language);
                localeProp.setNamespace(namespace);
                request.addProperty(localeProp);

                PropertyInfo idProp = new PropertyInfo();
                idProp.setName("ID");
                idProp.setValue("22");
                idProp.setNamespace(namespace);
                request.addProperty(idProp);


                envelope.bodyOut = request;

                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                // With debug on, the transport keeps dumps of the raw request and response.
                androidHttpTransport.debug = true;
                try {
                    // The SOAP action is the namespace followed by the method name.
                    androidHttpTransport.call(namespace + "GetPatientData", envelope);
                    // A SOAP fault is recorded in exceptionToBeThrown, so the error alert
                    // appears.
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault)envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        // A body that is not a fault is cast to SoapObject; any other type throws
                        // ClassCastException, which the outer catch records.
                        SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;

                        // The list is replaced in the background before it is filled, and
                        // onPostExecute builds the adapter from this field. If the result is empty
                        // ("anyType{}"), the list stays empty. If the response is a SoapFault,
                        // this line never runs and the error alert is shown instead.
                        healthMaintenanceList = new ArrayList<>();
                        SoapObject Result = (SoapObject) resultsRequestSOAP.getProperty(0);
                        // "anyType{}" is ksoap2's text form of an object with no content, so this
                        // test and the one on Rows detect an empty result.
                        if(!String.valueOf(Result).equals("anyType{}")){

                            SoapObject Values = (SoapObject) Result.getPropertySafely("Values");
                            SoapObject Table = (SoapObject) Values.getPropertySafely("Table");
                            SoapObject Columns = (SoapObject) Table.getPropertySafely("Columns");
                            SoapObject Rows = (SoapObject) Table.getPropertySafely("Rows");

                            // For example, two rows give two maps, while zero rows, printed as
                            // "anyType{}", give one placeholder map instead.
                            if(!String.valueOf(Rows).equals("anyType{}")) {
                                // Each row: item name, recommendation, date
                                for (int i = 0; i < Rows.getPropertyCount(); i++) {
                                    SoapObject row = (SoapObject) Rows.getProperty(i);
                                    // A new map per row keeps one entry per list row, since the
                                    // adapter prints all of a map's keys on one line.
                                    healthMaintenance = new HashMap<String, String>();

                                    String itemName = row.getProperty(0).toString();
                                    // A row with values A, B and C becomes key A and the value
                                    // "<recommended label> B", a line break, then "<date label>
                                    // C"; the labels come from string resources.
                                    String description = getResources().getString(R.string.healthmaintenance_recommended) + " " +  row.getProperty(1).toString() + "\n" + getResources().getString(R.string.healthmaintenance_date) + " " + row.getProperty(2).toString();


                                    healthMaintenance.put(itemName, description);
                                    healthMaintenanceList.add(healthMaintenance);

                                }
                            }else{
                                healthMaintenance = new HashMap<String, String>();
                                healthMaintenance.put(getResources().getString(R.string.empty_list),"");
                                healthMaintenanceList.add(healthMaintenance);
                            }
                        }
                    }
                } catch (IOException e) {
                    // Network and parse failures from the call are recorded here, but resp stays
                    // null.
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();

                }
            } catch (Exception e) {
                exceptionToBeThrown = e;
                e.printStackTrace();
                // Only this path sets resp; onPostExecute does not use its argument and decides by
                // exceptionToBeThrown.
                resp  = e.getMessage();
            }

            return resp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the activity's indeterminate progress indicator for the whole request;
            // onPostExecute hides it after both success and failure.
            getActivity().setProgressBarIndeterminateVisibility(true);

        }

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String result) {
            // Any exception recorded earlier is replaced, so a timed-out request always ends in
            // the generic error alert.
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            // Calling onPostExecute directly is what stops the progress indicator and the swipe
            // spinner after a timeout.
            onPostExecute(result);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Dialog.dismiss();

            try{
                if (exceptionToBeThrown != null) {
                    // The alert shows one generic message; the exception's own text is not
                    // displayed.
                    showAlert(getResources().getString(R.string.error_excption));
                } else {
                    // A new adapter is built each time, on the list the task just assigned.
                    healthMaintenanceAdapter = new HealthMaintenanceAdapter(healthMaintenanceList);
                    listMultihealthMaintenance.setAdapter(healthMaintenanceAdapter);
                }

                // These steps run after both outcomes, so the indicator and spinner stop either
                // way; a failure here, such as a detached fragment, is only printed.
                getActivity().setProgressBarIndeterminateVisibility(false);
                swipeLayout.setRefreshing(false);
            }catch(Exception ex){
                ex.printStackTrace();
            }

        }
    }
}

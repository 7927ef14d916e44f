/*
 * Shows the signed-in patient's medication requests and supply requests in two lists. onCreateView
 * opens the login preferences, binds both ListViews, logs the tab visit and starts two independent
 * AsyncTasks. Each task calls a SOAP web service with the stored session key, MRN and locale,
 * turns the returned table rows into SehatyRequest objects in its own fragment-level list, and
 * then, back on the UI thread, wraps that list in a MultiAdapter. Both tasks read the shared
 * preferences field, so it has to be set before they start. MultiAdapter tells the two kinds apart
 * by whether requestedFrom was set.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import elnovex.edu.sa.sehaty.Util.DialogHandler;
import elnovex.edu.sa.sehaty.Util.LogTabEntry;
import elnovex.edu.sa.sehaty.conf.Conf;
import elnovex.edu.sa.sehaty.objects.SehatyRequest;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class MyRequests extends Fragment {
    /**
     * Key under which newInstance stores the section number in the arguments Bundle; nothing in
     * this class reads it back.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    AlertDialog alertDialog;
    HashMap<String, String> complaint;
    SharedPreferences shared;

    /**
     * Puts the section number in the arguments Bundle rather than a field, so the value survives
     * when the framework re-creates the fragment through the no-argument constructor.
     */
    public static MyRequests newInstance(int sectionNumber) {
        MyRequests fragment = new MyRequests();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public MyRequests(){

    }

    /**
     * All setup runs inside one try block, so if any step throws, the inflated view is still
     * returned but without adapters.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_requests, container, false);

        try {
            // Must come before the tasks start, because both tasks and the adapter read
            // sessionKey, mrn and localLang from this field.
            shared = new SecurePreferences(getContext(), "", "login");

            listMedications = (ListView) rootView.findViewById(R.id.listmedications);
            listSupplies = (ListView) rootView.findViewById(R.id.listsupplies);
            dialogHandler = new DialogHandler();
            dialog = new ProgressDialog(getActivity());
            // Sends "NO" as the session key when none is stored.
            new LogTabEntry().execute(shared.getString("sessionKey", "NO"), "My Requests");
            // The two tasks are not ordered relative to each other; each shows its own progress
            // dialog and fills only its own list.
            new GetMedicationRequestsWS().execute();
            new GetSuppliesRequestsWS().execute();
        }catch (Exception a){

        }

        return rootView;
    }

    public ProgressDialog dialog;
    public ListView listMedications, listSupplies;
    DialogHandler dialogHandler;
    public MultiAdapter medicationsAdapter, suppliesAdapter;

    SehatyRequest medicationRequest, supplyRequest;

    SwipeRefreshLayout swipeLayout;

    /**
     * Both lists are replaced by fresh instances in doInBackground on each successful call, so
     * reloading does not append duplicates.
     */
    ArrayList<SehatyRequest> medicationsList = new ArrayList<SehatyRequest>();
    ArrayList<SehatyRequest> suppliesList = new ArrayList<SehatyRequest>();

    /**
     * Renders each request as a two-line row: the name on top, and below it a detail line followed
     * by the status.
     */
    private class MultiAdapter extends ArrayAdapter<SehatyRequest> {


        public MultiAdapter(ArrayList<SehatyRequest> model) {

            super(getActivity(), android.R.layout.simple_list_item_1, model);
        }

        /**
         * Reuses convertView when the ListView supplies one, inflating list_item_multi only for
         * new rows.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = getActivity().getLayoutInflater().inflate(
                        R.layout.list_item_multi, null);
            }
            try {
                SehatyRequest r = getItem(position);
                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");

                TextView tv = (TextView) row.findViewById(R.id.itemFirst);
                TextView tv1 = (TextView) row.findViewById(R.id.itemSecond);

                // Medication requests carry a "requested from" value, supply requests a request date
                if(r.getRequestedFrom()!=null) {
                    tv.setText(r.getName());
                    tv1.setText(r.getRequestedFrom() + "\n" + r.getStatus());
                }else{
                    tv.setText(r.getName());
                    tv1.setText(r.getRequestDate() + "\n" + r.getStatus());

                }

            }catch (Exception e){
                e.printStackTrace();
            }

            return (row);
        }
    }



    /**
     * Loads the patient's supply requests from the Supply service into suppliesList and shows them
     * in listSupplies.
     */
    private class GetSuppliesRequestsWS extends AsyncTask<String, String, String> {
        private String resp;
        /**
         * Created when the task is constructed, so the task must be constructed while the fragment
         * is attached to an activity.
         */
        private ProgressDialog Dialog = new ProgressDialog(getActivity());
        String namespace = "https://ws.hospital.example/";
        String url = Conf.sehatyUrl + "Supply.asmx?WSDL";
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... arg0) {

            publishProgress("Loading contents...");


            try {
                // Builds a SOAP 1.1 envelope.
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                SoapObject request = new SoapObject(namespace, "GetRequestedSupplies");


                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");


                // Three parameters are sent in this order: SessionKey, MRN and Locale, each
                // qualified with the namespace. Missing values fall back to "NO", "NO" and "en".
                PropertyInfo pi=new PropertyInfo();
                pi.setName("SessionKey");
                pi.setValue(sessionKey);
                pi.setNamespace(namespace);
                request.addProperty(pi);


                PropertyInfo mrnInfo=new PropertyInfo();
                mrnInfo.setName("MRN");
                mrnInfo.setValue(mrn);
                mrnInfo.setNamespace(namespace);
                request.addProperty(mrnInfo);

                PropertyInfo langInfo=new PropertyInfo();
                langInfo.setName("Locale");
                langInfo.setValue(localLang);
                langInfo.setNamespace(namespace);
                request.addProperty(langInfo);


                envelope.bodyOut = request;

                // Timeout of 90000 ms, which is 90 seconds.
                HttpTransportSE androidHttpTransport = new HttpTransportSE(
                        url, 90000);
                androidHttpTransport.debug = true;

                try {
                    // The SOAP action is the namespace followed by the method name.
                    androidHttpTransport.call(namespace + "GetRequestedSupplies", envelope);

                    // A fault is only logged and exceptionToBeThrown stays null. onPostExecute
                    // therefore still installs an adapter, over whatever suppliesList held before,
                    // which is the initial empty list on a first load.
                    if (envelope.bodyIn instanceof SoapFault) {

                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------",envelope.bodyIn.toString());
                    } else {
                        SoapObject result = (SoapObject) envelope.bodyIn;

                        Log.d("WS", String.valueOf(result));


                        // Reset before parsing, so a result without rows yields an empty list
                        // rather than stale entries.
                        suppliesList = new ArrayList<SehatyRequest>();

                        SoapObject result1 = (SoapObject) result
                                .getProperty(0);

                        // "anyType{}" is how an empty result is rendered
                        if(!String.valueOf(result1).equals("anyType{}")) {


                            Log.d("result", String.valueOf(result1));

                            // The response is nested as result, then Values, then Table, then
                            // Rows, and each row's fields are read by position.
                            SoapObject values = (SoapObject) result1.getPropertySafely("Values");
                            SoapObject table = (SoapObject) values.getPropertySafely("Table");


                            SoapObject columns = (SoapObject) table.getPropertySafely("Columns");
                            SoapObject rows = (SoapObject) table.getPropertySafely("Rows");

                            if(!String.valueOf(rows).equals("anyType{}")) {

                                for (int i = 0; i < rows.getPropertyCount(); i++) {
                                    supplyRequest = new SehatyRequest();
                                    SoapObject row = (SoapObject) rows.getProperty(i);

                                    // Column 0 is the name, column 1 the status and column 3 the
                                    // request date; column 2 is not read. requestedFrom stays
                                    // null, so getView shows the date. For example, a row (A, B,
                                    // C, D) displays A over "D", then a new line, then "B".
                                    supplyRequest.setName(row.getPropertyAsString(0));
                                    supplyRequest.setStatus(row.getPropertyAsString(1));
                                    supplyRequest.setRequestDate(row.getPropertyAsString(3));

                                    suppliesList.add(supplyRequest);
                                }
                            }

                        }

                    }
                } catch (IOException e) {
                    // Any exception recorded here makes onPostExecute skip setting a new adapter,
                    // so the ListView keeps its previous one.
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                }

            } catch (Exception e) {
                exceptionToBeThrown = e;
                e.printStackTrace();
                // resp is set only in this outer catch, so a normal run returns null;
                // onPostExecute does not use the value.
                resp = e.getMessage();
            }
            return (resp);
        }

        /**
         * Runs on the UI thread before doInBackground; the dialog cannot be cancelled, which
         * blocks the screen until the call ends.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            Dialog.setMessage("Loading..");
            Dialog.setCancelable(false);
            Dialog.show();
            getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
        }

        /**
         * The dialog is dismissed first so that it closes even if setting the adapter throws.
         */
        protected void onPostExecute(String result) {
            Dialog.dismiss();
            super.onPostExecute(result);

            try {
                if (exceptionToBeThrown == null) {
                    suppliesAdapter = new MultiAdapter(suppliesList);
                    listSupplies.setAdapter(suppliesAdapter);

                }
                // getActivity() can return null once the fragment is detached; the surrounding
                // catch absorbs the resulting exception.
                getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Same flow as GetSuppliesRequestsWS, but it calls GetMedicationRequests on the Medication
     * service and maps different columns into medicationsList.
     */
    private class GetMedicationRequestsWS extends AsyncTask<String, String, String> {
        private String resp;
        /**
         * Like the supplies task, it creates its dialog at construction, so it needs an attached
         * activity at that point.
         */
        private ProgressDialog Dialog = new ProgressDialog(getActivity());
        String namespace = "https://ws.hospital.example/";
        String url = Conf.sehatyUrl + "Medication.asmx?WSDL";
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... arg0) {

            publishProgress("Loading contents...");


            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                SoapObject request = new SoapObject(namespace, "GetMedicationRequests");


                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");


                PropertyInfo pi=new PropertyInfo();
                pi.setName("SessionKey");
                pi.setValue(sessionKey);
                pi.setNamespace(namespace);
                request.addProperty(pi);


                PropertyInfo mrnInfo=new PropertyInfo();
                mrnInfo.setName("MRN");
                mrnInfo.setValue(mrn);
                mrnInfo.setNamespace(namespace);
                request.addProperty(mrnInfo);

                PropertyInfo langInfo=new PropertyInfo();
                langInfo.setName("Locale");
                langInfo.setValue(localLang);
                langInfo.setNamespace(namespace);
                request.addProperty(langInfo);


                envelope.bodyOut = request;

                HttpTransportSE androidHttpTransport = new HttpTransportSE(
                        url, 90000);
                androidHttpTransport.debug = true;

                try {
                    androidHttpTransport.call(namespace + "GetMedicationRequests", envelope);

                    if (envelope.bodyIn instanceof SoapFault) {

                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------",envelope.bodyIn.toString());
                    } else {
                        SoapObject result = (SoapObject) envelope.bodyIn;

                        Log.d("WS", String.valueOf(result));


                        // Reset before parsing, so an empty result clears earlier entries.
                        medicationsList = new ArrayList<SehatyRequest>();

                        SoapObject result1 = (SoapObject) result
                                .getProperty(0);

                        // "anyType{}" is how an empty result is rendered
                        if(!String.valueOf(result1).equals("anyType{}")) {


                            Log.d("result", String.valueOf(result1));

                            // Same nesting as the supplies response: Values, then Table, then
                            // Rows.
                            SoapObject values = (SoapObject) result1.getPropertySafely("Values");
                            SoapObject table = (SoapObject) values.getPropertySafely("Table");


                            SoapObject columns = (SoapObject) table.getPropertySafely("Columns");
                            SoapObject rows = (SoapObject) table.getPropertySafely("Rows");

                            if(!String.valueOf(rows).equals("anyType{}")) {

                                for (int i = 0; i < rows.getPropertyCount(); i++) {
                                    medicationRequest = new SehatyRequest();
                                    SoapObject row = (SoapObject) rows.getProperty(i);

                                    // Column 1 is the name, column 2 is requested-from and column
                                    // 4 is the status; columns 0 and 3 are skipped. A non-null
                                    // requested-from selects the first branch in getView, so a row
                                    // (P, Q, R, S, T) displays Q over "R", then a new line, then
                                    // "T".
                                    medicationRequest.setName(row.getPropertyAsString(1));
                                    medicationRequest.setRequestedFrom(row.getPropertyAsString(2));
                                    medicationRequest.setStatus(row.getPropertyAsString(4));

                                    medicationsList.add(medicationRequest);
                                }
                            }

                        }

                    }
                } catch (IOException e) {
                    // Any exception here leaves medicationsList unbound, because onPostExecute
                    // then skips the adapter.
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
            return (resp);
        }

        /**
         * Starts the blocking progress dialog and the activity's indeterminate progress indicator
         * before the background call.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            Dialog.setMessage("Loading..");
            Dialog.setCancelable(false);
            Dialog.show();
            getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
        }

        protected void onPostExecute(String result) {
            Dialog.dismiss();
            super.onPostExecute(result);

            try {
                // Binds the adapter only when no exception was recorded; a SOAP fault still passes
                // this check.
                if (exceptionToBeThrown == null) {
                    medicationsAdapter = new MultiAdapter(medicationsList);
                    listMedications.setAdapter(medicationsAdapter);

                }
                // Clears the indicator on both success and failure, but each task clears it
                // independently, so it can turn off while the other task is still loading.
                getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}

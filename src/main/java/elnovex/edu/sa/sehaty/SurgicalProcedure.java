/*
 * Shows the signed-in patient's surgical procedures as a list and opens a details screen for a
 * tapped entry. onCreateView reads the session key, MRN and language from the login
 * SecurePreferences, starts a SurgicalWS task and arms a 30-second timer that cancels it. A
 * swipe-down starts another task. SurgicalWS builds a GetPatientData SOAP request on a worker
 * thread, turns each returned row into a SurgicalProceduresVO in surgicalList, and records any
 * failure in exceptionToBeThrown. On the UI thread, onPostExecute then either shows an error alert
 * or wraps surgicalList in a MultiAdapter for the list.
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
import android.os.Handler;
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

import elnovex.edu.sa.sehaty.Util.DialogHandler;
import elnovex.edu.sa.sehaty.Util.LogTabEntry;
import elnovex.edu.sa.sehaty.conf.Conf;
import elnovex.edu.sa.sehaty.objects.SurgicalProceduresVO;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class SurgicalProcedure extends Fragment implements AdapterView.OnItemClickListener {


    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Opened in onCreateView. MultiAdapter and SurgicalWS both read it, so neither may run before
     * the view has been created.
     */
    SharedPreferences shared;
    /**
     * Replaced with a fresh adapter after each successful load; onItemClick reads rows back
     * through it.
     */
    public MultiAdapter surgicalAdapter;
    /**
     * Scratch slot that the parsing loop in SurgicalWS refills for each row before adding it to
     * surgicalList.
     */
    SurgicalProceduresVO surgical;
    public  ListView listsurgical;

    public TextView futureTests;
    /**
     * Swapped for a new list inside doInBackground on any non-fault reply, then handed to the
     * adapter in onPostExecute. It stays empty when the reply's first property prints as
     * anyType{}.
     */
    ArrayList<SurgicalProceduresVO> surgicalList = new ArrayList<SurgicalProceduresVO>();
    /**
     * Stores the section number in the argument bundle, which the framework keeps when it
     * recreates the fragment.
     */
    public static SurgicalProcedure newInstance(int sectionNumber) {
        SurgicalProcedure fragment = new SurgicalProcedure();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
    public SurgicalProcedure() {
    }
    SwipeRefreshLayout swipeLayout;
    AlertDialog alertDialog ;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_surgical_procedure, container, false);
        try {
            // All setup is inside one try. An exception is printed and the inflated view is still
            // returned, with whatever listeners were set before the failure.
            shared =new SecurePreferences(getContext(), "", "login");
            dialogHandler =new DialogHandler();
            listsurgical = (ListView) rootView.findViewById(R.id.listsurgicalProcedures);
            listsurgical.setOnItemClickListener(this);
            if (isNetworkConnected()) {
                // Started with the session key (NO when absent) and this tab's label; its result
                // is not awaited before the list request starts.
                new LogTabEntry().execute(shared.getString("sessionKey","NO"), "Surgical Procedure");
                final  SurgicalWS surgicalWS = new SurgicalWS();
                surgicalWS.execute();
                Handler handler = new Handler();
                // cancel the request if it is still running after 30 seconds
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Only a task that is still running is cancelled, and that cancellation
                        // ends in onCancelled as a failure. A task that already finished is left
                        // alone.
                        if (surgicalWS.getStatus() == AsyncTask.Status.RUNNING) {
                            surgicalWS.cancel(true);

                        }
                    }
                }, 30000);

            } else {
                // Without a network no request is made and the list stays empty. The swipe
                // listener below is still installed, so the user can retry.
                showAlert(getResources().getString(R.string.error_nework));
            }

            swipeLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);
            // Each pull starts a new SurgicalWS. Without a network the pull only stops the spinner.
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    if(isNetworkConnected()){
                        final SurgicalWS sw = new SurgicalWS();
                        sw.execute();
                    } else {
                        swipeLayout.setRefreshing(false);
                    }

                }});


        }catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

        // position indexes surgicalAdapter, so a click can only arrive after onPostExecute has set
        // the adapter.
        SurgicalProceduresVO surgical = surgicalAdapter.getItem(position);
        // Rows with a case id open the details screen. The empty-list placeholder built in
        // doInBackground never has setSurgCaseId called on it.
        if(surgical.getSurgCaseId()!=null) {
            Intent i = new Intent(getActivity(), SurgicalProcedureDetails.class);
            i.putExtra("SurgCaseId", surgical.getSurgCaseId());
            startActivity(i);
        }


    }

    /**
     * Draws each SurgicalProceduresVO in the list_item_multi layout with two text lines per row,
     * rather than the simple_list_item_1 layout passed to super.
     */
    private class MultiAdapter extends ArrayAdapter<SurgicalProceduresVO>{

        public MultiAdapter(ArrayList<SurgicalProceduresVO> list) {

            super(getActivity(), android.R.layout.simple_list_item_1, list);

        }


        @Override

        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                convertView = getActivity().getLayoutInflater().inflate(

                        R.layout.list_item_multi, null);

            }

            try {
                SurgicalProceduresVO surgical = getItem(position);
                String sessionKey = shared.getString("sessionKey", "NO");
                String local = shared.getString("localLang", "en");
                TextView itemFirst = (TextView) convertView.findViewById(R.id.itemFirst);
                TextView itemSecond = (TextView) convertView.findViewById(R.id.itemSecond);
                // A non-null empty message marks the single placeholder that doInBackground adds
                // when the table has no rows; the row-parsing loop never sets it.
                if (surgical.getEmptyMsg() == null) {
                    itemFirst.setText(surgical.getProcedureName());
                    itemSecond.setText(surgical.getGregorianDate());
                    itemSecond.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.ic_action_next_item),null);
                }
                else {
                    // A transparent selector keeps the placeholder row from highlighting when it
                    // is touched.
                    listsurgical.setSelector(android.R.color.transparent);
                    itemFirst.setText(surgical.getEmptyMsg());
                }

            }catch (Exception e){e.printStackTrace();}


            return convertView;

        }

    }
    /**
     * Shared by every SurgicalWS run: cleared in onPreExecute, set in doInBackground or
     * onCancelled, and read in onPostExecute to choose between the alert and the list.
     */
    public Exception exceptionToBeThrown;
    DialogHandler dialogHandler;
    private  class SurgicalWS extends AsyncTask<String, String, String>
    {
        private String resp;

        String namespace ="https://mobilews.hospital.example/";
        String url = Conf.sehatyUrl+"lists.asmx?WSDL";
        /**
         * Built with getActivity() at the moment the task object is constructed, not when it
         * executes.
         */
        private ProgressDialog Dialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Dialog.setMessage("Loading..");
            // Not cancelable, so the dialog stays up until onPostExecute, directly or through
            // onCancelled, dismisses it.
            Dialog.setCancelable(false);
            Dialog.show();
            getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
            exceptionToBeThrown = null;
        }

        @Override
        protected String doInBackground(String... arg0) {
            publishProgress("Loading contents...");
            try {
                SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
                SoapObject soapReq = new SoapObject(namespace, "GetPatientData");
                // Missing preferences fall back to NO for the session key and MRN and to en for
                // the locale, and those defaults are sent as they are.
                String sessionKey = shared.getString("sessionKey","NO");
                String localLang= shared.getString("localLang","en");
                String mrn= shared.getString("mrn","NO");

                PropertyInfo PI = new PropertyInfo();
                PI.setName("SessionKey");
                PI.setValue(sessionKey);
                PI.setNamespace(namespace);
                soapReq.addProperty(PI);

                PropertyInfo PI_2 = new PropertyInfo();
                PI_2.setName("MRN");
                PI_2.setValue(mrn);
                PI_2.setNamespace(namespace);
                soapReq.addProperty(PI_2);

                PropertyInfo PI_3 = new PropertyInfo();
                PI_3.setName("Category");
                PI_3.setValue("Surgical Procedure");
                PI_3.setNamespace(namespace);
                soapReq.addProperty(PI_3);

                PropertyInfo PI_4 = new PropertyInfo();
                PI_4.setName("SubCategory");
                PI_4.setValue("Surgical Procedure");
                PI_4.setNamespace(namespace);
                soapReq.addProperty(PI_4);

                PropertyInfo PI_5 = new PropertyInfo();
                PI_5.setName("Fields");
                PI_5.setValue("");
                PI_5.setNamespace(namespace);
                soapReq.addProperty(PI_5);

                PropertyInfo PI_7 = new PropertyInfo();
                PI_7.setName("Locale");
                PI_7.setValue(localLang);
                PI_7.setNamespace(namespace);
                soapReq.addProperty(PI_7);

                PropertyInfo PI_8 = new PropertyInfo();
                PI_8.setName("ID");
                PI_8.setValue("40");
                PI_8.setNamespace(namespace);
                soapReq.addProperty(PI_8);
                
                // Parameters go out in the order they were added (SessionKey, MRN, Category,
                // SubCategory, Fields, Locale, ID), all in the service namespace.
                env.bodyOut = soapReq;
                HttpTransportSE ht = new HttpTransportSE(url);
                ht.debug=true;
                try {
                    ht.call(namespace+"GetPatientData", env);
                    // ht.call does not throw a SOAP fault; the fault arrives as bodyIn. It is
                    // turned into an exception carrying the fault string, so onPostExecute treats
                    // it as a failure.
                    if(env.bodyIn instanceof SoapFault){

                        String str=((SoapFault)env.bodyIn).faultstring;
                        Log.i("5-------------", env.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);

                    }else{
                        SoapObject response = (SoapObject)env.bodyIn;
                        surgicalList = new ArrayList<SurgicalProceduresVO>();
                        SoapObject result =(SoapObject)response.getProperty(0);
                        // An empty element prints as anyType{}. In that case surgicalList stays
                        // the empty list just created, and the screen shows no rows.
                        if(!String.valueOf(result).equals("anyType{}")){
                            SoapObject Values =  (SoapObject)result.getPropertySafely("Values");
                            SoapObject Table = (SoapObject)Values.getPropertySafely("Table");
                            SoapObject columns = (SoapObject)Table.getPropertySafely("Columns");
                            SoapObject rows = (SoapObject)Table.getPropertySafely("Rows");
                            if(!String.valueOf(rows).equals("anyType{}")) {


                                // Each row is read by position: index 1 is the case id, 2 the
                                // procedure name and 3 the date. A row with properties (x, 17,
                                // Appendix, d) becomes a VO with case id 17, name Appendix and
                                // date d.
                                for (int j = 0; j < rows.getPropertyCount(); j++) {
                                    SoapObject row = (SoapObject) rows.getProperty(j);

                                    surgical= new SurgicalProceduresVO();

                                    surgical.setProcedureName(row.getPropertyAsString(2).toString());
                                    surgical.setGregorianDate(row.getPropertyAsString(3).toString());
                                    surgical.setSurgCaseId(row.getPropertyAsString(1).toString());

                                    surgicalList.add(surgical);
                                }
                            }else {      surgical= new SurgicalProceduresVO();

                                surgical.setEmptyMsg("");

                                surgicalList.add(surgical);}

                        }



                    }
                }catch (IOException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                }

            }catch (Exception e) {
                exceptionToBeThrown = e;
                e.printStackTrace();
                resp  =e.getMessage();
            }
            // resp is assigned only in the outer catch, so a successful run returns null;
            // onPostExecute does not use the value.
            return resp;
        }

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String result) {
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            // Calling onPostExecute directly reuses its cleanup, so the progress dialog and swipe
            // spinner are cleared and the error alert is shown.
            onPostExecute(result);
        }

        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            try {

                // Any recorded failure shows the generic error text; the fault string or exception
                // message itself is not displayed.
                if(exceptionToBeThrown != null){
                    showAlert(getResources().getString(R.string.error_excption));
                }else{


                    surgicalAdapter=new MultiAdapter(surgicalList);
                    listsurgical.setAdapter(surgicalAdapter);

                }
                // Cleanup runs after both branches, and the catch repeats the dialog and spinner
                // steps, so an exception while binding still stops the spinner and dismisses the
                // loading dialog.
                dialogHandler.dismissDialog(Dialog);
                getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
                swipeLayout.setRefreshing(false);

            }catch (Exception e) {
                swipeLayout.setRefreshing(false);
                dialogHandler.dismissDialog(Dialog);
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call builds a new dialog and stores it in alertDialog. The OK handler dismisses
     * whichever dialog that field holds at the time of the click.
     */
    public void showAlert(String message) {
        alertDialog = new AlertDialog.Builder(getActivity()).create();

        // Setting Dialog Title
        alertDialog.setTitle(getResources().getString(R.string.error_itle));

        // Setting Dialog Message
        alertDialog.setMessage(message);


        // Setting OK Button
        alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }
    /**
     * Returns true whenever ConnectivityManager reports an active network, without asking whether
     * that network is connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }
}

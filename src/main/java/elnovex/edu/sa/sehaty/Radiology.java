/*
 * Loads the patient's radiology reports from the lists web service and shows them in a tappable
 * list inside a fragment. onCreateView checks connectivity, logs the tab visit and starts
 * RadiologyRepertsWS under a 30-second cancel timer; a swipe-down starts another load. The task
 * reads the session key, MRN and locale from secure preferences and turns each reply row into a
 * RadiologyReportVO in reportsList. Its onPostExecute then either binds that list through
 * ReportsAdapter or shows an error alert. Tapping a report that has an event ID opens
 * OneTextActivity for that event.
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
import java.util.HashMap;

import elnovex.edu.sa.sehaty.Util.LogTabEntry;
import elnovex.edu.sa.sehaty.conf.Conf;
import elnovex.edu.sa.sehaty.objects.RadiologyReportVO;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * reportsList and radiologyReportVO are written by the background task and read on the UI thread
 * once onPostExecute binds them; the adapter is rebuilt after each successful load.
 */
public class Radiology extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Starts empty; each successful reply replaces the list object instead of clearing it, so an
     * adapter bound earlier keeps its old rows until a new adapter is set.
     */
    ArrayList<RadiologyReportVO> reportsList = new ArrayList<>();
    public ListView listMultiReports;
    /**
     * Null until the first successful load; onItemClick reads it, and that can only fire once the
     * list has an adapter with rows.
     */
    public ReportsAdapter reportsAdapter;
    RadiologyReportVO radiologyReportVO;
    HashMap<String, String> report;

    SwipeRefreshLayout swipeLayout;


    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    SharedPreferences shared;
    AlertDialog alertDialog;
    String date;

    public Radiology() {
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static Radiology newInstance(int sectionNumber) {
        // Stores the section number in the fragment arguments, which the framework keeps when it
        // re-creates the fragment through the empty constructor.
        Radiology fragment = new Radiology();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_radiology, container, false);
        try {
            // Must be set before the task starts, since both doInBackground and ReportsAdapter
            // read it.
            shared = new SecurePreferences(getContext(), "", "login");
            listMultiReports = (ListView) rootView.findViewById(R.id.listMultiReports);
            listMultiReports.setOnItemClickListener(this);
            if (isNetworkConnected()) {
                LogTabEntry logTabEntry = new LogTabEntry();
                // The visit is logged only when online and only with the first load; swipe
                // refreshes do not log again.
                logTabEntry.execute(shared.getString("sessionKey", "NO"), "Radiology");
                final RadiologyRepertsWS radiologyRepertsWS = new RadiologyRepertsWS();
                radiologyRepertsWS.execute();
                // Watchdog: if the load is still running after 30000 ms (30 s), it is cancelled. A
                // cancelled AsyncTask runs onCancelled, which ends the load as a failed one: the
                // error is shown and the list is not replaced.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only a task that is still running is cancelled; one that has finished
                        // has already bound its results or shown its error.
                        if (radiologyRepertsWS.getStatus() == AsyncTask.Status.RUNNING) {
                            radiologyRepertsWS.cancel(true);
                        }
                    }
                }, 30000);

            } else {

                // When offline, no task and no timer are started, and the list stays empty until a
                // later refresh succeeds.
                showAlert(getResources().getString(R.string.error_nework));// display network error message

            }

            // Assigned after the first task starts, but that task's onPostExecute runs later on
            // the UI thread, after onCreateView returns, so swipeLayout is set by the time it is
            // used.
            swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            // A refresh starts a fresh task without the 30 s watchdog. When offline it only stops
            // the spinner.
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // When swipe action is being performed

                    if (isNetworkConnected()) {
                        RadiologyRepertsWS radiologyRepertsWS = new RadiologyRepertsWS();
                        radiologyRepertsWS.execute();


                    } else {
                        swipeLayout.setRefreshing(false);
                    }
                }
            });
        }catch (Exception e){
            // Any setup failure is logged and the inflated view is still returned, possibly
            // without a loaded list.
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The placeholder row from an empty reply never has its event ID set by the task, so
        // tapping it opens nothing as long as the ID stays null.
        RadiologyReportVO selectedReport = reportsAdapter.getItem(position);
        if (selectedReport.getEventID() != null) {
            date = selectedReport.getDate();

            // The viewer receives the event ID together with the fixed type "Rad" and document
            // type "12".
            Intent intent = new Intent(getActivity(), OneTextActivity.class);

            intent.putExtra("eventID", selectedReport.getEventID());
            intent.putExtra("eventType", "Rad");
            intent.putExtra("documentType", "12");

            startActivity(intent);

        }
    }



    /**
     * Dismissing this alert leaves the fragment in place; nothing is finished, so the user can
     * still swipe to retry.
     */
    public void showAlert(String message) {
        alertDialog = new AlertDialog.Builder(getActivity()).create();

        // Setting Dialog Title
        alertDialog.setTitle(getResources().getString(R.string.error_itle));

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // Alert dialog button
        alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        // Showing Alert Message
        alertDialog.show();

    }


    /**
     * Treats any active network as connected; a null from getActiveNetworkInfo means there is
     * none.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm.getActiveNetworkInfo() == null) {
            // There are no active networks.
            return false;
        } else
            return true;
    }

    private class ReportsAdapter extends ArrayAdapter<RadiologyReportVO> {
        public ReportsAdapter(ArrayList<RadiologyReportVO> reportsList) {
            // Rows are drawn from list_item_multi inflated in getView, so the layout passed to
            // super is not what the user sees.
            super(getActivity(), android.R.layout.simple_list_item_1, reportsList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_multi, null);
            try {
                RadiologyReportVO reportVO = getItem(position);
                shared.getString("sessionKey", "NO");
                shared.getString("localLang", "en");
                TextView itemFirst = (TextView) convertView.findViewById(R.id.itemFirst);
                TextView itemSecond = (TextView) convertView.findViewById(R.id.itemSecond);
                // A null emptyMsg marks a real report: the type goes on the first line and the
                // date with a next-arrow icon on the second. A non-null emptyMsg, even "", marks
                // the placeholder from an empty reply, and the list selector is made transparent
                // so it is not highlighted on touch.
                if (reportVO.getEmptyMsg() == null) {
                    itemFirst.setText(reportVO.getType());
                    itemSecond.setText(reportVO.getDate());
                    itemSecond.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_next_item), null);

                } else {
                    listMultiReports.setSelector(android.R.color.transparent);
                    itemFirst.setText(reportVO.getEmptyMsg());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    private class RadiologyRepertsWS extends AsyncTask<String, String, String> {
        private String resp;
        private Exception exceptionToBeThrown;

        String namespace = "https://mobilews.hospital.example/";
        /**
         * Targets the lists service under the base URL held in Conf.
         */
        String url = Conf.sehatyUrl + "lists.asmx?WSDL";
        /**
         * Created per task instance, so the first load and every refresh each get their own
         * progress dialog.
         */
        private ProgressDialog Dialog = new ProgressDialog(getActivity());


        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");
            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "GetPatientData");


                // Read each time a request is built; "NO" is sent for a key that is missing.
                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String patientMRN = shared.getString("mrn", "NO");
                PropertyInfo sessionKeyPI = new PropertyInfo();
                sessionKeyPI.setName("SessionKey");
                sessionKeyPI.setValue(sessionKey);
                sessionKeyPI.setNamespace(namespace);
                request.addProperty(sessionKeyPI);

                PropertyInfo patientMRNPI = new PropertyInfo();
                patientMRNPI.setName("MRN");
                patientMRNPI.setValue(patientMRN);
                patientMRNPI.setNamespace(namespace);
                request.addProperty(patientMRNPI);

                // Category and SubCategory select the radiology report list; Fields is sent empty
                // and ID as the fixed "34".
                PropertyInfo categoryPI = new PropertyInfo();
                categoryPI.setName("Category");
                categoryPI.setValue("Radiology");
                categoryPI.setNamespace(namespace);
                request.addProperty(categoryPI);

                PropertyInfo subCategoryPI = new PropertyInfo();
                subCategoryPI.setName("SubCategory");
                subCategoryPI.setValue("Radiology Reports");
                subCategoryPI.setNamespace(namespace);
                request.addProperty(subCategoryPI);

                PropertyInfo fieldPI = new PropertyInfo();
                fieldPI.setName("Fields");
                fieldPI.setValue("");
                fieldPI.setNamespace(namespace);
                request.addProperty(fieldPI);

                PropertyInfo localLangPI = new PropertyInfo();
                localLangPI.setName("Locale");
                localLangPI.setValue(localLang);
                localLangPI.setNamespace(namespace);
                request.addProperty(localLangPI);

                PropertyInfo idPI = new PropertyInfo();
                idPI.setName("ID");
                idPI.setValue("34");
                idPI.setNamespace(namespace);
                request.addProperty(idPI);

                envelope.bodyOut = request;
                HttpTransportSE httpTransportSE = new HttpTransportSE(url);
                httpTransportSE.debug = true;


                try {
                    // The SOAP action is the namespace plus the operation name, matching the
                    // request element built above.
                    httpTransportSE.call(namespace + "GetPatientData", envelope);
                    if (envelope.bodyIn instanceof org.ksoap2.SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        SoapObject response = ((SoapObject) envelope.bodyIn);
                        // Replaced on each successful reply, so a refresh never appends to old
                        // results. On a SOAP fault the previous list is kept and the error shown.
                        reportsList = new ArrayList<>();
                        SoapObject root = (SoapObject) response.getProperty(0);
                        // An "anyType{}" root leaves reportsList empty, so a successful bind shows
                        // neither rows nor a placeholder.
                        if (String.valueOf(root).equals("anyType{}")) {

                        } else {
                            SoapObject values = (SoapObject) root.getPropertySafely("Values");
                            SoapObject table = (SoapObject) values.getPropertySafely("Table");
                            SoapObject columns = (SoapObject) table.getPropertySafely("Columns");
                            SoapObject rows = (SoapObject) table.getPropertySafely("Rows");
                            // No rows yields a single placeholder VO with emptyMsg set to "",
                            // which ReportsAdapter draws as an empty line.
                            if (String.valueOf(rows).equals("anyType{}")) {
                                radiologyReportVO = new RadiologyReportVO();
                                radiologyReportVO.setEmptyMsg("");
                                reportsList.add(radiologyReportVO);
                            } else {

                                // Each row maps by position: property 1 becomes the type, 2 the
                                // date and 3 the event ID, and property 0 is not read. A row with
                                // fewer than four properties throws, and the whole load ends in
                                // the error branch.
                                for (int i = 0; i < rows.getPropertyCount(); i++) {
                                    SoapObject row = (SoapObject) rows.getProperty(i);
                                    radiologyReportVO = new RadiologyReportVO();

                                    radiologyReportVO.setType(row.getPropertyAsString(1).toString());
                                    radiologyReportVO.setDate(row.getPropertyAsString(2).toString());
                                    radiologyReportVO.setEventID(row.getPropertyAsString(3).toString());

                                    reportsList.add(radiologyReportVO);


                                }

                            }

                        }
                    }

                } catch (IOException e) {
                    // Stored instead of rethrown so onPostExecute can show the error on the UI
                    // thread.
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                }


            } catch (Exception e) {
                // Catches cast failures, such as a reply body that is not a SoapObject, and any
                // other error from building or parsing.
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
                // setting prgress bar
                Dialog.setMessage("Loading..");
                // Not cancelable, so Back cannot dismiss it while the request runs; only
                // onPostExecute closes it.
                Dialog.setCancelable(false);
                Dialog.show();
                // Also turns on the activity's indeterminate progress indicator, which
                // onPostExecute turns off again.
                getActivity().setProgressBarIndeterminateVisibility(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String result) {
            // Marks the run as failed so that onPostExecute takes the error branch; the exception
            // is only used as a flag and is never thrown.
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            onPostExecute(result);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The error branch keeps whatever adapter was bound before, while success binds a
                // new adapter over the list that doInBackground built.
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                } else {

                    reportsAdapter = new ReportsAdapter(reportsList);
                    listMultiReports.setAdapter(reportsAdapter);

                }
                // The progress indicator, the swipe spinner and the dialog are reset on both
                // branches; if any of these calls throws, the catch still dismisses the dialog.
                getActivity().setProgressBarIndeterminateVisibility(false);
                swipeLayout.setRefreshing(false);
                Dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                Dialog.dismiss();
            }

        }

    }

}

/*
 * Shows a patient's outpatient, inpatient and emergency hospital visits in three lists. Three SOAP
 * GetPatientData calls to lists.asmx load them in a fixed chain: OutpatientVisitsWS's
 * onPostExecute starts InpatientVisitsWS, whose onPostExecute starts EmergencyVisitsWS. That last
 * step closes the progress dialog, shows any error alert and marks loading complete. The tasks
 * share the fragment's three visit lists, its exceptionToBeThrown field and the SecurePreferences
 * store that supplies the session key, MRN and locale. Tapping a row opens HospitalVisitsDetails
 * for that encounter. Once loading is complete, the options menu has one entry for each list that
 * holds real rows, and each entry runs a GenerateDG request on Document.asmx that ends in a
 * browser prompt for the returned document.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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

import elnovex.edu.sa.sehaty.Util.DialogHandler;
import elnovex.edu.sa.sehaty.Util.LogTabEntry;
import elnovex.edu.sa.sehaty.conf.Conf;
import elnovex.edu.sa.sehaty.objects.HospitalVisitsVO;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class HospitalVisits extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    public ListView listMultioutpatientVisits;
    public ListView listMultiinpatientVisits;
    public ListView listMultiemergencyVisits;
    public TextView outpatientVisit;
    public TextView inpatientVisit;
    public TextView emergencyVisit;
    /**
     * Error slot shared by the three list tasks, which write this outer field because none of them
     * declares its own. OutpatientVisitsWS.onPreExecute is the only place that clears it, and
     * EmergencyVisitsWS.onPostExecute is the only place that reads it, so a failure in any step of
     * the chain surfaces as one alert at the end.
     */
    public Exception exceptionToBeThrown;
    public ProgressDialog dialog;
    public MultiAdapter outpatientVisitsAdapter;
    public MultiAdapter inpatientVisitsAdapter;
    public MultiAdapter emergencyVisitsAdapter;
    /**
     * Each list task replaces its list with a new ArrayList only when a non-fault response
     * arrives. After a fault or an exception, the previous contents stay and are shown again. On a
     * first load that fails, the list stays empty.
     */
    ArrayList<HospitalVisitsVO> outpatientVisitsList=new ArrayList<HospitalVisitsVO>();
    ArrayList<HospitalVisitsVO> inpatientVisitsList=new ArrayList<HospitalVisitsVO>();
    ArrayList<HospitalVisitsVO> emergencyVisitsList=new ArrayList<HospitalVisitsVO>();
    ArrayList<HashMap<String, String>> actionsList=new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> tempactionsList;
    HashMap<String, String> action;
    /**
     * Scratch references that the matching task reassigns for each parsed row before adding it to
     * its list.
     */
    HospitalVisitsVO outpatient;
    HospitalVisitsVO inpatient;
    HospitalVisitsVO emergency;
    AlertDialog alertDialog;
    AlertDialog browserDialog;
    DialogHandler dialogHandler;
    /**
     * Gates the options menu between a disabled waiting entry and the per-list document entries.
     * Only EmergencyVisitsWS.onPostExecute assigns it, setting it to true, so after the first full
     * chain it stays true through later swipe refreshes.
     */
    boolean isCompleted=false;
    SharedPreferences shared;
    SwipeRefreshLayout swipeLayout;

    /**
     * Stores the section number in the fragment arguments. Nothing in this class reads it back.
     */
    public static HospitalVisits newInstance(int sectionNumber) {
        HospitalVisits fragment = new HospitalVisits();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hospital_visits, container, false);
        // Opened before any task starts, because every request and the adapter read "sessionKey",
        // "mrn" and "localLang" from this store.
        shared = new SecurePreferences(getContext(),"","login");

        try {
            setHasOptionsMenu(true);
            // The single progress dialog for the whole chain. The outpatient task shows it and the
            // emergency task dismisses it.
            dialog = new ProgressDialog(getActivity());
            dialogHandler = new DialogHandler();
            // Without a network, no task is started, so the lists get no adapters, isCompleted
            // stays false and the menu keeps only its disabled waiting entry.
            if (isNetworkConnected()) {

                // Starts a LogTabEntry task with the stored session key, or "NO" when none is
                // stored, and the tab label "Visits".
                new LogTabEntry().execute(shared.getString("sessionKey", "NO"), "Visits");

                // Starts the first step of the chain. The inpatient and emergency requests follow
                // from the onPostExecute callbacks, so only this one is started here.
                final OutpatientVisitsWS outpatientVisitsWS = new OutpatientVisitsWS();
                outpatientVisitsWS.execute();
                // set timeout for asynctask
                Handler handler_outVisits = new Handler();
                // Same 30000 ms (30 s) cancel guard as the other steps. A cancelled request ends
                // as a failed one, and the chain goes on.
                handler_outVisits.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (outpatientVisitsWS.getStatus() == AsyncTask.Status.RUNNING) {
                            outpatientVisitsWS.cancel(true);
                        }
                    }
                }, 30000);
            } else {
                showAlert(getResources().getString(R.string.error_nework));
            }
            swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            // A pull-to-refresh reruns the whole chain from the outpatient step. No 30-second
            // cancel timer is posted for it. Only EmergencyVisitsWS.onPostExecute stops the
            // refresh spinner, unless there is no network, in which case it is stopped at once.
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (isNetworkConnected()) {
                        new OutpatientVisitsWS().execute();
                    } else {
                        swipeLayout.setRefreshing(false);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Assigning these after the tasks start still works, because onPostExecute runs on the
        // main thread only after this method has returned.
        listMultioutpatientVisits = (ListView) rootView.findViewById(R.id.listoutVisits);
        listMultiinpatientVisits = (ListView) rootView.findViewById(R.id.listInpatientVisits);
        listMultiemergencyVisits = (ListView) rootView.findViewById(R.id.listemergencyVisits);

        listMultioutpatientVisits.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
                // The adapter exists whenever a row can be tapped, because the list shows rows
                // only after the outpatient task has attached it.
                HospitalVisitsVO visit = outpatientVisitsAdapter.getItem(pos);
                // Rows open only when an encounter id is present. The tasks set it from column 4
                // for data rows and do not set it at all on the empty-table placeholder row.
                if (visit.getEncounterId() != null) {

                    // Passes the encounter id under "appointmentId", along with the location, the
                    // visit-type strings and document type "18" for outpatient rows.
                    Intent appointmentDetails = new Intent(getActivity(), HospitalVisitsDetails.class);
                    appointmentDetails.putExtra("appointmentId", visit.getEncounterId());
                    appointmentDetails.putExtra("location", visit.getLocation());
                    appointmentDetails.putExtra("visitType", "Outpatient");
                    appointmentDetails.putExtra("visitTypeAction", "Outpatient");
                    appointmentDetails.putExtra("documentType", "18");
                    startActivity(appointmentDetails);
                    Log.i("outpatientVisits", "outpatientVisits clicked");
                }
            }
        });
        listMultiinpatientVisits.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
                // Same flow as the outpatient list, but with "Inpatient" type strings and document
                // type "17".
                HospitalVisitsVO visit = inpatientVisitsAdapter.getItem(pos);
                if (visit.getEncounterId() != null) {

                    Intent appointmentDetails = new Intent(getActivity(), HospitalVisitsDetails.class);
                    appointmentDetails.putExtra("appointmentId", visit.getEncounterId());
                    appointmentDetails.putExtra("location", visit.getLocation());
                    appointmentDetails.putExtra("visitType", "Inpatient");
                    appointmentDetails.putExtra("visitTypeAction", "Inpatient");
                    appointmentDetails.putExtra("documentType", "17");
                    startActivity(appointmentDetails);
                    Log.i("outpatientVisits", "inpatientVisits clicked");
                }
            }
        });
        listMultiemergencyVisits.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
                // Emergency rows pass an empty visitType, "EMS" as visitTypeAction and document
                // type "16".
                HospitalVisitsVO visit = emergencyVisitsAdapter.getItem(pos);
                if (visit.getEncounterId() != null) {

                    Intent appointmentDetails = new Intent(getActivity(), HospitalVisitsDetails.class);
                    appointmentDetails.putExtra("appointmentId", visit.getEncounterId());
                    appointmentDetails.putExtra("location", visit.getLocation());
                    appointmentDetails.putExtra("visitType", "");
                    appointmentDetails.putExtra("visitTypeAction", "EMS");
                    appointmentDetails.putExtra("documentType", "16");
                    startActivity(appointmentDetails);
                    Log.i("outpatientVisits", "emergencyVisits clicked");
                }
            }
        });

        outpatientVisit=(TextView)rootView.findViewById(R.id.outVisits);
        inpatientVisit=(TextView)rootView.findViewById(R.id.inpatientVisits);
        emergencyVisit=(TextView)rootView.findViewById(R.id.emergencyVisits);

        return rootView;
    }

    /**
     * Builds a new error dialog on each call and stores it in alertDialog, so that the OK handler
     * can dismiss it.
     */
    public void showAlert(String error) {
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getResources().getString(R.string.error_itle));
        alertDialog.setMessage(error);
        alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                alertDialog.dismiss();
            }
        });

        // Showing Alert Message
        alertDialog.show();

    }

    /**
     * Returns true whenever the ConnectivityManager reports any active network, without checking
     * whether that network is connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(getActivity().CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        } else
            return true;
    }
    /**
     * Asks before leaving the app. Yes hands the URL to an ACTION_VIEW intent, and No only
     * dismisses the prompt.
     */
    public void showBrowserDialog(final String DocumentURL){
        browserDialog = new AlertDialog.Builder(getActivity()).create();
        browserDialog.setMessage(getResources().getString(R.string.open_browser));
        browserDialog.setButton(getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DocumentURL)));
            }
        });
        browserDialog.setButton2(getResources().getString(R.string.msg_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                browserDialog.dismiss();
            }
        });

        // Showing Alert Message
        browserDialog.show();
    }
    /**
     * Called after each invalidateOptionsMenu, such as the one in EmergencyVisitsWS.onPostExecute.
     * The menu is cleared first so that entries are rebuilt rather than added a second time.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d(" option menu", "option menu clicked");
        menu.clear();

        if (!isCompleted) {
            // Order 0 matches none of the branches in onOptionsItemSelected, and the entry is
            // disabled as well.
            menu.add(Menu.NONE, Menu.NONE, 0, getResources().getString(R.string.waiting_message)).setEnabled(false);
        } else {
                // A list qualifies only when it is non-empty and its first item is not the
                // placeholder. For example, if the outpatient table had no rows, its list holds
                // one item with an emptyMsg, so the entry with order 1 is left out.
                if (!outpatientVisitsList.isEmpty() && outpatientVisitsList.get(0).getEmptyMsg() == null) {
                    menu.add(Menu.NONE, Menu.NONE, 1, getResources().getString(R.string.all_out_visits));
                }
                if (!inpatientVisitsList.isEmpty() && inpatientVisitsList.get(0).getEmptyMsg() == null) {
                    menu.add(Menu.NONE, Menu.NONE, 2, getResources().getString(R.string.all_in_visits));
                }
                if (!emergencyVisitsList.isEmpty() && emergencyVisitsList.get(0).getEmptyMsg() == null) {
                    menu.add(Menu.NONE, Menu.NONE, 3, getResources().getString(R.string.all_ems_visits));
                }

        }
            super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dispatches on the order that onPrepareOptionsMenu gave each entry. Order 1 sends "15",
        // order 2 sends "14" and order 3 sends "13" as the DocumentType of a GenerateDG request.
        if (item.getOrder() == 1) {
            new VisitsActionsWS().execute("15");
        }else if (item.getOrder() == 2) {

            new VisitsActionsWS().execute("14");
        } else if (item.getOrder() == 3) {
            new VisitsActionsWS().execute("13");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Backs all three lists with the two-line list_item_multi layout. The item layout passed to
     * the super constructor is not used, because getView inflates its own layout.
     */
    private class MultiAdapter extends ArrayAdapter<HospitalVisitsVO> {


        public MultiAdapter(ArrayList<HospitalVisitsVO> multiList) {
            super(getActivity(), android.R.layout.simple_list_item_1, multiList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a view only when the ListView offers none to recycle. Otherwise the
            // recycled row's views are overwritten below.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_multi, null);
            }
            try {
                final HospitalVisitsVO visit = getItem(position);
               shared.getString("sessionKey", "NO");

                String lang = shared.getString("localLang", "en");

                TextView mainTxt = (TextView) convertView.findViewById(R.id.itemFirst);
                TextView subTxt = (TextView) convertView.findViewById(R.id.itemSecond);

                // A data row shows the location, with the arrival date and a next arrow under it.
                // The placeholder row shows only its message in the main text.
                if (visit.getEmptyMsg() == null) {
                    mainTxt.setText(visit.getLocation());
                    subTxt.setText(visit.getArriveDateGregorianArabic());
                    subTxt.setCompoundDrawablesWithIntrinsicBounds(null,
                            null,
                            getResources()
                                    .getDrawable(R.drawable.ic_action_next_item),
                            null
                    );


                } else {
                    mainTxt.setText(visit.getEmptyMsg());

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Fetches a generated document path for one visit category and offers to open it. Its private
     * exceptionToBeThrown hides the fragment's field, so its failures neither reach nor are
     * affected by the list chain.
     */
    private class VisitsActionsWS
            extends AsyncTask<String, String, String> {
        private String resp;
        private Exception exceptionToBeThrown;
        String fileUrl;

        String namespace = "https://mobilews.elnovex.edu.sa/";
        String url = Conf.sehatyUrl+"Document.asmx?WSDL";
        private ProgressDialog Dialog = new ProgressDialog(getActivity());

        /**
         * Sends GenerateDG with the session key, MRN, locale, the fixed application name and
         * params[0] as the document type. On success it stores the result in fileUrl, and on a
         * fault it stores an exception.
         */
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");
            try {

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "GenerateDG");

                String sessionKey = shared.getString("sessionKey", "NO");
                String local = shared.getString("localLang", "en");
                String MRN = shared.getString("mrn", "NO");

                PropertyInfo prop = new PropertyInfo();
                prop.setName("SessionKey");
                prop.setValue(sessionKey);
                prop.setNamespace(namespace);
                request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("MRN");
                prop.setValue(MRN);
                prop.setNamespace(namespace);
                request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("Locale");
                prop.setValue(local);
                prop.setNamespace(namespace);
                request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("Application");
                prop.setValue("All Hospital Visits");
                prop.setNamespace(namespace);
                request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("DocumentType");
                prop.setValue(params[0].toString());
                prop.setNamespace(namespace);
                request.addProperty(prop);

                envelope.bodyOut = request;
                HttpTransportSE httpTransport = new HttpTransportSE(url);
                httpTransport.debug = true;
                try {
                    httpTransport.call(namespace + "GenerateDG", envelope);
                    // A SOAP fault is not thrown by the transport. It arrives as the body, so its
                    // faultstring is turned into an exception for onPostExecute to detect.
                    if (envelope.bodyIn instanceof SoapFault) {

                        String str = ((SoapFault) envelope.bodyIn).faultstring;

                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);

                    } else {

                        SoapObject response = (SoapObject) envelope.bodyIn;

                        // The returned value is appended to a fixed base address to make the URL
                        // that the browser prompt opens.
                        fileUrl = "https://portal.example"+response.getPropertyAsString("GenerateDGResult");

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
            // resp is set only by the outer catch, and onPostExecute ignores it. The outcome
            // travels through exceptionToBeThrown and fileUrl.
            return resp;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps the menu enabled, since EmergencyVisitsWS may have turned it off when all
            // three lists were empty.
            setHasOptionsMenu(true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {


                    // A recorded exception, a SOAP fault's included, raises the alert here.
                    // Otherwise the browser dialog is shown.
                    if (exceptionToBeThrown != null) {

                        // This reads resources through getActivity(), so the call throws if the
                        // fragment is detached. The surrounding catch absorbs that, and no dialog
                        // is shown.
                        if (getActivity().getResources() != null ) {
                            showAlert(getActivity().getResources()
                                    .getString(R.string.error_excption));
                        }
                    } else {
                        showBrowserDialog(fileUrl);

                    }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The last step of the chain. It loads the emergency list, then closes the loading UI for the
     * whole chain and reports any failure recorded by any step.
     */
    private class EmergencyVisitsWS
            extends AsyncTask<String, String, String> {
        private String resp;

        String namespace = "https://mobilews.elnovex.edu.sa/";
        String url = Conf.sehatyUrl+"lists.asmx?WSDL";

        /**
         * Builds the same GetPatientData request as the other two list tasks, changing only
         * SubCategory and ID, then parses the table in the response into emergencyVisitsList.
         */
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");
            try {

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "GetPatientData");

                String sessionKey = shared.getString("sessionKey", "NO");
                String local = shared.getString("localLang", "en");
                String MRN = shared.getString("mrn", "NO");

                PropertyInfo prop = new PropertyInfo();
                prop.setName("SessionKey");
                prop.setValue(sessionKey);
                prop.setNamespace(namespace);
                request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("MRN");
                prop.setValue(MRN);
                prop.setNamespace(namespace);
                request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("Category");
                prop.setValue("Hospital Visits");
                prop.setNamespace(namespace);
                request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("SubCategory");
                prop.setValue("Previous Emergency Visits");
                prop.setNamespace(namespace);
                request.addProperty(prop);
                prop = new PropertyInfo();
                prop.setName("Fields");
                prop.setValue("");
                prop.setNamespace(namespace);
                request.addProperty(prop);
                prop = new PropertyInfo();
                prop.setName("Locale");
                prop.setValue(local);
                prop.setNamespace(namespace);
                request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("ID");
                prop.setValue("46");
                prop.setNamespace(namespace);
                request.addProperty(prop);

                envelope.bodyOut = request;
                HttpTransportSE httpTransport = new HttpTransportSE(
                        url);
                httpTransport.debug = true;
                try {
                    httpTransport.call(namespace + "GetPatientData", envelope);
                    if (envelope.bodyIn instanceof SoapFault) {

                        String str = ((SoapFault) envelope.bodyIn).faultstring;

                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);

                    } else {

                        SoapObject response = (SoapObject) envelope.bodyIn;

                        // The list is replaced before parsing. If the result element turns out
                        // empty, it stays empty with no placeholder row.
                        emergencyVisitsList = new ArrayList<HospitalVisitsVO>();

                        // The first property of the response body is the result element. An empty
                        // element prints as "anyType{}", which the next check compares against.
                        SoapObject result = (SoapObject) response.getProperty(0);

                        if (!String.valueOf(result).equals("anyType{}")) {

                            // Walks Values, then Table, then Rows. Each row is a SoapObject whose
                            // cells are read by position.
                            SoapObject values = (SoapObject) result.getPropertySafely("Values");
                            SoapObject table = (SoapObject) values.getPropertySafely("Table");
                            SoapObject columns = (SoapObject) table
                                    .getPropertySafely("Columns");
                            SoapObject rows = (SoapObject) table
                                    .getPropertySafely("Rows");

                            // An empty Rows element yields a single placeholder item that carries
                            // the localized empty-list message instead of data.
                            if (!String.valueOf(rows).equals("anyType{}")) {// means
                                // table
                                // is
                                // not
                                // empty
                                for (int i = 0; i < rows.getPropertyCount(); i++) {
                                    SoapObject r = (SoapObject) rows.getProperty(i);

                                    emergency = new HospitalVisitsVO();

                                        // Cells 1, 2 and 4 of each row are used, as location,
                                        // arrival date and encounter id. A row with fewer than
                                        // five cells throws here, and the outer catch records the
                                        // exception.
                                        emergency.setLocation(r.getPropertyAsString(1).toString());
                                        emergency.setArriveDateGregorianArabic(r.getPropertyAsString(2).toString());
                                        emergency.setEncounterId(r.getPropertyAsString(4).toString());

                                    emergencyVisitsList.add(emergency);

                                } // rows for loop

                            } else {
                                emergency = new HospitalVisitsVO();

                                emergency.setEmptyMsg(getResources().getString(R.string.empty_list));

                                emergencyVisitsList.add(emergency);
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

        protected void onPreExecute() {
            // setHasOptionsMenu(true) undoes an earlier false from this task's own all-empty
            // check, so a refresh can bring the menu back.
            setHasOptionsMenu(true);
            super.onPreExecute();

        }

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String result) {
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            // Calling onPostExecute directly still attaches the adapter, dismisses the dialog,
            // stops the spinner and marks loading complete. It also raises the alert, because the
            // timeout is recorded first.
            onPostExecute(result);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {

                // Because the field is shared, an error from the outpatient or inpatient step also
                // triggers this alert, even when the emergency request succeeded.
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                }

                // A transparent selector stops the placeholder row from showing a press highlight.
                if (!emergencyVisitsList.isEmpty() && emergencyVisitsList.get(0).getEmptyMsg() != null) {
                    listMultiemergencyVisits.setSelector(android.R.color.transparent);
                }
                emergencyVisitsAdapter = new MultiAdapter(emergencyVisitsList);
                listMultiemergencyVisits.setAdapter(emergencyVisitsAdapter);

                // Dismisses the dialog that OutpatientVisitsWS.onPreExecute showed. It also clears
                // the activity's title-bar progress indicator that the same method turned on.
                dialogHandler.dismissDialog(dialog);
                getActivity().setProgressBarIndeterminateVisibility(false);
                swipeLayout.setRefreshing(false);

                // Setting isCompleted before the invalidate makes the rebuilt menu offer per-list
                // entries instead of the waiting entry.
                isCompleted = true;
                getActivity().invalidateOptionsMenu();

                // All three lists are empty only when every step produced no items, for example
                // after empty result elements or when a first load failed. In that case the menu
                // is hidden entirely.
                if(outpatientVisitsList.size()==0 && inpatientVisitsList.size()==0 && emergencyVisitsList.size()==0){

                    Log.d("actionsList.size()", "" + outpatientVisitsList.size());
                    setHasOptionsMenu(false);

                }

            } catch (Exception e) {
                e.printStackTrace();
                // The dialog is dismissed here as well, so that an exception in the steps above
                // does not leave the non-cancelable dialog on screen.
                dialogHandler.dismissDialog(dialog);
            }

        }
    }

    /**
     * The middle step of the chain. It fills inpatientVisitsList and then starts the emergency
     * request. It shows no error itself, because errors are reported at the end of the chain.
     */
    private class InpatientVisitsWS
            extends AsyncTask<String, String, String> {
        private String resp;

        String namespace = "https://mobilews.elnovex.edu.sa/";
        String url = Conf.sehatyUrl+"lists.asmx?WSDL";

        /**
         * Same request and parsing as the outpatient task, with the inpatient SubCategory and ID
         * "44". It replaces inpatientVisitsList only on a non-fault response.
         */
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");
            try {

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "GetPatientData");

                String sessionKey = shared.getString("sessionKey", "NO");
                String local = shared.getString("localLang", "en");
                String MRN = shared.getString("mrn", "NO");

                PropertyInfo prop = new PropertyInfo();
                prop.setName("SessionKey");
                prop.setValue(sessionKey);
                prop.setNamespace(namespace);
                request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("MRN");
                prop.setValue(MRN);
                prop.setNamespace(namespace);
                request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("Category");
                prop.setValue("Hospital Visits");
                prop.setNamespace(namespace);
                request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("SubCategory");
                prop.setValue("Previous Inpatient Visits");
                prop.setNamespace(namespace);
                request.addProperty(prop);
                prop = new PropertyInfo();
                prop.setName("Fields");
                prop.setValue("");
                prop.setNamespace(namespace);
                request.addProperty(prop);
                prop = new PropertyInfo();
                prop.setName("Locale");
                prop.setValue(local);
                prop.setNamespace(namespace);
                request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("ID");
                prop.setValue("44");
                prop.setNamespace(namespace);
                request.addProperty(prop);

                envelope.bodyOut = request;
                HttpTransportSE httpTransport = new HttpTransportSE(
                        url);
                httpTransport.debug = true;
                try {
                    httpTransport.call(namespace + "GetPatientData", envelope);
                    if (envelope.bodyIn instanceof SoapFault) {

                        String str = ((SoapFault) envelope.bodyIn).faultstring;

                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);

                    } else {

                        SoapObject response = (SoapObject) envelope.bodyIn;

                        // The list is replaced before parsing. An empty result element leaves it
                        // empty, while an empty Rows element adds the placeholder row below.
                        inpatientVisitsList = new ArrayList<HospitalVisitsVO>();

                        SoapObject result = (SoapObject) response.getProperty(0);

                        if (!String.valueOf(result).equals("anyType{}")) {

                            SoapObject values = (SoapObject) result.getPropertySafely("Values");
                            SoapObject table = (SoapObject) values.getPropertySafely("Table");
                            SoapObject columns = (SoapObject) table
                                    .getPropertySafely("Columns");
                            SoapObject rows = (SoapObject) table
                                    .getPropertySafely("Rows");

                            if (!String.valueOf(rows).equals("anyType{}")) {// means
                                // table
                                // is
                                // not
                                // empty
                                for (int i = 0; i < rows.getPropertyCount(); i++) {
                                    SoapObject r = (SoapObject) rows.getProperty(i);

                                    inpatient = new HospitalVisitsVO();

                                    // Reads cells 1, 2 and 4 as location, arrival date and
                                    // encounter id. A shorter row throws, and the outer catch
                                    // records the exception.
                                    inpatient.setLocation(r.getPropertyAsString(1).toString());
                                    inpatient.setArriveDateGregorianArabic(r.getPropertyAsString(2).toString());
                                    inpatient.setEncounterId(r.getPropertyAsString(4).toString());

                                    inpatientVisitsList.add(inpatient);

                                } // rows for loop

                            } else {
                                inpatient = new HospitalVisitsVO();

                                inpatient.setEmptyMsg(getResources().getString(R.string.empty_list));

                                inpatientVisitsList.add(inpatient);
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

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String result) {
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            onPostExecute(result);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // Marks the placeholder list as non-highlightable before attaching the adapter. An
                // empty list is attached without a placeholder.
                if (!inpatientVisitsList.isEmpty() && inpatientVisitsList.get(0).getEmptyMsg() != null) {
                    listMultiinpatientVisits.setSelector(android.R.color.transparent);
                }

                inpatientVisitsAdapter = new MultiAdapter(inpatientVisitsList);

                listMultiinpatientVisits.setAdapter(inpatientVisitsAdapter);

                // The emergency step starts whether this step succeeded, failed or was cancelled,
                // so the chain always reaches the code that dismisses the dialog, provided nothing
                // above throws.
                final EmergencyVisitsWS emergencyVisitsWS = new EmergencyVisitsWS();
                emergencyVisitsWS.execute();
                // set timeout for asynctask
                Handler handler_EmergencyVisits = new Handler();
                // Cancels the emergency request if it is still running 30000 ms (30 s) after it
                // started. The emergency task's onCancelled then finishes the chain as a failure.
                handler_EmergencyVisits.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (emergencyVisitsWS.getStatus() == AsyncTask.Status.RUNNING) {
                            emergencyVisitsWS.cancel(true);
                        }
                    }
                }, 30000);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * The first step of the chain. It clears the shared error, shows the progress dialog, loads
     * the outpatient list and then starts the inpatient request.
     */
    private class OutpatientVisitsWS
            extends AsyncTask<String, String, String> {
        private String resp;

        String namespace = "https://mobilews.elnovex.edu.sa/";
        String url = Conf.sehatyUrl+"lists.asmx?WSDL";

        /**
         * Builds GetPatientData with the session key, MRN, category, the outpatient SubCategory,
         * empty Fields, the locale and ID "43", then parses the table rows into
         * outpatientVisitsList.
         */
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");
            try {

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "GetPatientData");

                String sessionKey = shared.getString("sessionKey", "NO");
                String mrn = shared.getString("mrn", "NO");
                String local = shared.getString("localLang", "en");

                PropertyInfo prop = new PropertyInfo();
                prop.setName("SessionKey");
                prop.setValue(sessionKey);
                prop.setNamespace(namespace);
                request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("MRN");
                prop.setValue(mrn);
                prop.setNamespace(namespace);
                request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("Category");
                prop.setValue("Hospital Visits");
                prop.setNamespace(namespace);
                request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("SubCategory");
                prop.setValue("Previous Outpatient Visits");
                prop.setNamespace(namespace);
                request.addProperty(prop);
                prop = new PropertyInfo();
                prop.setName("Fields");
                prop.setValue("");
                prop.setNamespace(namespace);
                request.addProperty(prop);
                prop = new PropertyInfo();
                prop.setName("Locale");
                prop.setValue(local);
                prop.setNamespace(namespace);
                request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("ID");
                prop.setValue("43");
                prop.setNamespace(namespace);
                request.addProperty(prop);

                envelope.bodyOut = request;
                HttpTransportSE httpTransport = new HttpTransportSE(
                        url);
                httpTransport.debug = true;
                try {
                    httpTransport.call(namespace + "GetPatientData", envelope);
                    if (envelope.bodyIn instanceof SoapFault) {

                        String str = ((SoapFault) envelope.bodyIn).faultstring;

                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);

                    } else {

                        SoapObject response = (SoapObject) envelope.bodyIn;

                        // The list is replaced before parsing. An empty result element leaves it
                        // empty with no placeholder row.
                        outpatientVisitsList = new ArrayList<HospitalVisitsVO>();

                        SoapObject result = (SoapObject) response.getProperty(0);

                        if (!String.valueOf(result).equals("anyType{}")) {

                            SoapObject values = (SoapObject) result.getPropertySafely("Values");
                            SoapObject table = (SoapObject) values.getPropertySafely("Table");
                            SoapObject columns = (SoapObject) table
                                    .getPropertySafely("Columns");
                            SoapObject rows = (SoapObject) table
                                    .getPropertySafely("Rows");

                            // An empty Rows element becomes one placeholder item carrying the
                            // localized empty-list message.
                            if (!String.valueOf(rows).equals("anyType{}")) {// means
                                // table
                                // is
                                // not
                                // empty
                                for (int i = 0; i < rows.getPropertyCount(); i++) {
                                    SoapObject r = (SoapObject) rows.getProperty(i);

                                    outpatient = new HospitalVisitsVO();

                                    // Reads cells 1, 2 and 4 as location, arrival date and
                                    // encounter id. A shorter row throws, and the outer catch
                                    // records the exception.
                                    outpatient.setLocation(r.getPropertyAsString(1).toString());
                                    outpatient.setArriveDateGregorianArabic(r.getPropertyAsString(2).toString());
                                    outpatient.setEncounterId(r.getPropertyAsString(4).toString());

                                    outpatientVisitsList.add(outpatient);

                                } // rows for loop

                            } else {
                                outpatient = new HospitalVisitsVO();

                                outpatient.setEmptyMsg(getResources().getString(R.string.empty_list));

                                outpatientVisitsList.add(outpatient);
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

        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing the shared error at the start of each chain, including swipe refreshes,
            // means the final alert reflects only the current run.
            exceptionToBeThrown = null;
            try {
                // The dialog cannot be cancelled by the user, so it stays up until
                // EmergencyVisitsWS.onPostExecute or its catch block dismisses it.
                dialog.setMessage("Loading..");
                dialog.setCancelable(false);
                dialog.show();
                getActivity().setProgressBarIndeterminateVisibility(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String result) {
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            // Calling onPostExecute directly keeps the chain going, so the inpatient and emergency
            // steps still run after a timeout.
            onPostExecute(result);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // An empty list, for example when the result element was empty or the first load
                // failed, gets no placeholder selector. The adapter is still set and the inpatient
                // request started.
                if (!outpatientVisitsList.isEmpty() && outpatientVisitsList.get(0).getEmptyMsg() != null) {
                    listMultioutpatientVisits.setSelector(android.R.color.transparent);
                }

                outpatientVisitsAdapter = new MultiAdapter(outpatientVisitsList);
                listMultioutpatientVisits.setAdapter(outpatientVisitsAdapter);

                // Starts the second step from the main thread. AsyncTask requires execute to be
                // called there, and onPostExecute runs there.
                final InpatientVisitsWS inpatientVisitsWS = new InpatientVisitsWS();
                inpatientVisitsWS.execute();
                // set timeout for asynctask
                Handler handler_inpatientVisits = new Handler();
                // Cancels the inpatient request if it is still running 30000 ms (30 s) after it
                // starts. A cancelled AsyncTask gets onCancelled, which ends it as a failed one,
                // so the emergency request is still started.
                handler_inpatientVisits.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (inpatientVisitsWS.getStatus() == AsyncTask.Status.RUNNING) {
                            inpatientVisitsWS.cancel(true);
                        }
                    }
                }, 30000);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    }

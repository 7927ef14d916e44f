/*
 * Shows the signed-in patient's list of medical documents, fetched from a SOAP web service and
 * shown in a swipe-to-refresh list. onCreateView sets up the shared state (progress dialog,
 * encrypted preferences, list view, swipe layout) and starts a DocumentsWS task. A 30-second timer
 * cancels that first task if it is still running. On the background thread DocumentsWS turns the
 * reply rows into MedicalReportVO objects in documentsList, and its main-thread onPostExecute
 * wraps that list in a new MultiAdapter. Tapping a row that carries an event id opens
 * OneTextActivity, while DocumentsDetailsWS asks a second service for a report's content URL and
 * opens DetailsActivity1 with it.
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
import elnovex.edu.sa.sehaty.objects.MedicalReportVO;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class DocumentsReports extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Shown by DocumentsWS.onPreExecute and dismissed through dialogHandler in both tasks'
     * onPostExecute, so it must be created in onCreateView before any task starts.
     */
    ProgressDialog Dialog;
    DialogHandler dialogHandler;
    /**
     * Encrypted preferences opened under the name "login", the source of sessionKey, mrn and
     * localLang; missing keys fall back to "NO" or "en", and those defaults are sent to the
     * service as they are.
     */
    SharedPreferences shared;
    /**
     * Scratch reference reassigned for every parsed row; the list, not this field, keeps the
     * objects.
     */
    MedicalReportVO document;
    public ListView listdocuments;
    SwipeRefreshLayout swipeLayout;
    public MultiAdapter documentsAdapter;
    AlertDialog alertDialog;
    public TextView futureTests;
    /**
     * Written on the background thread and read on the main thread in onPostExecute. Each
     * successful load assigns a new list rather than clearing this one, so the adapter already on
     * screen keeps its old rows until the new adapter is set.
     */
    ArrayList<MedicalReportVO> documentsList = new ArrayList<MedicalReportVO>();
    String date;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Rows come from the current adapter. A row whose event id is null is ignored, and the
        // placeholder built for an empty reply sets only its empty message. Other rows pass their
        // report id (reply column 6) and event id (column 4) to OneTextActivity.
        MedicalReportVO document = documentsAdapter.getItem(i);
        if (document.getEventId() != null) {
            Intent intent = new Intent(getActivity(), OneTextActivity.class);
            intent.putExtra("documentType", "10");
            intent.putExtra("reportID", document.getReportId());
            intent.putExtra("eventID", document.getEventId());
            intent.putExtra("eventType", "Medical Report");
            startActivity(intent);
        }
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static DocumentsReports newInstance(int sectionNumber) {
        // Putting the section number in the arguments bundle lets it survive when the system
        // recreates the fragment, which a constructor parameter would not.
        DocumentsReports fragment = new DocumentsReports();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_documents, container, false);
        // Any failure during setup is only printed, and the view is still returned, possibly with
        // some fields left unset.
        try {
            Dialog = new ProgressDialog(getActivity());
            dialogHandler = new DialogHandler();
            shared = new SecurePreferences(getContext(), "", "login");
            listdocuments = (ListView) rootView.findViewById(R.id.listdocuments);
            listdocuments.setOnItemClickListener(this);
            if (isNetworkConnected()) {
                // The tab visit is logged only when a network is present, in the same branch that
                // starts the first load.
                new LogTabEntry().execute(shared.getString("sessionKey", "NO"), "Documents");
                // Final so the delayed Runnable can reach this exact task instance.
                final DocumentsWS documentsWS = new DocumentsWS();
                documentsWS.execute();
                // give up on the request after 30 seconds
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (documentsWS.getStatus() == AsyncTask.Status.RUNNING) {
                            documentsWS.cancel(true);
                        }
                    }
                }, 30000);
            } else {
                // With no network on first load no request is made, so the list stays without an
                // adapter until a refresh succeeds.
                showAlert(getResources().getString(R.string.error_nework));
            }

            // Looked up after the first task starts. This works because the task's onPostExecute,
            // which reads swipeLayout, runs on the main thread only after this method has
            // returned.
            swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // While offline, a refresh starts no request and only stops the spinner.
                    if (isNetworkConnected()) {
                        // A new task is built per refresh because an AsyncTask instance can
                        // execute only once. Refresh requests get no 30-second timer.
                        new DocumentsWS().execute();
                    } else {
                        swipeLayout.setRefreshing(false);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * Kept in a field so the OK listener can dismiss it; each call replaces the reference with the
     * newest alert.
     */
    public void showAlert(String error) {

        alertDialog = new AlertDialog.Builder(getActivity())
                .create();
        alertDialog.setTitle(getResources().getString(R.string.error_itle));
        alertDialog.setMessage(error);
        alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();

    }

    /**
     * Rows are inflated from list_item_multi in getView. The simple_list_item_1 resource only
     * satisfies the super constructor, since the overridden getView never uses it.
     */
    private class MultiAdapter extends ArrayAdapter<MedicalReportVO> {
        public MultiAdapter(ArrayList<MedicalReportVO> documents) {
            super(getActivity(), android.R.layout.simple_list_item_1,
                    documents);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused as is, and a new one is inflated only when none is
            // offered.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.list_item_multi, null);
            }

            try {
                MedicalReportVO medicalReport = getItem(position);
                String sessionKey = shared.getString("sessionKey", "NO");
                String lang = shared.getString("localLang", "en");
                TextView reportType = (TextView) convertView.findViewById(R.id.itemFirst);
                TextView recordDate = (TextView) convertView.findViewById(R.id.itemSecond);

                // Placeholder rows leave both text views as they were inflated or recycled and
                // turn off the list's selection highlight.
                if (medicalReport.getEmptyMsg() != null) {
                    // empty placeholder row: no selection highlight
                    listdocuments.setSelector(android.R.color.transparent);
                } else {
                    reportType.setText(medicalReport.getType());
                    recordDate.setText(medicalReport.getDate());
                    // Puts the arrow icon on the right side of the date text, the third of the
                    // four (left, top, right, bottom) slots.
                    recordDate.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_next_item), null);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Loads the document list. Its parameters are not read, and the returned string is only an
     * exception message, which onPostExecute ignores.
     */
    private class DocumentsWS extends AsyncTask<String, String, String> {

        private String resp;
        /**
         * Set on any failure path in doInBackground or by onCancelled; onPostExecute uses it to
         * choose between the error alert and the new adapter.
         */
        private Exception exceptionToBeThrown;

        String namespace = "https://mobilews.example/";
        String url = Conf.sehatyUrl+"lists.asmx?WSDL";

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");
            try {

                SoapObject Request;
                SoapSerializationEnvelope envelope;

                // SOAP 1.1
                envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // The operation name must match the one in the SOAPAction passed to call below.
                Request = new SoapObject(namespace, "GetPatientData");

                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String MRN = shared.getString("mrn", "NO");

                // Parameters are sent in the order they are added, each in the service namespace.
                PropertyInfo prop = new PropertyInfo();
                prop.setName("SessionKey");
                prop.setValue(sessionKey);
                prop.setNamespace(namespace);
                Request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("MRN");
                prop.setValue(MRN);
                prop.setNamespace(namespace);
                Request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("Category");
                prop.setValue("Documents");
                prop.setNamespace(namespace);
                Request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("SubCategory");
                prop.setValue("Documents");
                prop.setNamespace(namespace);
                Request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("Fields");
                prop.setValue("");
                prop.setNamespace(namespace);
                Request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("Locale");
                prop.setValue(localLang);
                prop.setNamespace(namespace);
                Request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("ID");
                prop.setValue("35");
                prop.setNamespace(namespace);
                Request.addProperty(prop);

                envelope.bodyOut = Request;

                HttpTransportSE httpTransport = new HttpTransportSE(url);
                httpTransport.debug = true;
                try {
                    // The SOAPAction header is the namespace followed by the operation name.
                    httpTransport.call(namespace + "GetPatientData", envelope);
                    // The fault text becomes the exception message, but onPostExecute shows a
                    // fixed error string, not this text.
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------",envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        SoapObject ret = (SoapObject) envelope.bodyIn;
                        // The list is replaced only on a non-fault reply. A SOAP fault records an
                        // exception, so onPostExecute shows the error and keeps the list loaded
                        // before.
                        documentsList = new ArrayList<MedicalReportVO>();
                        // The reply nests as body, first property, Values, Table, Rows. Any
                        // unexpected shape makes a cast throw, which the outer catch records as a
                        // failure.
                        SoapObject ret1 = ((SoapObject) ret.getProperty(0));

                        SoapObject values = (SoapObject) ret1.getPropertySafely("Values");
                        SoapObject tables = (SoapObject) values.getPropertySafely("Table");
                        SoapObject columns = (SoapObject) tables.getPropertySafely("Columns");
                        SoapObject rows = (SoapObject) tables.getPropertySafely("Rows");
                        // ksoap2 prints an element with no children as "anyType{}", so this string
                        // test detects a Rows element with no rows.
                        if (String.valueOf(rows).equals("anyType{}")) {
                            // no documents: add a placeholder row
                            document = new MedicalReportVO();
                            document.setEmptyMsg("");
                            documentsList.add(document);
                        } else {
                            // Row fields are read by position: 1 is the type, 5 the date, 4 the
                            // event id and 6 the report id. For example, a row with seven values
                            // fills the four fields from its values at those positions, so the
                            // server's column order must match.
                            for (int i = 0; i < rows.getPropertyCount(); i++) {
                                SoapObject soapObject = (SoapObject) rows.getProperty(i);
                                document = new MedicalReportVO();
                                String v1 = soapObject.getProperty(1).toString();
                                String v2 = soapObject.getProperty(5).toString();
                                document.setType(soapObject.getProperty(1).toString());
                                document.setDate(soapObject.getProperty(5).toString());
                                document.setEventId(soapObject.getProperty(4).toString());
                                document.setReportId(soapObject.getProperty(6).toString());
                                documentsList.add(document);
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

            // Null on success, because only the outer catch sets resp.
            return resp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
                Dialog.setMessage("Loading..");
                // Not cancelable, so the user cannot dismiss it mid-load. It is closed only
                // through onPostExecute, reached directly or through onCancelled.
                Dialog.setCancelable(false);
                Dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String result) {
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            // Calling onPostExecute reuses its cleanup, so a timed-out load still dismisses the
            // dialog and stops both spinners.
            onPostExecute(result);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The returned string is ignored. Success is judged only by whether an exception
                // was recorded. The progress indicators are reset on both paths, so the spinner and
                // the swipe animation stop either way.
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                } else {

                    // Each successful load gets a fresh adapter over the freshly built list.
                    documentsAdapter = new MultiAdapter(documentsList);
                    listdocuments.setAdapter(documentsAdapter);

                }

                dialogHandler.dismissDialog(Dialog);
                getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
                swipeLayout.setRefreshing(false);

            } catch (Exception e) {
                // If the alert or adapter step throws, the resets above are skipped. This catch
                // dismisses only the dialog; the title spinner and swipe animation are left as
                // they are.
                e.printStackTrace();
                dialogHandler.dismissDialog(Dialog);
            }
        }
    }

    /**
     * Takes an event id as params[0], asks Reports.asmx for that report's content, and opens
     * DetailsActivity1 with the URL it finds.
     */
    private class DocumentsDetailsWS extends AsyncTask<String, String, String> {

        private String resp;
        private Exception exceptionToBeThrown;
        String namespace = "https://mobilews.example/";
        String url = Conf.sehatyUrl+"Reports.asmx?WSDL";
        String detailsUrl;
        String fileName;

        @Override
        protected String doInBackground(String... params) {

            publishProgress("Loading contents...");
            try {

                SoapObject Request;
                SoapSerializationEnvelope envelope;

                // SOAP 1.1
                envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                Request = new SoapObject(namespace, "GetReportContent");

                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");

                PropertyInfo prop = new PropertyInfo();
                prop.setName("SessionKey");
                prop.setValue(sessionKey);
                prop.setNamespace(namespace);
                Request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("MRN");
                prop.setValue(mrn);
                prop.setNamespace(namespace);
                Request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("Locale");
                prop.setValue(localLang);
                prop.setNamespace(namespace);
                Request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("EventType");
                prop.setValue("Medical Report");
                prop.setNamespace(namespace);
                Request.addProperty(prop);

                prop = new PropertyInfo();
                prop.setName("EventID");
                // params[0] must be given. The same event id is also passed to DetailsActivity1 as
                // the fileName extra.
                prop.setValue(params[0].toString());
                fileName = params[0].toString();
                prop.setNamespace(namespace);
                Request.addProperty(prop);

                envelope.bodyOut = Request;

                HttpTransportSE httpTransport = new HttpTransportSE(url);
                httpTransport.debug = true;
                try {
                    httpTransport.call(namespace + "GetReportContent", envelope);
                    // A fault is only logged and not recorded in exceptionToBeThrown, so
                    // onPostExecute still opens DetailsActivity1 with detailsUrl unset.
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------",envelope.bodyIn.toString());
                    } else {
                        SoapObject ret = (SoapObject) envelope.bodyIn;
                        SoapObject ret1 = ((SoapObject) ret.getProperty(0));
                        // An empty first property is skipped before the Values and Table lookups.
                        if (String.valueOf(ret1).equals("anyType{}")) {
                            // empty response: nothing to read
                        } else {
                            SoapObject values = (SoapObject) ret1.getPropertySafely("Values");
                            SoapObject tables = (SoapObject) values.getPropertySafely("Table");
                            SoapObject columns = (SoapObject) tables.getPropertySafely("Columns");
                            SoapObject rows = (SoapObject) tables.getPropertySafely("Rows");
                            if (!String.valueOf(rows).equals("anyType{}")) {
                                // Every row overwrites detailsUrl, so the last row wins; with two
                                // rows, the second row's first value is the URL passed on.
                                for (int i = 0; i < rows.getPropertyCount(); i++) {
                                    SoapObject soapObject = (SoapObject) rows.getProperty(i);
                                    detailsUrl = soapObject.getPropertyAsString(0).toString();
                                }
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
            getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed before anything else, even though this task's onPreExecute
            // shows only the title-bar spinner.
            dialogHandler.dismissDialog(Dialog);
            try {
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                } else {

                    Intent intent = new Intent(getActivity(), DetailsActivity1.class);
                    intent.putExtra("url", detailsUrl);
                    intent.putExtra("date", date);
                    intent.putExtra("fileName", fileName);
                    startActivity(intent);

                }

                getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true whenever the system reports an active default network. It does not check
     * whether that network actually reaches the service.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null) {
            return true;
        } else {
            return false;
        }
    }
}

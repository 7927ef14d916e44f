/*
 * Shows a patient's complaints and diagnoses as two lists fetched from a SOAP web service. When
 * the view is created and a network is present, a ComplaintsWS task requests the complaints. Its
 * onPostExecute fills the first list and starts a DiagnosisWS task, whose onPostExecute fills the
 * second list and closes the progress dialog and the refresh spinner, so the two requests run one
 * after the other. Both tasks write the shared exceptionToBeThrown field, which is cleared only
 * when a complaints load starts, so a failure in either request leads to the one alert shown at
 * the end of the diagnosis task. Tapping a row that has an ID opens MedicalConditionsDetails for
 * that record.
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

import elnovex.edu.sa.sehaty.Util.LogTabEntry;
import elnovex.edu.sa.sehaty.conf.Conf;
import elnovex.edu.sa.sehaty.objects.MedicalConditionVO;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class MedicalConditions extends Fragment {
    /**
     * Key under which newInstance stores the section number in the fragment's arguments bundle.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    public ListView listcompleints, listdiagnosis;
    String compleintId, diagnostId;
    /**
     * Scratch references reused while parsing; each parsed row gets a fresh MedicalConditionVO
     * before it is added, so list entries are never shared.
     */
    MedicalConditionVO compleint, diagnosis;
    /**
     * Backing lists for the two adapters. A response without a fault swaps in a brand new list, so
     * a fault or a network error before that point leaves the previously shown rows in place.
     */
    ArrayList<MedicalConditionVO> compleintsList = new ArrayList<MedicalConditionVO>();
    ArrayList<MedicalConditionVO> diagnosisList = new ArrayList<MedicalConditionVO>();
    /**
     * Rebuilt in each onPostExecute over the current list; the click listeners read rows through
     * them.
     */
    public MultiAdapter compleintsAdapter, diagnosisAdapter;
    SharedPreferences shared;
    TextView complaints, diagnos;
    SwipeRefreshLayout swipeLayout;
    /**
     * Shown by ComplaintsWS.onPreExecute and dismissed only at the end of DiagnosisWS, so it
     * covers both requests in sequence.
     */
    public ProgressDialog dialog;
    /**
     * Set on a SOAP fault, a parse or network error, any other exception, or a timeout; reset to
     * null only in ComplaintsWS.onPreExecute.
     */
    public Exception exceptionToBeThrown;


    /**
     * Builds the fragment with its section number in the arguments bundle, which the framework
     * keeps when it recreates the fragment.
     */
    public static MedicalConditions newInstance(int sectionNumber) {
        MedicalConditions fragment = new MedicalConditions();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor that the framework calls when it recreates the fragment; its
     * state comes back through the arguments instead.
     */
    public MedicalConditions() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, because the framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_medical_conditions, container, false);
        // Any exception while wiring the views is only printed, and the partly wired view is still
        // returned.
        try {
            // Opens the encrypted preferences that hold the sessionKey, mrn and localLang values
            // read by both tasks and the adapter.
            shared = new SecurePreferences(getContext(), "", "login");
            dialog = new ProgressDialog(getActivity());
            listcompleints = (ListView) rootView.findViewById(R.id.listComplaints);
            // Without a network no task starts, so the lists have no adapters until a pull to
            // refresh finds a network.
            if (isNetworkConnected()) {
                LogTabEntry ViewScreen = new LogTabEntry();
                // Starts a LogTabEntry task with the stored session key, or "NO" when none is
                // stored, and the screen name.
                ViewScreen.execute(shared.getString("sessionKey", "NO"), "Medical Conditions");
                final ComplaintsWS complaints_task = new ComplaintsWS();
                complaints_task.execute();
                // The handler is created on the main thread, so the delayed timeout check also
                // runs there.
                Handler handler = new Handler();
                // cancel the request if it is still running after 30 seconds
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only a task that is still running is cancelled; once it has finished the
                        // check does nothing, so the posted runnable never needs removing.
                        if (complaints_task.getStatus() == AsyncTask.Status.RUNNING) {
                            complaints_task.cancel(true);
                        }
                    }
                }, 30000L);
            } else {
                showAlert(getResources().getString(R.string.error_nework));
            }
            // Looked up after the first task starts; that is enough, because onPostExecute runs
            // later on this same main thread, after onCreateView has returned.
            swipeLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh reloads both lists, because the complaints task starts the
                    // diagnosis task. Only the diagnosis request gets the 30 second timeout on
                    // this path. Without a network the pull only stops the spinner.
                    if (isNetworkConnected()) {
                        ComplaintsWS complaints_task = new ComplaintsWS();
                        complaints_task.execute();
                    } else {
                        swipeLayout.setRefreshing(false);
                    }
                }
            });
            listdiagnosis = (ListView) rootView.findViewById(R.id.listDiagnosis);
            complaints = (TextView) rootView.findViewById(R.id.complaints);
            diagnos = (TextView) rootView.findViewById(R.id.diagnosis);
            // Placeholder rows have no ID, so tapping them does nothing; a real complaint opens
            // the details screen with its ID and the GetComplaintsDetail operation.
            listcompleints.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MedicalConditionVO medicalCondition = compleintsAdapter.getItem(position);
                    if (medicalCondition.getId() != null) {
                        Intent i = new Intent(getActivity(), MedicalConditionsDetails.class);
                        i.putExtra("medicalconditionsId", medicalCondition.getId());
                        i.putExtra("servicesOperation", "GetComplaintsDetail");
                        startActivity(i);
                    }
                }
            });
            // Same rule as the complaints list, but with the GetDiagnosesDetail operation.
            listdiagnosis.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MedicalConditionVO medicalCondition = diagnosisAdapter.getItem(position);
                    if (medicalCondition.getId() != null) {
                        Intent i = new Intent(getActivity(), MedicalConditionsDetails.class);
                        i.putExtra("medicalconditionsId", medicalCondition.getId());
                        i.putExtra("servicesOperation", "GetDiagnosesDetail");
                        startActivity(i);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

        return rootView;
    }

    AlertDialog alertDialog;

    /**
     * Builds and shows a new dialog each call; the field always points at the latest one, so its
     * OK button dismisses that dialog.
     */
    public void showAlert(String msg) {
        alertDialog = new AlertDialog.Builder(
                getActivity()).create();
        alertDialog.setTitle(getResources().getString(R.string.error_itle));
        alertDialog.setMessage(msg);
        alertDialog.setButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Any active network counts as connected, whatever its state; null from getActiveNetworkInfo
     * is the only case that returns false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr.getActiveNetworkInfo() == null) {
            return false;
        } else
            return true;
    }

    /**
     * Shared by both lists, each row showing two lines from list_item_multi instead of the
     * simple_list_item_1 layout given to the superclass.
     */
    private class MultiAdapter extends ArrayAdapter<MedicalConditionVO> {
        public MultiAdapter(ArrayList<MedicalConditionVO> medicalCondition) {
            super(getActivity(), android.R.layout.simple_list_item_1, medicalCondition);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their earlier text and arrow, and the setters below only
            // overwrite fields that are present.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_multi, null);
            }
            try {
                MedicalConditionVO detail = getItem(position);
                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                TextView item1 = (TextView) convertView.findViewById(R.id.itemFirst);
                TextView item2 = (TextView) convertView.findViewById(R.id.itemSecond);
                // Complaints carry a type and diagnoses a source; if a row had both, the source
                // would win because it is set second.
                if (detail.getType() != null) {
                    item1.setText(detail.getType());
                }
                if (detail.getSource() != null) {
                    item1.setText(detail.getSource());
                }
                // Only rows with a date get the next-item arrow, so the dateless placeholder shows
                // neither date nor arrow.
                if (detail.getDate() != null) {
                    item2.setText(detail.getDate());
                    item2.setCompoundDrawablesWithIntrinsicBounds( null, null, getResources().getDrawable(R.drawable.ic_action_next_item), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Fetches diagnoses with GetDiagnosisInfo and rebuilds the second list; ComplaintsWS starts it
     * and supplies the timeout.
     */
    private class DiagnosisWS extends AsyncTask<String, String, String> {
        String namespace = "https://mobilews.hospital.example/";
        String url = Conf.sehatyUrl + "MEDICALCONDITIONS.asmx?WSDL";
        private String resp;

        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");
            try {
                // Builds a SOAP 1.1 request whose properties are added in a fixed order:
                // SessionKey, MRN, Category, SubCategory, Fields, Locale, ID.
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "GetDiagnosisInfo");

                // Missing session key or MRN are sent as the literal "NO", and a missing locale as
                // "en".
                String sessionkey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");
                PropertyInfo sessionKey = new PropertyInfo();
                sessionKey.setName("SessionKey");
                sessionKey.setValue(sessionkey);
                sessionKey.setNamespace(namespace);
                request.addProperty(sessionKey);

                PropertyInfo mrnNumber = new PropertyInfo();
                mrnNumber.setName("MRN");
                mrnNumber.setValue(mrn);
                mrnNumber.setNamespace(namespace);
                request.addProperty(mrnNumber);
                PropertyInfo category = new PropertyInfo();
                category.setName("Category");
                category.setValue("Medical Conditions");
                category.setNamespace(namespace);
                request.addProperty(category);
                PropertyInfo subcategory = new PropertyInfo();
                subcategory.setName("SubCategory");
                subcategory.setValue("Diagnosis");
                subcategory.setNamespace(namespace);
                request.addProperty(subcategory);
                PropertyInfo fileds = new PropertyInfo();
                fileds.setName("Fields");
                fileds.setValue("");
                fileds.setNamespace(namespace);
                request.addProperty(fileds);
                PropertyInfo locale = new PropertyInfo();
                locale.setName("Locale");
                locale.setValue(localLang);
                locale.setNamespace(namespace);
                request.addProperty(locale);
                // The ID sent here is the fixed string "12"; the complaints request sends "11".
                PropertyInfo id = new PropertyInfo();
                id.setName("ID");
                id.setValue("12");
                id.setNamespace(namespace);
                request.addProperty(id);
                envelope.bodyOut = request;
                HttpTransportSE httpTransport = new HttpTransportSE(url);
                httpTransport.debug = true;
                try {
                    // The SOAPAction is the namespace followed by the method name, and the call
                    // blocks this background thread until a reply or an IOException.
                    httpTransport.call(namespace +"GetDiagnosisInfo", envelope);
                    // A SOAP fault is recorded as an error. The list is not replaced, so it keeps
                    // its previous contents.
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        SoapObject response = (SoapObject) envelope.bodyIn;
                        // Replaced before parsing, so an exception partway through leaves only the
                        // rows collected so far.
                        diagnosisList = new ArrayList<MedicalConditionVO>();
                        {

                            // ksoap2 prints an empty SoapObject as "anyType{}"; an empty result
                            // leaves the new list empty, with no placeholder row.
                            SoapObject result = (SoapObject) response.getProperty(0);
                            if (!String.valueOf(result).equals("anyType{}")) {
                                SoapObject values = (SoapObject) result.getPropertySafely("Values");
                                SoapObject Table = (SoapObject) values.getPropertySafely("Table");
                                SoapObject Columns = (SoapObject) Table.getPropertySafely("Columns");
                                SoapObject Rows = (SoapObject) Table.getPropertySafely("Rows");

                                // Rows are read through Values, Table and Rows; an empty Rows
                                // element yields a single placeholder row instead of an empty
                                // list.
                                if (!String.valueOf(Rows).equals("anyType{}")) {
                                    for (int i = 0; i < Rows.getPropertyCount(); ++i) {
                                        SoapObject row = (SoapObject) Rows.getProperty(i);
                                        diagnosis = new MedicalConditionVO();
                                        // Cells are read by position: index 3 becomes the first
                                        // line, index 1 the date and index 6 the ID used for the
                                        // details screen.
                                        diagnosis.setSource(row.getProperty(3).toString());
                                        diagnosis.setDate(row.getProperty(1).toString());
                                        diagnosis.setId(row.getProperty(6).toString());
                                        diagnosisList.add(diagnosis);

                                    }
                                } else {
                                    // placeholder row when there are no diagnoses
                                    diagnosis = new MedicalConditionVO();
                                    diagnosis.setSource("");
                                    diagnosisList.add(diagnosis);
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
            } catch (Exception ex) {
                // Catches anything else, including cast failures on an unexpected response shape,
                // and keeps its message as the task result.
                exceptionToBeThrown = ex;
                ex.printStackTrace();
                resp = ex.getMessage();
            }
            // Null unless the outer catch ran.
            return resp;
        }

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String result) {
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            // After cancel the framework calls onCancelled instead of onPostExecute, so it is
            // called by hand to close the dialog, stop the spinner and show the alert.
            onPostExecute(result);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Also fires when only the complaints request failed, because the field is not
                // cleared between the two tasks.
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                }
                // A placeholder first row gets a transparent selector, so tapping it shows no
                // highlight.
                if(!diagnosisList.isEmpty() && diagnosisList.get(0).getSource().equals("")){
                    listdiagnosis.setSelector(android.R.color.transparent);
                }
                // A new adapter is built even after an error, so the list shows whatever
                // diagnosisList holds at this point.
                diagnosisAdapter = new MultiAdapter(diagnosisList);
                listdiagnosis.setAdapter(diagnosisAdapter);
                dialog.dismiss();
                getActivity().setProgressBarIndeterminateVisibility(false);
                swipeLayout.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
                // The dialog is dismissed here too, so an exception in the UI updates does not
                // leave it blocking the screen.
                dialog.dismiss();
            }
        }
    }

    /**
     * Fetches complaints with GetComplaintsInfo, fills the first list and then starts DiagnosisWS;
     * every load, initial or refresh, starts here.
     */
    private class ComplaintsWS extends AsyncTask<String, String, String> {
        String namespace = "https://mobilews.hospital.example/";
        String url = Conf.sehatyUrl + "MEDICALCONDITIONS.asmx?WSDL";
        private String resp;

        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");
            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "GetComplaintsInfo");

                String sessionkey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");
                PropertyInfo sessionKey = new PropertyInfo();
                sessionKey.setName("SessionKey");
                sessionKey.setValue(sessionkey);
                sessionKey.setNamespace(namespace);
                request.addProperty(sessionKey);

                PropertyInfo mrnNumber = new PropertyInfo();
                mrnNumber.setName("MRN");
                mrnNumber.setValue(mrn);
                mrnNumber.setNamespace(namespace);
                request.addProperty(mrnNumber);
                PropertyInfo category = new PropertyInfo();
                category.setName("Category");
                category.setValue("Medical Conditions");
                category.setNamespace(namespace);
                request.addProperty(category);
                PropertyInfo subcategory = new PropertyInfo();
                subcategory.setName("SubCategory");
                subcategory.setValue("Complaints");
                subcategory.setNamespace(namespace);
                request.addProperty(subcategory);
                PropertyInfo fileds = new PropertyInfo();
                fileds.setName("Fields");
                fileds.setValue("");
                fileds.setNamespace(namespace);
                request.addProperty(fileds);
                PropertyInfo locale = new PropertyInfo();
                locale.setName("Locale");
                locale.setValue(localLang);
                locale.setNamespace(namespace);
                request.addProperty(locale);
                PropertyInfo id = new PropertyInfo();
                id.setName("ID");
                // Fixed request ID for the complaints query.
                id.setValue("11");
                id.setNamespace(namespace);
                request.addProperty(id);
                envelope.bodyOut = request;
                HttpTransportSE httpTransport = new HttpTransportSE(url);
                httpTransport.debug = true;
                try {
                    httpTransport.call(namespace +"GetComplaintsInfo", envelope);
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        SoapObject response = (SoapObject) envelope.bodyIn;
                        // Same replacement rule as in DiagnosisWS: a fault or network error leaves
                        // the previous list untouched.
                        compleintsList = new ArrayList<MedicalConditionVO>();
                        {

                            SoapObject result = (SoapObject) response.getProperty(0);
                            if (!String.valueOf(result).equals("anyType{}")) {
                                SoapObject values = (SoapObject) result.getPropertySafely("Values");
                                SoapObject Table = (SoapObject) values.getPropertySafely("Table");
                                SoapObject Columns = (SoapObject) Table.getPropertySafely("Columns");
                                SoapObject Rows = (SoapObject) Table.getPropertySafely("Rows");

                                if (!String.valueOf(Rows).equals("anyType{}")) {
                                    for (int i = 0; i < Rows.getPropertyCount(); ++i) {
                                        SoapObject row = (SoapObject) Rows.getProperty(i);
                                        compleint = new MedicalConditionVO();
                                        // Cells are read by position: index 4 becomes the first
                                        // line, index 1 the date and index 7 the ID.
                                        compleint.setType(row.getProperty(4).toString());
                                        compleint.setDate(row.getProperty(1).toString());
                                        compleint.setId(row.getProperty(7).toString());
                                        compleintsList.add(compleint);

                                    }
                                } else {
                                    // placeholder row when there are no complaints
                                    compleint = new MedicalConditionVO();
                                    compleint.setType("");
                                    compleintsList.add(compleint);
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
            } catch (Exception ex) {
                exceptionToBeThrown = ex;
                ex.printStackTrace();
                resp = ex.getMessage();
            }
            return resp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable dialog blocks input until DiagnosisWS finishes, since only that
            // task dismisses it.
            dialog.setMessage("Loading..");
            dialog.setCancelable(false);
            dialog.show();
            getActivity().setProgressBarIndeterminateVisibility(true);
            // Clearing the error here covers both requests of this load.
            exceptionToBeThrown = null;
        }

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String result) {
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            // Routes a timeout through onPostExecute, so the diagnoses still load after a
            // complaints timeout.
            onPostExecute(result);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Same placeholder rule as the diagnoses: a blank first type makes the selector
                // transparent.
                if(!compleintsList.isEmpty() && compleintsList.get(0).getType().equals("")){
                    listcompleints.setSelector(android.R.color.transparent);
                }
                compleintsAdapter = new MultiAdapter(compleintsList);
                listcompleints.setAdapter(compleintsAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // diagnoses are loaded after the complaints, with the same 30 second timeout
            final DiagnosisWS diagnosis_task = new DiagnosisWS();
            // Runs outside the try, so the diagnoses load even if filling the complaints list
            // threw or the complaints request failed.
            diagnosis_task.execute();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (diagnosis_task.getStatus() == AsyncTask.Status.RUNNING) {
                        diagnosis_task.cancel(true);
                    }
                }
            }, 30000L);
        }
    }
}

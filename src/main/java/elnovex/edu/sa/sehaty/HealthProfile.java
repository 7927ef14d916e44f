/*
 * Loads and shows a patient's health profile: patient information, current allergies and body
 * measurements, each fetched from a SOAP web service and bound to its own ListView. The loading is
 * a chain of AsyncTasks, each started from the previous task's onPostExecute: a version check
 * (IsSupported), then a session check (IsAuthenticated), then the three data lookups in order. The
 * last lookup closes the progress dialog and the swipe spinner. The tasks share the secure
 * preferences for the session key, record number and language, the progress dialog, the result
 * lists, and one exception field that carries a lookup error to the end of the chain. The first
 * view creation and each swipe refresh start the chain at the version check, and the adapters turn
 * the parsed rows into list items.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.widget.Switch;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import elnovex.edu.sa.sehaty.Util.DialogHandler;
import elnovex.edu.sa.sehaty.Util.LogTabEntry;
import elnovex.edu.sa.sehaty.conf.Conf;
import elnovex.edu.sa.sehaty.objects.AllergieVO;
import elnovex.edu.sa.sehaty.objects.MedicationVO;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fragment created through newInstance. All loading starts in onCreateView, and the inner tasks
 * and adapters reach the views, lists and preferences through this outer instance's fields.
 */
public class HealthProfile extends Fragment {
    private static final String ARG_SECTION_NAME = "section_name";
    /**
     * Key under which newInstance stores the section number in the fragment's arguments bundle.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Error slot for PatientInfoWS, CurrentAllergiesWS, BodyMeasurmentsWS and
     * CurrentMedicationsWS. IsSupported and IsAuthenticated each declare their own field with this
     * name, which hides this one. Only PatientInfoWS resets it to null, so a failure there or in
     * CurrentAllergiesWS stays set until BodyMeasurmentsWS checks it at the end of the chain.
     */
    private Exception exceptionToBeThrown;
    private Switch switch1;
    private TextView label;
    /**
     * Holds the most recent dialog built by showAlert, and that dialog's OK listener dismisses it
     * through this field.
     */
    AlertDialog alertDialog;
    /**
     * Bound by the tasks' onPostExecute methods: patient information to listSingleInfo, allergies
     * to listMultiAllergies and measurements to listSingleMeasurement, each with a new adapter on
     * every chain run.
     */
    public ListView listSingleInfo;
    public ListView listMultiAllergies;
    public ListView listMultiMedications;
    public ListView listSingleMeasurement;
    public TextView patientInformation;
    public TextView currentAllergies;
    public TextView currentMedications;
    public TextView bodyMeasurement;
    /**
     * Scratch map for PatientInfoWS. Each column of the reply gets a fresh one-entry map, so every
     * list row holds exactly one label and one value.
     */
    HashMap<String, String> info ;
    /**
     * PatientInfoWS replaces this with a new list in doInBackground and reads it on the UI thread
     * in onPostExecute. AsyncTask runs those two steps in order, so the adapter sees the finished
     * list.
     */
    ArrayList<HashMap<String, String>> infoList = new ArrayList<HashMap<String, String>>();
    public SingleAdapter infoAdapter;
    /**
     * Filled by CurrentAllergiesWS with one AllergieVO per server row, or with a single
     * placeholder whose substance is the empty_list text when the table has no rows.
     */
    ArrayList<AllergieVO> allergiesList = new ArrayList<AllergieVO>();
    public MultiAdapter allergiesAdapter;
    AllergieVO allergie;
    /**
     * Filled by CurrentMedicationsWS with one MedicationVO per row, or with one placeholder that
     * carries an empty message.
     */
    ArrayList<MedicationVO> medicationsList = new ArrayList<MedicationVO>();
    public MedicationAdapter medicationsAdapter;
    MedicationVO medication;
    public SingleAdapter measuementsAdapter;
    /**
     * Same one-entry-map-per-column shape as infoList, filled by BodyMeasurmentsWS from the first
     * row of its table.
     */
    ArrayList<HashMap<String, String>> measurementsList = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> measurement;
    /**
     * implementing loading dialog
     */
    public ProgressDialog dialog;
    /**
     * All requests to close the progress dialog go through this helper, from the onPostExecute
     * methods and from the catch blocks in doInBackground alike.
     */
    DialogHandler dialogHandler ;
    /**
     * to put the content
     */
    SharedPreferences shared;

    /**
     * Pull-to-refresh container. Its spinner is stopped in the error branches of IsSupported and
     * IsAuthenticated, when a refresh finds no network, or by BodyMeasurmentsWS when the chain
     * ends.
     */
    SwipeRefreshLayout swipeLayout;
    int expandedHigh=0;
    Dialog dialogDetails;
    /**
     * Creates the fragment with only the section number in its arguments. The section-name key is
     * not written here.
     */
    public static HealthProfile newInstance(int sectionNumber) {
        HealthProfile fragment = new HealthProfile();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * CurrentAllergiesWS overwrites this with the id of each row as it parses, so afterwards it
     * holds the last row's id. The click listener reads the id from the tapped item instead.
     */
    String allergieId;
    public HealthProfile() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        Log.i("Home","Home");
        try {
            // The dialog helper, the progress dialog and the preferences must exist before any
            // task starts, because every task's callbacks use them.
            dialogHandler = new DialogHandler();
            dialog = new ProgressDialog(getActivity());
            /**
             * to initiate shared preferences
             */
            shared = new SecurePreferences(getContext(),"","login");
            listSingleInfo = (ListView) rootView.findViewById(R.id.listSingleInfo);
            listMultiAllergies = (ListView) rootView.findViewById(R.id.listMultiAllergies);
            listSingleMeasurement = (ListView) rootView.findViewById(R.id.listSingleMeasurement);
            patientInformation = (TextView) rootView.findViewById(R.id.patientInformation);
            bodyMeasurement = (TextView) rootView.findViewById(R.id.bodyMeasurement);
            currentAllergies = (TextView) rootView.findViewById(R.id.currentAllergies);
            // The heading of the allergies list, marked with a plus, opens AddAllergy.
            currentAllergies.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_input_add, 0);
            currentAllergies.setOnClickListener(v -> startActivity(new Intent(getActivity(), AddAllergy.class)));
            swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            // Gives the refresh spinner four colors to cycle through while it turns.
            swipeLayout.setColorScheme(android.R.color.holo_green_dark,
                    android.R.color.holo_green_light,
                    android.R.color.holo_green_dark,
                    android.R.color.holo_green_light);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                            // A refresh restarts the whole chain from the version check. It does
                            // not send the log entry and does not arm the 30-second cancel timer
                            // that the first load uses.
                            if (isNetworkConnected()) {
                                IsSupported runner = new IsSupported();
                                runner.execute();
                            } else {
                                showAlert(getResources().getString(R.string.error_nework));
                                // Offline, the pull gesture's spinner would otherwise keep
                                // turning, so the busy indicator and the spinner are both stopped
                                // here.
                                getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
                                swipeLayout.setRefreshing(false);
                            }

                }
            });
            if (isNetworkConnected()) {
                /*insert log*/
                new LogTabEntry().execute(shared.getString("sessionKey", "NO"), "Health Profile");
                final IsSupported runner = new IsSupported();
                runner.execute();
                // The Handler is created on the UI thread, so the delayed check runs there. runner
                // is final so that the runnable can read it.
                final Handler handler = new Handler();
                // If the task is still running 30000 ms (30 s) after it was started, it is
                // cancelled. Its onCancelled then ends it as a failed call.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checking for RUNNING avoids cancelling a task that has already finished.
                        // cancel(true) also interrupts the worker thread that is blocked in the
                        // HTTP call.
                        if (runner.getStatus() == AsyncTask.Status.RUNNING) {
                            runner.cancel(true);
                        }
                    }
                }, 30000);
            } else {
                showAlert(getResources().getString(R.string.error_nework));
            }

        } catch (Exception e) {
            // Any failure while wiring the views is only logged. Execution continues to the
            // allergy click listener below.
            e.printStackTrace();
        }
        // Tapping an allergy row opens its details. The placeholder row shown for an empty list
        // has no id, so tapping it does nothing.
        listMultiAllergies.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int
                    position, long id) {
                // Rows appear only after CurrentAllergiesWS has set allergiesAdapter, so the
                // adapter exists whenever a row can be tapped.
                AllergieVO item = allergiesAdapter.getItem(position);
                if (item.getId()!= null) {
                    Intent i = new Intent(getActivity(), AllergiesDetials.class);
                    // AllergiesDetials receives the allergy's id, taken from column 7 of the
                    // server row, under the key allergieId.
                    i.putExtra("allergieId", item.getId());
                    startActivity(i);

                }
            }

        });

        return rootView;
    }

    /**
     * Builds a titled alert with one OK button from string resources. It needs the fragment to be
     * attached, because it calls getActivity and getResources.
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
        alertDialog.show();
    }
    /**
     * Shows a dialog with no title or message whose only positive button closes it. Any failure
     * while building the dialog is logged.
     */
    public void showRefreshDialog() {
        try {

            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when Android reports any active network. That does not prove the server can be
     * reached; an unreachable host shows up later as an IOException inside a task.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else
            return true;
    }
    /**this function is to check is authenticated or not and redirect to the page according the status
     */
    private class IsAuthenticated extends AsyncTask<String, String, String> {

        /**
         * Hides the fragment's field of the same name, so an error recorded here never reaches the
         * error checks of the lookups.
         */
        private Exception exceptionToBeThrown;
        private String resp;
        /**
         * Stays null when the call fails. onPostExecute reads it only when no error was recorded,
         * and in that case the reply has set it.
         */
        private Boolean isAuthenticated;
        /**
         * Serves both as the XML namespace of the request and as the prefix of the SOAPAction,
         * which becomes namespace plus the operation name.
         */
        String namespace = "https://ws.clinic.example/";
        String url = Conf.AdUrl + "identity.asmx?WSDL";

        /**
         * Text that onPostExecute shows in the error alert. Each catch block and the fault branch
         * sets it to its own wording.
         */
        String message = "";

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents..."); // Calls onProgressUpdate()
            try {
                // Create request
                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject rpc = new SoapObject(namespace, "IsAuthenticated");


                // Property which holds input parameters
                String sessionKey = shared.getString("sessionKey", "NO");
                PropertyInfo sessionKeyProp = new PropertyInfo();
                sessionKeyProp.setName("SessionKey");// Set name
                sessionKeyProp.setValue(sessionKey);// Set value
                sessionKeyProp.setNamespace(namespace);
                rpc.addProperty(sessionKeyProp);
                soapEnvelope.bodyOut = rpc;
                // 30000 ms is given to HttpTransportSE as its timeout. The Handler timer in the
                // caller is a separate limit on the whole task.
                int timeOut = 30000;
                // Invoke web service
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url, timeOut);
                // With debug on, the transport keeps text dumps of the request and the response.
                androidHttpTransport.debug = true;
                try {
                    androidHttpTransport.call(namespace + "IsAuthenticated", soapEnvelope);

                    // A SOAP fault reply becomes an error whose exception message is the fault
                    // string, while the user sees the generic error_excption text.
                    if (soapEnvelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) soapEnvelope.bodyIn).faultstring;
                        Log.i("4---------", soapEnvelope.bodyIn.toString());
                        message = getResources().getString(R.string.error_excption);
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        SoapObject result = (SoapObject) soapEnvelope.bodyIn;
                        // The reply's first property is the answer as text. Boolean.parseBoolean
                        // returns true only for "true" in any letter case, so any other text
                        // counts as not authenticated.
                        SoapPrimitive pr = (SoapPrimitive) result.getProperty(0); // Get the first property
                        Log.d("WS", String.valueOf(result));
                        Log.i("IsAuthenticated", pr.toString());

                        isAuthenticated = Boolean.parseBoolean(pr.toString());

                    }
                } catch (SocketTimeoutException e) {
                    message = "Please make sure you have internet connection !";
                    exceptionToBeThrown = e;
                } catch (IOException e) {
                    message = "Please make sure you have internet connection !";
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                    dialogHandler.dismissDialog(dialog);
                } catch (XmlPullParserException e) {
                    // Concatenating with "" uses the exception's toString, so the alert shows its
                    // class name and message.
                    message = "" + e;
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                    dialogHandler.dismissDialog(dialog);
                }
            } catch (Exception e) {
                message = getResources().getString(R.string.error_excption);
                exceptionToBeThrown = e;
                e.printStackTrace();
                resp = e.getMessage();
                dialogHandler.dismissDialog(dialog);


            }
            return resp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Of all the tasks, only IsAuthenticated opens the progress dialog.
                // setCancelable(false) keeps the back button from closing it while the chain runs.
                getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
                dialog.setMessage("Loading.." );
                dialog.show();
                dialog.setCancelable(false);
            } catch (Exception e) {
                e.printStackTrace();
                dialogHandler.dismissDialog(dialog);
            }
        }

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String result) {
            // AsyncTask never calls onPostExecute for a cancelled task, so this method sets the
            // error and calls it directly, which sends the task down the error branch.
            message = "Please make sure you have internet connection !";
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            onPostExecute(result);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // An authentication error shows the message set in doInBackground, frees the dialog
            // and the spinner, and the chain stops here.
            if (exceptionToBeThrown != null) {
                showAlert(message);
                dialogHandler.dismissDialog(dialog);
                swipeLayout.setRefreshing(false);
            } else {
                try {
                    // Reaching this branch means no error was recorded, so the reply has set
                    // isAuthenticated and unboxing it is safe.
                    if (isAuthenticated) {
                        final PatientInfoWS runner = new PatientInfoWS();
                        runner.execute();
                        final Handler handler = new Handler();
                        // Same 30 s cancel timer as on first load; a cancelled PatientInfoWS
                        // goes on with the rest of the chain as after a failure.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (runner.getStatus() == AsyncTask.Status.RUNNING) {
                                    runner.cancel(true);
                                }
                            }
                        }, 30000);
                    } else {
                        // A false answer closes the hosting activity and opens LoginActivity.
                        getActivity().finish();
                        Intent in = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                        startActivity(in);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dialogHandler.dismissDialog(dialog);
                }
            }
        }
    }

    /**this function is to check if current version supported or not
     */
    private class IsSupported extends AsyncTask<String, String, String> {
        /**
         * Hides the fragment's field of the same name, so a version-check error stays inside this
         * task.
         */
        private Exception exceptionToBeThrown;
        /**
         * Set from the reply's first property. onPostExecute unboxes it only when no error was
         * recorded.
         */
        private Boolean isSupported;

        private String resp;

        String namespace = "https://ws.clinic.example/";
        String url = Conf.AdUrl + "identity.asmx?WSDL";

        String message = "";

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents..."); // Calls onProgressUpdate()
            try {
                // Create request
                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                // IsSupported takes no parameters, so the request body is just the empty operation
                // element.
                SoapObject rpc = new SoapObject(namespace, "IsSupported");


                // add request
                soapEnvelope.bodyOut = rpc;
                int timeOut = 30000;
                // Invoke web service
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url,timeOut);
                androidHttpTransport.debug = true;
                try {
                    // On return, bodyIn holds either a SoapFault or the reply object.
                    androidHttpTransport.call(namespace + "IsSupported", soapEnvelope);
                    if (soapEnvelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) soapEnvelope.bodyIn).faultstring;
                        message = getResources().getString(R.string.error_excption);
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        SoapObject result = (SoapObject) soapEnvelope.bodyIn;
                        SoapPrimitive pr = (SoapPrimitive) result.getProperty(0); // Get the first property
                        Log.d("WS", String.valueOf(result));

                        // As with IsAuthenticated, only the text "true", ignoring letter case,
                        // counts as supported.
                        isSupported = Boolean.parseBoolean(pr.toString());

                    }
                } catch (IOException e) {
                    message = getResources().getString(R.string.error_excption);
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                    dialogHandler.dismissDialog(dialog);
                } catch (XmlPullParserException e) {
                    message = getResources().getString(R.string.error_excption);
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                    dialogHandler.dismissDialog(dialog);
                }
            } catch (Exception e) {
                message = getResources().getString(R.string.error_excption);
                exceptionToBeThrown = e;
                e.printStackTrace();
                resp = e.getMessage();
                dialogHandler.dismissDialog(dialog);

            }
            return resp;
        }

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String result) {
            // Sets the same generic text as the other failures, then calls onPostExecute directly,
            // because a cancelled AsyncTask skips it.
            message = getResources().getString(R.string.error_excption);
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            onPostExecute(result);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A version-check error shows its message, dismisses the dialog and stops the
            // spinner, and the chain stops here.
            if (exceptionToBeThrown != null) {
                showAlert(message);
                dialogHandler.dismissDialog(dialog);
                swipeLayout.setRefreshing(false);
            } else {

                try {
                    // A supported version moves on to the session check with its own 30-second
                    // cancel timer. An unsupported one shows an alert, opens LoginActivity and
                    // closes the activity.
                    if (isSupported) {
                        // Reads the stored key, which comes back as "NO" when none is stored.
                        String sessionKey = shared.getString("sessionKey", "NO");
                        if (sessionKey != null) {
                            final IsAuthenticated runner = new IsAuthenticated();
                            runner.execute();
                            final Handler handler = new Handler();
                            // Same 30 s cancel timer; a cancelled IsAuthenticated shows the
                            // error and never starts PatientInfoWS.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (runner.getStatus() == AsyncTask.Status.RUNNING) {
                                        runner.cancel(true);
                                    }
                                }
                            }, 30000);
                        } else {
                            getActivity().finish();
                            Intent in = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                            startActivity(in);
                        }

                    } else {
                        showAlert("This version is not supported any more, please update to new version !");
                        Intent in = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                        startActivity(in);
                        getActivity().finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dialogHandler.dismissDialog(dialog);
                }
            }
        }
    }

    /**this function is to get the info
     */
    private class PatientInfoWS extends AsyncTask<String, String, String> {

        /**
         * Holds the exception message when the outer catch runs. This is the value doInBackground
         * returns.
         */
        private String resp;
        String namespace = "https://ws.clinic.example/";
        /**
         * The lookups use the lists service at Conf.sehatyUrl, while the version and session
         * checks use the identity service at Conf.AdUrl.
         */
        String url = Conf.sehatyUrl + "lists.asmx?WSDL";


        @Override
        protected String doInBackground(String... params) {
            // Clearing the shared error at the start of the first lookup keeps a failure from an
            // earlier chain run out of this one. The allergies and measurements tasks do not clear
            // it.
            exceptionToBeThrown = null;
            publishProgress("Loading contents..."); // Calls onProgressUpdate()
            try {
                // Create request
                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // PatientInfoWS, CurrentAllergiesWS and BodyMeasurmentsWS all call GetPatientData
                // with the same fields and differ only in SubCategory and ID.
                SoapObject rpc = new SoapObject(namespace, "GetPatientData");

                // Property which holds input parameters
                String sessionKey = shared.getString("sessionKey", "NO");
                String appLan = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");

                PropertyInfo sessionKeyProp = new PropertyInfo();
                sessionKeyProp.setName("SessionKey");// Set name
                sessionKeyProp.setValue(sessionKey);// Set value
                sessionKeyProp.setNamespace(namespace);
                rpc.addProperty(sessionKeyProp);

                PropertyInfo mrnProp = new PropertyInfo();
                mrnProp.setName("MRN");// Set name
                mrnProp.setValue(mrn);// Set value
                mrnProp.setNamespace(namespace);
                rpc.addProperty(mrnProp);

                // Category and SubCategory select the section of the profile, and Fields is sent
                // empty.
                PropertyInfo category = new PropertyInfo();
                category.setName("Category");// Set name
                category.setValue("Health Profile");// Set value
                category.setNamespace(namespace);
                rpc.addProperty(category);

                PropertyInfo subCategory = new PropertyInfo();
                subCategory.setName("SubCategory");// Set name
                subCategory.setValue("Patient Information");// Set value
                subCategory.setNamespace(namespace);
                rpc.addProperty(subCategory);

                PropertyInfo fields = new PropertyInfo();
                fields.setName("Fields");// Set name
                fields.setValue("");// Set value
                fields.setNamespace(namespace);
                rpc.addProperty(fields);

                PropertyInfo Locale = new PropertyInfo();
                Locale.setName("Locale");// Set name
                Locale.setValue(appLan);// Set value
                Locale.setNamespace(namespace);
                rpc.addProperty(Locale);

                PropertyInfo id = new PropertyInfo();
                id.setName("ID");// Set name
                // Each lookup sends its own fixed ID: 1 here, 2 for allergies and 4 for body
                // measurements.
                id.setValue("1");// Set value
                id.setNamespace(namespace);
                rpc.addProperty(id);

                // add request
                soapEnvelope.bodyOut = rpc;

                int timeOut = 30000;
                // Invoke web service
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url,timeOut);
                androidHttpTransport.debug = true;
                try {

                    androidHttpTransport.call(namespace + "GetPatientData",soapEnvelope);

                    // On a fault the error is recorded and infoList is not replaced, so
                    // onPostExecute binds whatever list the field held before.
                    if (soapEnvelope.bodyIn  instanceof SoapFault) {
                        String str = ((SoapFault) soapEnvelope.bodyIn).faultstring;
                        Log.i("5-------------",soapEnvelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    }
                    else {
                        SoapObject result = (SoapObject) soapEnvelope.bodyIn;
                        // A new list is made before the reply is read, so a reply with no data
                        // leaves the info list empty rather than showing rows from an earlier run.
                        infoList = new ArrayList<HashMap<String, String>>();
                        SoapObject data = (SoapObject) result.getProperty(0); // Get the first property
                        // ksoap2 prints an element with no children as anyType{}, so comparing the
                        // string form is how this code detects an empty result.
                        if(!String.valueOf(data).equals("anyType{}")) {
                            // The reply nests the data as Values, then Table, then Columns for the
                            // labels and Rows for the records.
                            SoapObject values = (SoapObject) data.getPropertySafely("Values");
                            SoapObject table = (SoapObject) values.getPropertySafely("Table");
                            SoapObject SoapColumns = (SoapObject) table.getPropertySafely("Columns");
                            SoapObject SoapRows = (SoapObject) table.getPropertySafely("Rows");
                            if (!String.valueOf(SoapRows).equals("anyType{}")) {
                                // Only the first row is read, and each column gives one map that
                                // pairs the column label with row 0's value. Example: columns
                                // Weight and Height with row 0 holding 70 and anyType{} give
                                // [{Weight=70}, {Height=}].
                                for (int i = 0; i < SoapColumns.getPropertyCount(); i++) {
                                    info = new HashMap<String, String>();
                                    String label = SoapColumns.getPropertyAsString(i);
                                    String value = ((SoapObject) SoapRows.getProperty(0)).getPropertyAsString(i);
                                    // An empty cell arrives as anyType{} and is shown blank.
                                    if (value.equals("anyType{}"))
                                        value = "";
                                    info.put(label, value);
                                    infoList.add(info);
                                }

                            } else {
                                // When there are no rows, one entry keyed by the empty_list text
                                // with a blank value is added, so the list shows that message.
                                info = new HashMap<String, String>();
                                info.put(getResources().getString(R.string.empty_list), "");
                                infoList.add(info);
                            }
                        }
                    }
                } catch (IOException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                    dialogHandler.dismissDialog(dialog);
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                    dialogHandler.dismissDialog(dialog);
                }
            } catch (Exception e) {
                exceptionToBeThrown = e;
                e.printStackTrace();
                resp = e.getMessage();
                dialogHandler.dismissDialog(dialog);

            }

            return resp;
        }

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String result) {
            // Records a timeout error and calls onPostExecute directly, since AsyncTask skips it
            // for a cancelled task. This binds the current list and still starts the allergies
            // lookup.
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            onPostExecute(result);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs whether or not the lookup failed. It binds infoList and starts the next lookup,
            // and leaves the error alert to BodyMeasurmentsWS.
            super.onPostExecute(result);
            try {


                // A new adapter is built because doInBackground replaced the list object that an
                // earlier adapter was holding.
                infoAdapter = new SingleAdapter(infoList);
                listSingleInfo.setAdapter(infoAdapter);
                final CurrentAllergiesWS runner = new CurrentAllergiesWS();
                runner.execute();
                final Handler handler = new Handler();
                // Same 30 s cancel timer; a cancelled CurrentAllergiesWS still starts
                // BodyMeasurmentsWS, which shows the error.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (runner.getStatus() == AsyncTask.Status.RUNNING) {
                            runner.cancel(true);
                        }
                    }
                }, 30000);

            } catch (Exception e) {
                e.printStackTrace();
                dialogHandler.dismissDialog(dialog);
            }
        }
    }

    /**this function is to get current allergies
     */
    private class CurrentAllergiesWS extends AsyncTask<String, String, String> {

        private String resp;
        String namespace = "https://ws.clinic.example/";
        String url = Conf.sehatyUrl + "lists.asmx?WSDL";


        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents..."); // Calls onProgressUpdate()
            try {
                // Create request
                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Same GetPatientData request as the patient information lookup, with SubCategory
                // Current Allergies and ID 2.
                SoapObject rpc = new SoapObject(namespace, "GetPatientData");

                // Property which holds input parameters
                String sessionKey = shared.getString("sessionKey", "NO");
                String appLan = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");

                PropertyInfo sessionKeyProp = new PropertyInfo();
                sessionKeyProp.setName("SessionKey");// Set name
                sessionKeyProp.setValue(sessionKey);// Set value
                sessionKeyProp.setNamespace(namespace);
                rpc.addProperty(sessionKeyProp);

                PropertyInfo mrnProp = new PropertyInfo();
                mrnProp.setName("MRN");// Set name
                mrnProp.setValue(mrn);// Set value
                mrnProp.setNamespace(namespace);
                rpc.addProperty(mrnProp);

                PropertyInfo category = new PropertyInfo();
                category.setName("Category");// Set name
                category.setValue("Health Profile");// Set value
                category.setNamespace(namespace);
                rpc.addProperty(category);

                PropertyInfo subCategory = new PropertyInfo();
                subCategory.setName("SubCategory");// Set name
                subCategory.setValue("Current Allergies");// Set value
                subCategory.setNamespace(namespace);
                rpc.addProperty(subCategory);

                PropertyInfo fields = new PropertyInfo();
                fields.setName("Fields");// Set name
                fields.setValue("");// Set value
                fields.setNamespace(namespace);
                rpc.addProperty(fields);

                PropertyInfo Locale = new PropertyInfo();
                Locale.setName("Locale");// Set name
                Locale.setValue(appLan);// Set value
                Locale.setNamespace(namespace);
                rpc.addProperty(Locale);

                PropertyInfo id = new PropertyInfo();
                id.setName("ID");// Set name
                id.setValue("2");// Set value
                id.setNamespace(namespace);
                rpc.addProperty(id);

                // add request
                soapEnvelope.bodyOut = rpc;

                int timeOut = 30000;
                // Invoke web service
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url,timeOut);
                androidHttpTransport.debug = true;
                try {

                    androidHttpTransport.call(namespace + "GetPatientData",soapEnvelope);

                    if (soapEnvelope.bodyIn  instanceof SoapFault) {
                        String str = ((SoapFault) soapEnvelope.bodyIn).faultstring;
                        Log.i("5-------------",soapEnvelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    }
                    else {
                        SoapObject result = (SoapObject) soapEnvelope.bodyIn;
                        // A fresh list before parsing means an empty reply clears the allergies
                        // shown from an earlier run.
                        allergiesList = new ArrayList<AllergieVO>();
                        SoapObject data = (SoapObject) result.getProperty(0); // Get the first property
                        if(!String.valueOf(data).equals("anyType{}")) {
                            SoapObject values = (SoapObject) data.getPropertySafely("Values");
                            SoapObject table = (SoapObject) values.getPropertySafely("Table");
                            SoapObject SoapColumns = (SoapObject) table.getPropertySafely("Columns");
                            SoapObject SoapRows = (SoapObject) table.getPropertySafely("Rows");
                            if (!String.valueOf(SoapRows).equals("anyType{}")) {
                                // Each row becomes one AllergieVO read by fixed column position: 1
                                // substance, 2 category, 3 reaction, 4 severity, 5 updated, 6
                                // source and 7 id. Column 0 is not read.
                                for (int i = 0; i < SoapRows.getPropertyCount(); i++) {
                                    SoapObject row = (SoapObject) SoapRows.getProperty(i);
                                    allergie = new AllergieVO();
                                    // toString gives the cell's text, or anyType{} for an empty
                                    // element.
                                    allergie.setSubstance(row.getProperty(1).toString());
                                    allergie.setCategory(row.getProperty(2).toString());
                                    allergie.setReaction(row.getProperty(3).toString());
                                    allergie.setSeverity(row.getProperty(4).toString());
                                    allergie.setUpdated(row.getProperty(5).toString());
                                    allergie.setSource(row.getProperty(6).toString());
                                    allergie.setId(row.getProperty(7).toString());
                                    String value1 = row.getProperty(1).toString();
                                    allergieId = row.getProperty(7).toString();
                                    String value2;
                                    // A blank reaction arrives as one space and a blank severity
                                    // as two spaces, and these exact strings decide which parts
                                    // join the summary. Example: category "Drug", reaction " " and
                                    // severity "Mild" give "Drug , Mild". value1 and value2 are
                                    // not shown; MultiAdapter builds the shown text again from
                                    // the VO.
                                    if (row.getProperty(3).toString().equals(" ") && row.getProperty(4).toString().equals("  ")) {
                                        value2 = row.getProperty(2).toString();
                                    } else if (row.getProperty(3).toString().equals(" ")) {
                                        value2 = row.getProperty(2).toString() + " , " + row.getProperty(4).toString();

                                    } else if (row.getProperty(4).toString().equals("  ")) {
                                        value2 = row.getProperty(2).toString() + " , " + row.getProperty(3).toString();

                                    } else {
                                        value2 = row.getProperty(2).toString() + " , " + row.getProperty(3).toString() + " , " + row.getProperty(4).toString();

                                    }



                                    allergiesList.add(allergie);
                                }

                            } else {
                                // The placeholder has only its substance set. MultiAdapter
                                // recognises it by that text, and the click listener skips it
                                // because its id is null.
                                allergie = new AllergieVO();
                                allergie.setSubstance(getResources().getString(R.string.empty_list));
                                allergiesList.add(allergie);
                            }
                        }
                    }
                } catch (IOException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                    dialogHandler.dismissDialog(dialog);
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                    dialogHandler.dismissDialog(dialog);
                }
            } catch (Exception e) {
                exceptionToBeThrown = e;
                e.printStackTrace();
                resp = e.getMessage();
                dialogHandler.dismissDialog(dialog);

            }

            return resp;
        }

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String result) {
            // Records a timeout error and calls onPostExecute directly, so the list is bound and
            // BodyMeasurmentsWS still runs and reports the error.
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            onPostExecute(result);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The list is bound even after a failure. In that case it shows the list from the
                // last successful parse, or the empty initial list.
                allergiesAdapter = new MultiAdapter(allergiesList);
                listMultiAllergies.setAdapter(allergiesAdapter);
                // Started without a cancel timer, so this task is limited only by its transport
                // timeout.
                BodyMeasurmentsWS BodyMeasurmentsWSRunner = new BodyMeasurmentsWS();
                BodyMeasurmentsWSRunner.execute();

            } catch (Exception e) {
                e.printStackTrace();
                dialogHandler.dismissDialog(dialog);
            }

        }
    }

    /**this function is to get All body measurements
     */
    private class BodyMeasurmentsWS extends AsyncTask<String, String, String> {

        private String resp;
        String namespace = "https://ws.clinic.example/";
        String url = Conf.sehatyUrl + "lists.asmx?WSDL";


        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents..."); // Calls onProgressUpdate()
            try {
                // Create request
                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Same GetPatientData request, with SubCategory Body Measurement and ID 4.
                SoapObject rpc = new SoapObject(namespace, "GetPatientData");

                // Property which holds input parameters
                String sessionKey = shared.getString("sessionKey", "NO");
                String appLan = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");

                PropertyInfo sessionKeyProp = new PropertyInfo();
                sessionKeyProp.setName("SessionKey");// Set name
                sessionKeyProp.setValue(sessionKey);// Set value
                sessionKeyProp.setNamespace(namespace);
                rpc.addProperty(sessionKeyProp);

                PropertyInfo mrnProp = new PropertyInfo();
                mrnProp.setName("MRN");// Set name
                mrnProp.setValue(mrn);// Set value
                mrnProp.setNamespace(namespace);
                rpc.addProperty(mrnProp);

                PropertyInfo category = new PropertyInfo();
                category.setName("Category");// Set name
                category.setValue("Health Profile");// Set value
                category.setNamespace(namespace);
                rpc.addProperty(category);

                PropertyInfo subCategory = new PropertyInfo();
                subCategory.setName("SubCategory");// Set name
                subCategory.setValue("Body Measurement");// Set value
                subCategory.setNamespace(namespace);
                rpc.addProperty(subCategory);

                PropertyInfo fields = new PropertyInfo();
                fields.setName("Fields");// Set name
                fields.setValue("");// Set value
                fields.setNamespace(namespace);
                rpc.addProperty(fields);

                PropertyInfo Locale = new PropertyInfo();
                Locale.setName("Locale");// Set name
                Locale.setValue(appLan);// Set value
                Locale.setNamespace(namespace);
                rpc.addProperty(Locale);

                PropertyInfo id = new PropertyInfo();
                id.setName("ID");// Set name
                id.setValue("4");// Set value
                id.setNamespace(namespace);
                rpc.addProperty(id);

                // add request
                soapEnvelope.bodyOut = rpc;

                int timeOut = 30000;
                // Invoke web service
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url,timeOut);
                androidHttpTransport.debug = true;
                try {

                    androidHttpTransport.call(namespace + "GetPatientData",soapEnvelope);

                    if (soapEnvelope.bodyIn  instanceof SoapFault) {
                        String str = ((SoapFault) soapEnvelope.bodyIn).faultstring;
                        Log.i("5-------------",soapEnvelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    }
                    else {
                        SoapObject result = (SoapObject) soapEnvelope.bodyIn;
                        // A fresh list before parsing, so an empty reply clears measurements from
                        // an earlier run.
                        measurementsList = new ArrayList<HashMap<String, String>>();
                        SoapObject data = (SoapObject) result.getProperty(0); // Get the first property
                        if(!String.valueOf(data).equals("anyType{}")) {
                            SoapObject values = (SoapObject) data.getPropertySafely("Values");
                            SoapObject table = (SoapObject) values.getPropertySafely("Table");
                            SoapObject SoapColumns = (SoapObject) table.getPropertySafely("Columns");
                            SoapObject SoapRows = (SoapObject) table.getPropertySafely("Rows");
                            if (!String.valueOf(SoapRows).equals("anyType{}")) {
                                // Same first-row, one-map-per-column shape as PatientInfoWS,
                                // except that anyType{} cells are kept as text rather than
                                // blanked.
                                for (int i = 0; i < SoapColumns.getPropertyCount(); i++) {
                                    measurement = new HashMap<String, String>();
                                    String label = SoapColumns.getPropertyAsString(i);
                                    String value = ((SoapObject) SoapRows.getProperty(0)).getPropertyAsString(i);
                                    measurement.put(label, value);
                                    measurementsList.add(measurement);
                                }

                            } else {
                                measurement = new HashMap<String, String>();
                                // When there are no rows, a single entry keyed by the empty_list
                                // text marks the empty list.
                                measurement.put(getResources().getString(R.string.empty_list), "");
                                measurementsList.add(measurement);
                            }
                        }
                    }
                } catch (IOException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                    dialogHandler.dismissDialog(dialog);
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                    dialogHandler.dismissDialog(dialog);
                }
            } catch (Exception e) {
                exceptionToBeThrown = e;
                e.printStackTrace();
                resp = e.getMessage();
                dialogHandler.dismissDialog(dialog);

            }

            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The shared error may come from this call or from PatientInfoWS or
                // CurrentAllergiesWS earlier in the chain. One generic alert covers all of them.
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                    dialogHandler.dismissDialog(dialog);
                }

                // The list is bound even after an error. Then the busy indicator, the swipe
                // spinner and the progress dialog are stopped, which ends the chain.
                measuementsAdapter = new SingleAdapter(measurementsList);
                listSingleMeasurement.setAdapter(measuementsAdapter);
                getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
                swipeLayout.setRefreshing(false);
                dialogHandler.dismissDialog(dialog);

            } catch (Exception e) {
                // If binding fails, the spinner and the dialog are still stopped, so the screen
                // does not stay busy.
                e.printStackTrace();
                swipeLayout.setRefreshing(false);
                dialogHandler.dismissDialog(dialog);
            }
        }
    }

    /**this function is to get All current medications
     */
    private class CurrentMedicationsWS extends AsyncTask<String, String, String> {

        private String resp;

        String namespace = "https://ws.clinic.example/";
        /**
         * The medications service uses its own endpoint and the GetCurrentMedication operation,
         * with the same request fields as the other lookups and ID 5.
         */
        String url = Conf.sehatyUrl + "Medication.asmx?WSDL";


        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents..."); // Calls onProgressUpdate()
            try {
                // Create request
                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject rpc = new SoapObject(namespace, "GetCurrentMedication");

                // Property which holds input parameters
                String sessionKey = shared.getString("sessionKey", "NO");
                String appLan = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");

                PropertyInfo sessionKeyProp = new PropertyInfo();
                sessionKeyProp.setName("SessionKey");// Set name
                sessionKeyProp.setValue(sessionKey);// Set value
                sessionKeyProp.setNamespace(namespace);
                rpc.addProperty(sessionKeyProp);

                PropertyInfo mrnProp = new PropertyInfo();
                mrnProp.setName("MRN");// Set name
                mrnProp.setValue(mrn);// Set value
                mrnProp.setNamespace(namespace);
                rpc.addProperty(mrnProp);

                PropertyInfo category = new PropertyInfo();
                category.setName("Category");// Set name
                category.setValue("Health Profile");// Set value
                category.setNamespace(namespace);
                rpc.addProperty(category);

                PropertyInfo subCategory = new PropertyInfo();
                subCategory.setName("SubCategory");// Set name
                subCategory.setValue("Current Medications");// Set value
                subCategory.setNamespace(namespace);
                rpc.addProperty(subCategory);

                PropertyInfo fields = new PropertyInfo();
                fields.setName("Fields");// Set name
                fields.setValue("");// Set value
                fields.setNamespace(namespace);
                rpc.addProperty(fields);

                PropertyInfo Locale = new PropertyInfo();
                Locale.setName("Locale");// Set name
                Locale.setValue(appLan);// Set value
                Locale.setNamespace(namespace);
                rpc.addProperty(Locale);

                PropertyInfo id = new PropertyInfo();
                id.setName("ID");// Set name
                id.setValue("5");// Set value
                id.setNamespace(namespace);
                rpc.addProperty(id);

                // add request
                soapEnvelope.bodyOut = rpc;

                int timeOut = 30000;
                // Invoke web service
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url,timeOut);
                androidHttpTransport.debug = true;
                try {

                    androidHttpTransport.call(namespace + "GetCurrentMedication",soapEnvelope);

                    // A fault reply is only logged here, and medicationsList keeps its previous
                    // contents.
                    if (soapEnvelope.bodyIn  instanceof SoapFault) {
                        String str = ((SoapFault) soapEnvelope.bodyIn).faultstring;
                        Log.i("5-------------",soapEnvelope.bodyIn.toString());
                    }
                    else {
                        SoapObject result = (SoapObject) soapEnvelope.bodyIn;
                        medicationsList = new ArrayList<MedicationVO>();
                        SoapObject data = (SoapObject) result.getProperty(0); // Get the first property
                        if(!String.valueOf(data).equals("anyType{}")) {
                            SoapObject values = (SoapObject) data.getPropertySafely("Values");
                            SoapObject table = (SoapObject) values.getPropertySafely("Table");
                            SoapObject SoapColumns = (SoapObject) table.getPropertySafely("Columns");
                            SoapObject SoapRows = (SoapObject) table.getPropertySafely("Rows");
                            if (!String.valueOf(SoapRows).equals("anyType{}")) {
                                // Each row gives one MedicationVO, with column 2 as the name,
                                // column 0 as the order id and column 5 as the script id.
                                for (int i = 0; i < SoapRows.getPropertyCount(); i++) {
                                    SoapObject row = (SoapObject) SoapRows.getProperty(i);
                                    medication = new MedicationVO();
                                    medication.setName(row.getProperty(2).toString());
                                    medication.setOrderId(row.getProperty(0).toString());
                                    medication.setScriptId(row.getProperty(5).toString());
                                    medicationsList.add(medication);
                                }

                            } else {
                                // The placeholder carries an empty, non-null message.
                                // MedicationAdapter uses a non-null message to tell it apart from
                                // real rows.
                                medication = new MedicationVO();
                                medication.setEmptyMsg("");
                                medicationsList.add(medication);
                            }
                        }
                    }
                } catch (IOException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                    dialogHandler.dismissDialog(dialog);
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                    dialogHandler.dismissDialog(dialog);
                }
            } catch (Exception e) {
                exceptionToBeThrown = e;
                e.printStackTrace();
                resp = e.getMessage();
                dialogHandler.dismissDialog(dialog);

            }

            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Binds the medications, then starts BodyMeasurmentsWS under the same 30-second
                // cancel timer used elsewhere in the chain.
                medicationsAdapter = new MedicationAdapter(medicationsList);
                listMultiMedications.setAdapter(medicationsAdapter);

                final BodyMeasurmentsWS runner = new BodyMeasurmentsWS();
                runner.execute();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (runner.getStatus() == AsyncTask.Status.RUNNING) {
                            runner.cancel(true);
                        }
                    }
                }, 30000);

            } catch (Exception e) {
                e.printStackTrace();
                dialogHandler.dismissDialog(dialog);
            }

        }
    }

    /**
     * Renders one-entry maps as a label and a value. The simple layout given to super is not used,
     * because getView inflates list_item_single itself.
     */
    private class SingleAdapter extends ArrayAdapter<HashMap<String, String>> {

        public SingleAdapter(ArrayList<HashMap<String, String>> items) {
            super(getActivity(), android.R.layout.simple_list_item_1, items);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // We need to inflate it.
            TextView raw;
            TextView column;

            // A recycled row view is reused, and only a missing one is inflated. Any text color
            // set earlier stays on a recycled view.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_single, null);
            }

            try {

                String sessionKey = shared.getString("sessionKey", "NO");
                String appLan = shared.getString("localLang", "en");
                HashMap<String, String> item = getItem(position);
                raw = (TextView) convertView.findViewById(R.id.labelRaw);
                column = (TextView) convertView.findViewById(R.id.labelColumn);

                // In English the key goes to labelColumn and the value to labelRaw. Other
                // languages swap the two views and right-align labelColumn.
                if (appLan.equals("en")) {
                    // Each map has one entry, so removing the brackets from the toString of the
                    // key set and of the values leaves plain text: {BMI=27.1} shows BMI and 27.1.
                    column.setText(item.keySet().toString().replace("[", "").replace("]", ""));
                    raw.setText(item.values().toString().replace("[", "").replace("]", ""));
                    column.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                    try {
                        // The value turns red outside 18.5 to 25, so 27.1 and 17.0 are flagged and
                        // 22.4 is not. Because of the short-circuit, parsing happens only for
                        // labels that contain BMI, and a non-numeric value is logged here.
                        if (column.getText().toString().contains("BMI") && (Double.parseDouble(raw.getText().toString()) > 25 || Double.parseDouble(raw.getText().toString()) < 18.5)) {
                            raw.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    raw.setText(item.keySet().toString().replace("[", "").replace("]", ""));
                    column.setText(item.values().toString().replace("[", "").replace("]", ""));
                    raw.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                    column.setGravity(Gravity.RIGHT);
                    // This branch matches the label exactly against a fixed string. A value that
                    // fails to parse falls through to the outer catch, which returns the row as
                    // far as it was filled.
                    if (raw.getText().toString().equals("مؤشر كتلة الجسم") && (Double.parseDouble(column.getText().toString()) > 25 || Double.parseDouble(column.getText().toString()) < 18.5)) {
                        column.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } return convertView;
        }

    }

    /**
     * Renders allergies as a substance line plus a summary line built from category, reaction and
     * severity, with an arrow that signals the row opens details.
     */
    private class MultiAdapter extends ArrayAdapter<AllergieVO> {

        public MultiAdapter(ArrayList<AllergieVO> items) {
            super(getActivity(), android.R.layout.simple_list_item_1, items);
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // We need to inflate it.
            TextView first;
            TextView second;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_multi, null);
            }
            try {

                AllergieVO item = getItem(position);
                String sessionKey = shared.getString("sessionKey", "NO");
                String appLan = shared.getString("localLang", "en");
                first = (TextView) convertView.findViewById(R.id.itemFirst);
                second = (TextView) convertView.findViewById(R.id.itemSecond);
                // The placeholder check comes first because the placeholder's category, reaction
                // and severity are unset. It is compared with the same empty_list text that
                // CurrentAllergiesWS stored.
                if (item.getSubstance().equals(getResources().getString(R.string.empty_list))) {
                    // A transparent selector removes the press highlight, so the placeholder row
                    // does not look tappable.
                    listMultiAllergies.setSelector(android.R.color.transparent);
                }else{
                    first.setText(item.getSubstance());
                    // A blank reaction is one space and a blank severity two spaces, the same
                    // markers CurrentAllergiesWS uses. Example: category Drug, reaction Rash and
                    // severity of two spaces give Drug , Rash. Any <br /> in the text becomes a
                    // line break.
                    if (item.getReaction().equals(" ") && item.getSeverity().equals("  ")) {
                        second.setText(item.getCategory().replace("<br />", "\n"));
                    } else if (item.getReaction().equals(" ")) {
                        second.setText(item.getCategory().replace("<br />", "\n") + " , " + item.getSeverity().replace("<br />", "\n"));
                    } else if (item.getSeverity().toString().equals("  ")) {
                        second.setText(item.getCategory().replace("<br />", "\n") + " , " + item.getReaction().replace("<br />", "\n"));
                    } else{
                        second.setText(item.getCategory().replace("<br />", "\n") + " , " + item.getReaction().replace("<br />", "\n") + " , " + item.getSeverity().replace("<br />", "\n"));
                    }
                    // The arrow drawable on the right marks rows that open AllergiesDetials on
                    // tap.
                    second.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_next_item), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } return convertView;
        }

    }

    /**
     * Renders each medication as a single text line. The placeholder row shows its message and has
     * no arrow.
     */
    private class MedicationAdapter extends ArrayAdapter<MedicationVO> {

        public MedicationAdapter(ArrayList<MedicationVO> items) {
            super(getActivity(), android.R.layout.simple_list_item_1, items);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // We need to inflate it.
            TextView itemName;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_one_item, null);
            }
            try {

                String sessionKey = shared.getString("sessionKey", "NO");
                String appLan = shared.getString("localLang", "en");
                MedicationVO item = getItem(position);
                itemName = (TextView) convertView.findViewById(R.id.itemList);

                // A null empty message marks a real medication row. The placeholder's non-null
                // message is shown as the row text instead.
                if(item.getEmptyMsg() == null) {
                    itemName.setText(item.getName().replace("<br />", "\n"));
                    itemName.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_next_item), null);
                }else{
                    itemName.setText(item.getEmptyMsg());
                    // A transparent selector removes the press highlight from the placeholder row.
                    listMultiMedications.setSelector(android.R.color.transparent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } return convertView;
        }
    }

    /**
     * Only logs and defers to the default handling. Nothing is reloaded here, so returning to the
     * tab keeps the lists from the last chain run.
     */
    @Override
    public void onResume() {
        Log.d("onResume", "onResume");
        super.onResume();
    }

}

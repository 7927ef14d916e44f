/*
 * Shows a patient's personal profile in a swipe-to-refresh fragment by calling a SOAP web service
 * and filling five list views from the replies. On creation, and on each pull-to-refresh, it runs
 * a chain of AsyncTasks in a fixed order: personal information, then address, then the allowed
 * medical records, then authorized people. Each task's onPostExecute fills its own list and starts
 * the next task, while a separate task fetches a profile update notice in parallel. Every request
 * carries the session key, MRN and locale from SecurePreferences, and each reply table becomes a
 * list of single-entry maps that the adapters unpack by stripping brackets from keySet() and
 * values(). The chain shares the fragment's progress dialog and exceptionToBeThrown field, so a
 * failure of any chained request is reported once, by the last task.
 */
package elnovex.edu.sa.sehaty;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class PersonalProfile extends Fragment implements AdapterView.OnItemClickListener{
    /**
     * Opened in onCreateView under the "login" preferences name. Every task and adapter reads
     * sessionKey, localLang and mrn from it, with the defaults "NO", "en" and "NO" when a key is
     * absent.
     */
    SharedPreferences shared;
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Android recreates fragments through a public no-argument constructor, so any creation data
     * has to travel in the arguments Bundle set by newInstance rather than through constructor
     * parameters.
     */
    public PersonalProfile() {
    }



    /**
     * Set by UpdateInfoWS only when the update flag reads "on"; it backs listUpdate.
     */
    public UpdateAdapter updateAdapter;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static PersonalProfile newInstance(int sectionNumber) {
        PersonalProfile fragment = new PersonalProfile();
        Bundle args = new Bundle();
        // Kept in the arguments Bundle, which the framework restores when it recreates the
        // fragment.
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public TextView myInfo, myAddress;
    /**
     * Shared progress dialog for the chain. MyInfoWS.onPreExecute shows it and
     * AllowedMRNWS.onPostExecute dismisses it, so it stays up across the first three requests.
     */
    public ProgressDialog dialog;
    /**
     * Rows for the personal-information list, one single-entry map per field. MyInfoWS assigns a
     * new list object on a non-fault reply, so the previous adapter keeps its own reference until
     * onPostExecute swaps adapters.
     */
    ArrayList<HashMap<String, String>> infoList = new ArrayList<>();
    ArrayList<HashMap<String, String>> addressList = new ArrayList<>();
    /**
     * One summary map per allowed record, keyed by row cell 1 with cell 0 as the value. Index j
     * here lines up with index j of allowedmrnAllDetailsList because both are filled in the same
     * loop.
     */
    ArrayList<HashMap<String, String>> allowedmrnList = new ArrayList<>();
    /**
     * Scratch list for the row being parsed. Each finished list is appended to
     * allowedmrnAllDetailsList and a new one is created for the next row.
     */
    ArrayList<HashMap<String, String>> allowedmrnDetailsList = new ArrayList<>();
    /**
     * One list per reply row, holding one map per column. The list at a tapped position is sent
     * whole to PersonalProfileDetails.
     */
    ArrayList<ArrayList> allowedmrnAllDetailsList = new ArrayList<>();
    /**
     * Same three-list layout as the allowed-record lists above, filled by AuthorizedPeopleWS and
     * read by the authorized-people click listener.
     */
    ArrayList<HashMap<String, String>> authoeizedPeopleList = new ArrayList<>();
    ArrayList<HashMap<String, String>> authoeizedPeopleDetailsList = new ArrayList<>();
    ArrayList<ArrayList> authoeizedPeopleAllDetailsList = new ArrayList<>();
    ArrayList<HashMap<String, String>> newInfoList = new ArrayList<>();
    /**
     * Holds at most one map, built by UpdateInfoWS from the last reply row.
     */
    ArrayList<HashMap<String, String>> updateList = new ArrayList<>();
    /**
     * Scratch maps for the parsing loops. Each loop assigns a fresh HashMap before every put, so
     * maps already added to a list are never changed by later iterations.
     */
    HashMap<String, String> info, address, allowedmrn, authoeizedPeople, newInfo, updateInfo;
    /**
     * Written by UpdateInfoWS from the last row it reads. activeUpdateFlag starts as "on", so
     * before any reply arrives the update list counts as active, and updateLink is what a tap on
     * listUpdate opens.
     */
    String updateLink, updateText, activeUpdateFlag="on";
    /**
     * Found in onCreateView. listMultiMrn and listAuthoeizedPeople only get an adapter when their
     * summary list is non-empty.
     */
    public ListView listSingleInfo, listSingleAddress, listMultiMrn, listAuthoeizedPeople, listUpdate;
    public SingleAdapter addressAdapter;
    public PersonalInfoAdapter infoAdapter;
    public MultiAdapter allowedmrnAdapter, authoeizedPeopleAdapter;
    /**
     * Written by MyInfoWS and AddressWS, which declare no field of their own, and handed a failure
     * of AllowedMRNWS. AuthorizedPeopleWS, the last of the chain, shows one alert for them.
     */
    public Exception exceptionToBeThrown;
    /**
     * Used by AllowedMRNWS to close the shared progress dialog, on success and in its catch block.
     */
    DialogHandler dialogHandler;
    /**
     * Holds the most recent alert, which is what the OK button dismisses. A later showAlert or
     * showInfoAlert call replaces the reference.
     */
    AlertDialog alertDialog;
    /**
     * Its refresh spinner is turned off by AllowedMRNWS, or at once when a pull finds no network.
     */
    SwipeRefreshLayout swipeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_personal_profile, container, false);
        try {

            // Preferences, dialog and list views must all exist before any task starts, because
            // every task reads shared in the background and writes to these list views when it
            // finishes.
            shared = new SecurePreferences(getContext(), "", "login");
            dialogHandler = new DialogHandler();
            dialog = new ProgressDialog(getActivity());
            listSingleInfo = (ListView)rootView.findViewById(R.id.listmyinfo);
            listSingleAddress = (ListView)rootView.findViewById(R.id.listAddress);
            listMultiMrn = (ListView)rootView.findViewById(R.id.listAllowedmrn);
            listAuthoeizedPeople = (ListView)rootView.findViewById(R.id.listauthoeizedPeople);
            listUpdate = (ListView)rootView.findViewById(R.id.listupdateinfo);

            // Hands the session key and the tab label to LogTabEntry, which runs on its own,
            // outside the chain.
            new LogTabEntry().execute(shared.getString("sessionKey", "NO"), "Personal Profile");

            // Started before the network check, so it runs with or without a connection. It keeps
            // its own error field and alert and takes no part in the chain.
            new UpdateInfoWS().execute();
            if (isNetworkConnected()) {
                // Only the first task is started here. Each task's onPostExecute starts the next
                // one, so address, allowed records and authorized people load strictly after
                // personal information.
                final MyInfoWS myInfoWS = new MyInfoWS();
                myInfoWS.execute();
                    /**CODE TO STOP ASYNCTASK **/
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                        // Only a task that is still running is cancelled. Its onCancelled then
                        // ends it as a failed call, and the chain goes on.
                        if(myInfoWS.getStatus() == AsyncTask.Status.RUNNING) {
                            myInfoWS.cancel(true);
                        }
                        }
                    } ,  30*1000);

            } else {
                // Without a network the chain does not start, and its lists keep whatever adapters
                // they had, none on a first load.
                showAlert(getResources().getString(R.string.error_nework));
            }

            swipeLayout=(SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);
                swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (isNetworkConnected()) {
                            // A refresh restarts the whole chain plus the update check. Unlike the
                            // first load, these runs get no 30-second cancel. Without a network
                            // the pull only stops the spinner.
                            new MyInfoWS().execute();
                            new UpdateInfoWS().execute();
                        } else {
                            swipeLayout.setRefreshing(false);
                        }
                    }
                });

            myInfo = (TextView)rootView.findViewById(R.id.myinfo);
            myAddress = (TextView)rootView.findViewById(R.id.address);

        } catch (Exception e) {
            e.printStackTrace();
        }
        /**LIST VIEW ON CLICK LISTENERS**/
        listUpdate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any row opens the feedback screen with updateLink, which holds the link from the
                // last row UpdateInfoWS read. Position is ignored because the list holds at most
                // one item.
                Intent whatsnewintent = new Intent(getActivity(),feedback.class);
                whatsnewintent.putExtra("pageURL", updateLink);
                startActivity(whatsnewintent);
            }
        });
        listMultiMrn.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When the reply had no rows, allowedmrnList holds a blank placeholder but
                // allowedmrnAllDetailsList is empty. The size check keeps a tap on that
                // placeholder from indexing into an empty list.
                if(allowedmrnAllDetailsList.size()>0) {
                    Intent i = new Intent(getActivity(), PersonalProfileDetails.class);
                    // Position j of the list view matches row j of the reply, since the summary
                    // and details lists are filled in the same loop.
                    i.putExtra("DetailsList", allowedmrnAllDetailsList.get(position));
                    startActivity(i);
                }

            }
        });

        listAuthoeizedPeople.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same rule as the allowed-record list: the placeholder row has no details entry,
                // so taps are ignored while the details list is empty.
                if(authoeizedPeopleAllDetailsList.size()>0) {
                Intent i = new Intent(getActivity(), PersonalProfileDetails.class);
                i.putExtra("DetailsList", authoeizedPeopleAllDetailsList.get(position));
                startActivity(i);
                }

            }
        });



        return rootView;
    }

    /**
     * Error dialog with the app's error title and an OK button. It is used for the no-network
     * case, by the chain's last task, and by UpdateInfoWS.
     */
    public void showAlert(String msg) {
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

    /**
     * Same as showAlert but without a title.
     */
    public void showInfoAlert(String msg) {
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setMessage(msg);
        alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }
    /**
     * Closes the soft keyboard for the focused view. With no focused view getCurrentFocus()
     * returns null, and the exception that follows is caught and printed.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Required by the interface the class declares. The lists that react to taps get their own
     * anonymous listeners in onCreateView, so this body does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * First link of the chain, fetching the My Information sub-category. doInBackground only
     * parses into infoList and records errors; onPostExecute shows the list and starts AddressWS
     * under its own 30-second cancel timer.
     */
    private class MyInfoWS extends AsyncTask<String, String, String> {
        private String resp;
        String namespace = "https://mobilews.hospital.example/";
        /**
         * All four chained tasks post to this same service path under Conf.sehatyUrl. They differ
         * in the SubCategory and ID values, and AuthorizedPeopleWS sends no SubCategory.
         */
        String url = Conf.sehatyUrl + "lists.asmx?WSDL";
        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");

            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "GetPatientData");

                // Read on the worker thread for every run, so a locale or MRN change in the
                // preferences takes effect at the next refresh.
                String sessionKey=shared.getString("sessionKey", "NO");
                String localLang=shared.getString("localLang", "en");
                String mrn=shared.getString("mrn", "NO");

                // Seven parameters are added in this order: SessionKey, MRN, Category,
                // SubCategory, Fields (sent empty), Locale and ID, each in the service namespace.
                PropertyInfo pi1 = new PropertyInfo();
                pi1.setName("SessionKey");
                pi1.setValue(sessionKey);
                pi1.setNamespace(namespace);
                request.addProperty(pi1);
                PropertyInfo pi2 = new PropertyInfo();
                pi2.setName("MRN");
                pi2.setValue(mrn);
                pi2.setNamespace(namespace);
                request.addProperty(pi2);
                PropertyInfo pi3 = new PropertyInfo();
                pi3.setName("Category");
                pi3.setValue("Personal Profile");
                pi3.setNamespace(namespace);
                request.addProperty(pi3);
                PropertyInfo pi4 = new PropertyInfo();
                pi4.setName("SubCategory");
                pi4.setValue("My Information");
                pi4.setNamespace(namespace);
                request.addProperty(pi4);
                PropertyInfo pi5 = new PropertyInfo();
                pi5.setName("Fields");
                pi5.setValue("");
                pi5.setNamespace(namespace);
                request.addProperty(pi5);
                PropertyInfo pi6 = new PropertyInfo();
                pi6.setName("Locale");
                pi6.setValue(localLang);
                pi6.setNamespace(namespace);
                request.addProperty(pi6);
                PropertyInfo pi7 = new PropertyInfo();
                pi7.setName("ID");
                // ID is a fixed string per task: 54 here, and 50, 53 and 49 in the other three.
                pi7.setValue("54");
                pi7.setNamespace(namespace);
                request.addProperty(pi7);

                envelope.bodyOut = request;
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                // debug makes ksoap2 keep raw request and response dumps on the transport object,
                // which is dropped when this method returns.
                androidHttpTransport.debug = true;

                try {
                    // The SOAP action is the namespace followed by the method name. The reply
                    // lands in envelope.bodyIn, as either a SoapFault or a SoapObject.
                    androidHttpTransport.call(namespace + "GetPatientData", envelope);
                    // On a fault the error is recorded and infoList is not reassigned.
                    // onPostExecute then rebuilds the adapter from the previous contents.
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        SoapObject result = (SoapObject) envelope.bodyIn;
                        // A fresh list is built before parsing, so on a non-fault reply the old
                        // entries are dropped even when the reply turns out to be empty.
                        infoList = new ArrayList<HashMap<String, String>>();

                        SoapObject data = (SoapObject) result.getProperty(0);
                        // The first property is the data node. When its string form is
                        // "anyType{}", the node counts as empty and infoList stays the new, empty
                        // list.
                        if (!String.valueOf(data).equals("anyType{}")) {
                        // The table is read along the path Values, Table, and then its Columns and
                        // Rows children.
                        SoapObject values = (SoapObject) data.getPropertySafely("Values");
                        SoapObject tables = (SoapObject) values.getPropertySafely("Table");
                        SoapObject columns = (SoapObject) tables.getPropertySafely("Columns");
                        SoapObject rows = (SoapObject) tables.getPropertySafely("Rows");

                        // An empty Rows node yields a single placeholder map with an empty key and
                        // value, so the list still shows one row.
                        if (!String.valueOf(rows).equals("anyType{}")) {
                            String value1, value2;
                            // Only row 0 is read. Each map holds exactly one entry, which the
                            // adapters rely on when they strip the brackets off keySet() and
                            // values(). Entry j reads cell j+1, so there is one entry fewer than
                            // columns.
                            for (int j = 0; j < columns.getPropertyCount() - 1; j++) {
                                info = new HashMap<String, String>();
                                SoapObject row = (SoapObject) rows.getProperty(0);
                                // The first entry takes both its key and value from the row itself
                                // (cells 0 and 1), not from a column name. With four columns j
                                // runs 0 to 2: entry 0 is row[0]→row[1], entry 1 is
                                // column[2]→row[2], and entry 2 is column[3]→row[3].
                                if (j == 0) {
                                    value1 = row.getPropertyAsString(0);
                                    value2 = row.getPropertyAsString(1);
                                    // An empty first value becomes a single space, while later
                                    // empty values become an empty string. The adapters trim both,
                                    // so both show as blank.
                                    if (value2.equals("anyType{}"))
                                        value2 = " ";
                                    info.put(value1, value2);
                                    infoList.add(info);
                                } else {
                                    value1 = columns.getPropertyAsString(j + 1);
                                    value2 = row.getPropertyAsString(j + 1);
                                    if (value2.equals("anyType{}"))
                                        value2 = "";
                                    info.put(value1, value2);
                                    infoList.add(info);
                                }
                            }
                        } else {
                            info = new HashMap<String, String>();
                            info.put("", "");
                            infoList.add(info);
                        }
                        }
                    }//end column result elseif

                } catch (IOException e) {
                    // Recorded in the fragment-level field, which AuthorizedPeopleWS reads at the
                    // end of the chain.
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                }

            } catch (Exception e) {
                // Catches anything else, such as a cast failing when the reply has an unexpected
                // shape. resp is set only here, and onPostExecute never reads it.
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

                // Runs on the UI thread before the request. It shows the shared dialog, which the
                // user cannot cancel, and turns on the activity's indeterminate progress
                // indicator.
                dialog.setMessage("Loading..");
                dialog.setCancelable(false);
                dialog.show();
                getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clearing the fragment-level error here makes each run of the chain start clean, so a
            // failure from an earlier run is not reported again after a successful refresh.
            exceptionToBeThrown = null;
        }

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String s) {
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            onPostExecute(s);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                // Runs after success and after failure alike. After a fault or a transport error,
                // infoList still holds what it held before the call, which is an empty list on the
                // first run.
                infoAdapter = new PersonalInfoAdapter(infoList);
                listSingleInfo.setAdapter(infoAdapter);
                // The chain goes on whether or not this request failed, so each later list still
                // gets its own request.
                final AddressWS addressWS = new AddressWS();
                addressWS.execute();
                // AddressWS gets the same 30-second limit as the first task.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (addressWS.getStatus() == AsyncTask.Status.RUNNING) {
                            addressWS.cancel(true);
                        }
                    }
                }, 30 * 1000);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Second link, fetching the Address sub-category into addressList. It has no onPreExecute and
     * runs while the dialog opened by MyInfoWS is still showing.
     */
    private class AddressWS extends AsyncTask<String, String, String> {
        private String resp;
        String namespace = "https://mobilews.hospital.example/";
        String url = Conf.sehatyUrl + "lists.asmx?WSDL";
        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");

            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "GetPatientData");

                String sessionKey=shared.getString("sessionKey", "NO");
                String localLang=shared.getString("localLang", "en");
                String mrn=shared.getString("mrn", "NO");

                PropertyInfo pi1 = new PropertyInfo();
                pi1.setName("SessionKey");
                pi1.setValue(sessionKey);
                pi1.setNamespace(namespace);
                request.addProperty(pi1);
                PropertyInfo pi2 = new PropertyInfo();
                pi2.setName("MRN");
                pi2.setValue(mrn);
                pi2.setNamespace(namespace);
                request.addProperty(pi2);
                PropertyInfo pi3 = new PropertyInfo();
                pi3.setName("Category");
                pi3.setValue("Personal Profile");
                pi3.setNamespace(namespace);
                request.addProperty(pi3);
                PropertyInfo pi4 = new PropertyInfo();
                pi4.setName("SubCategory");
                pi4.setValue("Address");
                pi4.setNamespace(namespace);
                request.addProperty(pi4);
                PropertyInfo pi5 = new PropertyInfo();
                pi5.setName("Fields");
                pi5.setValue("");
                pi5.setNamespace(namespace);
                request.addProperty(pi5);
                PropertyInfo pi6 = new PropertyInfo();
                pi6.setName("Locale");
                pi6.setValue(localLang);
                pi6.setNamespace(namespace);
                request.addProperty(pi6);
                PropertyInfo pi7 = new PropertyInfo();
                pi7.setName("ID");
                pi7.setValue("50");
                pi7.setNamespace(namespace);
                request.addProperty(pi7);

                envelope.bodyOut = request;
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                androidHttpTransport.debug = true;

                try {
                    androidHttpTransport.call(namespace + "GetPatientData", envelope);
                    if (envelope.bodyIn instanceof SoapFault){
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    }else {
                        SoapObject result = (SoapObject) envelope.bodyIn;
                        addressList = new ArrayList<HashMap<String, String>>();

                        SoapObject data = (SoapObject) result.getProperty(0);
                        if (!String.valueOf(data).equals("anyType{}")) {
                        SoapObject values = (SoapObject) data.getPropertySafely("Values");
                        SoapObject tables = (SoapObject) values.getPropertySafely("Table");
                        SoapObject columns = (SoapObject) tables.getPropertySafely("Columns");
                        SoapObject rows = (SoapObject) tables.getPropertySafely("Rows");

                        if (!String.valueOf(rows).equals("anyType{}")) {
                            String value1, value2;
                            // Unlike MyInfoWS, every column is read, pairing column j with cell j
                            // of row 0. With columns Street and City this gives two maps:
                            // Street→row[0] and City→row[1].
                            for (int j = 0; j < columns.getPropertyCount(); j++) {
                                address = new HashMap<String, String>();
                                value1 = columns.getPropertyAsString(j);
                                SoapObject row = (SoapObject) rows.getProperty(0);
                                value2 = row.getPropertyAsString(j);
                                // Empty cells show as an empty string.
                                if(value2.equals("anyType{}"))
                                    value2="";
                                address.put(value1, value2);
                                addressList.add(address);
                            }
                        }  else {
                            address = new HashMap<String, String>();
                            address.put("", "");
                            addressList.add(address);
                        }
                        }
                    }//end column result elseif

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
        protected void onCancelled(String s) {
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            onPostExecute(s);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                // Address rows use SingleAdapter, which lays out the label and the value according
                // to the locale.
                addressAdapter = new SingleAdapter(addressList);
                listSingleAddress.setAdapter(addressAdapter);

                // Started from here so that it begins only after the address list has been set.
                final AllowedMRNWS allowedmrnWS = new AllowedMRNWS();
                allowedmrnWS.execute();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (allowedmrnWS.getStatus() == AsyncTask.Status.RUNNING) {
                            allowedmrnWS.cancel(true);
                        }
                    }
                }, 30 * 1000);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Third link, fetching the records this user may access, one reply row per record. Unlike the
     * first two links, it keeps its own error field and hands it to the fragment in onPostExecute.
     */
    private class AllowedMRNWS extends AsyncTask<String, String, String> {
        /**
         * Shadows the fragment's exceptionToBeThrown; onPostExecute hands a failure on to it.
         */
        private Exception exceptionToBeThrown;
        private String resp;
        String namespace = "https://mobilews.hospital.example/";
        String url = Conf.sehatyUrl + "lists.asmx?WSDL";
        private ProgressDialog Dialog = new ProgressDialog(getActivity());
        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");

            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "GetPatientData");

                String sessionKey=shared.getString("sessionKey", "NO");
                String localLang=shared.getString("localLang", "en");
                String mrn=shared.getString("mrn", "NO");

                PropertyInfo pi1 = new PropertyInfo();
                pi1.setName("SessionKey");
                pi1.setValue(sessionKey);
                pi1.setNamespace(namespace);
                request.addProperty(pi1);
                PropertyInfo pi2 = new PropertyInfo();
                pi2.setName("MRN");
                pi2.setValue(mrn);
                pi2.setNamespace(namespace);
                request.addProperty(pi2);
                PropertyInfo pi3 = new PropertyInfo();
                pi3.setName("Category");
                pi3.setValue("Personal Profile");
                pi3.setNamespace(namespace);
                request.addProperty(pi3);
                PropertyInfo pi4 = new PropertyInfo();
                pi4.setName("SubCategory");
                pi4.setValue("MEDICAL RECORDS THAT I HAVE BEEN ALLOWED TO ACCESS");
                pi4.setNamespace(namespace);
                request.addProperty(pi4);
                PropertyInfo pi5 = new PropertyInfo();
                pi5.setName("Fields");
                pi5.setValue("");
                pi5.setNamespace(namespace);
                request.addProperty(pi5);
                PropertyInfo pi6 = new PropertyInfo();
                pi6.setName("Locale");
                pi6.setValue(localLang);
                pi6.setNamespace(namespace);
                request.addProperty(pi6);
                PropertyInfo pi7 = new PropertyInfo();
                pi7.setName("ID");
                pi7.setValue("53");
                pi7.setNamespace(namespace);
                request.addProperty(pi7);

                envelope.bodyOut = request;
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                androidHttpTransport.debug = true;

                try {
                    androidHttpTransport.call(namespace + "GetPatientData", envelope);
                    if (envelope.bodyIn instanceof SoapFault){
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    }else {
                        SoapObject result = (SoapObject) envelope.bodyIn;
                        allowedmrnList = new ArrayList<HashMap<String, String>>();
                        // Both lists are replaced together so their indexes stay aligned with the
                        // reply rows.
                        allowedmrnAllDetailsList = new ArrayList<ArrayList>();

                        SoapObject data = (SoapObject) result.getProperty(0);
                        if (!String.valueOf(data).equals("anyType{}")) {
                        SoapObject values = (SoapObject) data.getPropertySafely("Values");
                        SoapObject tables = (SoapObject) values.getPropertySafely("Table");
                        SoapObject columns = (SoapObject) tables.getPropertySafely("Columns");
                        SoapObject rows = (SoapObject) tables.getPropertySafely("Rows");

                        if (!String.valueOf(rows).equals("anyType{}")) {
                            String value1, value2;
                            // Every row is read, not only row 0.
                            for (int j = 0; j < rows.getPropertyCount(); j++) {
                                allowedmrn = new HashMap<String, String>();
                                allowedmrnDetailsList = new ArrayList<HashMap<String, String>>();
                                SoapObject row = (SoapObject) rows.getProperty(j);
                                // The summary map swaps the first two cells: cell 1 becomes the
                                // key, shown first, and cell 0 the value. A row [A, B, C] gives
                                // the summary {B=A}.
                                value1 = row.getProperty(0).toString();
                                value2 = row.getProperty(1).toString();
                                allowedmrn.put( value2, value1);
                                allowedmrnList.add(allowedmrn);
                                // Details keep column order. The same row with columns X, Y, Z
                                // gives [{X=A}, {Y=B}, {Z=C}], one map per column.
                                for (int k = 0; k < columns.getPropertyCount(); k++) {
                                    value1 = columns.getPropertyAsString(k);
                                    allowedmrn = new HashMap<String, String>();
                                    value2 = ((SoapObject) rows.getProperty(j)).getPropertyAsString(k);
                                    if (value2.equals("anyType{}"))
                                        value2 = "";
                                    allowedmrn.put( value1,value2);
                                    allowedmrnDetailsList.add(allowedmrn);
                                }
                                allowedmrnAllDetailsList.add(allowedmrnDetailsList);
                            }
                        }  else {
                            // The placeholder goes only into the summary list.
                            // allowedmrnAllDetailsList stays empty, which is what the click
                            // listener checks.
                            allowedmrn = new HashMap<String, String>();
                            allowedmrn.put("", "");
                            allowedmrnList.add(allowedmrn);
                        }
                        }
                    }//end column result elseif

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
            // Only turns on the activity indicator; the shared dialog is already showing from
            // MyInfoWS.
            getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
        }

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String s) {
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            onPostExecute(s);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                // A failure goes on to the fragment's field, which AuthorizedPeopleWS reports.
                if (exceptionToBeThrown != null) {
                    PersonalProfile.this.exceptionToBeThrown = exceptionToBeThrown;
                }
                // After a fault the list keeps its earlier contents. On a first run that is an
                // empty list, so no adapter is set and the view stays blank.
                if(allowedmrnList.size()>0) {
                    allowedmrnAdapter = new MultiAdapter(allowedmrnList);
                    listMultiMrn.setAdapter(allowedmrnAdapter);
                }
                // AuthorizedPeopleWS starts before the dialog closes below, so the last request
                // runs without the blocking dialog, with only the activity indicator.
                final AuthorizedPeopleWS authorizedPeopleWS = new AuthorizedPeopleWS();
                authorizedPeopleWS.execute();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (authorizedPeopleWS.getStatus() == AsyncTask.Status.RUNNING) {
                            authorizedPeopleWS.cancel(true);
                        }
                    }
                }, 30 * 1000);
                // The shared dialog and the swipe spinner stop here, after three of the four
                // requests.
                dialogHandler.dismissDialog(dialog);
                getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
                swipeLayout.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
                // Even when a step above throws, the dialog is still asked to close, so the screen
                // is not left behind the non-cancellable dialog.
                dialogHandler.dismissDialog(dialog);
            }

        }
    }

    /**
     * Last link, fetching the authorized people and reporting, with a single alert, any failure
     * recorded by the chain.
     */
    private class AuthorizedPeopleWS extends AsyncTask<String, String, String> {
        /**
         * Shadows the fragment's field. The alert in onPostExecute reports this task's failure and
         * those recorded in the fragment's field by the earlier tasks of the chain.
         */
        private Exception exceptionToBeThrown;
        private String resp;
        String namespace = "https://mobilews.hospital.example/";
        String url = Conf.sehatyUrl + "lists.asmx?WSDL";
        private ProgressDialog Dialog = new ProgressDialog(getActivity());
        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");

            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "GetPatientData");

                String sessionKey=shared.getString("sessionKey", "NO");
                String localLang=shared.getString("localLang", "en");
                String mrn=shared.getString("mrn", "NO");

                PropertyInfo pi1 = new PropertyInfo();
                pi1.setName("SessionKey");
                pi1.setValue(sessionKey);
                pi1.setNamespace(namespace);
                request.addProperty(pi1);
                PropertyInfo pi2 = new PropertyInfo();
                pi2.setName("MRN");
                pi2.setValue(mrn);
                pi2.setNamespace(namespace);
                request.addProperty(pi2);
                PropertyInfo pi3 = new PropertyInfo();
                pi3.setName("Category");
                pi3.setValue("Personal Profile");
                pi3.setNamespace(namespace);
                request.addProperty(pi3);
                // No SubCategory is added here, so this request carries six properties where the
                // other chained tasks carry seven.
                PropertyInfo pi5 = new PropertyInfo();
                pi5.setName("Fields");
                pi5.setValue("");
                pi5.setNamespace(namespace);
                request.addProperty(pi5);
                PropertyInfo pi6 = new PropertyInfo();
                pi6.setName("Locale");
                pi6.setValue(localLang);
                pi6.setNamespace(namespace);
                request.addProperty(pi6);
                PropertyInfo pi7 = new PropertyInfo();
                pi7.setName("ID");
                pi7.setValue("49");
                pi7.setNamespace(namespace);
                request.addProperty(pi7);

                envelope.bodyOut = request;
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                androidHttpTransport.debug = true;

                try {
                    androidHttpTransport.call(namespace + "GetPatientData", envelope);
                    if (envelope.bodyIn instanceof SoapFault){
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    }else {
                        SoapObject result = (SoapObject) envelope.bodyIn;
                        authoeizedPeopleList = new ArrayList<HashMap<String, String>>();
                        authoeizedPeopleAllDetailsList = new ArrayList<ArrayList>();

                        SoapObject data = (SoapObject) result.getProperty(0);
                        if (!String.valueOf(data).equals("anyType{}")) {
                        SoapObject values = (SoapObject) data.getPropertySafely("Values");
                        SoapObject tables = (SoapObject) values.getPropertySafely("Table");
                        SoapObject columns = (SoapObject) tables.getPropertySafely("Columns");
                        SoapObject rows = (SoapObject) tables.getPropertySafely("Rows");

                        if (!String.valueOf(rows).equals("anyType{}")) {
                            String value1, value2;
                            // Parsed exactly like AllowedMRNWS: one swapped summary map per row,
                            // and a per-column details list at the same index.
                            for (int j = 0; j < rows.getPropertyCount(); j++) {
                                authoeizedPeople = new HashMap<String, String>();
                                authoeizedPeopleDetailsList = new ArrayList<HashMap<String, String>>();
                                SoapObject row = (SoapObject) rows.getProperty(j);
                                value1 = row.getProperty(0).toString();
                                value2 = row.getProperty(1).toString();
                                authoeizedPeople.put( value2, value1);
                                authoeizedPeopleList.add(authoeizedPeople);
                                for (int k = 0; k < columns.getPropertyCount(); k++) {
                                    value1 = columns.getPropertyAsString(k);
                                    authoeizedPeople = new HashMap<String, String>();
                                    value2 = ((SoapObject) rows.getProperty(j)).getPropertyAsString(k);
                                    if (value2.equals("anyType{}"))
                                        value2 = "";
                                    authoeizedPeople.put( value1,value2);
                                    authoeizedPeopleDetailsList.add(authoeizedPeople);
                                }
                                authoeizedPeopleAllDetailsList.add(authoeizedPeopleDetailsList);
                            }
                        }  else {
                            // The placeholder goes only into the summary list, so the details list
                            // stays empty and taps are ignored.
                            authoeizedPeople = new HashMap<String, String>();
                            authoeizedPeople.put("", "");
                            authoeizedPeopleList.add(authoeizedPeople);
                        }
                        }
                    }//end column result elseif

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

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String s) {
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            onPostExecute(s);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // Errors recorded by MyInfoWS or AddressWS, or handed on by AllowedMRNWS, stay in
                // the fragment field until the next MyInfoWS.onPreExecute clears it.
                if(exceptionToBeThrown != null || PersonalProfile.this.exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                }
                // The list is still filled after an error, from whatever authoeizedPeopleList
                // holds at that point.
                if(authoeizedPeopleList.size()>0) {
                    authoeizedPeopleAdapter = new MultiAdapter(authoeizedPeopleList);
                    listAuthoeizedPeople.setAdapter(authoeizedPeopleAdapter);
                }
                // Turns off the activity indicator; AllowedMRNWS has already closed the dialog and
                // stopped the swipe spinner.
                getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Two-label row for single-entry maps, used for the address list.
     */
    private class SingleAdapter extends ArrayAdapter<HashMap<String, String>> {

        public SingleAdapter(ArrayList<HashMap<String, String>> items) {
            super(getActivity(),
                    android.R.layout.simple_list_item_1, items);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_single,
                        null);
            }

            try {
                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String value1, value2;
                HashMap<String, String> item = getItem(pos);

                TextView labelRaw = (TextView) convertView
                        .findViewById(R.id.labelRaw);
                TextView labelColumn = (TextView) convertView
                        .findViewById(R.id.labelColumn);

                // English puts the key in labelColumn, in dark green, and the value in labelRaw.
                // Any other locale swaps the two and right-aligns labelColumn.
                if(localLang.equals("en")) {
                    // Each item has exactly one entry, so the bracketed toString() of keySet() and
                    // values() reduces to the bare key and value: {Phone=123} gives "[Phone]" and
                    // "[123]", then Phone and 123. trim() turns the single-space value from
                    // MyInfoWS into blank text.
                    value1 = item.keySet().toString().replace("[", "").replace("]", "").trim();
                    value2 = item.values().toString().replace("[", "").replace("]", "").trim();
                    labelColumn.setText(value1);
                    labelRaw.setText(value2);
                    labelColumn.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                }else {
                    value1 = item.keySet().toString().replace("[", "").replace("]", "").trim();
                    value2 = item.values().toString().replace("[", "").replace("]", "").trim();
                    labelRaw.setText(value1);
                    labelColumn.setText(value2);
                    labelRaw.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                    labelColumn.setGravity(Gravity.RIGHT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Same key and value layout rules as SingleAdapter, but it inflates list_item_personal; used
     * for the personal-information list.
     */
    private class PersonalInfoAdapter extends ArrayAdapter<HashMap<String, String>> {

        public PersonalInfoAdapter(ArrayList<HashMap<String, String>> items) {
            super(getActivity(),
                    android.R.layout.simple_list_item_1, items);
        }

        @SuppressLint("ResourceType")
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_personal,
                        null);
            }

            try {
                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String value1, value2;
                HashMap<String, String> item = getItem(pos);

                TextView labelRaw = (TextView) convertView
                        .findViewById(R.id.labelRaw);
                TextView labelColumn = (TextView) convertView
                        .findViewById(R.id.labelColumn);

                if(localLang.equals("en")) {
                    value1 = item.keySet().toString().replace("[", "").replace("]", "").trim();
                    value2 = item.values().toString().replace("[", "").replace("]", "").trim();
                    labelColumn.setText(value1);
                    labelRaw.setText(value2);
                    labelColumn.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                }else {
                    value1 = item.keySet().toString().replace("[", "").replace("]", "").trim();
                    value2 = item.values().toString().replace("[", "").replace("]", "").trim();
                    labelRaw.setText(value1);
                    labelColumn.setText(value2);
                    labelRaw.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                    labelColumn.setGravity(Gravity.RIGHT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Shows a summary map as a tappable row: the key on the first label and the value on the
     * second, which also gets a next-item arrow.
     */
    private class MultiAdapter extends ArrayAdapter<HashMap<String, String>> {

        public MultiAdapter(ArrayList<HashMap<String, String>> items) {
            super(getActivity(),
                    android.R.layout.simple_list_item_1, items);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_multi,
                        null);
            }

            try {
                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                HashMap<String, String> item = getItem(pos);

                TextView labelFirst = (TextView) convertView
                        .findViewById(R.id.itemFirst);
                TextView labelSecond= (TextView) convertView
                        .findViewById(R.id.itemSecond);

                String key = item.keySet().toString().replace("[", "").replace("]", "").toString();
                // The placeholder map {""=""} reduces to an empty key, so no text or arrow is set
                // for that row.
                if(!key.equals("")) {
                    labelFirst.setText(item.keySet().toString().replace("[", "").replace("]", "").toString());
                    labelSecond.setText(item.values().toString().replace("[", "").replace("]", ""));
                    labelSecond.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_next_item), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Shows the single update notice: only the key text, with the arrow on the first label.
     * itemSecond is left untouched.
     */
    private class UpdateAdapter extends ArrayAdapter<HashMap<String, String>> {

        public UpdateAdapter(ArrayList<HashMap<String, String>> items) {
        super(getActivity(),
                android.R.layout.simple_list_item_1, items);
    }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            if (convertView == null) {
            convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_multi,
                     null);
        }

        try {
            String sessionKey = shared.getString("sessionKey", "NO");
            String localLang = shared.getString("localLang", "en");
            HashMap<String, String> item = getItem(pos);

            TextView labelFirst = (TextView) convertView
                    .findViewById(R.id.itemFirst);
            TextView labelSecond= (TextView) convertView
                    .findViewById(R.id.itemSecond);

            // The key is the notice text, which UpdateInfoWS stores as both key and value.
            labelFirst.setText(item.keySet().toString().replace("[", "").replace("]", "").toString());
            labelFirst.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_next_item), null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }
    }

    /**
     * Fetches the profile options from Conf.profileOptionsUrl, separately from the chain and
     * without a cancel timer, and fills the update notice row.
     */
    private class UpdateInfoWS extends AsyncTask<String, String, String> {
        private String resp;
        String namespace = "https://mobilews.hospital.example/";
        String url = Conf.profileOptionsUrl;
        private ProgressDialog Dialog = new ProgressDialog(getActivity());
        /**
         * Its own error field: a failure here raises this task's own alert and does not touch the
         * fragment field the chain reports from.
         */
        private Exception exceptionToBeThrown;
        String values;
        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");

            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "GetPatientProfileOptions");

                String sessionKey=shared.getString("sessionKey", "NO");
                String localLang=shared.getString("localLang", "en");
                String mrn=shared.getString("mrn", "NO");

                // Four parameters are sent: SessionKey, MRN, Locale and the fixed client type.
                PropertyInfo pi1 = new PropertyInfo();
                pi1.setName("SessionKey");
                pi1.setValue(sessionKey);
                pi1.setNamespace(namespace);
                request.addProperty(pi1);

                PropertyInfo pi2 = new PropertyInfo();
                pi2.setName("MRN");
                pi2.setValue(mrn);
                pi2.setNamespace(namespace);
                request.addProperty(pi2);

                PropertyInfo pi3 = new PropertyInfo();
                pi3.setName("Locale");
                pi3.setValue(localLang);
                pi3.setNamespace(namespace);
                request.addProperty(pi3);

                PropertyInfo pi4 = new PropertyInfo();
                pi4.setName("clientType");
                pi4.setValue("Android");
                pi4.setNamespace(namespace);
                request.addProperty(pi4);

                envelope.bodyOut = request;
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                androidHttpTransport.debug = true;

                try {
                    androidHttpTransport.call(namespace + "GetPatientProfileOptions", envelope);
                    if (envelope.bodyIn instanceof SoapFault){
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    }else {

                        SoapObject result = (SoapObject) envelope.bodyIn;
                        Log.d("WS", String.valueOf(result));
                        // The path Values, Table, Rows is followed without the "anyType{}" checks
                        // the chained tasks use. A cast failure lands in the outer catch and sets
                        // the error field.
                        SoapObject data = (SoapObject) result.getProperty(0);
                        SoapObject valuesObject = (SoapObject) data.getPropertySafely("Values");
                        SoapObject table = (SoapObject) valuesObject.getPropertySafely("Table");
                        SoapObject rows = (SoapObject) table.getPropertySafely("Rows");

                        updateList = new ArrayList<HashMap<String, String>>();
                        // Only one map is made per reply, created before the loop.
                        updateInfo = new HashMap<String, String>();
                        // Each row overwrites the three fields, so only the last row counts. Cells
                        // 0, 1 and 3 give the flag, the notice text and the link; cell 2 is not
                        // read.
                        for (int j = 0; j < rows.getPropertyCount(); j++) {
                            SoapObject row = (SoapObject) rows.getProperty(j);
                            activeUpdateFlag = row.getProperty(0).toString();
                            updateText = row.getProperty(1).toString();
                            updateLink = row.getProperty(3).toString();
                        }
                        // The notice text serves as both key and value. With no rows, the fields
                        // keep the values they had before this call.
                        updateInfo.put(updateText, updateText);
                        updateList.add(updateInfo);

                    }//end column result elseif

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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                if(exceptionToBeThrown != null) {
                    // This alert is separate from the chain's, so a refresh that fails both here
                    // and in the chain can show two alerts.
                    showAlert(getResources().getString(R.string.error_excption));
                }
                // Only the exact string "on" shows the notice. Any other flag leaves listUpdate
                // with whatever adapter it already had.
                if("on".equals(activeUpdateFlag)) {
                    updateAdapter = new UpdateAdapter(updateList);
                    listUpdate.setAdapter(updateAdapter);
                }
                getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * A non-null active network is enough to count as connected; whether it can reach the service
     * is only found out when a request runs.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }
}

/*
 * Shows a patient's nursing supplies in two lists, ordered and active, each filled from its own
 * SOAP web-service call. onCreateView reads the session key, locale and MRN from a
 * SecurePreferences store and wires each list's row clicks to open SupplyDetails. When a network
 * is available it starts one background task per list, and a swipe-to-refresh starts both again.
 * Each task builds its request and parses the returned table rows into SupplyVO objects in
 * doInBackground, then in onPostExecute either binds a new SuppliesAdapter or shows an error
 * alert. The two tasks share the exceptionToBeThrown and supply fields, and each stops the refresh
 * spinner when it finishes.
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

import elnovex.edu.sa.sehaty.Util.DialogHandler;
import elnovex.edu.sa.sehaty.Util.LogTabEntry;
import elnovex.edu.sa.sehaty.conf.Conf;
import elnovex.edu.sa.sehaty.objects.SupplyVO;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Rows are handled by the anonymous listeners set on each list in onCreateView, so the fragment's
 * own onItemClick below does nothing.
 */
public class NursingSupplies extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Kept as a field so the OK button's listener in showAlert can dismiss the dialog; each
     * showAlert call replaces it.
     */
    AlertDialog alertDialog;

    /**
     * Backing lists for the adapters. Each task assigns a new list before parsing, so an adapter
     * bound earlier keeps pointing at the old list until onPostExecute builds a new adapter.
     */
    ArrayList<SupplyVO> activeSuppliesList = new ArrayList<>();
    ArrayList<SupplyVO> orderedSuppliesList = new ArrayList<>();
    ArrayList<SupplyVO> inactiveSuppliesList = new ArrayList<>();
    public ListView listActiveSupplies;
    public ListView listOrderedSupplies;
    public ListView listInactiveSupplies;
    public TextView futureTests;
    /**
     * Scratch holder reused by both tasks for the row being parsed. A new SupplyVO is created for
     * every row before it is added, so each list entry is a separate object.
     */
    SupplyVO supply;
    /**
     * Set in doInBackground when the call faults or throws, and read in onPostExecute to choose
     * between the alert and binding the list.
     */
    public Exception exceptionToBeThrown;
    public SuppliesAdapter activeSuppliesAdapter;
    public SuppliesAdapter orderedSuppliesAdapter;
    public SuppliesAdapter inactiveSuppliesAdapter;
    SwipeRefreshLayout swipeLayout;
    private static final String ARG_SECTION_NUMBER = "section_number";
    DialogHandler dialogHandler;
    SharedPreferences shared;

    /**
     * Stores the section number in the fragment's arguments, so the value is kept when the system
     * recreates the fragment.
     */
    public static NursingSupplies newInstance(int sectionNumber) {
        NursingSupplies fragment = new NursingSupplies();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public NursingSupplies() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_supplies, container, false);
        try {
            // Opens the "login" preferences, from which sessionKey, localLang and mrn are read
            // here, in the adapter and in both tasks.
            shared = new SecurePreferences(getContext(), "", "login");
            dialogHandler = new DialogHandler();
            listOrderedSupplies = (ListView) rootView.findViewById(R.id.listorderedsupplies);
            listActiveSupplies = (ListView) rootView.findViewById(R.id.listactivesupplies);


            // Ordered rows pass the image name, description, unit, quantity and due date to
            // SupplyDetails, plus the operation name "RequestNursingSupplies".
            listOrderedSupplies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    SupplyVO item = orderedSuppliesAdapter.getItem(position);
                    // placeholder rows carry no item code and open nothing
                    if (item.getItemCode() != null) {
                        Intent i = new Intent(getActivity(), SupplyDetails.class);
                        i.putExtra("imageName", item.getImageName());
                        i.putExtra("description", item.getDescription());
                        i.putExtra("unit", item.getUnit());
                        i.putExtra("quantity", item.getQuantity());
                        i.putExtra("dueDate", item.getDueDate());

                        i.putExtra("serviceOperation", "RequestNursingSupplies");

                        startActivity(i);
                    }
                }
            });

            // Active rows pass the same fields as ordered rows plus the item code, delivered and
            // refill quantities and last issue date.
            listActiveSupplies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    SupplyVO item = activeSuppliesAdapter.getItem(position);
                    // placeholder rows carry no item code and open nothing
                    if (item.getItemCode() != null) {
                        Intent i = new Intent(getActivity(), SupplyDetails.class);
                        i.putExtra("itemCode", item.getItemCode());
                        i.putExtra("imageName", item.getImageName());
                        i.putExtra("description", item.getDescription());
                        i.putExtra("unit", item.getUnit());
                        i.putExtra("quantity", item.getQuantity());
                        i.putExtra("dueDate", item.getDueDate());
                        i.putExtra("deliveredQuantity", item.getDeliveredQuantity());
                        i.putExtra("refillQuantity", item.getRefillQuantity());
                        i.putExtra("lastIssueDate", item.getLastIssueDate());

                        i.putExtra("serviceOperation", "RequestNursingSupplies");
                        startActivity(i);
                    }
                }
            });

            // Both lists load only when a network is present; otherwise they stay empty until a
            // refresh finds one.
            if (isNetworkConnected()) {
                // Passes the session key, or "NO" when none is stored, together with this tab's
                // name.
                new LogTabEntry().execute(shared.getString("sessionKey", "NO"), "NursingSupplies");

                // Starting the ordered task first matters, because only its onPreExecute clears
                // the shared exceptionToBeThrown before loading.
                new OrederedSuppliesWS().execute();
                new ActiveSuppliesWS().execute();
            }
            swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh reloads both lists. Each task stops the swipe spinner in its own
                    // onPostExecute; without a network the spinner is stopped here.
                    if (isNetworkConnected()) {
                        new OrederedSuppliesWS().execute();
                        new ActiveSuppliesWS().execute();


                    } else {
                        swipeLayout.setRefreshing(false);
                    }
                }
            });

        } catch (Exception e) {
            // Any failure during setup is only printed, so the view is still returned, possibly
            // with some listeners unset.
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Binds SupplyVO items to one-line rows that show the description.
     */
    private class SuppliesAdapter extends ArrayAdapter<SupplyVO> {
        public SuppliesAdapter(ArrayList<SupplyVO> supplies) {
            super(getActivity(), android.R.layout.simple_list_item_1, supplies);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // If we weren't given a view, inflate one
            if (convertView == null) {
                // Inflates a new row only when the list hands over no recycled view; a recycled
                // view is filled again below.
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.list_item_one_item, null);
            }
            try {
                // Configure the view for this supply
                SupplyVO supply = getItem(position);
                String sessionKey = shared.getString("sessionKey", "NO");
                String lang = shared.getString("localLang", "en");
                TextView itemView = (TextView) convertView.findViewById(R.id.itemList);
                itemView.setText(supply.getDescription());
                // Only rows with an item code get the trailing arrow icon, matching the click
                // listeners that open details only for such rows.
                if (supply.getItemCode() != null) {
                    itemView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_next_item), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
    }

    /**
     * Loads the ordered supplies through the GetOrderedForNursing operation, sending SessionKey,
     * MRN and Locale.
     */
    private class OrederedSuppliesWS extends AsyncTask<String, String, String> {
        private String resp;
        String namespace = "https://mobilews.example/";

        String url = Conf.sehatyUrl + "supply.asmx?WSDL";
        private ProgressDialog Dialog = new ProgressDialog(getActivity());

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");
            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "GetOrderedForNursing");
                // A missing session key or MRN is sent as the literal "NO", and a missing locale
                // as "en".
                String sessionKey = shared.getString("sessionKey", "NO");
                String lang = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");

                PropertyInfo propertyInfo = new PropertyInfo();
                propertyInfo.setName("SessionKey");
                propertyInfo.setValue(sessionKey);
                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);

                PropertyInfo mrnInfo = new PropertyInfo();
                mrnInfo.setName("MRN");
                mrnInfo.setValue(mrn);
                mrnInfo.setNamespace(namespace);
                request.addProperty(mrnInfo);

                PropertyInfo localeInfo = new PropertyInfo();
                localeInfo.setName("Locale");
                localeInfo.setValue(lang);
                localeInfo.setNamespace(namespace);
                request.addProperty(localeInfo);

                envelope.bodyOut = request;
                HttpTransportSE transport = new HttpTransportSE(url);
                transport.debug = true;
                try {
                    // The call blocks this background thread until the response is parsed into
                    // envelope.bodyIn or an exception is thrown.
                    transport.call(namespace + "GetOrderedForNursing", envelope);
                    // A SOAP fault sets exceptionToBeThrown, so onPostExecute shows the alert and
                    // leaves the list already bound.
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        SoapObject response = (SoapObject) envelope.bodyIn;

                        // A fresh list per call keeps a refresh from appending to the previous
                        // rows. On a SOAP fault this line is never reached, so the previous list
                        // stays bound.
                        orderedSuppliesList = new ArrayList<>();
                        // The first property of the response body holds the result data set.
                        SoapObject result = (SoapObject) response.getProperty(0);

                        // ksoap2 renders an empty element as "anyType{}". When the whole result is
                        // empty, the new list stays empty and onPostExecute binds an empty list.
                        if (!String.valueOf(result).equals("anyType{}")) {

                            // The rows are reached through the path Values, then Table, then Rows.
                            SoapObject values = (SoapObject) result.getPropertySafely("Values");
                            SoapObject table = (SoapObject) values.getPropertySafely("Table");
                            SoapObject columns = (SoapObject) table.getPropertySafely("Columns");
                            SoapObject rows = (SoapObject) table.getPropertySafely("Rows");
                            if (!String.valueOf(rows).equals("anyType{}")) {
                                // Columns are read by position: 0 item code, 1 image name, 2
                                // description, 3 unit, 4 quantity, 5 due date.
                                for (int i = 0; i < rows.getPropertyCount(); i++) {
                                    SoapObject row = (SoapObject) rows.getProperty(i);

                                    supply = new SupplyVO();
                                    supply.setItemCode(row.getPropertyAsString(0));
                                    supply.setImageName(row.getPropertyAsString(1));
                                    supply.setDescription(row.getPropertyAsString(2));
                                    supply.setUnit(row.getPropertyAsString(3));
                                    supply.setQuantity(row.getPropertyAsString(4));
                                    // An empty due-date element would otherwise show as the text
                                    // "anyType{}", so it is stored as an empty string.
                                    if (!row.getPropertyAsString(5).equals("anyType{}")) {
                                        supply.setDueDate(row.getPropertyAsString(5));
                                    } else {
                                        supply.setDueDate("");
                                    }
                                    orderedSuppliesList.add(supply);


                                }
                            } else {
                                // With a table but no rows, a single placeholder with an empty
                                // description and no item code is added. It shows as one blank row
                                // without an arrow that opens nothing.
                                supply = new SupplyVO();
                                supply.setDescription("");
                                orderedSuppliesList.add(supply);

                            }

                        }
                    }
                } catch (IOException e) {
                    // Network and XML parse failures are recorded so onPostExecute shows the alert
                    // instead of binding a list.
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                // Catches other failures, such as a ClassCastException when the response has a
                // different shape. The list may already hold the rows parsed before the failure,
                // but it is not bound because the field is set.
                exceptionToBeThrown = ex;
                ex.printStackTrace();
                resp = ex.getMessage();
            }
            // resp stays null on success, and onPostExecute ignores the returned value.
            return resp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground, so the field is cleared before the
            // background call can set it.
            getActivity().setProgressBarIndeterminateVisibility(true);
            exceptionToBeThrown = null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {

                // exceptionToBeThrown is one field shared by both tasks, cleared when a load starts
                // with this task. Whenever it is non-null, the alert is shown and this list's
                // adapter is left as it was.
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                } else {

                    orderedSuppliesAdapter = new SuppliesAdapter(orderedSuppliesList);
                    listOrderedSupplies.setAdapter(orderedSuppliesAdapter);
                }
                // Whichever task finishes first stops the swipe spinner, even while the other is
                // still loading.
                getActivity().setProgressBarIndeterminateVisibility(false);
                swipeLayout.setRefreshing(false);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the active supplies through GetActiveForNursing. Besides SessionKey, MRN and Locale,
     * it sends Category, SubCategory, Fields and ID, and it shows a blocking progress dialog while
     * loading.
     */
    private class ActiveSuppliesWS extends AsyncTask<String, String, String> {
        private String resp;
        String namespace = "https://mobilews.example/";

        String url = Conf.sehatyUrl + "supply.asmx?WSDL";
        /**
         * This dialog is shown in onPreExecute and dismissed through dialogHandler on both the
         * success and the failure path of onPostExecute.
         */
        private ProgressDialog Dialog = new ProgressDialog(getActivity());

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");
            try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "GetActiveForNursing");
                String sessionKey = shared.getString("sessionKey", "NO");
                String lang = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn", "NO");

                PropertyInfo propertyInfo = new PropertyInfo();
                propertyInfo.setName("SessionKey");
                propertyInfo.setValue(sessionKey);
                propertyInfo.setNamespace(namespace);
                request.addProperty(propertyInfo);

                PropertyInfo mrnInfo = new PropertyInfo();
                mrnInfo.setName("MRN");
                mrnInfo.setValue(mrn);
                mrnInfo.setNamespace(namespace);
                request.addProperty(mrnInfo);

                // Fixed filter values sent with every active-supplies request; SubCategory and ID
                // are constants as well.
                PropertyInfo categoryInfo = new PropertyInfo();
                categoryInfo.setName("Category");
                categoryInfo.setValue("Supplies");
                categoryInfo.setNamespace(namespace);
                request.addProperty(categoryInfo);

                PropertyInfo subCategoryInfo = new PropertyInfo();
                subCategoryInfo.setName("SubCategory");
                subCategoryInfo.setValue("Supplies");
                subCategoryInfo.setNamespace(namespace);
                request.addProperty(subCategoryInfo);

                PropertyInfo fieldsInfo = new PropertyInfo();
                fieldsInfo.setName("Fields");
                fieldsInfo.setValue("Description,Status");
                fieldsInfo.setNamespace(namespace);
                request.addProperty(fieldsInfo);

                PropertyInfo localeInfo = new PropertyInfo();
                localeInfo.setName("Locale");
                localeInfo.setValue(lang);
                localeInfo.setNamespace(namespace);
                request.addProperty(localeInfo);
                PropertyInfo idInfo = new PropertyInfo();
                idInfo.setName("ID");
                idInfo.setValue("47");
                idInfo.setNamespace(namespace);
                request.addProperty(idInfo);

                envelope.bodyOut = request;
                HttpTransportSE transport = new HttpTransportSE(url);
                transport.debug = true;
                try {
                    // The SOAP action is formed the same way as in the ordered task, with this
                    // operation's name.
                    transport.call(namespace + "GetActiveForNursing", envelope);
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        SoapObject response = (SoapObject) envelope.bodyIn;

                        // A new list per call keeps a refresh from adding to the previous rows, as
                        // in the ordered task.
                        activeSuppliesList = new ArrayList<>();
                        SoapObject result = (SoapObject) response.getProperty(0);

                        if (!String.valueOf(result).equals("anyType{}")) {

                            SoapObject values = (SoapObject) result.getPropertySafely("Values");
                            SoapObject table = (SoapObject) values.getPropertySafely("Table");
                            SoapObject columns = (SoapObject) table.getPropertySafely("Columns");
                            SoapObject rows = (SoapObject) table.getPropertySafely("Rows");
                            if (!String.valueOf(rows).equals("anyType{}")) {
                                for (int i = 0; i < rows.getPropertyCount(); i++) {
                                    SoapObject row = (SoapObject) rows.getProperty(i);

                                    // Columns 0 to 3 match the ordered table, but here column 4 is
                                    // the due date and no quantity is read, so the quantity passed
                                    // to details comes from whatever SupplyVO holds by default.
                                    supply = new SupplyVO();
                                    supply.setItemCode(row.getPropertyAsString(0));
                                    supply.setImageName(row.getPropertyAsString(1));
                                    supply.setDescription(row.getPropertyAsString(2));
                                    supply.setUnit(row.getPropertyAsString(3));
                                    // An empty due date becomes an empty string instead of the
                                    // text "anyType{}".
                                    if (!row.getPropertyAsString(4).equals("anyType{}")) {
                                        supply.setDueDate(row.getPropertyAsString(4));
                                    } else {
                                        supply.setDueDate("");
                                    }
                                    activeSuppliesList.add(supply);

                                }
                            } else {
                                // Same placeholder as the ordered list: one blank, non-clickable
                                // row when the table has no rows.
                                supply = new SupplyVO();
                                supply.setDescription("");
                                activeSuppliesList.add(supply);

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

            try {
                Dialog.setMessage("Loading..");
                // The non-cancelable dialog keeps the user from using the screen until
                // onPostExecute dismisses it.
                Dialog.setCancelable(false);
                Dialog.show();
                // Any failure while showing the dialog is only printed, so the load still goes
                // ahead.
                getActivity().setProgressBarIndeterminateVisibility(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {

                // This task does not clear the shared field at start, so a failure recorded by the
                // ordered task also makes this task show the alert and leave its list as it was.
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                } else {

                    activeSuppliesAdapter = new SuppliesAdapter(activeSuppliesList);
                    listActiveSupplies.setAdapter(activeSuppliesAdapter);
                }
                getActivity().setProgressBarIndeterminateVisibility(false);
                swipeLayout.setRefreshing(false);
                // Dismissing here and again in the catch block makes sure the blocking dialog is
                // closed even if showing the alert or setting the adapter throws.
                dialogHandler.dismissDialog(Dialog);

            } catch (Exception e) {
                e.printStackTrace();
                dialogHandler.dismissDialog(Dialog);
            }
        }
    }

    /**
     * Builds and shows an error dialog with a localized title, the given message and one OK button
     * that closes it. Both tasks call it with the same generic error string.
     */
    public void showAlert(String msg) {
        // setup the alert builder
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getResources().getString(R.string.error_itle));
        alertDialog.setMessage(msg);
        alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private boolean isNetworkConnected() {
        // A network counts as present whenever the system reports an active network object; its
        // connected state is not checked.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }
}

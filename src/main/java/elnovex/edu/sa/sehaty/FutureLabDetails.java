/*
 * Shows the lab test groups ordered for one date and offers a document link in the options menu.
 * onCreate reads the date from the intent and, if a network is present, starts two background SOAP
 * calls, each cancelled by its own 30-second timer. The first call fills futureLabList with group
 * names and instructions and hands it to a FutureLabAdapter on the list. The second call fills
 * actionsList with title-to-URL pairs and calls invalidateOptionsMenu, so onPrepareOptionsMenu
 * rebuilds the menu from it. Tapping a row that has instructions shows them in a dialog, and
 * picking a matching menu item asks before opening its URL. Errors from either call are kept in an
 * exception field and shown as an alert when that call ends.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import elnovex.edu.sa.sehaty.conf.Conf;
import elnovex.edu.sa.sehaty.objects.LabResultVO;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity is its own row-click listener, so list taps arrive in onItemClick.
 */
public class FutureLabDetails extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Stays null until the details call ends without error; onItemClick can only run once this
     * adapter is on the list.
     */
    public FutureLabAdapter futureLabAdapter;
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * The "login" preferences read by both tasks and the adapter for sessionKey, localLang and
     * mrn; missing values fall back to "NO", or "en" for the language.
     */
    SharedPreferences shared;
    /**
     * Replaced with a new list on each successful details reply; its items are either data rows or
     * a single marker item that carries an empty message.
     */
    ArrayList<LabResultVO> futureLabList = new ArrayList<LabResultVO>();
    LabResultVO labResult;
    /**
     * Sent unchanged as TestDate, and parsed as dd/MM/yyyy for the document call, which sends the
     * same day, month and year with dashes instead of slashes.
     */
    public String labDate;
    public String labDateFormated;
    public TextView futureTests;
    public TextView labResults;
    public ListView listfutureLab;
    public ProgressDialog dialog;
    /**
     * Written and read only by the details task; the actions task declares its own field of this
     * name, so neither call sees the other's error.
     */
    public Exception exceptionToBeThrown;
    AlertDialog alertDialog;
    AlertDialog browserDialog;
    /**
     * Each map holds one entry, menu title to URL; menu items are added in list order and found
     * again by their order number.
     */
    ArrayList<HashMap<String, String>> actionsList = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; it enables the title-bar spinner that both tasks show
        // and hide.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.future_lab_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Opens the same "login" preferences that hold the session data sent with each call.
        shared = new SecurePreferences(getApplicationContext(), "", "login");
        labDate = getIntent().getStringExtra("labDate");
        labDateFormated = getIntent().getStringExtra("labDateFormated");
        listfutureLab = (ListView) findViewById(R.id.list_futurelab_details);
        listfutureLab.setOnItemClickListener(this);
        setTitle(labDateFormated);


        // Without an active network neither task starts, so only the error alert appears and the
        // list and menu stay empty.
        if (isNetworkConnected()) {
            final FutureLabDetailsWS futureLabDetailsWS = new FutureLabDetailsWS();
            futureLabDetailsWS.execute();

            //prevent from hang
            Handler handler = new Handler();
            // Cancels the task if it is still running after 30 * 1000 = 30000 ms; a cancelled
            // task ends in onCancelled, which shows the error alert as for a failed call.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only a task still RUNNING is cancelled; one that has already FINISHED is
                    // left alone, and cancel(true) also interrupts its worker thread.
                    if (futureLabDetailsWS.getStatus() == AsyncTask.Status.RUNNING) {
                        futureLabDetailsWS.cancel(true);
                    }
                }
            }, 30 * 1000);


            // The document call gets its own task and its own 30-second timer.
            final FutureLabActionsWS futureLabActionsWS = new FutureLabActionsWS();
            futureLabActionsWS.execute();

            //prevent from hang
            Handler handler2 = new Handler();
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (futureLabActionsWS.getStatus() == AsyncTask.Status.RUNNING) {
                        futureLabActionsWS.cancel(true);
                    }
                }
            }, 30 * 1000);

        } else {
            showAlert(getResources().getString(R.string.error_nework));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("onclick", "onclick");
        // Position maps straight to futureLabList, since the adapter wraps that list.
        LabResultVO vo = futureLabAdapter.getItem(position);
        // The marker item has a non-null message and ignores taps; data rows open a dialog only
        // when their instruction differs from "No Instructions".
        if (vo.getEmptyMsg() == null) {
            if (!vo.getInstruction().equals("No Instructions"))
                showInstructionAlert(vo.getInstruction());
        }

    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true whenever the system reports an active network.
        return cm.getActiveNetworkInfo() != null;
    }

    public void showAlert(String msgValue) {
        // Shares the alertDialog field with showInstructionAlert; the OK button dismisses
        // whichever dialog that field holds when it is tapped.
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.error_itle));
        alertDialog.setMessage(msgValue);
        alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public void showInstructionAlert(String msgValue) {
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(msgValue);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Yes sends an ACTION_VIEW intent for the given URL so the system picks an app to open it; No
     * only dismisses the dialog.
     */
    public void showBrowserDialog(final String pdffile) {
        browserDialog = new AlertDialog.Builder(this).create();
        browserDialog.setMessage(getResources().getString(R.string.open_browser));
        browserDialog.setButton(getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(pdffile));
                startActivity(i);
            }
        });
        browserDialog.setButton2(getResources().getString(R.string.msg_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                browserDialog.dismiss();
            }
        });
        browserDialog.show();
    }

    private class FutureLabAdapter extends ArrayAdapter<LabResultVO> {
        public FutureLabAdapter(ArrayList<LabResultVO> listValues) {
            // The layout passed here is never inflated, because getView below builds every row
            // from list_item_one_item.
            super(getApplication(), android.R.layout.simple_list_item_1, listValues);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // If we weren't given a view, inflate one
            if (convertView == null) {
                // Inflated only when there is no recycled row; a recycled row keeps its old text
                // and icon until they are set below.
                convertView = getLayoutInflater().inflate(R.layout.list_item_one_item, null);
            }

            try {
                String strSessionKey = shared.getString("sessionKey", "NO");
                String strlocallang = shared.getString("localLang", "en");

                final LabResultVO vo = getItem(position);

                TextView txtList = (TextView) convertView.findViewById(R.id.itemList);
                // Data rows show the group name; the marker row shows its message instead.
                if (vo.getEmptyMsg() == null) {
                    txtList.setText(vo.getGroupName());
                    // The icon is set or cleared on every call because a recycled view would
                    // otherwise keep the info icon of an earlier row.
                    if (!vo.getInstruction().equals("No Instructions")) {
                        Log.d("No Instructions", "No Instructions");
                        txtList.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.info_32), null);
                    } else {
                        txtList.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        // Changes the selector of the whole list, not just this row.
                        listfutureLab.setSelector(android.R.color.transparent);
                    }
                } else {
                    txtList.setText(vo.getEmptyMsg());

                }
            } catch (Exception e) {
                // Any error leaves the row as it was inflated or recycled.
                e.printStackTrace();
            }


            return convertView;
        }
    }

    /**
     * Calls GetLabTestOrderDetial on the lab service and turns its table rows into futureLabList.
     */
    private class FutureLabDetailsWS extends AsyncTask<String, String, String> {
        String namespace = "https://mobilews.clinic.example/";
        String url = Conf.sehatyUrl + "lab.asmx?WSDL";

        private String resp;

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents..."); // Calls onProgressUpdate()
            try {

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                // Create the actual request object
                SoapObject request = new SoapObject(namespace, "GetLabTestOrderDetial");
                String strSessionKey = shared.getString("sessionKey", "NO");
                String strlocallang = shared.getString("localLang", "en");
                String strMrn = shared.getString("mrn", "NO");

                // add parameters to request object
                PropertyInfo info = new PropertyInfo();
                info.setName("SessionKey");
                info.setValue(strSessionKey);
                info.setNamespace(namespace);
                request.addProperty(info);

                PropertyInfo info2 = new PropertyInfo();
                info2.setName("MRN");
                info2.setValue(strMrn);
                info2.setNamespace(namespace);
                request.addProperty(info2);

                PropertyInfo info5 = new PropertyInfo();
                info5.setName("Category");
                info5.setValue("Laboratory Tests");
                info5.setNamespace(namespace);
                request.addProperty(info5);


                PropertyInfo info6 = new PropertyInfo();
                info6.setName("Fields");
                info6.setValue("");
                info6.setNamespace(namespace);
                request.addProperty(info6);

                PropertyInfo info3 = new PropertyInfo();
                info3.setName("Locale");
                info3.setValue(strlocallang);
                info3.setNamespace(namespace);
                request.addProperty(info3);


                PropertyInfo info4 = new PropertyInfo();
                info4.setName("TestDate");
                info4.setValue(labDate);
                info4.setNamespace(namespace);
                request.addProperty(info4);

                // send request
                envelope.bodyOut = request;

                HttpTransportSE transport = new HttpTransportSE(url);
                // requestDump is only filled when debug is on.
                transport.debug = true;

                try {
                    // The SOAP action is the namespace followed by the method name.
                    transport.call(namespace + "GetLabTestOrderDetial", envelope);

                    // get response

                    if (envelope.bodyIn instanceof SoapFault) {
                        // A SOAP fault is recorded as an error, so onPostExecute shows the alert
                        // instead of the list.
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        // have to do SoapObjects for every node
                        SoapObject result = (SoapObject) envelope.bodyIn;
                        futureLabList = new ArrayList<LabResultVO>();

                        SoapObject resultTag = (SoapObject)result.getProperty(0);

                        SoapObject values = (SoapObject) resultTag.getPropertySafely("Values");
                        SoapObject table = (SoapObject) values.getPropertySafely("Table");
                        SoapObject columns = (SoapObject) table.getPropertySafely("Columns");
                        SoapObject rows = (SoapObject) table.getPropertySafely("Rows");

                        // An empty Rows element prints as "anyType{}"; then a single marker item
                        // is added so the list shows one row rather than none.
                        if (!String.valueOf(rows).equals("anyType{}")){
                            // Builds one item per row, so a table with 3 rows gives 3 list items
                            // in reply order.
                            for (int i=0;i<rows.getPropertyCount();i++) {
                                SoapObject row= (SoapObject) rows.getProperty(i);

                                labResult=new LabResultVO();
                                labResult.setGroupName(row.getProperty(0).toString());
                                labResult.setInstruction(row.getProperty(1).toString());
                                futureLabList.add(labResult);
                            }
                        }
                        else {
                            labResult=new LabResultVO();
                            labResult.setEmptyMsg("");
                            futureLabList.add(labResult);
                        }

                    }

                } catch (IOException e) {
                    // Transport and parse errors are recorded; a reply without the expected nodes
                    // throws a cast or null error that the outer catch records instead.
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                }
            } catch (Exception e) {
                exceptionToBeThrown = e;
                e.printStackTrace();
                // resp is the task's only result and stays null after a successful call.
                resp = e.getMessage();
            }

            return resp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the call starts.
            setProgressBarIndeterminateVisibility(Boolean.TRUE);

        }

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String result) {
            // The framework skips onPostExecute for a cancelled task, so this records a timeout
            // error and calls it directly to show the alert and hide the spinner.
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            onPostExecute(result);
        }

        @Override
        protected void onPostExecute(String result) {
            // execution of result of Long time consuming operation
            super.onPostExecute(result);
            try {
                // On error the list gets no adapter and stays empty.
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                } else {

                    futureLabAdapter = new FutureLabAdapter(futureLabList);
                    listfutureLab.setAdapter(futureLabAdapter);
                }
                setProgressBarIndeterminateVisibility(Boolean.FALSE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls GenerateDG on the document service and turns its reply into a single menu entry in
     * actionsList.
     */
    private class FutureLabActionsWS extends AsyncTask<String, String, String> {
        String namespace = "https://mobilews.clinic.example/";
        String url = Conf.sehatyUrl + "Document.asmx?WSDL";

        private String resp;
        /**
         * Shadows the activity's field of the same name, so this task's errors stay separate from
         * the details task.
         */
        private Exception exceptionToBeThrown;


        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents..."); // Calls onProgressUpdate()
            try {

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                // Create the actual request object
                SoapObject request = new SoapObject(namespace, "GenerateDG");
                String strSessionKey = shared.getString("sessionKey", "NO");
                String strlocallang = shared.getString("localLang", "en");
                String strMrn = shared.getString("mrn", "NO");

                // add parameters to request object
                PropertyInfo info = new PropertyInfo();
                info.setName("SessionKey");
                info.setValue(strSessionKey);
                info.setNamespace(namespace);
                request.addProperty(info);

                PropertyInfo info2 = new PropertyInfo();
                info2.setName("MRN");
                info2.setValue(strMrn);
                info2.setNamespace(namespace);
                request.addProperty(info2);

                PropertyInfo info3 = new PropertyInfo();
                info3.setName("Locale");
                info3.setValue(strlocallang);
                info3.setNamespace(namespace);
                request.addProperty(info3);


                // labDate must be in dd/MM/yyyy form; if it can't be parsed, the outer catch
                // records the error and no call is made.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                Date date = sdf.parse(labDate);
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy");
                String correctDate = sdf2.format(date);

                PropertyInfo info6 = new PropertyInfo();
                info6.setName("Param1");
                info6.setValue(correctDate);
                info6.setNamespace(namespace);
                request.addProperty(info6);

                PropertyInfo info5 = new PropertyInfo();
                info5.setName("DocumentType");
                info5.setValue("9");
                info5.setNamespace(namespace);
                request.addProperty(info5);


                // send request
                envelope.bodyOut = request;

                HttpTransportSE transport = new HttpTransportSE(url);
                transport.debug = true;

                try {
                    // The SOAP action is the namespace followed by GenerateDG.
                    transport.call(namespace + "GenerateDG", envelope);

                    // get response

                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        // have to do SoapObjects for every node
                        SoapObject objResponse = (SoapObject) envelope.bodyIn;
                        actionsList = new ArrayList<HashMap<String, String>>();
                        String jobTitle = getResources().getString(R.string.latest_lab_results);
                        // The result is a path that is joined to the portal host to make the full
                        // URL.
                        String url=objResponse.getPropertyAsString("GenerateDGResult");

                        url = "https://portal.clinic.example" + url;
                        action = new HashMap<String, String>();
                        // The menu title is the latest_lab_results string and the value is the
                        // URL.
                        action.put(jobTitle, url);
                        actionsList.add(action);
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
            setProgressBarIndeterminateVisibility(Boolean.TRUE);

        }

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String result) {
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            onPostExecute(result);
        }

        @Override
        protected void onPostExecute(String result) {
            // execution of result of Long time consuming operation
            super.onPostExecute(result);
            try {
                // An error shows the alert but the menu is still rebuilt below.
                if (exceptionToBeThrown != null && getResources() != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                }
                // Makes the system call onPrepareOptionsMenu again, which builds the menu from
                // actionsList; the list stays empty if the call failed.
                invalidateOptionsMenu();

                setProgressBarIndeterminateVisibility(Boolean.FALSE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Clearing first stops items from piling up each time the menu is rebuilt.
        menu.clear();
        for (int i = 0; i < actionsList.size(); i++) {
            // add menu items here
            menu.add(Menu.NONE, Menu.NONE, i, actionsList.get(i).keySet().toString().replace("[", "").replace("]", ""));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The order number set in onPrepareOptionsMenu is the index of the item's map in
        // actionsList.
        final HashMap<String, String> actMap = actionsList.get(item.getOrder());

        // Only titles that contain "Form" or the Arabic word in the second check open the browser
        // dialog; other items do nothing here.
        if (actMap.keySet().toString().replace("[", "").replace("]", "").contains("Form") || actMap.keySet().toString().replace("[", "").replace("]", "").contains("ورقة")) {

            // The values set with brackets removed gives the one URL stored in the map.
            showBrowserDialog(actMap.values().toString().replace("[", "").replace("]", ""));
        }


        return super.onOptionsItemSelected(item);

    }
}

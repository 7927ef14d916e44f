/*
 * Lists the values the portal returns for a "Financial Record" / "Pay Slip for" query on the field
 * Month, fetched through the GetEmployeeData SOAP operation when the fragment's view is created.
 * onCreateView inflates the list and starts FinancialRecordWS. In the background the task reads
 * the session key and locale from the "login" secure preferences, calls the service, and fills
 * financialRecordsList with one single-key map per returned row. onPostExecute then either shows a
 * connection alert or binds the list through MultiAdapter. The list, adapter and alert are fields
 * that the task writes in the background and the UI thread reads after the task ends.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import com.securepreferences.SecurePreferences;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;
import elnovex.edu.sa.sehaty.conf.Conf;

public class FinancialRecord extends Fragment
        implements AdapterView.OnItemClickListener {


    private static final String ARG_SECTION_NUMBER = "section_number";
    public MultiAdapter financialRecordsAdapter;
    public ListView listMultiFinancialRecords;
    HashMap<String, String> financialRecord;
    /**
     * One map per row, keyed by the row's first column with an empty value; the whole list is
     * replaced on each successful response.
     */
    ArrayList<HashMap<String, String>> financialRecordsList = new ArrayList<HashMap<String, String>>();

    AlertDialog alertDialog;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static FinancialRecord newInstance(int sectionNumber) {
        // Stores the section number in the fragment's arguments so it survives recreation.
        FinancialRecord fragment = new FinancialRecord();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public FinancialRecord() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_financial_record, container, false);

        listMultiFinancialRecords = (ListView) rootView.findViewById(R.id.listMultiFinancialRecords);

        FinancialRecordWS frws = new FinancialRecordWS();
        // A fresh request runs each time the view is created; the list appears only after the
        // request completes.
        frws.execute();

        return rootView;
    }

    /**
     * Called from onPostExecute when the task recorded an exception.
     */
    public void showAlert() {

        alertDialog = new AlertDialog.Builder(FinancialRecord.this.getActivity()).create();

        alertDialog.setTitle("Error");

        alertDialog.setMessage("Please make sure you have internet connection!");

        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        // to display the alert dialog
        alertDialog.show();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

    }

    private class MultiAdapter extends ArrayAdapter<HashMap<String, String>> {

        public MultiAdapter(ArrayList<HashMap<String, String>> item) {
            super(FinancialRecord.this.getActivity(),
                    android.R.layout.simple_list_item_1, item);
        }

        /**
         * Inflates its own list_item_multi layout instead of the simple_list_item_1 passed to
         * super, and reuses convertView when one is given.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // If we weren't given a view, inflate one
            if (convertView == null) {
                convertView = FinancialRecord.this.getActivity()
                        .getLayoutInflater()
                        .inflate(R.layout.list_item_multi, null);
            }


            HashMap<String, String> m = getItem(position);

            TextView itemFirst = (TextView) convertView
                    .findViewById(R.id.itemFirst);
            TextView itemSecond = (TextView) convertView
                    .findViewById(R.id.itemSecond);


            // A set's toString wraps its items in brackets and separates them with ", ". For the
            // map {"M1": ""} the first line shows M1, and the second line is empty because "[]"
            // strips to nothing.
            itemFirst.setText(m.keySet().toString().replace("[", "").replace("]", ""));
            itemSecond.setText(m.values().toString().replace("[", "").replace("]", ""));

            return convertView;

        }
    }


    private class FinancialRecordWS extends AsyncTask<String, String, String> {
        private Exception exceptionToBeThrown;
        private String resp;
        String namespace = "https://mobilews.hospital.example/";
        String url = Conf.portalUrl;

        @Override
        protected String doInBackground(String... data) {
            publishProgress("Loading contents...");
            try {
                SoapSerializationEnvelope envelope = new
                        SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "GetEmployeeData");
                PropertyInfo pi = new PropertyInfo();
                // Session key and locale default to "NO" when they are missing from the "login"
                // preferences.
                SharedPreferences shared = new SecurePreferences(getActivity(), "", "login");
                String sessionKeyshared = (shared.getString("sessionKey", "NO"));
                String localLang = (shared.getString("localLang", "NO"));

                pi.setName("SessionKey");
                pi.setValue(sessionKeyshared);
                pi.setNamespace(namespace);
                request.addProperty(pi);

                // Each parameter gets its own PropertyInfo object, because the request holds the
                // object it is given.
                pi = new PropertyInfo();

                pi.setName("Category");
                pi.setValue("Financial Record");
                pi.setNamespace(namespace);
                request.addProperty(pi);

                pi = new PropertyInfo();

                pi.setName("SubCategory");
                pi.setValue("Pay Slip for");
                pi.setNamespace(namespace);
                request.addProperty(pi);

                pi = new PropertyInfo();

                pi.setName("Fields");
                // The Fields value includes literal double quotes around Month.
                pi.setValue("\"Month\"");
                pi.setNamespace(namespace);
                request.addProperty(pi);

                pi = new PropertyInfo();

                pi.setName("Locale");
                pi.setValue(localLang);
                pi.setNamespace(namespace);
                request.addProperty(pi);

                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                androidHttpTransport.debug = true;

                try {
                    String SOAP_ACTION = namespace + "GetEmployeeData";
                    androidHttpTransport.call(SOAP_ACTION, envelope);
                    // A SOAP fault is only logged and leaves exceptionToBeThrown null.
                    // onPostExecute then binds the list as it stood, which is empty on the first
                    // load.
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                    } else {
                        SoapObject result = (SoapObject) envelope.bodyIn;
                        Log.d("WS", String.valueOf(result));
                        financialRecordsList = new ArrayList<HashMap<String, String>>();

                        // Expected response shape: first property, then Values, then Table, then
                        // Rows. An exception while walking this shape is not caught by the inner
                        // catches; it reaches the outer one, which sets exceptionToBeThrown and so
                        // leads to the alert.
                        SoapObject object = (SoapObject) result.getProperty(0);
                        Log.d("result", String.valueOf(object));

                        SoapObject values = (SoapObject) object.getPropertySafely("Values");
                        SoapObject table = (SoapObject) values.getPropertySafely("Table");

                        SoapObject columns = (SoapObject) table.getPropertySafely("Columns");
                        SoapObject rows = (SoapObject) table.getPropertySafely("Rows");

                        // Only the first column of each row is kept; other columns are ignored.
                        for (int i = 0; i < rows.getPropertyCount(); i++) {
                            SoapObject obj = (SoapObject) rows.getProperty(i);


                            financialRecord = new HashMap<String, String>();

                            String value1 = obj.getProperty(0).toString();
                            Log.i("value1", value1);
                            financialRecord.put(value1, "");

                            financialRecordsList.add(financialRecord);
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
                // resp is set only here, so a normal completion returns null.
                resp = e.getMessage();
            }
            return resp;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the activity's indeterminate progress indicator until onPostExecute hides it.
            FinancialRecord.this.getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // If the fragment has been detached, getActivity() returns null; the resulting
            // exception is caught here and only printed.
            try {

                if (exceptionToBeThrown != null) {
                    showAlert();
                } else {
                    // A new adapter over the list the task just built, replacing any earlier
                    // adapter.
                    financialRecordsAdapter = new MultiAdapter(financialRecordsList);
                    listMultiFinancialRecords.setAdapter(financialRecordsAdapter);
                }

                FinancialRecord.this.getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}

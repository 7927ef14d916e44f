/*
 * Shows every field of one surgical case as a list of label and value pairs. onCreate applies the
 * language saved in the login SecurePreferences, takes the case id from the SurgCaseId intent
 * extra, and starts SurgicalProcedureDetailsWS with a 30-second cancel timer. The task sends
 * GetSurgicalProceduresDetial with that id, turns the first returned row into one single-entry map
 * per column in surgicalList, and records failures in exceptionToBeThrown. onPostExecute shows an
 * error alert or hands the list to SingleAdapter, which prints each map's key and value in two
 * TextViews whose roles swap when the language is not English.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import elnovex.edu.sa.sehaty.conf.Conf;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class SurgicalProcedureDetails extends AppCompatActivity {
    String SurgCaseId;
    SharedPreferences shared;
    private Exception exceptionToBeThrown;
    public ProgressDialog dialog;
    /**
     * Scratch map refilled once per column inside the parsing loop; each map holds exactly one
     * column name and its value.
     */
    HashMap<String, String> surgical;
    public SingleAdapter surgicalAdapter;
    /**
     * Replaced in doInBackground on any non-fault reply. It then holds one element per column of
     * the result table, or a single placeholder when there are no rows.
     */
    ArrayList<HashMap<String,String>> surgicalList = new ArrayList<HashMap<String,String>>();
    public ListView listsurgical;
    AlertDialog alertDialog ;
    Dialog dialogDetails;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.surgical_procedure_details);

        try {
          Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Created before the task starts, because onPreExecute shows it and onPostExecute
        // dismisses it through this field.
        dialog=new ProgressDialog(this);
        setSupportActionBar(toolbar);
        shared =new SecurePreferences(this, "", "login");
        String language = shared.getString("localLang","en");
        Locale locale = new Locale(language);
        // Sets both the default locale and the base context's resource configuration, so resource
        // strings looked up afterwards, such as error_nework and empty_list, follow the saved
        // language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        // Null when the activity is started without the extra; the value is sent unchanged as the
        // ID parameter.
        SurgCaseId=getIntent().getStringExtra("SurgCaseId");
            listsurgical = (ListView) findViewById(R.id.listprocedures);

        Log.i("language",language);
        // The title is a fixed string chosen by language code: en gets Details, and any other code
        // gets the non-English title.
        if(language.equals("en"))
            this.setTitle("Details");
        else this.setTitle("التفاصيل");

            if (isNetworkConnected()) {
                final SurgicalProcedureDetailsWS detailsWS = new SurgicalProcedureDetailsWS();
                detailsWS.execute();
                Handler handler = new Handler();
                // cancel the request if it is still running after 30 seconds
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Only a task that is still running is cancelled; cancellation goes
                        // through onCancelled, which reports it as a failure.
                        if (detailsWS.getStatus() == AsyncTask.Status.RUNNING) {
                            detailsWS.cancel(true);

                        }
                    }
                }, 30000);

            } else {
                // With no network nothing is requested, and the list stays empty behind the alert.
                showAlert(getResources().getString(R.string.error_nework));
            }

        }catch (Exception e){}

    }


    /**
     * Builds a fresh dialog on each call and keeps it in alertDialog, which the OK handler
     * dismisses.
     */
    public void showAlert(String message) {
        alertDialog = new AlertDialog.Builder(this).create();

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
    * Renders each single-entry map from surgicalList in the list_item_single layout.
    */
   private class SingleAdapter extends ArrayAdapter<HashMap<String,String>>{

        public SingleAdapter(ArrayList<HashMap<String,String>> list) {

            super(getApplication(), android.R.layout.simple_list_item_1, list);

        }


        @Override

        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                convertView = getLayoutInflater().inflate(

                        R.layout.list_item_single, null);

            }

            try {

                // Reads the language from the platform SharedPreferences file named login, not
                // from the SecurePreferences field, and falls back to en when the key is missing
                // there.
                SharedPreferences shared = getSharedPreferences("login", Context.MODE_PRIVATE);
                String sessionKey = shared.getString("sessionKey", "NO");
                String local = shared.getString("localLang", "en");

                HashMap<String, String > surgical = getItem(position);

                TextView labelRaw = (TextView) convertView.findViewById(R.id.labelRaw);
                TextView labelColumn = (TextView) convertView.findViewById(R.id.labelColumn);
              Log.d("not url",surgical.keySet().toString().replace("[", "").replace("]", ""));
                if (local.equals("en")) {
                    // Each map has one entry, so stripping the brackets from the set's text leaves
                    // just that entry: key Status and value Done print as Status and Done. Every
                    // bracket is removed, including any inside the text itself.
                    labelColumn.setText(surgical.keySet().toString().replace("[", "").replace("]", ""));
               labelRaw.setText(surgical.values().toString().replace("[", "").replace("]", ""));
                  labelColumn.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                }
                else{
                    // For other languages the key goes to labelRaw and the value to labelColumn,
                    // and the green highlight moves with the key.
                    labelRaw.setText(surgical.keySet().toString().replace("[", "").replace("]", ""));
                    labelColumn.setText(surgical.values().toString().replace("[", "").replace("]", ""));
                    labelRaw.setTextColor(getResources().getColor(android.R.color.holo_green_dark));

                }

            }catch (Exception e){e.printStackTrace();}


            return convertView;

        }

    }
    private  class SurgicalProcedureDetailsWS extends AsyncTask<String, String, String>
    {
        private String resp;

        String namespace ="https://mobilews.hospital.example/";
        String url = Conf.sehatyUrl+"Surgery.asmx?WSDL";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Setup runs inside a try, so a failure while showing the dialog is printed and
                // the request still runs.
                setProgressBarIndeterminateVisibility(Boolean.TRUE);

                dialog.setMessage("Loading..");
                dialog.setCancelable(false);
                dialog.show();
            }catch (Exception e){e.printStackTrace();}

        }

        @Override
        protected String doInBackground(String... arg0) {
            publishProgress("Loading contents...");
            try {
                SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
                SoapObject soapReq = new SoapObject(namespace, "GetSurgicalProceduresDetial");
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
                PI_3.setName("Locale");
                PI_3.setValue(localLang);
                PI_3.setNamespace(namespace);
                soapReq.addProperty(PI_3);

                PropertyInfo PI_4 = new PropertyInfo();
                PI_4.setName("ID");
                // The case id from the intent selects the case to load; the request carries
                // SessionKey, MRN, Locale and ID in that order.
                PI_4.setValue(SurgCaseId);
                PI_4.setNamespace(namespace);
                soapReq.addProperty(PI_4);


                env.bodyOut = soapReq;
                HttpTransportSE ht = new HttpTransportSE(url);
                ht.debug=true;
                try {
                    ht.call(namespace+"GetSurgicalProceduresDetial", env);
                    // A fault arrives in bodyIn rather than as a thrown exception, and it is
                    // converted so that onPostExecute takes the error branch.
                    if(env.bodyIn instanceof SoapFault){

                        String str=((SoapFault)env.bodyIn).faultstring;
                        Log.i("5-------------", env.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);

                    }else{
                        SoapObject response = (SoapObject)env.bodyIn;
                        surgicalList = new ArrayList<HashMap<String,String>>();
                        SoapObject result =(SoapObject)response.getProperty(0);

                            // An anyType{} result leaves surgicalList as the empty list created
                            // above.
                            if(!String.valueOf(result).equals("anyType{}")){
                                SoapObject Values =  (SoapObject)result.getPropertySafely("Values");
                                SoapObject Table = (SoapObject)Values.getPropertySafely("Table");
                                SoapObject columns = (SoapObject)Table.getPropertySafely("Columns");
                                SoapObject rows = (SoapObject)Table.getPropertySafely("Rows");
                                if(!String.valueOf(rows).equals("anyType{}")) {


                                    // one entry per column, taken from the first row
                                    for (int j = 0; j < columns.getPropertyCount(); j++) {
                                        surgical = new HashMap<String, String>();
                                        String key = columns.getPropertyAsString(j);
                                        // Only row 0 is read, so any later rows are not shown.
                                        // With columns (Name, Date) and row 0 (Repair, d), the
                                        // list becomes {Name=Repair} then {Date=d}.
                                        SoapObject row = (SoapObject) rows.getProperty(0);
                                        String value = row.getPropertyAsString(j);
                                        // Empty cells come back as anyType{} and are replaced with
                                        // an empty string, so their value line is blank.
                                        if(value.equals("anyType{}"))
                                            value="";
                                        surgical.put(key, value);

                                        surgicalList.add(surgical);
                                    }
                                }else {      surgical= new HashMap<String, String>();


                                    // The placeholder uses the localized empty_list text as its
                                    // key and an empty value, so the adapter shows only the
                                    // message in the key's slot.
                                    surgical.put(getResources().getString(R.string.empty_list),"");
                                    surgicalList.add(surgical);
                                }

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
            // resp is set only when the outer catch runs; onPostExecute does not use it.
            return resp;
        }

        /** A request cancelled by the 30-second timer ends as a failed one. */
        @Override
        protected void onCancelled(String result) {
            exceptionToBeThrown = new IOException("No reply within 30 seconds");
            // Reuses onPostExecute, so a timed-out request shows the error alert and dismisses the
            // progress dialog.
            onPostExecute(result);
        }

        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            try {


                if(exceptionToBeThrown != null){
                    showAlert(getResources().getString(R.string.error_excption));
                }else{


                    surgicalAdapter=new SingleAdapter(surgicalList);
                    listsurgical.setAdapter(surgicalAdapter);

                }
                // The progress dialog is dismissed after either branch has run.
                dialog.dismiss();

            }catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * True whenever ConnectivityManager returns an active network, without checking whether that
     * network is connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }
}

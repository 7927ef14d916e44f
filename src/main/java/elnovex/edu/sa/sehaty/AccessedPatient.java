/*
 * Loads the patient accounts that the stored session may access, using a SOAP call, and lists them
 * in a pull-to-refresh list. Tapping a row saves that account's name and value to the preferences
 * and opens MainActivity. onCreate reads the saved language, sets the title and starts
 * LogedinUserWS when a network is available. It also schedules a 30-second timer that cancels the
 * task if it is still running. The task fills patientList off the UI thread; onPostExecute then
 * builds PatientAdapter from it, or shows an error alert when exceptionToBeThrown was set.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import elnovex.edu.sa.sehaty.conf.Conf;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class AccessedPatient  extends AppCompatActivity {

	/**
	 * Each element is a one-entry map from an account's first SOAP property to its second.
	 * doInBackground replaces the whole list on every run, so a refresh never appends to old rows.
	 */
	ArrayList<HashMap<String, String>> patientList = new ArrayList<HashMap<String, String>>();

    public ProgressDialog dialog;

    HashMap<String, String> patient;

    TextView logedinuser;

	public ListView listMultipatient;

    AlertDialog alertDialog;

    public MainActivity context;

	public PatientAdapter patientAdapter;

    SwipeRefreshLayout swipeLayout;

	SharedPreferences shared;


    @Override
   protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	setContentView(R.layout.accessedpatient);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        logedinuser = (TextView)findViewById(R.id.logedin);
        dialog = new ProgressDialog(this);
        shared = new SecurePreferences(getApplicationContext(), "", "login");
        String localLang = shared.getString("localLang", "en");
        Locale locale = new Locale(localLang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Log.i("language" , localLang);
        // The language defaults to "en"; any other stored value picks the Arabic title.
        if (localLang.equals("en")){
            setTitle("Switch Profile");
        }else{
            setTitle("اختر ملف");
        }
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // A pull-to-refresh starts a fresh task directly, without the network check or the
        // 30-second timer used for the first load.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new LogedinUserWS().execute();
            }
        });
        listMultipatient =(ListView)findViewById(R.id.listPatient);
        try {
            // isNetworkConnected is true whenever any active network exists. Without one, no
            // request is made and the list stays empty.
            if (!isNetworkConnected()) {
                showAlert(getResources().getString(R.string.error_nework));
            } else {
                final LogedinUserWS logedinUserWS = new LogedinUserWS();
                logedinUserWS.execute();
                // Give up on the request after 30 seconds
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The timer only cancels a task that is still running. A finished task
                        // reports FINISHED, so nothing happens. cancel(true) sends the task to
                        // onCancelled instead of onPostExecute.
                        if (logedinUserWS.getStatus() == AsyncTask.Status.RUNNING) {
                            logedinUserWS.cancel(true);

                        }
                    }
                }, 30000);

            }
        } catch (Exception e) {

        }
        listMultipatient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("item clicked","item clicked");
                HashMap<String,String> item = patientAdapter.getItem(position);
                // keySet().toString() on a one-entry map gives "[key]", and the substring drops
                // the brackets. For example, key A gives "[A]" and then "A", which is then used to
                // look up the stored value.
                String name = item.keySet().toString().substring(1, item.keySet().toString().length()-1);
                shared.getString("selectedCategory", "HealthProfile");
                SharedPreferences.Editor editor = shared.edit();
                editor.putString("Name", name);
                editor.putString("mrn", item.get(name));

                // commit writes before it returns, so the Name and mrn values are stored before
                // MainActivity starts.
                editor.commit();
                try{
                    // If this static access throws, the catch skips startActivity and this screen
                    // stays open.
                    NavigationDrawerFragment.fragmentManager.getBackStackEntryCount();
                    Intent intent = new Intent(getApplication(), MainActivity.class);
                    startActivity(intent);

                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        });
    }
    /**
     * Each call builds a new dialog and replaces alertDialog, so the OK button dismisses the most
     * recently shown alert.
     */
    public void showAlert(String message) {
        try{
            alertDialog = new AlertDialog.Builder(AccessedPatient.this).create();
            alertDialog.setTitle(getResources().getString(R.string.error_itle));
            alertDialog.setMessage(message);
            alertDialog.setButton( "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();

                }
            });


            alertDialog.show();
        }catch (Exception e){
            e.printStackTrace();

        }

    }
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Runs the GetPatientAccessAccounts request. Each failure path stores an exception in
     * exceptionToBeThrown, which onPostExecute checks to choose between the error alert and the
     * list.
     */
    private class LogedinUserWS extends AsyncTask<String, String, String> {

		List headerList = null;
		String namespace = "https://services.example/";
		String url = Conf.AdUrl + "identity.asmx?WSDL";
		/**
		 * resp is only set from exception messages, so it stays null after a successful call.
		 */
		private String resp;
		private Exception exceptionToBeThrown;


        @Override
		protected String doInBackground(String... params) {
			publishProgress("Loading contents...");

			try {

				Log.i("Start webservice", "Start webservice");
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				SoapObject request = new SoapObject(namespace,
						"GetPatientAccessAccounts");
				// A missing session key is sent as "NO", and a missing language as "en".
				String sessionkey = shared.getString("sessionKey", "NO");
				String localelang = shared.getString("localLang", "en");
				PropertyInfo Sessionkey = new PropertyInfo();
				Sessionkey.setName("SessionKey");
				Sessionkey.setValue(sessionkey);
				Sessionkey.setNamespace(namespace);
				request.addProperty(Sessionkey);
                PropertyInfo Locale = new PropertyInfo();
                Locale.setName("Locale");
                Locale.setValue(localelang);
                Locale.setNamespace(namespace);
                request.addProperty(Locale);

				envelope.bodyOut = request;

				HttpTransportSE ht = new HttpTransportSE(url);
				ht.debug = true;
	
				// Try to call the Web Service.
				try {
					// The SOAP action is the namespace followed by the method name, matching the
					// request object built above.
					headerList = ht.call(namespace
							+ "GetPatientAccessAccounts", envelope, null);

					// A SOAP fault is recorded as an error, so onPostExecute shows the error alert.
					if (envelope.bodyIn instanceof SoapFault) {

						// A SOAP fault's faultstring becomes the message of the recorded
						// exception.
						String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        this.exceptionToBeThrown = new Exception(str);
					} else {
						SoapObject result = (SoapObject) envelope.bodyIn;

						try {
							patientList = new ArrayList<HashMap<String, String>>();

							// The first property of the response holds the collection of accounts.
							SoapObject accounts=(SoapObject)result.getProperty(0);

                            // An empty accounts element prints as "anyType{}". In that case no
                            // rows are added and the adapter shows an empty list.
                            if (!String.valueOf(accounts).equals("anyType{}")) {
                                SoapObject patientAccount = (SoapObject) accounts.getPropertySafely("PatientAccount");

                                // Each child account contributes one map. A child whose properties
                                // are A and B becomes the entry A mapped to B. A child that is not
                                // a SoapObject, or has fewer than two properties, throws, and the
                                // catch below records the error.
                                for (int i = 0; i < accounts.getPropertyCount(); i++) {
                                    result = (SoapObject) accounts.getProperty(i);
                                    patient = new HashMap<String, String>();
                                    String value1 = result.getProperty(0).toString();
                                    String value2 = result.getProperty(1).toString();
                                    patient.put(value1, value2);
                                    patientList.add(patient);
                                }
                            }


                        } catch (Exception e) {
							this.exceptionToBeThrown = e;
							e.printStackTrace();
							resp = e.getMessage();
							
						}
					}
				} catch (IOException e) {
					this.exceptionToBeThrown = e;
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					this.exceptionToBeThrown = e;

					e.printStackTrace();
				}
			} catch (Exception e) {
				this.exceptionToBeThrown = e;
				e.printStackTrace();
				resp = e.getMessage();
			}
  

			return resp;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				dialog.setMessage("Loading..");
				dialog.show();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/** A request cancelled by the 30-second timer ends as a failed one. */
		@Override
		protected void onCancelled(String result) {
			// Calling onPostExecute here dismisses the progress dialog and stops the refresh
			// spinner. The stored IOException makes it show the error alert.
			this.exceptionToBeThrown = new IOException("No reply within 30 seconds");
			onPostExecute(result);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Any recorded exception, whatever its cause, shows the same generic error string.
				if (this.exceptionToBeThrown != null) {

					showAlert(getResources().getString(
							R.string.error_excption));
				} else {

					// A new adapter is built over the list from this run, replacing the previous
					// one.
					patientAdapter = new PatientAdapter(patientList);
					listMultipatient.setAdapter(patientAdapter);


				}
				// These run on both the success and the error path, so neither the dialog nor the
				// spinner is left showing.
				dialog.dismiss();
                swipeLayout.setRefreshing(false);


			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

    /**
     * Shows each one-entry map as two text lines: the key above and the value below, with a
     * next-item icon on the first line.
     */
    private class PatientAdapter extends ArrayAdapter<HashMap<String, String>> {

        public PatientAdapter(ArrayList<HashMap<String, String>> patientList) {
            super(getApplication(), android.R.layout.simple_list_item_1, patientList);
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            // Recycled rows are reused; a new row is inflated only when none is supplied.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_multi, null);
            }


            try {

                final HashMap<String, String> entry = getItem(index);

                TextView itemOne = (TextView) view.findViewById(R.id.itemFirst);
                TextView itemSecond = (TextView) view.findViewById(R.id.itemSecond);
                // toString of a one-entry key set or value collection is wrapped in brackets.
                // Removing them turns "[A]" into "A". Any brackets inside the text itself are
                // removed as well.
                itemOne.setText(entry.keySet().toString().replace("[", "").replace("]", "") );
                itemSecond.setText(entry.values().toString().replace("[", "").replace("]", ""));
                Drawable nextIcon = getResources().getDrawable(R.drawable.ic_action_next_item );
                itemOne.setCompoundDrawablesWithIntrinsicBounds(null,null,nextIcon,null);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

    }


}

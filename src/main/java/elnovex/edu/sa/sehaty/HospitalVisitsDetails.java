/*
 * Shows the details of one hospital visit as label and value rows, and can open a document about
 * that visit in a browser, over two SOAP services. onCreate applies the saved language, reads the
 * visit's intent extras and starts HospitalVisitsDetailsWS, which turns the reply into one
 * single-entry map per column; onPostExecute then hands that list to SingleAdapter. The download
 * menu item opens a confirm dialog whose Yes button runs HospitalVisitsLinkWS; that task builds
 * visitLink and opens it with an ACTION_VIEW intent. Both tasks share exceptionToBeThrown:
 * onPreExecute clears it, doInBackground sets it on failure, and onPostExecute reads it to choose
 * between the error alert and the result.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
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

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class HospitalVisitsDetails extends AppCompatActivity {
	
	public ListView listhospitalVisits;
	/**
	 * Rows for the list, one map holding a single column-to-value entry per row; each details load
	 * replaces it with a new list.
	 */
	ArrayList<HashMap<String,String>> hospitalVisitsList= new ArrayList<HashMap<String,String>>();
	HashMap<String, String> hospitalVisit;
	public SingleAdapter hospitaltVisitsAdapter;
	public TextView hospitalVisitText;
	AlertDialog alertDialog;
	AlertDialog browserDialog;
	String appointmentId;
	String servicesOperation;
	String servicesOperationforAction;
	String location;
	/**
	 * Failure marker shared by both tasks; non-null after a request means onPostExecute shows the
	 * error alert instead of the result.
	 */
	public Exception exceptionToBeThrown;
	SharedPreferences shared;
	String visitType;
	String visitTypeAction;
	/**
	 * Set by HospitalVisitsLinkWS in the background and read by its onPostExecute to build the
	 * browser intent.
	 */
	String visitLink;
	String documentType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hospital_visits_details);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		try{		
			// Opens the preference store named login, which holds the localLang, sessionKey and
			// mrn values read throughout this class.
			shared = new SecurePreferences(getApplicationContext(), "", "login");
			String localLang = shared.getString("localLang", "en");

			// Strings looked up after this point, such as the alert texts, resolve in this locale.
			Locale locale = new Locale(localLang);  
			Locale.setDefault(locale);  
			Configuration config = new Configuration();  
			config.locale = locale;  
			getBaseContext().getResources().updateConfiguration(config,  
					getBaseContext().getResources().getDisplayMetrics());  

			appointmentId=getIntent().getStringExtra("appointmentId");
			servicesOperation=getIntent().getStringExtra("servicesOperation");
			servicesOperationforAction=getIntent().getStringExtra("servicesOperationforAction");
			location=getIntent().getStringExtra("location");
			visitType=getIntent().getStringExtra("visitType");
			visitTypeAction=getIntent().getStringExtra("visitTypeAction");
			documentType = getIntent().getStringExtra("documentType");

			listhospitalVisits=(ListView)findViewById(R.id.listhospitalvisitdetails);
			hospitalVisitText = (TextView) findViewById(R.id.hospital_visit);
			hospitalVisitText.setText(location);
			// Only the exact value "en" gets the English title; any other stored language gets the
			// Arabic one.
			if(localLang.equals("en"))
				setTitle("Details");
			else
				setTitle("التفاصيل");


			// Without an active network no request is sent and only the network error alert
			// appears.
			if(isNetworkConnected()) {

				HospitalVisitsDetailsWS getVisitsDetailsTask=new HospitalVisitsDetailsWS();
				getVisitsDetailsTask.execute();
				//time out issue
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						// Cancels the load if it is still running after 30 seconds. A cancelled
						// AsyncTask runs onCancelled, which ends the load as a failed one, so the
						// error alert appears in that case.
						if(getVisitsDetailsTask.getStatus() == AsyncTask.Status.RUNNING){
							// cancel(true) also interrupts the worker thread, and AsyncTask then
							// calls onCancelled instead of onPostExecute.
							getVisitsDetailsTask.cancel(true);
						}
					}}, 30000);


			} else {
				showAlert(getResources().getString(R.string.error_nework));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call builds a new dialog and stores it in alertDialog, so the OK button dismisses the
	 * most recently shown alert.
	 */
	public void showAlert(String message) {
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.error_itle));
		alertDialog.setMessage(message);
		alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * The Yes button starts a new HospitalVisitsLinkWS each time it is pressed; No only closes the
	 * dialog.
	 */
	public void showBrowserDialog() {
		browserDialog = new AlertDialog.Builder(this).create();
		browserDialog.setMessage(getResources().getString(R.string.open_browser));
		browserDialog.setButton(getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new HospitalVisitsLinkWS().execute();
			}
		});
		browserDialog.setButton2(getResources().getString(R.string.msg_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				browserDialog.dismiss();
			}
		});
		browserDialog.show();

	}

	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// True whenever the system reports an active network.
		return cm.getActiveNetworkInfo() != null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.hospital_visits_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the download item is handled here; every other item goes to the default handling.
		if(item.getItemId() == R.id.download) {
			showBrowserDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class SingleAdapter extends ArrayAdapter<HashMap<String, String>> {
		public SingleAdapter(ArrayList<HashMap<String,String>> requestList) {
			// The simple_list_item_1 layout is only passed to ArrayAdapter; getView below inflates
			// list_item_single for every row instead.
			super(HospitalVisitsDetails.this.getApplication(), android.R.layout.simple_list_item_1, requestList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_item_single, null);
			}
			try{ 
				String sessionKey  = shared.getString("sessionKey", "NO");
				String localLang = shared.getString("localLang", "en");

				HashMap<String, String> pair=getItem(position);
				TextView labelRaw=(TextView)convertView.findViewById(R.id.labelRaw);
				TextView labelColumn=(TextView)convertView.findViewById(R.id.labelColumn);
				if (localLang.equals("en")) {
					// Each map holds one entry, so the key and value sets print as one-element
					// lists; stripping the brackets turns a key set printed as "[Clinic]" into
					// "Clinic".
					labelColumn.setText(pair.keySet().toString().replace("[", "").replace("]", ""));
					labelRaw.setText(pair.values().toString().replace("[", "").replace("]", ""));
					labelColumn.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
				} else {
					// For any language other than "en" the two labels swap roles: labelRaw gets
					// the green column name and labelColumn gets the value, right-aligned.
					labelRaw.setText(pair.keySet().toString().replace("[", "").replace("]", ""));
					labelColumn.setText(pair.values().toString().replace("[", "").replace("]", ""));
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
	 * Loads the visit's details through GetPatientVisitsDetail and leaves them in
	 * hospitalVisitsList for onPostExecute to show.
	 */
	private class HospitalVisitsDetailsWS extends AsyncTask<String, String,String> {

		private String resp;
		String namespace = "https://ws.example/";
		String url = Conf.sehatyUrl+"Visit.asmx?WSDL";

		@Override
		protected String doInBackground(String... params) {
			publishProgress("Loading contents..."); // Calls onProgressUpdate()
			try {
				// Create SOAP request
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				SoapObject request = new SoapObject(namespace,"GetPatientVisitsDetail");
				// A missing session key or MRN is sent as the text "NO".
				String sessionKey  = shared.getString("sessionKey", "NO");
				String mrn  = shared.getString("mrn", "NO");
				String localLang = shared.getString("localLang", "en");

				PropertyInfo propertyInfo = new PropertyInfo();
				propertyInfo.setName("SessionKey");
				propertyInfo.setValue(sessionKey);
				propertyInfo.setNamespace(namespace);    
				request.addProperty(propertyInfo);
				
				PropertyInfo propertyInfo1 = new PropertyInfo();
				propertyInfo1.setName("MRN");
				propertyInfo1.setValue(mrn);
				propertyInfo1.setNamespace(namespace);    
				request.addProperty(propertyInfo1);
				
				PropertyInfo propertyInfo2 = new PropertyInfo();
				propertyInfo2.setName("ID");
				propertyInfo2.setValue(appointmentId);
				propertyInfo2.setNamespace(namespace);    
				request.addProperty(propertyInfo2);
				
				PropertyInfo propertyInfo3 = new PropertyInfo();
				propertyInfo3.setName("VisitType");
				propertyInfo3.setValue(visitType);
				propertyInfo3.setNamespace(namespace);    
				request.addProperty(propertyInfo3);

				PropertyInfo propertyInfo4 = new PropertyInfo();
				propertyInfo4.setName("Locale");
				propertyInfo4.setValue(localLang);
				propertyInfo4.setNamespace(namespace);    
				request.addProperty(propertyInfo4);


				envelope.bodyOut = request;

				HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
				androidHttpTransport.debug = true;
				try {
					// The SOAP action is the namespace followed by the method name, and must match
					// the service's definition.
					androidHttpTransport.call(namespace+"GetPatientVisitsDetail",envelope);

					// A SOAP fault sets exceptionToBeThrown, so onPostExecute shows the error
					// alert.
					if(envelope.bodyIn instanceof SoapFault) {
						String str = ((SoapFault)envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					} else {
						// The reply is expected as a dataset whose Values hold a Table with a
						// Columns list and a Rows list.
						SoapObject root = (SoapObject)envelope.bodyIn;

						// A fresh list is made before parsing, so an empty dataset leaves the list
						// empty and the screen shows no rows and no error.
						hospitalVisitsList = new ArrayList<HashMap<String,String>>();
						SoapObject dataSet = (SoapObject) root.getProperty(0);
						// "anyType{}" is the text ksoap2 gives an element with no content, so this
						// test and the similar ones below detect empty parts of the reply.
						if(!String.valueOf(dataSet).equals("anyType{}")) {

							SoapObject Values = (SoapObject) dataSet.getPropertySafely("Values");
							SoapObject Table = (SoapObject) Values.getPropertySafely("Table");
							SoapObject Columns = (SoapObject) Table.getPropertySafely("Columns");
							SoapObject Rows = (SoapObject) Table.getPropertySafely("Rows");
							if(!String.valueOf(Rows).equals("anyType{}")) {
								// Pairs column i with the i-th value of the first row only; for
								// columns Date and Clinic and a first row holding a date and an
								// empty Clinic value, the list becomes {Date=<date>} then
								// {Clinic=""}.
								for (int i = 0; i < Columns.getPropertyCount(); i++) {
									hospitalVisit = new HashMap<String, String>();
									String colunm = Columns.getPropertyAsString(i);
									SoapObject appointmentInfo = (SoapObject) Rows.getProperty(0);
									String info = appointmentInfo.getPropertyAsString(i);
									if(info.equals("anyType{}"))
										info = "";
									hospitalVisit.put(colunm, info);
									hospitalVisitsList.add(hospitalVisit);
								}
							} else {
								// With no rows, a single entry keyed by the empty_list string and
								// with an empty value is shown instead.
								hospitalVisit = new HashMap<String, String>();
								hospitalVisit.put(getResources().getString(R.string.empty_list), "");
								hospitalVisitsList.add(hospitalVisit);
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
			} catch(Exception e) {
				// Any other failure, such as a cast of an unexpected reply, also marks the load as
				// failed; resp is only set here, so the returned result is otherwise null.
				exceptionToBeThrown = e;
				e.printStackTrace();
				resp = e.getMessage();
			}
			return resp;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cleared first because both tasks write this shared field, so an earlier failure
			// would otherwise show an alert for this request.
			exceptionToBeThrown = null;
			HospitalVisitsDetails.this.setProgressBarIndeterminateVisibility(true);
		}
		/** A request cancelled by the 30-second timer ends as a failed one. */
		@Override
		protected void onCancelled(String result) {
			// The exception's message is never shown; onPostExecute shows the same generic error
			// text for every failure.
			exceptionToBeThrown = new IOException("No reply within 30 seconds");
			onPostExecute(result);
		}
		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			try {
				// All failures, whether SOAP fault, network error, timeout or parsing error, show
				// one generic alert; the details only reach the log.
				if (exceptionToBeThrown != null) {
										
						showAlert(getResources().getString(R.string.error_excption));
					

				} else {
					// A new adapter is built over the list this load produced, replacing any
					// earlier one.
					hospitaltVisitsAdapter=new SingleAdapter(hospitalVisitsList);
					listhospitalVisits.setAdapter(hospitaltVisitsAdapter);
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Asks the document service to generate a document for this visit and opens the link it
	 * returns; it follows the same request, error and result pattern as HospitalVisitsDetailsWS.
	 */
	private class HospitalVisitsLinkWS extends AsyncTask<String, String,String> {

		private String resp;
		String namespace = "https://ws.example/";
		String url = Conf.sehatyUrl+"Document.asmx?WSDL";
		

		@Override
		protected String doInBackground(String... params) {
			publishProgress("Loading contents..."); // Calls onProgressUpdate()
			try {
				// Create SOAP request
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				SoapObject request = new SoapObject(namespace,"GenerateDG");
				String sessionKey  = shared.getString("sessionKey", "NO");
				String localLang = shared.getString("localLang", "en");
				String MRN = shared.getString("mrn", "NO");

				PropertyInfo propertyInfo = new PropertyInfo();
				propertyInfo.setName("SessionKey");
				propertyInfo.setValue(sessionKey);
				propertyInfo.setNamespace(namespace);    
				request.addProperty(propertyInfo);

				PropertyInfo propertyInfo1 = new PropertyInfo();
				propertyInfo1.setName("MRN");
				propertyInfo1.setValue(MRN);
				propertyInfo1.setNamespace(namespace);    
				request.addProperty(propertyInfo1);
				
				PropertyInfo propertyInfo2 = new PropertyInfo();
				propertyInfo2.setName("Locale");
				propertyInfo2.setValue(localLang);
				propertyInfo2.setNamespace(namespace);    
				request.addProperty(propertyInfo2);


				PropertyInfo propertyInfo3 = new PropertyInfo();
				propertyInfo3.setName("Application");
				// Application is always sent as the fixed text "Hospital Visits", while Param1
				// carries the appointment id taken from the intent.
				propertyInfo3.setValue("Hospital Visits");
				propertyInfo3.setNamespace(namespace);    
				request.addProperty(propertyInfo3);
				
				PropertyInfo propertyInfo4 = new PropertyInfo();
				propertyInfo4.setName("Param1");
				propertyInfo4.setValue(appointmentId);
				propertyInfo4.setNamespace(namespace);    
				request.addProperty(propertyInfo4);

				PropertyInfo propertyInfo5 = new PropertyInfo();
				propertyInfo5.setName("DocumentType");
				propertyInfo5.setValue(documentType);
				propertyInfo5.setNamespace(namespace);    
				request.addProperty(propertyInfo5);


				envelope.bodyOut = request;

				HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
				androidHttpTransport.debug = true;
				try {
					androidHttpTransport.call(namespace+"GenerateDG",envelope);

					if(envelope.bodyIn instanceof SoapFault) {
						String str = ((SoapFault)envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					} else {
						SoapObject root = (SoapObject)envelope.bodyIn;
						// The result is appended to a fixed portal address, so the service is
						// expected to return a path rather than a full link.
						visitLink = "https://portal.example"+root.getPropertyAsString("GenerateDGResult");
					}
				} catch (IOException e) {
					exceptionToBeThrown = e;
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					exceptionToBeThrown = e;
					e.printStackTrace();
				}
			} catch(Exception e) {
				exceptionToBeThrown = e;
				e.printStackTrace();
				resp = e.getMessage();
			}
			return resp;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			exceptionToBeThrown = null;
			HospitalVisitsDetails.this.setProgressBarIndeterminateVisibility(true);
		}
		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			try {
				if (exceptionToBeThrown != null) {
										
						showAlert(getResources().getString(R.string.error_excption));
					

				} else {
					// Opens the link in whatever app handles ACTION_VIEW for it; if no app can,
					// the exception is caught below and only logged.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(visitLink));
					startActivity(i);
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}

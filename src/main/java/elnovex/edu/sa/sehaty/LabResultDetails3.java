/*
 * Fetches and lists the readings of one lab test for the signed-in patient. onCreate reads the
 * test ID, date and group name from the launching intent and starts two SOAP tasks: one fills a
 * list and a normal-range line, the other looks up a chart link. Each task has a 30-second timer
 * that cancels it if it is still running. Both tasks read the session key, MRN and locale from
 * encrypted preferences and share the exceptionToBeThrown field, which only the chart task's
 * onPostExecute turns into an alert. Rotating to landscape opens DetailsActivity1 for the same
 * test.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.util.ArrayList;

import elnovex.edu.sa.sehaty.conf.Conf;
import elnovex.edu.sa.sehaty.objects.LabResultVO;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class LabResultDetails3 extends AppCompatActivity {

	/**
	 * Encrypted "login" preferences, read on background threads by both tasks and on the UI thread
	 * by the adapter.
	 */
	SharedPreferences shared;
	private static final String ARG_SECTION_NUMBER = "section_number";
	String ChartLink;
	AlertDialog alertDialog;
	/**
	 * Holds the last row parsed by the details task; with rows A, B, C the normal-range line is
	 * built from C.
	 */
	LabResultVO labResult;
	public String labDate, labId, groupName;
	public ListView listlabResults, listlabresults;
	/**
	 * Replaced by a new list in the background on each successful reply, and read on the UI thread
	 * in onPostExecute.
	 */
	ArrayList<LabResultVO> labResultsList = new ArrayList<LabResultVO>();
	public LabResultAdapter labResultsAdapter;
	public TextView labResults, futureTests, normalRange, rotateText;
	public ProgressDialog dialog;
	/**
	 * Written by either task; only the chart task's onPostExecute reads it.
	 */
	public Exception exceptionToBeThrown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView, otherwise Android throws; it enables the
		// title-bar spinner that both tasks toggle.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.lab_result_details3);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		try{
			shared = new SecurePreferences(getApplicationContext(), "", "login");
			rotateText = (TextView) findViewById(R.id.rotate_screen);
			Intent intent = getIntent();
			// labId and labDate are sent to the service as ID and TestDate; groupName becomes the
			// screen title.
			labDate = intent.getStringExtra("date");
			labId = intent.getStringExtra("id");
			groupName = intent.getStringExtra("groupName");
			listlabResults = (ListView) findViewById(R.id.list_lab_details3);
			labResults = (TextView) findViewById(R.id.lab_details3);
			normalRange = (TextView) findViewById(R.id.normal_range);
			setTitle(groupName);
			if (isNetworkConnected()){
				final LabResultsDetailsWS labResultsDetailsWS = new LabResultsDetailsWS();
				labResultsDetailsWS.execute();
				// Created on the UI thread, so the timer runs there; the RUNNING check leaves a
				// task that has already finished untouched.
				Handler handler = new Handler();
				// A cancelled task ends in onCancelled, which records the failure and runs
				// onPostExecute; the chart task, cancelled at the same time, shows the alert.
				handler.postDelayed(new Runnable() {
				    @Override
				    public void run() {
				    	if(labResultsDetailsWS.getStatus() == Status.RUNNING)
							labResultsDetailsWS.cancel(true);
				    }
				    }, 30 * 1000); // after 30 sec task will auto cancel if its still running
				// On Android 3.0 and later, execute() queues tasks on one serial thread, so this
				// call starts only after the details call ends, while its timer already counts
				// from here.
				final LabResultsChartsWS labResultsChartsWS = new LabResultsChartsWS();
				labResultsChartsWS.execute();
				Handler handler1 = new Handler();
				handler1.postDelayed(new Runnable() {
				    @Override
				    public void run() {
				    	if(labResultsChartsWS.getStatus() == Status.RUNNING)
							labResultsChartsWS.cancel(true);
				    }
				    }, 30 * 1000); // after 30 sec task will auto cancel if its still running
			}else{
				// Without an active network neither task is started and only this alert appears.
				showAlert(getResources().getString(R.string.error_nework));
			}
		}catch (Exception e) {e.printStackTrace();}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// Checks the orientation of the screen
		super.onConfigurationChanged(newConfig);
		try {
			// Landscape opens DetailsActivity1 with this test's id and kind "Lab"; portrait does
			// nothing; a missing id shows the error alert whatever the orientation.
			if(labId != null){
				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					Log.d("landscape", "landscape");
					Intent intent1 = new Intent(getApplicationContext(),DetailsActivity1.class);
					intent1.putExtra("id", labId);
					intent1.putExtra("kind", "Lab");
					startActivity(intent1);
				} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				}
			}else showAlert(getResources().getString(R.string.error_excption));
		} catch (Exception e) {}
	}


	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// True whenever any active network is reported; its connected state is not checked.
		return cm.getActiveNetworkInfo() != null;
	}

	/**
	 * Builds and shows an error dialog with the given message and an OK button that dismisses it.
	 */
	public void showAlert(String message) {
		// A dialog needs an activity window, the application context has none
		alertDialog = new AlertDialog.Builder(LabResultDetails3.this).create();
		alertDialog.setTitle(getResources().getString(R.string.error_itle));
		alertDialog.setMessage(message);
		alertDialog.setButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});
		alertDialog.show();
	}

	private class LabResultsDetailsWS extends AsyncTask<String, String, String> {
		/**
		 * SOAP endpoint from Conf.sehatyUrl; the namespace also prefixes the SOAPAction passed to
		 * call().
		 */
		String url = Conf.sehatyUrl + "lab.asmx?WSDL";
		String namespace = "https://ws.hospital.example/";
		/**
		 * Set only when the outer catch runs, to the exception message; otherwise doInBackground
		 * returns null.
		 */
		private String resp;

		@Override
		protected String doInBackground(String... params) {
			publishProgress("Loading contents...");
			try {
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				SoapObject Request = new SoapObject(namespace, "GetLabTestMoreDetial");

				// Missing values fall back to "NO" or "en" and are sent as they are.
				String SessionKey = shared.getString("sessionKey", "NO");
				String Locale = shared.getString("localLang", "en");
				String MRN = shared.getString("mrn", "NO");

				// Parameters go out in the order SessionKey, MRN, Locale, ID, TestDate, each
				// qualified with the namespace.
				PropertyInfo sessionKey = new PropertyInfo();
				sessionKey.setName("SessionKey");
				sessionKey.setValue(SessionKey);
				sessionKey.setNamespace(namespace);
				Request.addProperty(sessionKey);

				PropertyInfo mrn = new PropertyInfo();
				mrn.setName("MRN");
				mrn.setValue(MRN);
				mrn.setNamespace(namespace);
				Request.addProperty(mrn);

				PropertyInfo locale = new PropertyInfo();
				locale.setName("Locale");
				locale.setValue(Locale);
				locale.setNamespace(namespace);
				Request.addProperty(locale);

				PropertyInfo labid= new PropertyInfo();
				labid.setName("ID");
				labid.setValue(labId);
				labid.setNamespace(namespace);
				Request.addProperty(labid);

				PropertyInfo labDat= new PropertyInfo();
				labDat.setName("TestDate");
				labDat.setValue(labDate);
				labDat.setNamespace(namespace);
				Request.addProperty(labDat);

				envelope.bodyOut= Request;
				HttpTransportSE transport = new HttpTransportSE(url);
				transport.debug = true;
				try {
					Log.i("2-----------", Request.getName());
					transport.call(namespace + "GetLabTestMoreDetial", envelope);
					// On a fault the faultstring becomes the recorded error and labResultsList is
					// not replaced, so the list stays as it was.
					if (envelope.bodyIn instanceof SoapFault) {
						String str = ((SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					} else {
						SoapObject result = (SoapObject) envelope.bodyIn;
						// A fresh list per reply, so rows are never appended to an earlier result.
						labResultsList = new ArrayList<LabResultVO>();
						// Walks property 0, then Values, Table and Rows; Columns is read but not
						// used.
						SoapObject Result = (SoapObject) result.getProperty(0);
						SoapObject Values = (SoapObject) Result.getPropertySafely("Values");			
						SoapObject Table = (SoapObject) Values.getPropertySafely("Table");
						SoapObject Columns = (SoapObject) Table.getPropertySafely("Columns");
						SoapObject Rows = (SoapObject) Table.getPropertySafely("Rows");
						// An empty Rows element prints as anyType{}, which selects the placeholder
						// branch.
						if(!String.valueOf(Rows).equals("anyType{}")){
							for (int k = 0; k < Rows.getPropertyCount(); k++){
								SoapObject values = (SoapObject) Rows.getProperty(k);
								labResult = new LabResultVO();
								// Row columns are read by position: 6 date, 1 result, 3 normal
								// range, 7 time, 2 unit.
								labResult.setGregorianDate(values.getProperty(6).toString());
								labResult.setResult(values.getProperty(1).toString());	
								labResult.setNormalRange(values.getProperty(3).toString());
								labResult.setTime(values.getProperty(7).toString());
								labResult.setUnit(values.getProperty(2).toString());							
								labResultsList.add(labResult);							
							}
						}else{
							// A placeholder whose empty message is set, so getView shows that
							// message instead of date and result.
							labResult = new LabResultVO();
							labResult.setEmptyMsg("");
							labResultsList.add(labResult);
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
			super.onPostExecute(result);
			try {
				// Runs on the UI thread after the background work, so the list built there is
				// complete here.
				labResultsAdapter = new LabResultAdapter(labResultsList);
				listlabResults.setAdapter(labResultsAdapter);
				// If no row was parsed, labResult is null. This line then throws into the catch,
				// which clears the indicator instead. Example text: "Normal Range : 3.5-5.0 -
				// mmol/L".
				normalRange.setText(getResources().getString(R.string.normal_range)+" : "+ labResult.getNormalRange()+" - "+labResult.getUnit());
			setProgressBarIndeterminateVisibility(Boolean.FALSE);
			} catch (Exception e) {
				e.printStackTrace();   
				setProgressBarIndeterminateVisibility(Boolean.FALSE);
			}
		}
	}

	private class LabResultsChartsWS extends AsyncTask<String, String, String> {
		/**
		 * Same namespace as the details call, but a different endpoint from Conf.labActionUrl.
		 */
		String url = Conf.labActionUrl;
		String namespace = "https://ws.hospital.example/";
		private String resp;

		@Override
		protected String doInBackground(String... params) {
			publishProgress("Loading contents...");
			try {
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				SoapObject Request = new SoapObject(namespace, "GetChartURLDetail");

				String SessionKey = shared.getString("sessionKey", "NO");
				String Locale = shared.getString("localLang", "en");
				String MRN = shared.getString("mrn", "NO");

				PropertyInfo sessionKey = new PropertyInfo();
				sessionKey.setName("SessionKey");
				sessionKey.setValue(SessionKey);
				sessionKey.setNamespace(namespace);
				Request.addProperty(sessionKey);

				PropertyInfo mrn = new PropertyInfo();
				mrn.setName("MRN");
				mrn.setValue(MRN);
				mrn.setNamespace(namespace);
				Request.addProperty(mrn);

				// The "Locale" parameter here carries the fixed section name "Laboratory Tests",
				// not the user's language.
				PropertyInfo sectionName= new PropertyInfo();
				sectionName.setName("Locale");
				sectionName.setValue("Laboratory Tests");
				sectionName.setNamespace(namespace);
				Request.addProperty(sectionName);

				PropertyInfo labid= new PropertyInfo();
				labid.setName("ID");
				labid.setValue(labId);
				labid.setNamespace(namespace);
				Request.addProperty(labid);

				envelope.bodyOut= Request;
				HttpTransportSE transport = new HttpTransportSE(url);
				transport.debug = true;
				try {
					Log.i("2-----------", Request.getName());
					transport.call(namespace + "GetChartURLDetail", envelope);
					// A fault is only logged and leaves exceptionToBeThrown unchanged, so it
					// raises no alert.
					if (envelope.bodyIn instanceof SoapFault) {
						String str = ((SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
					} else {
						SoapObject result = (SoapObject) envelope.bodyIn;
						SoapObject Result = (SoapObject) result.getProperty(0);
						// An empty result prints as anyType{} and leaves ChartLink unset.
						if(!String.valueOf(Result).equals("anyType{}")){
							SoapObject Values = (SoapObject) Result.getPropertySafely("Values");			
							SoapObject Table = (SoapObject) Values.getPropertySafely("Table");
							SoapObject Columns = (SoapObject) Table.getPropertySafely("Columns");
							SoapObject Rows = (SoapObject) Table.getPropertySafely("Rows");
							if(!String.valueOf(Rows).equals("anyType{}")){
								for (int k = 0; k < Rows.getPropertyCount(); k++){
									SoapObject values = (SoapObject) Rows.getProperty(k);
										// Overwritten on each row, so with three rows ChartLink
										// keeps the first column of the third.
										ChartLink = values.getPropertyAsString(0);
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
				super.onPostExecute(result);
				try {
					// Reports any error recorded so far by either task; with serial execution the
					// details call has finished, so its errors also trigger this alert.
					if(exceptionToBeThrown != null){
						showAlert(getResources().getString(R.string.error_excption));
					}
				} catch (Exception e) {
					e.printStackTrace();   
				}
			}
		}

		private class LabResultAdapter extends ArrayAdapter<LabResultVO> {
			public LabResultAdapter(ArrayList<LabResultVO> labResultsList) {
				// Rows are inflated from list_item_single in getView, so the built-in layout
				// passed here is never used to draw them.
				super(getApplication(), android.R.layout.simple_list_item_1, labResultsList);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Inflates only when no recycled row is offered; a reused row keeps its earlier
				// text colors and gravity unless set again below.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.list_item_single, null);
				}
				try {
					String SessionKey = shared.getString("sessionKey", "NO");
					// The stored language picks the row layout; anything but "en" takes the
					// mirrored branch.
					String Locale = shared.getString("localLang", "en");
					LabResultVO listVO = getItem(position);
					TextView labelColumn = (TextView) convertView.findViewById(R.id.labelColumn);
					TextView labelRaw = (TextView) convertView.findViewById(R.id.labelRaw);
					// The activity-level unit label is overwritten on every row drawn, so it shows
					// the unit of the row rendered last.
					labResults.setText(listVO.getUnit());
					// A null empty message marks a real reading; the placeholder from the
					// empty-rows case goes to the else branch.
					if(listVO.getEmptyMsg()==null){
						if(Locale.equals("en")){
							// English layout: green "date @ time" in the column label, result
							// right-aligned in the second label, rotate icon on the left.
							labelColumn.setText(listVO.getGregorianDate()+ " @ "+listVO.getTime());
							labelColumn.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
							labelRaw.setText(listVO.getResult());
							labelRaw.setGravity(Gravity.RIGHT);
							labResults.setGravity(Gravity.RIGHT);
							rotateText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.rotating15), null, null, null);
						}else{
							// Other languages swap the labels: green date and time joined by a
							// fixed Arabic word, result in the column label, rotate icon on the
							// right.
							labelRaw.setText(listVO.getGregorianDate()+" الساعة " + listVO.getTime());
							labelRaw.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
							labelRaw.setMaxWidth(5000);
							labelColumn.setText(listVO.getResult());
							labelRaw.setGravity(Gravity.RIGHT);
							labResults.setGravity(Gravity.LEFT);
							rotateText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.rotating15), null);
						}
					}else{
						// Only the column label is set for the placeholder, and the second label
						// stays as inflated or recycled.
						labelColumn.setText(listVO.getEmptyMsg());
					}
				} catch (Exception e) {
					// Errors while filling a row are logged, and the row is returned partly
					// filled.
					e.printStackTrace();
				}


				return convertView;
			}
		}


	}

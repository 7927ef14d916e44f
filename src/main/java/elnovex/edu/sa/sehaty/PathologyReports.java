/*
 * Fragment that lists a patient's pathology reports from a SOAP web service and opens a chosen
 * report. When the view is created and a network is active, it logs the tab visit, starts a
 * background task that posts GetPatientData with the session key, MRN and locale from the login
 * preferences, and arms a 30-second timer that cancels that task; a swipe down starts a fresh
 * task. The task parses the response table into report objects in reportsList and records any
 * failure in the fragment's exceptionToBeThrown field. Its onPostExecute, on the UI thread, checks
 * that field and either shows an error dialog or binds a new adapter. Tapping a row that has an
 * event ID opens a detail activity, and a second task type fetches a report's document URL by
 * event ID and opens it in another activity.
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
import java.util.HashMap;

import elnovex.edu.sa.sehaty.Util.DialogHandler;
import elnovex.edu.sa.sehaty.Util.LogTabEntry;
import elnovex.edu.sa.sehaty.conf.Conf;
import elnovex.edu.sa.sehaty.objects.PathologyReportVO;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class PathologyReports extends Fragment implements AdapterView.OnItemClickListener{

	/**
	 * Login preferences that supply sessionKey, localLang and mrn to both web service tasks and to
	 * the tab-entry log.
	 */
	SharedPreferences shared;
	String date;
	/**
	 * Holds the rows of the latest parsed response. A successful parse replaces it with a new
	 * list, and the adapter is built from whatever list it holds at that point.
	 */
	ArrayList reportsList = new ArrayList();
	public ListView listMultiReports;
	/**
	 * Error from the most recent list load, where null means success. onPreExecute clears it,
	 * doInBackground or onCancelled sets it, and onPostExecute reads it. Every list task shares
	 * this one field.
	 */
	public Exception exceptionToBeThrown;
	AlertDialog alertDialog;
	DialogHandler dialogHandler;
	/**
	 * Scratch reference reused while parsing rows. After the details task runs, it holds the last
	 * row's object, and that object's document URL is the one sent on.
	 */
	PathologyReportVO pathologyReportVO;
	public ReportsAdapter reportsAdapter;
	HashMap<String,String> report;
	SwipeRefreshLayout swipeLayout;
	/**
	 * The fragment argument representing the section number for a
	 * fragment.
	 */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static PathologyReports newInstance(int sectionNumber) {
        // The section number goes into the arguments bundle, which the framework keeps when it
        // recreates the fragment.
        PathologyReports fragment = new PathologyReports();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor that the framework uses to recreate the fragment.
     */
    public PathologyReports() {
    }

    @Override
   	public View onCreateView(LayoutInflater inflater, ViewGroup container,
   			Bundle savedInstanceState) {
   		View rootView = inflater.inflate(R.layout.fragment_pathology,
   				container, false);
   		try {
   			shared = new SecurePreferences(getContext(), "", "login");
            dialogHandler = new DialogHandler();
   			listMultiReports = (ListView)rootView.findViewById(R.id.listMultiReports);
   			listMultiReports.setOnItemClickListener(this);
   			
   				if (isNetworkConnected()) {
   					//Log To counter -------
   					new LogTabEntry().execute(shared.getString("sessionKey", "NO"), "Pathology Reports");
   					// Declared final so the timer's Runnable can check and cancel this exact task.
   					final PathologyRepertsWS pathologyRepertsWS=new PathologyRepertsWS();
   					pathologyRepertsWS.execute();
   					
   					// Cancel the request if it is still running after 30 seconds
   					Handler handler=new Handler();
   					// The Handler posts to the main thread, and 30000 ms is 30 seconds. Only this
   					// first load gets a timer, so loads started by a swipe run without one.
   					handler.postDelayed(new Runnable()
   					{
   					        @Override
   					        public void run()
   					        {
   					                // Only a task still running after 30 seconds is cancelled.
   					                // Once cancelled, AsyncTask calls onCancelled, which ends
   					                // the load as a failed one through onPostExecute.
   					                if(pathologyRepertsWS.getStatus() == AsyncTask.Status.RUNNING){
   					                    pathologyRepertsWS.cancel(true);
   					                }
   					        }
   					},30000);
   					
   				} else {
   					showAlert(getResources().getString(R.string.error_nework));
   				}
   			
   			// Implementation of SwipeRefreshLayout
   			swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
   			// swipeLayout is assigned after the first task starts, but that task's onPostExecute
   			// runs on the main thread only after onCreateView returns, so the field is set by
   			// then.
   			swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

   				public void onRefresh() {
   					// When offline, a swipe starts no task and only clears the refreshing
   					// indicator.
   					if (isNetworkConnected()) {
   						// A new task object is made on each refresh because an AsyncTask instance
   						// can be executed only once.
   						new PathologyRepertsWS().execute();
   					} else {
   						swipeLayout.setRefreshing(false);
   					}
   					}
   			});
   			
   		} catch (Exception e) {
   			e.printStackTrace();
   		}
   		return rootView;
   	}
    
    
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// This is list View Click Listener Item
    	/**
    	 * Open the details of the selected report
    	 */
    	PathologyReportVO pathRepVO = reportsAdapter.getItem(position);
    	// Rows whose event ID is null open nothing.
    	if(pathRepVO.getEventID()!=null){
    	Intent intent=new Intent(getActivity(), OneTextActivity.class);
    	intent.putExtra("eventID", pathRepVO.getEventID());
    	intent.putExtra("eventType", "Path");
    	intent.putExtra("documentType", "11");
    	startActivity(intent);
    	}
}
    
    /**
     * The dialog is kept in a field so the OK button's listener can dismiss it.
     */
    public void showAlert(String text) {
		alertDialog = new AlertDialog.Builder(
				PathologyReports.this.getActivity()).create();
		alertDialog.setTitle(getResources().getString(R.string.error_itle));
		alertDialog.setMessage(text);
		alertDialog.setButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});
		alertDialog.show();

	}
    
    private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) this.getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// Any active network counts as connected, whether or not it has finished connecting.
		return cm.getActiveNetworkInfo() != null;
	}
    
    
    
    //Reports Web Service --------------------------------------------------------
    private class PathologyRepertsWS extends AsyncTask<String, String, String>{
    	
    	String namespace = "https://ws.hospital.example/";
    	String METHOD_NAME;
    	/**
    	 * The WSDL endpoint is built from the configured base URL, and the namespace also prefixes
    	 * the SOAP action in call().
    	 */
    	String url = Conf.sehatyUrl+"lists.asmx?WSDL";
    	
    	/**
    	 * The progress dialog is created when the task object is constructed, so the fragment must
    	 * be attached to an activity at that moment.
    	 */
    	private ProgressDialog Dialog = new ProgressDialog(getActivity());
    	private String resp;

    	protected String doInBackground(String... data) {

    		publishProgress("Loading contents..."); // Calls onProgressUpdate()
    		
    		try {
    			
    			// SOAP 1.1
    			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    			METHOD_NAME = "GetPatientData"; 

    			// Create request
    			SoapObject request = new SoapObject(namespace, METHOD_NAME);

    			// Missing preference keys fall back to "NO" or "en", and these defaults are sent
    			// as they are. The properties below are serialized in the order they are added,
    			// each qualified with the namespace.
    			String sessionKey = shared.getString("sessionKey", "NO");
  			  	String localLang = shared.getString("localLang", "en");
  			  	String MRN = shared.getString("mrn", "NO");
    			// Property which holds input parameters
    			PropertyInfo sessionKeyPI = new PropertyInfo();
    			// Set Name
    			sessionKeyPI.setName("SessionKey");
    			// Set Value
    			sessionKeyPI.setValue(sessionKey);
    			sessionKeyPI.setNamespace(namespace);
    			// Add the property to request object
    			request.addProperty(sessionKeyPI);

    			//MRN-----------------
    			PropertyInfo MRNPI = new PropertyInfo();
    			// Set Name
    			MRNPI.setName("MRN");
    			// Set Value
    			MRNPI.setValue(MRN);
    			MRNPI.setNamespace(namespace);
    			// Add the property to request object
    			request.addProperty(MRNPI);
    			
    			//Category---------------
    			PropertyInfo catPI = new PropertyInfo();
    			// Set Name
    			catPI.setName("Category");
    			// Set Value
    			catPI.setValue("pathology Reports");
    			catPI.setNamespace(namespace);
    			// Add the property to request object
    			request.addProperty(catPI);
    			
    			//Sub-Category---------------
    			PropertyInfo ssubCatPI = new PropertyInfo();
    			// Set Name
    			ssubCatPI.setName("SubCategory");
    			// Set Value
    			ssubCatPI.setValue("pathology reports");
    			ssubCatPI.setNamespace(namespace);
    			// Add the property to request object
    			request.addProperty(ssubCatPI);
    			
    			//Rquest Fields---------------
    			PropertyInfo FieldsPI = new PropertyInfo();
    			// Set Name
    			FieldsPI.setName("Fields");
    			// Set Value
    			FieldsPI.setValue("");
    			FieldsPI.setNamespace(namespace);
    			// Add the property to request object
    			request.addProperty(FieldsPI);
    			
    			//Locale---------------
    			PropertyInfo localePI = new PropertyInfo();
    			// Set Name
    			localePI.setName("Locale");
    			// Set Value
    			localePI.setValue(localLang);
    			localePI.setNamespace(namespace);
    			// Add the property to request object
    			request.addProperty(localePI);
    			
    			//ID---------------
    			PropertyInfo idPI = new PropertyInfo();
    			// Set Name
    			idPI.setName("ID");
    			// Set Value
    			idPI.setValue("42");
    			idPI.setNamespace(namespace);
    			// Add the property to request object
    			request.addProperty(idPI);

    			// Request body
    			envelope.setOutputSoapObject(request);

    			HttpTransportSE httpTransport = new HttpTransportSE(url);

    			// With debug on, the transport keeps the raw request and response text.
    			httpTransport.debug = true;
    			try {

    				// Blocks the worker thread until the reply arrives. IOException and
    				// XmlPullParserException are caught below.
    				httpTransport.call(namespace+METHOD_NAME, envelope);

    				// A SOAP fault sets an exception and leaves reportsList as it was.
    				// onPostExecute then shows the error and keeps the previous list.
    				if (envelope.bodyIn instanceof SoapFault) {

    					String str=((SoapFault) envelope.bodyIn).faultstring;
    					Log.i("5-------------", envelope.bodyIn.toString());
    					exceptionToBeThrown = new Exception(str);

    				} else {
    					SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
    					
    					// A new list is built for each good response, so the list behind the
    					// current adapter is not changed while parsing.
    					reportsList = new ArrayList();
    					
    					// The first child of the response body is the method's result element.
    					SoapObject result=(SoapObject)resultsRequestSOAP.getProperty(0);

    					// A result whose printed form equals anyType{} has no content and is
    					// treated as empty, which skips parsing and leaves an empty list.
    					if(!String.valueOf(result).equals("anyType{}")){

    						// Rows are reached by the path Values, then Table, then Rows.
    						SoapObject values=(SoapObject)result.getPropertySafely("Values");
    						SoapObject table=(SoapObject)values.getPropertySafely("Table");
    						SoapObject columns=(SoapObject)table.getPropertySafely("Columns");
    						SoapObject rows=(SoapObject)table.getPropertySafely("Rows");
    						
    						if(!String.valueOf(rows).equals("anyType{}")){
    							
	    						// Each child of Rows becomes one report, in row order. For
	    						// example, a Rows element with two rows yields two objects. In
	    						// each row, children 1, 2 and 3 fill type, date and event ID, and
	    						// child 0 is not read.
	    						for (int i = 0; i < rows.getPropertyCount(); i++) {
	    							
	    							SoapObject row=(SoapObject)rows.getProperty(i);
	    							pathologyReportVO = new PathologyReportVO();

	    							pathologyReportVO.setType(row.getPropertyAsString(1).toString());
	    							pathologyReportVO.setDate(row.getPropertyAsString(2).toString());
	    							pathologyReportVO.setEventID(row.getPropertyAsString(3).toString());
	    							
	    							reportsList.add(pathologyReportVO);
	    							
	    						}
    						}else{
    							
    							// No rows: add a single empty-message item
    							pathologyReportVO = new PathologyReportVO();
    							// A non-null message marks this item, so getView takes its message
    							// branch.
    							pathologyReportVO.setEmptyMsg("");
    							reportsList.add(pathologyReportVO);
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

    			// Catches anything else, such as a ClassCastException when the reply has an
    			// unexpected shape. It also keeps the message as the task's result.
    			exceptionToBeThrown = e;
    			e.printStackTrace();

    			// Assign it
    			resp = e.getMessage();
    		}


    		// resp is null unless the outer catch ran. onPostExecute decides on
    		// exceptionToBeThrown, not on this value.
    		return resp;
    	}

    	protected void onPreExecute() {
    		super.onPreExecute();
    		// Clear the error left by an earlier load
    		exceptionToBeThrown = null;
    		// The dialog is modal and cannot be cancelled by the user, so only onPostExecute or
    		// onCancelled closes it.
    		Dialog.setMessage("Loading..");
    		Dialog.setCancelable(false);
    		Dialog.show();
    		getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
    	}

    	/** A request cancelled by the 30-second timer ends as a failed one. */
    	@Override
    	protected void onCancelled(String result) {
    		// The alert shows a generic error string, not this message.
    		exceptionToBeThrown = new IOException("No reply within 30 seconds");
    		// Calls onPostExecute directly to reuse its cleanup: it dismisses the dialog, hides
    		// the spinner and stops the refresh indicator.
    		onPostExecute(result);
    	}

    	@Override
    	protected void onPostExecute(String result) {

    		super.onPostExecute(result);
    		
    		try {
    			// On error the current adapter stays in place, so the list still shows the last
    			// good load.
    			if (exceptionToBeThrown != null) { // Check if there is any
    				// exceptions
    				showAlert(getResources().getString(R.string.error_excption));
    			}
    			else{
    				
    				reportsAdapter = new ReportsAdapter(reportsList);
   					listMultiReports.setAdapter(reportsAdapter);
   					
    			}
    			// This cleanup runs on both the error path and the success path.
    			dialogHandler.dismissDialog(Dialog);
    			getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
    			swipeLayout.setRefreshing(false);
    			


    		} catch (Exception e) {
    			e.printStackTrace();
    			// Reached when, for example, the fragment is detached and getResources or
    			// getActivity fails. The dialog is still dismissed.
    			dialogHandler.dismissDialog(Dialog);
    		}
    	}

    }
    //Pathology Reports List Adapter -------------------------------------------------------------------------------
    private class ReportsAdapter extends ArrayAdapter<PathologyReportVO> {

    	public ReportsAdapter(ArrayList<PathologyReportVO> item_list) {
    		// The built-in layout id satisfies the superclass, but getView inflates its own row
    		// layout.
    		super(getActivity(), android.R.layout.simple_list_item_1,
    				item_list);
    	}

    	public View getView(int position, View convertView, ViewGroup parent) {
    		// Check if an existing view is being reused, otherwise inflate the
    		// view
    		if (convertView == null) {
    			// Inflates a row only when no recycled view is offered, with a null parent.
    			convertView = getActivity().getLayoutInflater().inflate(
    					R.layout.list_item_multi, null);
    		}
    		

    		try {
    			PathologyReportVO pathologyReportVO = getItem(position);
    			String sessionKey = shared.getString("sessionKey", "NO");
    			String localLang = shared.getString("localLang", "en");

    			TextView itemFirst = (TextView) convertView
    					.findViewById(R.id.itemFirst);
    			TextView itemSecond = (TextView) convertView
    					.findViewById(R.id.itemSecond);
    			
    			// Report rows show type and date with an arrow drawable on the right of the date.
    			// The empty-message item shows only its message.
    			if(pathologyReportVO.getEmptyMsg() == null){
    				itemFirst.setText(pathologyReportVO.getType());
        			itemSecond.setText(pathologyReportVO.getDate());
        			
        			itemSecond.setCompoundDrawablesWithIntrinsicBounds(null,
        					null, getResources().getDrawable(R.drawable.ic_action_next_item),
        					null);
    			}else{
    				
    				// Setting a transparent selector on the whole list hides the press highlight.
    				listMultiReports.setSelector(android.R.color.transparent);// Remove Selector
    				itemFirst.setText(pathologyReportVO.getEmptyMsg());
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}

    		// Return the view for a list
    		return convertView;
    	}
    }
  //--------------------------------------------------------------------------------    
  //Reports Details Web Service --------------------------------------------------------
    private class PathologyRepertsDetailsWS extends AsyncTask<String, String, String>{
    	
    	/**
    	 * Same namespace as the list task, but this task calls the Reports endpoint.
    	 */
    	String namespace = "https://ws.hospital.example/";
    	String METHOD_NAME;
    	String url = Conf.sehatyUrl+"Reports.asmx?WSDL";
    	
    	String fileName;
    	
    	private ProgressDialog Dialog = new ProgressDialog(getActivity());
    	private String resp;
    	/**
    	 * Has its own error field, separate from the fragment's, so this task's errors do not
    	 * affect the list's error state.
    	 */
    	private Exception exceptionToBeThrown;
    	
    	protected String doInBackground(String... data) {

    		publishProgress("Loading contents..."); // Calls onProgressUpdate()
    		
    		try {
    			
    			// SOAP 1.1
    			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    			// Requests a report's content using the session key, MRN, locale, event type
    			// "Path" and the event ID passed as the first argument.
    			METHOD_NAME = "GetReportContent"; 

    			// Create request
    			SoapObject request = new SoapObject(namespace, METHOD_NAME);

    			String sessionKey = shared.getString("sessionKey", "NO");
  			  	String localLang = shared.getString("localLang", "en");
  			  	String MRN = shared.getString("mrn", "NO");
    			// Property which holds input parameters
    			PropertyInfo sessionKeyPI = new PropertyInfo();
    			// Set Name
    			sessionKeyPI.setName("SessionKey");
    			// Set Value
    			sessionKeyPI.setValue(sessionKey);
    			sessionKeyPI.setNamespace(namespace);
    			// Add the property to request object
    			request.addProperty(sessionKeyPI);

    			//MRN-----------------
    			PropertyInfo MRNPI = new PropertyInfo();
    			// Set Name
    			MRNPI.setName("MRN");
    			// Set Value
    			MRNPI.setValue(MRN);
    			MRNPI.setNamespace(namespace);
    			// Add the property to request object
    			request.addProperty(MRNPI);
    			
    			//Locale---------------
    			PropertyInfo localePI = new PropertyInfo();
    			// Set Name
    			localePI.setName("Locale");
    			// Set Value
    			localePI.setValue(localLang);
    			localePI.setNamespace(namespace);
    			// Add the property to request object
    			request.addProperty(localePI);
    			
    			//Event Type---------------
    			PropertyInfo eventTypePI = new PropertyInfo();
    			// Set Name
    			eventTypePI.setName("EventType");
    			// Set Value
    			eventTypePI.setValue("Path");
    			eventTypePI.setNamespace(namespace);
    			// Add the property to request object
    			request.addProperty(eventTypePI);
    			
    			//Event ID---------------
    			PropertyInfo eventIDPI = new PropertyInfo();
    			// Set Name
    			eventIDPI.setName("EventID");
    			// Set Value
    			eventIDPI.setValue(data[0].toString());
    			// The event ID is also kept as the file name passed to the detail activity.
    			fileName = data[0].toString();
    			eventIDPI.setNamespace(namespace);
    			// Add the property to request object
    			request.addProperty(eventIDPI);
    			


    			// Request body
    			envelope.setOutputSoapObject(request);

    			HttpTransportSE httpTransport = new HttpTransportSE(url);

    			httpTransport.debug = true;
    			try {

    				httpTransport.call(namespace+METHOD_NAME, envelope);

    				if (envelope.bodyIn instanceof SoapFault) {

    					String str=((SoapFault) envelope.bodyIn).faultstring;
    					Log.i("5-------------", envelope.bodyIn.toString());

    				} else {
    					// Like the list task, this replaces the fragment's reportsList with a new
    					// list.
    					SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
    					
    					reportsList = new ArrayList();
    					
    					SoapObject result=(SoapObject)resultsRequestSOAP.getProperty(0);

    					if(!String.valueOf(result).equals("anyType{}")){

    						SoapObject values=(SoapObject)result.getPropertySafely("Values");
    						SoapObject table=(SoapObject)values.getPropertySafely("Table");
    						SoapObject columns=(SoapObject)table.getPropertySafely("Columns");
    						SoapObject rows=(SoapObject)table.getPropertySafely("Rows");
    						
    						if(!String.valueOf(rows).equals("anyType{}")){
	    					// A new object is made for each row, holding the document URL from
	    					// child 0, so the field ends on the last row's object.
	    					for (int i = 0; i < rows.getPropertyCount(); i++) {
	    						
	    						SoapObject row=(SoapObject)rows.getProperty(i);
	    						pathologyReportVO = new PathologyReportVO();

	    						pathologyReportVO.setDocumentURL(row.getPropertyAsString(0).toString());
	    			    			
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

    			// Assign it
    			resp = e.getMessage();
    		}


    		return resp;
    	}

    	protected void onPreExecute() {
    		super.onPreExecute();
    		getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
    	}

    	@Override
    	protected void onPostExecute(String result) {

    		super.onPostExecute(result);
    		// Dismisses the dialog before deciding between showing the error and opening the
    		// report.
    		dialogHandler.dismissDialog(Dialog);
    		
    		try {
    			if (exceptionToBeThrown != null) { // Check if there is any
    				// exceptions
    				showAlert(getResources().getString(R.string.error_excption));
    			}
    			else{
    				
    			// Opens the document view with the URL, the fragment's date field and the event ID
    			// as the file name.
    			Intent intent = new Intent(getActivity(),DetailsActivity1.class);
						intent.putExtra("url", pathologyReportVO.getDocumentURL());
						intent.putExtra("date", date);
						intent.putExtra("fileName", fileName);
						startActivity(intent);
						
    			}
    			// Hides the activity's progress spinner on both the error path and the success
    			// path.
    			getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
    			


    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}

    }
}

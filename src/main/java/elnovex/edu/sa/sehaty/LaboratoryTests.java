/*
 * Shows a patient's laboratory data in a fragment: a list of future tests, a list of past
 * lab-result dates and a fixed PCR entry, each opening another screen when tapped. On creation, if
 * a network is present, FutureTestsWS fetches future tests over SOAP and, when it finishes, starts
 * LabResultsWS for result dates, so the two calls always run in that order. One progress dialog
 * stays up across both unless an error dismisses it early. Both tasks share the fragment's
 * exceptionToBeThrown, which only FutureTestsWS resets and only LabResultsWS turns into an error
 * alert. Once result dates arrive, the options menu offers a report entry that runs LabActionsWS
 * and offers to open the returned document in a browser.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import elnovex.edu.sa.sehaty.objects.LabResultVO;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class LaboratoryTests extends Fragment {
	/**
	 * Bundle key under which newInstance stores the section number.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	public TextView labResults;
	public TextView futureTests;
	public ListView listpcrTests;
	public ListView listlabResults;
	public ListView listfutureTests;
	AlertDialog alertDialog;
	public ProgressDialog dialog;
	/**
	 * SecurePreferences store named "login", opened in onCreateView; every SOAP task reads the
	 * session key, MRN and locale from it, with "NO", "NO" and "en" as the defaults.
	 */
	SharedPreferences shared;

	/**
	 * Backing list of the PCR ListView; onCreateView adds its entry, and every tap on that list
	 * opens the same page.
	 */
	ArrayList<String> pcrTestsList = new ArrayList<String>();
	/**
	 * Future tests from FutureTestsWS, replaced by a new list on each reply that is not a fault.
	 * It holds one item per row, a single placeholder when Rows is empty, or nothing when the
	 * reply itself is empty.
	 */
	ArrayList<LabResultVO> futureTestsList = new ArrayList<LabResultVO>();
	ArrayList<HashMap<String, String>> actionsList = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> tempactionsList;
	/**
	 * Past result dates from LabResultsWS. Its first item also decides the options menu: an empty
	 * list gives a waiting entry, and a placeholder first item gives no entry.
	 */
	ArrayList<LabResultVO> labResultsList = new ArrayList<LabResultVO>();
	/**
	 * Error flag shared by FutureTestsWS and LabResultsWS. Either task sets it on a fault, an
	 * exception or a timeout. It is cleared only in FutureTestsWS.onPreExecute and read in
	 * LabResultsWS.onPostExecute to show the alert. LabActionsWS has its own field with this name.
	 */
	public Exception exceptionToBeThrown;
	/**
	 * Scratch fields for the parsing loops; each row gets a new object before it is added.
	 */
	LabResultVO labResult;
	LabResultVO futuretest;
	/**
	 * Rebuilt on each load; the click listeners map a tapped position back to its item through
	 * them.
	 */
	public LabResultAdapter labResultsAdapter;
	public LabResultAdapter futureTestsAdapter;
	DialogHandler dialogHandler;
	AlertDialog browserDialog;
	HashMap<String, String> action;

	SwipeRefreshLayout swipeLayout;

	/**
	 * Creates the fragment with the section number stored in its arguments.
	 */
	public static LaboratoryTests newInstance(int sectionNumber) {
		LaboratoryTests fragment = new LaboratoryTests();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Public no-argument constructor, which the framework needs when it recreates the fragment.
	 */
	public LaboratoryTests() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressWarnings({"deprecation"})
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_laboratory, container, false);

		try {
			// Must come first: every task started below, and the refresh listener's tasks, read
			// their request values from these preferences.
			shared = new SecurePreferences(getContext(), "", "login");
			setHasOptionsMenu(true);
			dialog = new ProgressDialog(getActivity());
			dialogHandler=new DialogHandler();
			listfutureTests = (ListView) rootView.findViewById(R.id.listfutureTests);
			// isNetworkConnected only checks that an active network exists. Without one, the error
			// alert appears and nothing loads until a later swipe refresh finds a network.
			if (isNetworkConnected()) {
				// Starts LogTabEntry with the session key (or "NO" when none is stored) and this
				// tab's name.
				new LogTabEntry().execute(shared.getString("sessionKey", "NO"), "Laboratory Tests");
				final FutureTestsWS futureTestsWS = new FutureTestsWS();
				 // Only future tests are started here; their onPostExecute launches LabResultsWS,
				 // so this one call loads both lists.
				 futureTestsWS.execute();

				// cancel the request if it is still running after 30 seconds
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						// cancel(true) makes AsyncTask call onCancelled, which records the
						// failure and goes on with the lab results call as after an error.
						if (futureTestsWS.getStatus() == AsyncTask.Status.RUNNING) {
							futureTestsWS.cancel(true);
						}
					}
				}, 30000);
			} else {
				showAlert(getResources().getString(R.string.error_nework));
			}

			swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
			swipeLayout.setOnRefreshListener(
					new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							if (isNetworkConnected()) {
								// A swipe refresh reruns the whole chain, but without the 30
								// second cancel. When offline, it only stops the spinner.
								new FutureTestsWS().execute();

							} else {
								swipeLayout.setRefreshing(false);
							}

						}
					}
			);

		} catch (Exception e) {
			// Any failure in the setup above is only logged; the list views below are still wired.
			e.printStackTrace();
		}

		listlabResults = (ListView) rootView.findViewById(R.id.listabResults);
		listpcrTests = (ListView) rootView.findViewById(R.id.listPcrTests);
		// Adds the single fixed PCR entry; the same string is used as the title of the page it
		// opens.
		pcrTestsList.add(getResources().getString(R.string.pcr_tests_latest));
		listpcrTests.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, pcrTestsList));

		// Only rows with a non-null date open LabResultDetails, which receives the raw date under
		// labDate and the display text under labDateFormated.
		listlabResults.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int position, long id) {
				LabResultVO labResult = labResultsAdapter.getItem(position);
				if (labResult.getGregorianDate() != null) {
					Intent i = new Intent(getActivity(), LabResultDetails.class);
					i.putExtra("labDate", labResult.getGregorianDate());
					i.putExtra("labDateFormated", labResult.getGregorianDateFormated());
					startActivity(i);
				}
			}
		});

		listpcrTests.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int position, long id) {

				// Opens the feedback activity with a fixed page URL and title, whichever position
				// was tapped.
				Intent secondaryIntent = new Intent(getActivity(), feedback.class);
				String url = "https://patientportal.example/WebViews/CovidResultWebView.aspx?";
				secondaryIntent.putExtra("pageURL", url);
				secondaryIntent.putExtra("pageTitle", getResources().getString(R.string.pcr_tests_latest));
				startActivity(secondaryIntent);
			}
		});

		// Same rule as the lab results list, but taps open FutureLabDetails.
		listfutureTests.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int position, long id) {
				LabResultVO futuretest = futureTestsAdapter.getItem(position);
				if (futuretest.getGregorianDate() != null) {
					Intent i = new Intent(getActivity(), FutureLabDetails.class);
					i.putExtra("labDate", futuretest.getGregorianDate());
					i.putExtra("labDateFormated", futuretest.getGregorianDateFormated());
					startActivity(i);
				}
			}
		});

		futureTests = (TextView) rootView.findViewById(R.id.futureTests);
		labResults = (TextView) rootView.findViewById(R.id.labResults);
		return rootView;
	}

	/**
	 * Builds a new error dialog on each call and keeps it in alertDialog so that the OK button can
	 * dismiss it; calls in a row show one dialog each.
	 */
	public void showAlert(String msg) {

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

	/**
	 * Returns true whenever the system reports an active network, even one still connecting,
	 * because NetworkInfo.isConnected is not checked.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null;
	}

	/**
	 * Fetches past lab-result dates with GetPatientData (SubCategory "Lab Test Dates", ID "30")
	 * and shows them. It has no onPreExecute, so it keeps the progress dialog and any error
	 * already recorded by FutureTestsWS.
	 */
	private class LabResultsWS extends AsyncTask<String, String, String> {
		String namespace = "https://mobilews.hospital.example/";
		String url = Conf.sehatyUrl + "lists.asmx?WSDL";
		private String resp;

		@Override
		protected String doInBackground(String... params) {
			publishProgress("Loading contents...");
			try {
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				SoapObject Request = new SoapObject(namespace, "GetPatientData");

				// A missing session key or MRN is sent as the literal "NO", so the request still
				// goes out.
				String sessionKey = shared.getString("sessionKey", "NO");
				String deviceLang = shared.getString("localLang", "en");
				String mrn = shared.getString("mrn", "NO");

				PropertyInfo partCode = new PropertyInfo();
				partCode.setName("SessionKey");
				partCode.setValue(sessionKey);
				partCode.setNamespace(namespace);
				Request.addProperty(partCode);

				PropertyInfo partCode2 = new PropertyInfo();
				partCode2.setName("MRN");
				partCode2.setValue(mrn);
				partCode2.setNamespace(namespace);
				Request.addProperty(partCode2);

				PropertyInfo partCode3 = new PropertyInfo();
				partCode3.setName("Category");
				partCode3.setValue("Laboratory Tests");
				partCode3.setNamespace(namespace);
				Request.addProperty(partCode3);

				PropertyInfo partCode5 = new PropertyInfo();
				partCode5.setName("SubCategory");
				partCode5.setValue("Lab Test Dates");
				partCode5.setNamespace(namespace);
				Request.addProperty(partCode5);

				PropertyInfo partCode6 = new PropertyInfo();
				partCode6.setName("Fields");
				partCode6.setValue("");
				partCode6.setNamespace(namespace);
				Request.addProperty(partCode6);

				PropertyInfo partCode7 = new PropertyInfo();
				partCode7.setName("Locale");
				partCode7.setValue(deviceLang);

				partCode7.setNamespace(namespace);
				Request.addProperty(partCode7);

				PropertyInfo partCode8 = new PropertyInfo();
				partCode8.setName("ID");
				partCode8.setValue("30");
				partCode8.setNamespace(namespace);
				Request.addProperty(partCode8);

				envelope.bodyOut = Request;

				HttpTransportSE httpTransport = new HttpTransportSE(url);
				httpTransport.debug = true;
				try {
					httpTransport.call(namespace + "GetPatientData", envelope);
					// On a SOAP fault, labResultsList is not replaced, and exceptionToBeThrown is
					// set.
					if (envelope.bodyIn instanceof SoapFault) {
						String str = ((SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					} else {
						// The reply nests Values, Table and Rows under its first property. A
						// missing level or a wrong type throws into the outer catch, which records
						// the error; labResultsList may already be the new empty list by then.
						SoapObject response = (SoapObject) envelope.bodyIn;
						labResultsList = new ArrayList<LabResultVO>();
						SoapObject result = (SoapObject) response.getProperty(0);
						SoapObject value = (SoapObject) result.getPropertySafely("Values");
						SoapObject table = (SoapObject) value.getPropertySafely("Table");
						SoapObject columns = (SoapObject) table.getPropertySafely("Columns");
						SoapObject rows = (SoapObject) table.getPropertySafely("Rows");
						// An empty Rows element prints as anyType{} and yields one placeholder
						// with an empty message, so onPostExecute still finds a first item. For
						// example, three rows give three dated items, and zero rows give one blank
						// placeholder.
						if (!String.valueOf(rows).equals("anyType{}")) {
							for (int i = 0; i < rows.getPropertyCount(); i++) {
								SoapObject row = (SoapObject) rows.getProperty(i);
								labResult = new LabResultVO();
								// Here column 1 is the display text and column 0 is the raw date
								// passed to LabResultDetails.
								labResult.setGregorianDateFormated(row.getProperty(1).toString());
								labResult.setGregorianDate(row.getProperty(0).toString());
								labResultsList.add(labResult);
							}
						}else{
							labResult = new LabResultVO();
							labResult.setEmptyMsg("");
							labResultsList.add(labResult);
						}

					}
				} catch (IOException e) {
					// Network and parse failures are recorded for onPostExecute, and the dialog is
					// dismissed here already.
					exceptionToBeThrown=e;
					e.printStackTrace();
					dialogHandler.dismissDialog(dialog);
				} catch (XmlPullParserException e) {
					exceptionToBeThrown=e;
					e.printStackTrace();
					dialogHandler.dismissDialog(dialog);
				}

			} catch (Exception e) {
				exceptionToBeThrown=e;
				e.printStackTrace();
				resp = e.getMessage();
				dialogHandler.dismissDialog(dialog);
			}
			// resp is set only by the outer catch, so the result is null on success and after the
			// inner catches; onPostExecute does not use it.
			return resp;
		}

		/** A request cancelled by the 30-second timer ends as a failed one. */
		@Override
		protected void onCancelled(String result) {
			// Cancelling replaces onPostExecute with this call, so forwarding to it keeps the
			// usual alert, dialog dismissal and swipe reset.
			exceptionToBeThrown = new IOException("No reply within 30 seconds");
			onPostExecute(result);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Reports a failure from either task in the chain, because the flag is not cleared
				// between them.
				if (exceptionToBeThrown != null) {
					showAlert(getResources().getString(R.string.error_excption));
				}

				// When the list is empty (after a failed load), get(0) throws. The catch then only
				// dismisses the dialog and stops the swipe indicator: the adapter is left as it was.
				if (labResultsList.get(0).getEmptyMsg() != null) {
					listlabResults.setSelector(android.R.color.transparent);
				}
				labResultsAdapter = new LabResultAdapter(labResultsList);
				listlabResults.setAdapter(labResultsAdapter);
				// Rebuilds the options menu through onPrepareOptionsMenu now that labResultsList
				// is filled.
				getActivity().invalidateOptionsMenu();
				dialogHandler.dismissDialog(dialog);
				// Ends the loading indicators: the one from FutureTestsWS.onPreExecute and the
				// swipe spinner.
				getActivity().setProgressBarIndeterminateVisibility(false);
				swipeLayout.setRefreshing(false);
				if(labResultsList.size()==0){
					setHasOptionsMenu(false);
				}

			} catch (Exception e) {
				e.printStackTrace();
				dialogHandler.dismissDialog(dialog);
				swipeLayout.setRefreshing(false);
			}

		}
	}

	/**
	 * Shows LabResultVO items in list_item_one_item rows. Both lists use it, so both follow the
	 * placeholder rule below.
	 */
	private class LabResultAdapter extends ArrayAdapter<LabResultVO> {
		public LabResultAdapter(ArrayList<LabResultVO> labResults) {
			super(getActivity(), android.R.layout.simple_list_item_1, labResults);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// check for a view if we don't have one inflate it

			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_one_item, null);
			}
			try {
				String sessionKey = shared.getString("sessionKey", "NO");
				String deviceLang = shared.getString("localLang", "en");

				LabResultVO labResult = getItem(position);
				TextView titleTextView = (TextView) convertView.findViewById(R.id.itemList);
				// A placeholder row shows its empty message with no arrow. Any other row shows its
				// display date with the next-item arrow on the right.
				if (labResult.getEmptyMsg() == null) {
					titleTextView.setText(labResult.getGregorianDateFormated());
					titleTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_next_item), null);
				} else {
					titleTextView.setText(labResult.getEmptyMsg());
				}
			} catch (Exception e) {
				// Errors while binding are logged, and the row is returned as it stands.
				e.printStackTrace();
			}

			return convertView;
		}

	}

	/**
	 * Fetches future tests with GetPatientData (SubCategory "FUTURE TESTS", ID "29"). It heads the
	 * load chain: it shows the progress dialog and starts LabResultsWS when it finishes.
	 */
	private class FutureTestsWS extends AsyncTask<String, String, String> {
		String namespace = "https://mobilews.hospital.example/";
		String url = Conf.sehatyUrl + "lists.asmx?WSDL";
		private String resp;

		@Override
		protected String doInBackground(String... params) {
			publishProgress("Loading contents...");
			try {
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				SoapObject Request = new SoapObject(namespace, "GetPatientData");

				String sessionKey = shared.getString("sessionKey", "NO");
				String deviceLang = shared.getString("localLang", "en");
				String mrn = shared.getString("mrn", "NO");

				PropertyInfo partCode = new PropertyInfo();
				partCode.setName("SessionKey");
				partCode.setValue(sessionKey);
				partCode.setNamespace(namespace);
				Request.addProperty(partCode);

				PropertyInfo partCode2 = new PropertyInfo();
				partCode2.setName("MRN");
				partCode2.setValue(mrn);
				partCode2.setNamespace(namespace);
				Request.addProperty(partCode2);

				PropertyInfo partCode3 = new PropertyInfo();
				partCode3.setName("Category");
				partCode3.setValue("Laboratory Tests");
				partCode3.setNamespace(namespace);
				Request.addProperty(partCode3);

				PropertyInfo partCode5 = new PropertyInfo();
				partCode5.setName("SubCategory");
				partCode5.setValue("FUTURE TESTS");
				partCode5.setNamespace(namespace);
				Request.addProperty(partCode5);

				PropertyInfo partCode6 = new PropertyInfo();
				partCode6.setName("Fields");
				partCode6.setValue("");
				partCode6.setNamespace(namespace);
				Request.addProperty(partCode6);

				PropertyInfo partCode7 = new PropertyInfo();
				partCode7.setName("Locale");
				partCode7.setValue(deviceLang);

				partCode7.setNamespace(namespace);
				Request.addProperty(partCode7);

				PropertyInfo partCode8 = new PropertyInfo();
				partCode8.setName("ID");
				partCode8.setValue("29");

				partCode8.setNamespace(namespace);
				Request.addProperty(partCode8);


				envelope.bodyOut = Request;

				HttpTransportSE httpTransport = new HttpTransportSE(url);
				httpTransport.debug = true;
				try {
					httpTransport.call(namespace + "GetPatientData", envelope);
					if (envelope.bodyIn instanceof SoapFault) {
						String str = ((SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					} else {
						SoapObject response = (SoapObject) envelope.bodyIn;
						// Unlike LabResultsWS, this checks the first property for anyType{} before
						// the nested lookups. An empty reply therefore leaves futureTestsList
						// empty instead of throwing, while an empty Rows still gives the single
						// placeholder.
						futureTestsList = new ArrayList<>();
						SoapObject result = (SoapObject) response.getProperty(0);
						if (!String.valueOf(result).equals("anyType{}")) {
							SoapObject value = (SoapObject) result.getPropertySafely("Values");
							SoapObject table = (SoapObject) value.getPropertySafely("Table");
							SoapObject columns = (SoapObject) table.getPropertySafely("Columns");
							SoapObject rows = (SoapObject) table.getPropertySafely("Rows");
							if (!String.valueOf(rows).equals("anyType{}")) {
								for (int i = 0; i < rows.getPropertyCount(); i++) {
									SoapObject row = (SoapObject) rows.getProperty(i);
									futuretest = new LabResultVO();
									// The columns are read the other way round from LabResultsWS:
									// column 0 is the display text and column 1 is the raw date
									// sent to FutureLabDetails.
									futuretest.setGregorianDateFormated(row.getProperty(0).toString());
									futuretest.setGregorianDate(row.getProperty(1).toString());
									futureTestsList.add(futuretest);
								}
							}else{
								futuretest = new LabResultVO();
								futuretest.setEmptyMsg("");
								futureTestsList.add(futuretest);
							}
						}


					}
				} catch (IOException e) {
					exceptionToBeThrown=e;
					e.printStackTrace();
					dialogHandler.dismissDialog(dialog);
				} catch (XmlPullParserException e) {
					exceptionToBeThrown=e;
					e.printStackTrace();
					dialogHandler.dismissDialog(dialog);
				}

			} catch (Exception e) {
				exceptionToBeThrown=e;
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
				// setCancelable(false) keeps the dialog up against the back button until a dismiss
				// call in this chain takes it down.
				dialog.setMessage("Loading..");
				dialog.setCancelable(false);
				dialog.show();
				getActivity().setProgressBarIndeterminateVisibility(true);
			} catch (Exception e) {
				e.printStackTrace();
				dialogHandler.dismissDialog(dialog);
			}
			// The only place the shared error flag is cleared, so each first load or swipe refresh
			// starts free of an earlier failure.
			exceptionToBeThrown = null;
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
				// The isEmpty guard covers an empty reply, which leaves the list empty here.
				// Errors from this call are not shown now; they stay in exceptionToBeThrown for
				// LabResultsWS to report.
				if (!futureTestsList.isEmpty() && futureTestsList.get(0).getEmptyMsg() != null) {
					listfutureTests.setSelector(android.R.color.transparent);
				}
				futureTestsAdapter = new LabResultAdapter(futureTestsList);
				listfutureTests.setAdapter(futureTestsAdapter);

				// load the lab results once the future tests are shown
				final LabResultsWS labResultsWS = new LabResultsWS();
				labResultsWS.execute();
				// Same 30-second cancel as in onCreateView, applied to the lab results call.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						if (labResultsWS.getStatus() == AsyncTask.Status.RUNNING) {
							labResultsWS.cancel(true);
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
	 * Asks before leaving the app: Yes opens DocumentURL in whichever app handles ACTION_VIEW for
	 * it, and No only closes the dialog.
	 */
	public void showBrowserDialog(final String DocumentURL) {
		browserDialog = new AlertDialog.Builder(getActivity()).create();
		browserDialog.setMessage(getResources().getString(R.string.open_browser));
		browserDialog.setButton(getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DocumentURL));
				startActivity(intent);

			}
		});
		browserDialog.setButton2(getResources().getString(R.string.msg_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				browserDialog.dismiss();
			}
		});
		browserDialog.show();
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Log.d(" option menu", "option menu clicked");
		// The menu is rebuilt from scratch each time. It shows a disabled waiting entry while
		// labResultsList is empty, one report entry when the first item is a real date, and
		// nothing when the list holds only the placeholder.
		menu.clear();
		Log.d("actionsList.size()", "" + actionsList.size());
		if (labResultsList.size()==0) {
			menu.add(Menu.NONE, Menu.NONE, 0, getResources().getString(R.string.waiting_message)).setEnabled(false);
		} else {
			if (labResultsList.get(0).getEmptyMsg() == null) {
				menu.add(Menu.NONE, Menu.NONE, 1, getResources().getString(R.string.latest_lab_results));
			}
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts LabActionsWS whichever item was chosen, then lets the default handling run; the
		// disabled waiting entry cannot be chosen.
		LabActionsWS labActionsWS = new LabActionsWS();
		labActionsWS.execute();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Requests a document of type "8" from the Document service's GenerateDG and, on success,
	 * offers to open the resulting URL. Its own exceptionToBeThrown hides the fragment's field, so
	 * it neither reads nor changes the load chain's errors.
	 */
	private class LabActionsWS extends AsyncTask<String, String, String> {
		private String resp;
		String namespace = "https://mobilews.hospital.example/";
		String fileUrl;
		String url = Conf.sehatyUrl + "Document.asmx?WSDL";
		private Exception exceptionToBeThrown;
		private ProgressDialog Dialog = new ProgressDialog(getActivity());

		@Override
		protected String doInBackground(String... params) {
			publishProgress("Loading contents...");
			try {
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				SoapObject Request = new SoapObject(namespace, "GenerateDG");

				String sessionKey = shared.getString("sessionKey", "NO");
				String deviceLang = shared.getString("localLang", "en");
				String mrn = shared.getString("mrn", "NO");

				PropertyInfo partCode = new PropertyInfo();
				partCode.setName("SessionKey");
				partCode.setValue(sessionKey);
				partCode.setNamespace(namespace);
				Request.addProperty(partCode);

				PropertyInfo partCode2 = new PropertyInfo();
				partCode2.setName("MRN");
				partCode2.setValue(mrn);
				partCode2.setNamespace(namespace);
				Request.addProperty(partCode2);

				PropertyInfo partCode7 = new PropertyInfo();
				partCode7.setName("Locale");
				partCode7.setValue(deviceLang);
				partCode7.setNamespace(namespace);
				Request.addProperty(partCode7);

				PropertyInfo partCode3 = new PropertyInfo();
				partCode3.setName("DocumentType");
				partCode3.setValue("8");
				partCode3.setNamespace(namespace);
				Request.addProperty(partCode3);

				envelope.bodyOut = Request;

				// The second argument is the ksoap2 timeout in milliseconds: 1000000000 ms is
				// about 11.6 days, and this task has no 30-second cancel.
				HttpTransportSE httpTransport = new HttpTransportSE(url, 1000000000);
				httpTransport.debug = true;
				try {
					httpTransport.call(namespace + "GenerateDG", envelope);
					if (envelope.bodyIn instanceof SoapFault) {
						String str = ((SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					} else {
						SoapObject response = (SoapObject) envelope.bodyIn;

						// The server returns a path, which is appended to the portal host. On a
						// SOAP fault, fileUrl stays null and the error alert is shown instead.
						fileUrl = "https://patientportal.example" + response.getPropertyAsString("GenerateDGResult");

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



		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (exceptionToBeThrown != null) {
					if (getActivity().getResources() != null) {

						showAlert(getActivity().getResources().getString(R.string.error_excption));

					}

				} else {

					// This runs only when no exception was caught and no SOAP fault came back.
					showBrowserDialog(fileUrl);

				}
			} catch (Exception e) {
				// Any failure while showing either dialog, such as the fragment no longer being
				// attached, is only logged.
				e.printStackTrace();
			}


		}
	}
}

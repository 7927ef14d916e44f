/*
 * Loads a patient's ordered and active supplies from a SOAP supply service and shows them in two
 * lists that can be pulled to refresh. onCreateView wires the list clicks, which open
 * SupplyDetails with the tapped row's fields, and starts the ordered and active tasks when a
 * network is present. Each task reads the session key, MRN and locale from encrypted preferences
 * and parses the returned table rows into SupplyVO objects in a list field. Its onPostExecute then
 * binds a SuppliesAdapter or shows an error alert. Tasks report failure only through the shared
 * exceptionToBeThrown field.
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
 * Display nutrition supplies
 */
public class NutritionSupplies extends Fragment implements
		AdapterView.OnItemClickListener {
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Encrypted preferences file named login; sessionKey, mrn and localLang are read from it for
	 * every request, defaulting to NO, NO and en when a key is absent.
	 */
	SharedPreferences shared;
	SwipeRefreshLayout swipeLayout;
	/**
	 * Each list field is replaced by a fresh list during a task's background parse and handed to a
	 * new adapter in that task's onPostExecute. It is written off the UI thread and read on it
	 * afterwards.
	 */
	ArrayList<SupplyVO> activeSuppliesList = new ArrayList<SupplyVO>();
	ArrayList<SupplyVO> orderedSuppliesList = new ArrayList<SupplyVO>();
	ArrayList<SupplyVO> inactiveSuppliesList = new ArrayList<SupplyVO>();
	public ListView listOrderedSupplies, listActiveSupplies,
			listInactiveSupplies;
	/**
	 * Scratch row reassigned by the parsing loops for each row they read; the click handlers and
	 * getView use their own locals instead.
	 */
	SupplyVO supply;
	public SuppliesAdapter orderedSuppliesAdapter, activeSuppliesAdapter,
			inactiveSuppliesAdapter;
	public TextView futureTests;
	/**
	 * Error flag shared by all tasks: a non-null value makes any onPostExecute that runs while it
	 * is set show the alert instead of binding its list.
	 */
	public Exception exceptionToBeThrown;
	DialogHandler dialogHandler;
	AlertDialog alertDialog;

	/**
	 * Stores the section number in the arguments bundle so it is kept when the system recreates
	 * the fragment.
	 */
	public static NutritionSupplies newInstance(int sectionNumber) {
		NutritionSupplies fragment = new NutritionSupplies();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public NutritionSupplies() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_supplies, container,
				false);
		// A failure while wiring views or starting tasks is only printed; the inflated view is
		// still returned, possibly without listeners attached.
		try {
			shared = new SecurePreferences(getContext(), "", "login");
			dialogHandler = new DialogHandler();
			listOrderedSupplies = (ListView) rootView
					.findViewById(R.id.listorderedsupplies);
			listActiveSupplies = (ListView) rootView
					.findViewById(R.id.listactivesupplies);

			listOrderedSupplies
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							SupplyVO supply = orderedSuppliesAdapter
									.getItem(position);
							// Rows without an item code are the placeholder row added when the
							// service returns an empty table, so tapping them does nothing.
							// Ordered rows pass display fields only, with no itemCode extra.
							if (supply.getItemCode() != null) {
								Intent i = new Intent(getActivity(),
										SupplyDetails.class);
								i.putExtra("imageName", supply.getImageName());
								i.putExtra("description",
										supply.getDescription());
								i.putExtra("unit", supply.getUnit());
								i.putExtra("quantity", supply.getQuantity());
								i.putExtra("dueDate", supply.getDueDate());
								i.putExtra("serviceOperation",
										"RequestSupplies");
								startActivity(i);
							}
						}
					});

			listActiveSupplies
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							SupplyVO supply = activeSuppliesAdapter
									.getItem(position);
							if (supply.getItemCode() != null) {
								Intent i = new Intent(getActivity(),
										SupplyDetails.class);
								// Active rows also pass itemCode, delivered and refill quantities
								// and last issue date. The GetActive parser sets only item code,
								// image, description, unit and due date, so the remaining extras
								// come from fields it never assigns.
								i.putExtra("itemCode", supply.getItemCode());
								i.putExtra("imageName", supply.getImageName());
								i.putExtra("description",
										supply.getDescription());
								i.putExtra("unit", supply.getUnit());
								i.putExtra("quantity", supply.getQuantity());
								i.putExtra("dueDate", supply.getDueDate());
								i.putExtra("deliveredQuantity",
										supply.getDeliveredQuantity());
								i.putExtra("refillQuantity",
										supply.getRefillQuantity());
								i.putExtra("lastIssueDate",
										supply.getLastIssueDate());
								i.putExtra("serviceOperation",
										"RequestSupplies");
								startActivity(i);
							}
						}
					});
			// The tab visit is logged with the session key and both tasks start only when a
			// network is present; otherwise the lists stay empty and no message is shown.
			if (isNetworkConnected()) {

				new LogTabEntry().execute(shared.getString("sessionKey", "NO"),
						"Supplies");
				// Order matters: OrederedSuppliesWS clears exceptionToBeThrown in its
				// onPreExecute, which runs inside execute(), before ActiveSuppliesWS starts.
				new OrederedSuppliesWS().execute();
				new ActiveSuppliesWS().execute();

			}
			// Looking up the container after starting the tasks works because their onPostExecute
			// runs later on the UI thread, after onCreateView has returned and this field is set.
			swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
			swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

				@Override
				public void onRefresh() {
					// Without a network only the refreshing indicator is stopped.
					if (isNetworkConnected()) {
						new OrederedSuppliesWS().execute();
						new ActiveSuppliesWS().execute();
					} else {
						swipeLayout.setRefreshing(false);
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rootView;
	}

	/**
	 * Builds a one-button error dialog on the hosting activity; the button dismisses the dialog
	 * held in alertDialog, which is the one most recently built here.
	 */
	public void showAlert(String message) {

		alertDialog = new AlertDialog.Builder(getActivity()).create();
		// Setting Dialog Title
		alertDialog.setTitle(getResources().getString(R.string.error_itle));
		// Setting Dialog Message
		alertDialog.setMessage(message);
		// Setting OK Button
		alertDialog.setButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});
		alertDialog.show();
	}

	/**
	 * Calls GetInactive with SessionKey, MRN and Locale. Its row cells are read as 0 item code, 1
	 * image, 2 description, 3 quantity, 4 unit, 5 last issue date, an order that differs from
	 * GetOrdered.
	 */
	private class InactiveSuppliesWS extends AsyncTask<String, String, String> {
		String namespace = "https://mobilews.clinic.example/";
		String url = Conf.sehatyUrl + "supply.asmx?WSDL";
		private String resp;
		private ProgressDialog Dialog = new ProgressDialog(getActivity());

		protected String doInBackground(String... urls) {
			publishProgress("Loading contents..."); // Publishes updates on the
													// UI thread.
			try {
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				// Parameters are added in the order SessionKey, MRN, Locale, each under the
				// service namespace; the SOAPAction passed to call is the namespace followed by
				// the operation name.
				SoapObject request = new SoapObject(namespace, "GetInactive");
				String sessionKey = shared.getString("sessionKey", "NO");
				String localLang = shared.getString("localLang", "en");
				String mrn = shared.getString("mrn", "NO");

				PropertyInfo pi = new PropertyInfo();
				pi.setName("SessionKey");
				pi.setValue(sessionKey);
				pi.setNamespace(namespace);
				request.addProperty(pi);

				pi = new PropertyInfo();
				pi.setName("MRN");
				pi.setValue(mrn);
				pi.setNamespace(namespace);
				request.addProperty(pi);

				pi = new PropertyInfo();
				pi.setName("Locale");
				pi.setValue(localLang);
				pi.setNamespace(namespace);
				request.addProperty(pi);

				envelope.bodyOut = request;
				HttpTransportSE httpTransport = new HttpTransportSE(url);
				httpTransport.debug = true;
				try {
					httpTransport.call(namespace + "GetInactive", envelope);

					// A SOAP fault arrives as the response body rather than as a thrown error. Its
					// faultstring is wrapped in an Exception so onPostExecute treats it like a
					// transport failure.
					if (envelope.bodyIn instanceof SoapFault) {
						String str = ((SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					} else {

						// On a SOAP fault this branch is skipped and the list field is not
						// rebuilt; onPostExecute then shows the alert instead of binding it.
						SoapObject body = (SoapObject) envelope.bodyIn;

						inactiveSuppliesList = new ArrayList<SupplyVO>();
						// Property 0 of the body is the operation result. ksoap2 prints an empty
						// element as anyType{}, so that text means no table was returned and the
						// list stays empty.
						SoapObject resultsRequestSOAP = (SoapObject) body.getProperty(0);
						if (!String.valueOf(resultsRequestSOAP).equals(
								"anyType{}")) {

							SoapObject results = (SoapObject) ((SoapObject) resultsRequestSOAP
									.getPropertySafely("Values"))
									.getPropertySafely("Table");
							SoapObject columns = (SoapObject) results
									.getPropertySafely("Columns");
							SoapObject rows = (SoapObject) results
									.getPropertySafely("Rows");

							// When the table has no rows, one SupplyVO with an empty description
							// and no item code is added, so the list shows a single blank row that
							// ignores taps and has no arrow.
							if (!String.valueOf(rows).equals("anyType{}")) {
								for (int i = 0; i < rows.getPropertyCount(); i++) {
									SoapObject SO = (SoapObject) rows
											.getProperty(i);

									supply = new SupplyVO();
									supply.setItemCode(SO.getPropertyAsString(0));
									supply.setImageName(SO
											.getPropertyAsString(1));
									supply.setDescription(SO
											.getPropertyAsString(2));
									// Optional cells print as anyType{} when empty; those are
									// skipped so quantity and last issue date stay unset instead
									// of holding that text.
									if (!SO.getPropertyAsString(3).equals(
											"anyType{}"))
										supply.setQuantity(SO
												.getPropertyAsString(3));
									supply.setUnit(SO.getPropertyAsString(4));
									if (!SO.getPropertyAsString(5).equals(
											"anyType{}"))
										supply.setLastIssueDate(SO
												.getPropertyAsString(5));
									inactiveSuppliesList.add(supply);
								}
							} else {
								supply = new SupplyVO();
								supply.setDescription("");
								inactiveSuppliesList.add(supply);
							}
						}
					}
				} catch (IOException e) {
					// I/O and XML parse failures set the flag but leave resp null. Only the outer
					// catch fills resp, and it also receives class-cast errors when the response
					// has an unexpected shape.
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
			// The returned string is not used by onPostExecute, which decides only from
			// exceptionToBeThrown.
			return resp;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getActivity().setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (exceptionToBeThrown != null) {
					showAlert(getResources().getString(R.string.error_excption));

				} else {
					inactiveSuppliesAdapter = new SuppliesAdapter(
							inactiveSuppliesList);
					listInactiveSupplies.setAdapter(inactiveSuppliesAdapter);
				}
				// getActivity() returns null once the fragment is detached. The resulting
				// exception is caught and printed, so a task finishing after the user leaves
				// changes nothing on screen.
				getActivity().setProgressBarIndeterminateVisibility(false);
				swipeLayout.setRefreshing(false);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Calls GetOrdered with SessionKey, MRN and Locale and fills orderedSuppliesList; started from
	 * onCreateView and on each refresh.
	 */
	private class OrederedSuppliesWS extends AsyncTask<String, String, String> {
		String namespace = "https://mobilews.clinic.example/";
		String url = Conf.sehatyUrl + "supply.asmx?WSDL";
		private String resp;
		private ProgressDialog Dialog = new ProgressDialog(getActivity());

		protected String doInBackground(String... urls) {
			publishProgress("Loading contents..."); // Publishes updates on the
													// UI thread.
			try {
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				SoapObject request = new SoapObject(namespace, "GetOrdered");
				String sessionKey = shared.getString("sessionKey", "NO");
				String localLang = shared.getString("localLang", "en");
				String mrn = shared.getString("mrn", "NO");

				PropertyInfo pi = new PropertyInfo();
				pi.setName("SessionKey");
				pi.setValue(sessionKey);
				pi.setNamespace(namespace);
				request.addProperty(pi);

				pi = new PropertyInfo();
				pi.setName("MRN");
				pi.setValue(mrn);
				pi.setNamespace(namespace);
				request.addProperty(pi);

				pi = new PropertyInfo();
				pi.setName("Locale");
				pi.setValue(localLang);
				pi.setNamespace(namespace);
				request.addProperty(pi);

				envelope.bodyOut = request;
				HttpTransportSE httpTransport = new HttpTransportSE(url);
				httpTransport.debug = true;
				try {
					httpTransport.call(namespace + "GetOrdered", envelope);

					if (envelope.bodyIn instanceof SoapFault) {
						String str = ((SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					} else {

						SoapObject body = (SoapObject) envelope.bodyIn;

						orderedSuppliesList = new ArrayList<SupplyVO>();
						SoapObject resultsRequestSOAP = (SoapObject) body.getProperty(0);
						if (!String.valueOf(resultsRequestSOAP).equals(
								"anyType{}")) {

							SoapObject results = (SoapObject) ((SoapObject) resultsRequestSOAP
									.getPropertySafely("Values"))
									.getPropertySafely("Table");
							SoapObject columns = (SoapObject) results
									.getPropertySafely("Columns");
							SoapObject rows = (SoapObject) results
									.getPropertySafely("Rows");

							if (!String.valueOf(rows).equals("anyType{}")) {
								// GetOrdered rows are read as 0 item code, 1 image, 2 description,
								// 3 unit, 4 quantity, 5 due date. For example, a row (A1, a.png,
								// Gloves, box, 2, anyType{}) yields quantity 2 and an empty due
								// date.
								for (int i = 0; i < rows.getPropertyCount(); i++) {
									SoapObject SO = (SoapObject) rows
											.getProperty(i);

									supply = new SupplyVO();
									supply.setItemCode(SO
											.getPropertyAsString(0));
									supply.setImageName(SO
											.getPropertyAsString(1));
									supply.setDescription(SO
											.getPropertyAsString(2));
									supply.setUnit(SO.getPropertyAsString(3));
									supply.setQuantity(SO.getPropertyAsString(4));
									// An empty due date is stored as an empty string, so ordered
									// rows never carry the anyType{} text in that field.
									if (!SO.getPropertyAsString(5).equals(
											"anyType{}"))
										supply.setDueDate(SO
												.getPropertyAsString(5));
									else
										supply.setDueDate("");
									orderedSuppliesList.add(supply);
								}
							} else {
								supply = new SupplyVO();
								supply.setDescription("");
								orderedSuppliesList.add(supply);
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
			getActivity().setProgressBarIndeterminateVisibility(true);
			// Clearing here drops any error left by a previous run before both requests start. A
			// failure recorded by either request then stays set until this task starts again.
			exceptionToBeThrown = null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (exceptionToBeThrown != null) {
					showAlert(getResources().getString(R.string.error_excption));

				} else {
					// A new adapter is built on each completion, so a refresh replaces the shown
					// rows with the latest response instead of appending to them.
					orderedSuppliesAdapter = new SuppliesAdapter(
							orderedSuppliesList);
					listOrderedSupplies.setAdapter(orderedSuppliesAdapter);
				}
				getActivity().setProgressBarIndeterminateVisibility(false);
				swipeLayout.setRefreshing(false);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Calls GetActive and fills activeSuppliesList; it is the only task that shows a blocking
	 * progress dialog.
	 */
	private class ActiveSuppliesWS extends AsyncTask<String, String, String> {
		String namespace = "https://mobilews.clinic.example/";
		String url = Conf.sehatyUrl + "supply.asmx?WSDL";
		private String resp;
		/**
		 * Built when the task object is constructed, so the task must be created while the
		 * fragment is attached, as getActivity() is used here.
		 */
		private ProgressDialog Dialog = new ProgressDialog(getActivity());

		protected String doInBackground(String... urls) {
			publishProgress("Loading contents..."); // Publishes updates on the
													// UI thread.
			try {
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				SoapObject request = new SoapObject(namespace, "GetActive");
				String sessionKey = shared.getString("sessionKey", "NO");
				String localLang = shared.getString("localLang", "en");
				String mrn = shared.getString("mrn", "NO");

				PropertyInfo pi = new PropertyInfo();
				pi.setName("SessionKey");
				pi.setValue(sessionKey);
				pi.setNamespace(namespace);
				request.addProperty(pi);

				pi = new PropertyInfo();
				pi.setName("MRN");
				pi.setValue(mrn);
				pi.setNamespace(namespace);
				request.addProperty(pi);
				
				pi = new PropertyInfo();
				// Category, SubCategory, Fields and ID are fixed literals sent with every request;
				// only SessionKey, MRN and Locale vary.
				pi.setName("Category");
				pi.setValue("Supplies");
				pi.setNamespace(namespace);
				request.addProperty(pi);
				
				pi = new PropertyInfo();
				pi.setName("SubCategory");
				pi.setValue("Supplies");
				pi.setNamespace(namespace);
				request.addProperty(pi);
				
				pi = new PropertyInfo();
				pi.setName("Fields");
				pi.setValue("Description,Status");
				pi.setNamespace(namespace);
				request.addProperty(pi);

				pi = new PropertyInfo();
				pi.setName("Locale");
				pi.setValue(localLang);
				pi.setNamespace(namespace);
				request.addProperty(pi);
				
				pi = new PropertyInfo();
				pi.setName("ID");
				pi.setValue("47");
				pi.setNamespace(namespace);
				request.addProperty(pi);

				envelope.bodyOut = request;
				HttpTransportSE httpTransport = new HttpTransportSE(url);
				httpTransport.debug = true;
				try {
					httpTransport.call(namespace + "GetActive", envelope);

					if (envelope.bodyIn instanceof SoapFault) {
						String str = ((SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					} else {

						SoapObject body = (SoapObject) envelope.bodyIn;

						activeSuppliesList = new ArrayList<SupplyVO>();
						SoapObject resultsRequestSOAP = (SoapObject) body.getProperty(0);
						if (!String.valueOf(resultsRequestSOAP).equals(
								"anyType{}")) {

							SoapObject results = (SoapObject) ((SoapObject) resultsRequestSOAP
									.getPropertySafely("Values"))
									.getPropertySafely("Table");
							SoapObject columns = (SoapObject) results
									.getPropertySafely("Columns");
							SoapObject rows = (SoapObject) results
									.getPropertySafely("Rows");

							if (!String.valueOf(rows).equals("anyType{}")) {
								// GetActive rows use five cells here: 0 item code, 1 image, 2
								// description, 3 unit, 4 due date; no quantity is read, and an
								// empty due date becomes an empty string.
								for (int i = 0; i < rows.getPropertyCount(); i++) {
									SoapObject SO = (SoapObject) rows
											.getProperty(i);

									supply = new SupplyVO();
									supply.setItemCode(SO
											.getPropertyAsString(0));
									supply.setImageName(SO
											.getPropertyAsString(1));
									supply.setDescription(SO
											.getPropertyAsString(2));
									supply.setUnit(SO.getPropertyAsString(3));
									
									if (!SO.getPropertyAsString(4).equals(
											"anyType{}"))
										supply.setDueDate(SO
												.getPropertyAsString(4));
									else
										supply.setDueDate("");
									activeSuppliesList.add(supply);
								}
							} else {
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
				// A non-cancelable dialog blocks input until onPostExecute dismisses it through
				// DialogHandler.
				Dialog.setMessage("Loading..");
				Dialog.setCancelable(false);
				Dialog.show();
				// If showing the dialog throws, the spinner call is skipped as well, but the
				// background request still runs.
				getActivity().setProgressBarIndeterminateVisibility(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (exceptionToBeThrown != null) {
					showAlert(getResources().getString(R.string.error_excption));

				} else {
					activeSuppliesAdapter = new SuppliesAdapter(
							activeSuppliesList);
					listActiveSupplies.setAdapter(activeSuppliesAdapter);
				}
				getActivity().setProgressBarIndeterminateVisibility(false);
				swipeLayout.setRefreshing(false);
				// Dismissal is the last step. An exception thrown earlier in this block is caught
				// below, which dismisses the dialog as well.
				dialogHandler.dismissDialog(Dialog);
			} catch (Exception e) {
				e.printStackTrace();
				dialogHandler.dismissDialog(Dialog);
			}

		}
	}

	/**
	 * This fragment-level listener does nothing; taps are handled by the anonymous listeners set
	 * on each list in onCreateView.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/**
	 * Counts any non-null active network as connected; it does not check whether that network can
	 * reach the service.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null;
	}

	/**
	 * Renders each SupplyVO's description. The layout id passed to super is not used for rows,
	 * because getView inflates list_item_one_item itself.
	 */
	private class SuppliesAdapter extends ArrayAdapter<SupplyVO> {
		public SuppliesAdapter(ArrayList<SupplyVO> suppliesList) {
			super(getActivity(), android.R.layout.simple_list_item_1,
					suppliesList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// If we weren't given a view, inflate one
			if (convertView == null) {
				// Inflating with a null parent drops the row layout's own layout params, so the
				// ListView applies its defaults.
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.list_item_one_item, null);
			}
			try {
				SupplyVO supply = getItem(position);
				String sessionKey = shared.getString("sessionKey", "NO");
				String lang = shared.getString("localLang", "en");

				TextView txtTitle = (TextView) convertView
						.findViewById(R.id.itemList);
				txtTitle.setText(supply.getDescription());

				// The right-hand arrow marks rows that open SupplyDetails, matching the item-code
				// check in the click listeners.
				if (supply.getItemCode() != null)
					txtTitle.setCompoundDrawablesWithIntrinsicBounds(
							null,
							null,
							getResources().getDrawable(
									R.drawable.ic_action_next_item), null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

}

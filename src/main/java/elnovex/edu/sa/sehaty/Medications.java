/*
 * Shows the signed-in patient's ordered, active and inactive medications in three lists, each
 * loaded from a SOAP medication service by its own AsyncTask. onCreateView checks connectivity,
 * logs the tab visit and starts the ordered and active loads; a swipe refresh starts them again.
 * The inactive load starts only from the active load's onPostExecute, under a 30-second cancel
 * timer, and its onPostExecute ends the cycle by closing the progress dialog and the refresh
 * indicator. The tasks share the error field, the progress dialog and the preferences that supply
 * session key, MRN and locale, and tapping a row opens MedicationDetails with that row's ids.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.util.ArrayList;

import elnovex.edu.sa.sehaty.Util.DialogHandler;
import elnovex.edu.sa.sehaty.Util.LogTabEntry;
import elnovex.edu.sa.sehaty.conf.Conf;
import elnovex.edu.sa.sehaty.objects.MedicationVO;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class Medications extends Fragment {

	/**
	 * Shown by ActiveMedWS.onPreExecute; closed by InactiveMedWS.onPostExecute or through
	 * dialogHandler when the active or inactive load fails.
	 */
	public ProgressDialog dialog;
	/**
	 * Each list gets a new adapter every time its load completes; the click listeners look rows up
	 * through those adapters.
	 */
	public ListView listorderedmedications, listinactivedmedications,
			listactivedmedications;
	/**
	 * Besides the offline refresh path, only InactiveMedWS's onPostExecute and its catch block
	 * stop the refreshing indicator.
	 */
	SwipeRefreshLayout swipeLayout;
	/**
	 * Shared by all three load tasks: a failure in any one of them sets it, and each onPostExecute
	 * reads the same field. OrderedMedicationsWS, which every load starts first, clears it.
	 */
	public Exception exceptionToBeThrown;
	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Replaced, not updated, on each completed load, so a click resolves positions against the
	 * most recently bound list.
	 */
	public MedicationAdapter orderedmedicationsAdapter, activedmedicationsAdapter,
			inactivedmedicationsAdapter;

	/**
	 * Each task reassigns its list to a new ArrayList only after a non-fault reply, so a fault or
	 * failed call leaves the previous contents in place.
	 */
	ArrayList<MedicationVO> orderedmedicationsList = new ArrayList<MedicationVO>();
	ArrayList<MedicationVO> activedmedicationsList = new ArrayList<MedicationVO>();
	ArrayList<MedicationVO> inactivemedicationsList = new ArrayList<MedicationVO>();
	/**
	 * Scratch objects written by the parsing loops; each task uses only its own field.
	 */
	MedicationVO orderedmedication, activedmedication, inactivedmedication;
	LinearLayout list, list1, list2;
	/**
	 * Opened in onCreateView; read on the worker threads for request parameters and by the
	 * adapters.
	 */
	SharedPreferences shared;
	/**
	 * Holds the most recent alert, which its OK button dismisses.
	 */
	AlertDialog alertDialog;
	TextView orderedmedications, activedmedications, inactivedmedications;
	DialogHandler dialogHandler;


	/**
	 * Stores the section number in the argument bundle so the framework can recreate the fragment
	 * with it.
	 */
	public static Medications newInstance(int sectionNumber) {
		Medications fragment = new Medications();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching (false), because the fragment framework adds the returned
		// view to the container.
		View rootView = inflater.inflate(R.layout.fragment_medications,
				container, false);

		// All setup shares one try block: if a step throws, the later listeners and lookups are
		// skipped but the view is still returned.
		try {
			// Opens the "login" preferences store that supplies sessionKey, mrn and localLang to
			// every request below.
			shared = new SecurePreferences(this.getContext(), "", "login");
			dialog = new ProgressDialog(getActivity());
			dialogHandler = new DialogHandler();

			listorderedmedications = (ListView) rootView
					.findViewById(R.id.listorderedmedications);

			// Offline, no load starts and the lists keep no adapter until a later refresh
			// succeeds.
			if (isNetworkConnected()) {

				// Records the tab visit with the stored session key, or "NO" when none is stored.
				new LogTabEntry()
						.execute(shared.getString("sessionKey", "NO"),
								"Medications");
				// The lists assigned further down are set in time, because the tasks'
				// onPostExecute runs on the main thread only after onCreateView has returned.
				new OrderedMedicationsWS().execute();
				new ActiveMedWS().execute();
			} else {
				showAlert(getResources().getString(R.string.error_nework));
			}

			swipeLayout = (SwipeRefreshLayout) rootView
					.findViewById(R.id.swipe_container);
			// Refresh repeats both loads but skips tab logging. When offline it only stops the
			// refreshing indicator.
			swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					if (isNetworkConnected()) {
						new OrderedMedicationsWS().execute();
						new ActiveMedWS().execute();
					} else {
						swipeLayout.setRefreshing(false);
					}
				}
			});

			// Looks up the same view id again, so it yields the same ListView as the earlier
			// lookup.
			listorderedmedications = (ListView) rootView
					.findViewById(R.id.listorderedmedications);
			listorderedmedications
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							// Clicks reach here only after onPostExecute has bound the adapter, so
							// position indexes the list that was bound last.
							MedicationVO medication = orderedmedicationsAdapter
									.getItem(position);

							// Rows without an order id do nothing when tapped.
							if (medication.getOrderId() != null) {
								// Ordered rows send no scriptId or isActive extra and ask the
								// details screen for GetOrderedMedicationDetails.
								Intent intent = new Intent(getActivity(),
										MedicationDetails.class);
								intent.putExtra("orderId",
										medication.getOrderId());
								intent.putExtra("medicationName",
										medication.getName());
								intent.putExtra("servicesOperation",
										"GetOrderedMedicationDetails");
								intent.putExtra("servicesOperationforAction",
										"GetMedicationActions");
								startActivity(intent);
							}

						}
					});

			listactivedmedications = (ListView) rootView
					.findViewById(R.id.listactivemedications);
			listactivedmedications
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Active and inactive rows also pass scriptId, parsed from column 5,
							// and use GetMedicationDetails; only the isActive string tells them
							// apart.
							MedicationVO medication = activedmedicationsAdapter.getItem(position);

							if (medication.getOrderId() != null) {
								Intent intent = new Intent(getActivity(),
										MedicationDetails.class);
								intent.putExtra("orderId",
										medication.getOrderId());
								intent.putExtra("scriptId",
										medication.getScriptId());
								intent.putExtra("medicationName",
										medication.getName());
								intent.putExtra("servicesOperation",
										"GetMedicationDetails");
								intent.putExtra("servicesOperationforAction",
										"GetMedicationActions");
								intent.putExtra("isActive", "true");
								startActivity(intent);
							}
						}
					});

			listinactivedmedications = (ListView) rootView
					.findViewById(R.id.listinactivemedications);
			listinactivedmedications
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							MedicationVO medication = inactivedmedicationsAdapter
									.getItem(position);

							if (medication.getOrderId() != null) {
								Intent intent = new Intent(getActivity(),
										MedicationDetails.class);
								intent.putExtra("orderId",
										medication.getOrderId());
								intent.putExtra("scriptId",
										medication.getScriptId());
								intent.putExtra("medicationName",
										medication.getName());
								intent.putExtra("servicesOperation",
										"GetMedicationDetails");
								intent.putExtra("servicesOperationforAction",
										"GetMedicationActions");
								// The string "false" marks an inactive row; the active listener
								// sends "true".
								intent.putExtra("isActive", "false");
								startActivity(intent);
							}

						}
					});

			activedmedications = (TextView) rootView
					.findViewById(R.id.activedmedications);
			inactivedmedications = (TextView) rootView
					.findViewById(R.id.inactivemedications);

		} catch (Exception e) {
			// Failures are only printed, so the fragment may show a partly wired view.
			e.printStackTrace();
		}
		return rootView;

	}
	
	/**
	 * Builds a new dialog on each call and replaces the alertDialog field; used for the offline
	 * case and for failed inactive loads.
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

		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * Returns true whenever an active network is reported, without checking whether it is actually
	 * connected.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			// There are no active networks.
			return false;
		} else
			return true;
	}

	/**
	 * Two-line rows that show name and due date from list_item_multi.
	 */
	private class MultiAdapter extends ArrayAdapter<MedicationVO> {
		public MultiAdapter(ArrayList<MedicationVO> items) {
			super(getActivity(), android.R.layout.simple_list_item_1, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when the list has no recycled row to reuse.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.list_item_multi, null);
			}
			try {
				MedicationVO m = getItem(position);

				String sessionKey = shared.getString("sessionKey", "NO");
				String locale = shared.getString("localLang", "en");

				TextView itemView;
				itemView = (TextView) convertView.findViewById(R.id.itemFirst);
				itemView.setText(m.getName());

				itemView = (TextView) convertView.findViewById(R.id.itemSecond);
				itemView.setText(m.getDueDate());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * One-line rows from list_item_one_item, used by all three lists; a row is either a medication
	 * or the empty-result placeholder.
	 */
	private class MedicationAdapter extends ArrayAdapter<MedicationVO> {
		public MedicationAdapter(ArrayList<MedicationVO> items) {
			super(getActivity(), android.R.layout.simple_list_item_1, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.list_item_one_item, null);
			}
			try {

				String sessionKey = shared.getString("sessionKey", "NO");
				String localLang = shared.getString("localLang", "en");

				MedicationVO m = getItem(position);

				TextView itemView;

				itemView = (TextView) convertView.findViewById(R.id.itemList);

				// A null emptyMsg marks a real row: "A<br />B" is shown as "A" and "B" on two
				// lines, with a next-item arrow drawn on the right. A placeholder shows its
				// message with no arrow set.
				if (m.getEmptyMsg() == null) {
					itemView.setText(m.getName().replace("<br />", "\n"));
					itemView.setCompoundDrawablesWithIntrinsicBounds(
							null,
							null,
							getResources().getDrawable(
									R.drawable.ic_action_next_item), null);

				} else {
					itemView.setText(m.getEmptyMsg());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Calls GetOrderedMedication with SessionKey, MRN and Locale and parses the returned table
	 * into orderedmedicationsList.
	 */
	private class OrderedMedicationsWS extends AsyncTask<String, String, String> {

		private String resp;

		String namespace = "https://mobilews.hospital.example/";
		/**
		 * All three tasks post to the same Medication.asmx endpoint built from Conf.sehatyUrl.
		 */
		String url = Conf.sehatyUrl + "Medication.asmx?WSDL";

		@Override
		protected String doInBackground(String... params) {
			publishProgress("Loading contents...");

			try {

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);

				SoapObject request = new SoapObject(namespace,
						"GetOrderedMedication");
				// Missing preferences are still sent, as "NO" for session key and MRN and "en" for
				// locale.
				String sessionKey = shared.getString("sessionKey", "NO");
				String locale = shared.getString("localLang", "en");
				String mrn = shared.getString("mrn", "NO");

				// Each parameter carries the service namespace so the server matches it by
				// qualified name.
				PropertyInfo sessionKeyInfo = new PropertyInfo();
				sessionKeyInfo.setName("SessionKey");
				sessionKeyInfo.setValue(sessionKey);
				sessionKeyInfo.setNamespace(namespace);
				request.addProperty(sessionKeyInfo);

				PropertyInfo mrnInfo = new PropertyInfo();
				mrnInfo.setName("MRN");
				mrnInfo.setValue(mrn);
				mrnInfo.setNamespace(namespace);
				request.addProperty(mrnInfo);

				PropertyInfo localeinfo = new PropertyInfo();
				localeinfo.setName("Locale");
				localeinfo.setValue(locale);
				localeinfo.setNamespace(namespace);
				request.addProperty(localeinfo);

				envelope.bodyOut = request;

				HttpTransportSE transport = new HttpTransportSE(url);
				// With debug on, the ksoap2 transport keeps the raw request and response text.
				transport.debug = true;

				try {

					// The SOAP action is the namespace followed by the operation name.
					transport.call(namespace + "GetOrderedMedication", envelope);

					// A fault sets exceptionToBeThrown, so onPostExecute shows the failure and
					// leaves the list unchanged.
					if (envelope.bodyIn instanceof SoapFault) {
						String str = ((SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					}

					else {

						SoapObject result = (SoapObject) envelope.bodyIn;
						orderedmedicationsList = new ArrayList<MedicationVO>();

						// "anyType{}" is how ksoap2 prints an empty element, so this tests whether
						// the reply carries any table at all.
						SoapObject table1 = (SoapObject) result.getProperty(0);

						if (!String.valueOf(table1).equals("anyType{}")) {

							// Rows sit under Values, then Table, then Rows.
							SoapObject values = (SoapObject) table1
									.getPropertySafely("Values");
							SoapObject items = (SoapObject) values
									.getPropertySafely("Table");
							SoapObject columns = (SoapObject) items
									.getPropertySafely("Columns");
							SoapObject rows = (SoapObject) items
									.getPropertySafely("Rows");

							if (!String.valueOf(rows).equals("anyType{}")) {

								// Columns map as 0 order id, 1 due date, 2 name; a row [A, B, C]
								// becomes orderId A, dueDate B, name C.
								for (int i = 0; i < rows.getPropertyCount(); i++) {

									SoapObject row = (SoapObject) rows
											.getProperty(i);
									orderedmedication = new MedicationVO();
									String orderId = row.getProperty(0)
											.toString();
									String dueDate = row.getProperty(1)
											.toString();
									orderedmedication.setName(row.getProperty(2)
											.toString());
									orderedmedication.setDueDate(row
											.getProperty(1).toString());
									orderedmedication.setOrderId(row
											.getProperty(0).toString());
									orderedmedicationsList
											.add(orderedmedication);
								}
							}

						} else {
							// Here the placeholder appears only when the whole table is empty; an
							// empty Rows element leaves the list empty, unlike the active and
							// inactive loads.
							orderedmedication = new MedicationVO();
							orderedmedication.setEmptyMsg("");
							orderedmedicationsList.add(orderedmedication);
						}
					}

				}

				catch (IOException e) {
					// Transport and parse errors only record the exception; onPostExecute then
					// skips binding.
					exceptionToBeThrown = e;
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					exceptionToBeThrown = e;
					e.printStackTrace();
				}

			} catch (Exception ex) {
				// Any other failure, such as an unexpected reply shape, also lands here; resp gets
				// its message and otherwise stays null.
				exceptionToBeThrown = ex;
				ex.printStackTrace();
				resp = ex.getMessage();
			}

			return resp;
		}

		/**
		 * Runs on the main thread before the request: shows the title-bar progress and clears the
		 * shared error from a previous cycle.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
			exceptionToBeThrown = null;
		}

		/**
		 * Binds only when no error is recorded; this task neither closes the progress dialog nor
		 * stops the refresh.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (exceptionToBeThrown != null) {
					Toast.makeText(
							getActivity().getApplicationContext(),
							"Please make sure you have internet connection !",
							Toast.LENGTH_LONG).show();
				} else {

					orderedmedicationsAdapter = new MedicationAdapter(
							orderedmedicationsList);
					listorderedmedications.setAdapter(orderedmedicationsAdapter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Calls GetCurrentMedication with fixed Category, SubCategory, an empty Fields and a fixed ID
	 * alongside session, MRN and locale.
	 */
	private class ActiveMedWS extends AsyncTask<String, String, String> {

		private String resp;

		String namespace = "https://mobilews.hospital.example/";
		String url = Conf.sehatyUrl + "Medication.asmx?WSDL";

		@Override
		protected String doInBackground(String... params) {
			publishProgress("Loading contents...");

			try {

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);

				SoapObject request = new SoapObject(namespace,
						"GetCurrentMedication");
				String sessionKey = shared.getString("sessionKey", "NO");
				String locale = shared.getString("localLang", "en");
				String id = "17";
				String mrn = shared.getString("mrn", "NO");

				PropertyInfo sessionKeyInfo = new PropertyInfo();
				sessionKeyInfo.setName("SessionKey");
				sessionKeyInfo.setValue(sessionKey);
				sessionKeyInfo.setNamespace(namespace);
				request.addProperty(sessionKeyInfo);

				PropertyInfo mrnInfo = new PropertyInfo();
				mrnInfo.setName("MRN");
				mrnInfo.setValue(mrn);
				mrnInfo.setNamespace(namespace);
				request.addProperty(mrnInfo);

				PropertyInfo categoryInfo = new PropertyInfo();
				categoryInfo.setName("Category");
				categoryInfo.setValue("Medications");
				categoryInfo.setNamespace(namespace);
				request.addProperty(categoryInfo);

				PropertyInfo subCategoryInfo = new PropertyInfo();
				subCategoryInfo.setName("SubCategory");
				subCategoryInfo.setValue("Active Medications");
				subCategoryInfo.setNamespace(namespace);
				request.addProperty(subCategoryInfo);

				PropertyInfo fieldsInfo = new PropertyInfo();
				fieldsInfo.setName("Fields");
				fieldsInfo.setValue("");
				fieldsInfo.setNamespace(namespace);
				request.addProperty(fieldsInfo);

				PropertyInfo localeinfo = new PropertyInfo();
				localeinfo.setName("Locale");
				localeinfo.setValue(locale);
				localeinfo.setNamespace(namespace);
				request.addProperty(localeinfo);

				PropertyInfo idInfo = new PropertyInfo();
				idInfo.setName("ID");
				idInfo.setValue(id);
				idInfo.setNamespace(namespace);
				request.addProperty(idInfo);

				envelope.bodyOut = request;

				// Uses the transport's default timeout, unlike the 90000 ms given to the inactive
				// load.
				HttpTransportSE transport = new HttpTransportSE(url);
				transport.debug = true;

				try {

					transport.call(namespace + "GetCurrentMedication", envelope);

					if (envelope.bodyIn instanceof SoapFault) {
						String str = ((SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					}

					else {

						SoapObject result = (SoapObject) envelope.bodyIn;
						activedmedicationsList = new ArrayList<MedicationVO>();

						// An empty table leaves the list empty; a table whose Rows element is
						// empty yields one placeholder row.
						SoapObject table3 = (SoapObject) result.getProperty(0);

						if (!String.valueOf(table3).equals("anyType{}")) {

							SoapObject values = (SoapObject) table3
									.getPropertySafely("Values");
							SoapObject items = (SoapObject) values
									.getPropertySafely("Table");
							SoapObject columns = (SoapObject) items
									.getPropertySafely("Columns");
							SoapObject rows = (SoapObject) items
									.getPropertySafely("Rows");

							if (!String.valueOf(rows).equals("anyType{}")) {

								// Reads column 0 as order id, 2 as name and 5 as script id, which
								// the details screen receives as scriptId.
								for (int i = 0; i < rows.getPropertyCount(); i++) {

									SoapObject row = (SoapObject) rows
											.getProperty(i);
									activedmedication = new MedicationVO();
									activedmedication.setName(row
											.getProperty(2).toString());
									activedmedication.setOrderId(row
											.getProperty(0).toString());
									activedmedication.setScriptId(row
											.getProperty(5).toString());
									activedmedicationsList.add(activedmedication);
								}
							}

							else {
								activedmedication = new MedicationVO();
								activedmedication.setEmptyMsg("");
								activedmedicationsList.add(activedmedication);
							}

						}
					}

				}

				catch (IOException e) {
					// Besides recording the error, the progress dialog is closed, since
					// onPostExecute does not close it itself.
					exceptionToBeThrown = e;
					e.printStackTrace();
					dialogHandler.dismissDialog(dialog);
				} catch (XmlPullParserException e) {
					exceptionToBeThrown = e;
					e.printStackTrace();
					dialogHandler.dismissDialog(dialog);
				}

			} catch (Exception ex) {
				exceptionToBeThrown = ex;
				ex.printStackTrace();
				resp = ex.getMessage();
				dialogHandler.dismissDialog(dialog);
			}

			return resp;
		}

		/**
		 * Shows the non-cancelable progress dialog that stays up until the inactive load ends.
		 */
		protected void onPreExecute() {
			super.onPreExecute();

			try {
				getActivity().setProgressBarIndeterminateVisibility(
						Boolean.TRUE);

				dialog.setMessage("Loading..");
				dialog.setCancelable(false);
				dialog.show();
			} catch (Exception e) {

				e.printStackTrace();
				dialogHandler.dismissDialog(dialog);
			}

		}

		/**
		 * Binds the list without checking the shared error, so after a failure it rebinds whatever
		 * the list already held.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// A non-null emptyMsg marks the placeholder row. The selector is made transparent
				// so that row shows no press highlight. An empty list is bound as it is, and the
				// inactive load still starts.
				if (!activedmedicationsList.isEmpty() && activedmedicationsList.get(0).getEmptyMsg() != null)
					listactivedmedications.setSelector(android.R.color.transparent);
				
					activedmedicationsAdapter = new MedicationAdapter(activedmedicationsList);
					listactivedmedications.setAdapter(activedmedicationsAdapter);
					// Starting it here runs the inactive request strictly after the active one;
					// its completion is what closes the dialog and the refresh.
					InactiveMedWS inactiveMedWS = new InactiveMedWS();
					inactiveMedWS.execute();
					// Give up on the inactive list if it is still loading after 30 seconds
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// The Handler was created on the main thread in onPostExecute, so this
							// check runs there; a load already finished is left alone.
							if(inactiveMedWS.getStatus() == AsyncTask.Status.RUNNING){
								// After cancel(true), AsyncTask calls onCancelled instead of
								// onPostExecute; InactiveMedWS's onCancelled ends it as a failure.
								inactiveMedWS.cancel(true);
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
	 * Calls GetInactiveMedication with the same parameters as the active load but a different
	 * SubCategory and ID, then ends the load cycle.
	 */
	private class InactiveMedWS extends AsyncTask<String, String, String> {

		private String resp;

		String namespace = "https://mobilews.hospital.example/";
		String url = Conf.sehatyUrl + "Medication.asmx?WSDL";

		@Override
		protected String doInBackground(String... params) {
			publishProgress("Loading contents...");

			try {

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);

				SoapObject request = new SoapObject(namespace,
						"GetInactiveMedication");
				String sessionKey = shared.getString("sessionKey", "NO");
				String locale = shared.getString("localLang", "en");
				String id = "15";
				String mrn = shared.getString("mrn", "NO");

				PropertyInfo sessionKeyInfo = new PropertyInfo();
				sessionKeyInfo.setName("SessionKey");
				sessionKeyInfo.setValue(sessionKey);
				sessionKeyInfo.setNamespace(namespace);
				request.addProperty(sessionKeyInfo);

				PropertyInfo mrnInfo = new PropertyInfo();
				mrnInfo.setName("MRN");
				mrnInfo.setValue(mrn);
				mrnInfo.setNamespace(namespace);
				request.addProperty(mrnInfo);

				PropertyInfo categoryInfo = new PropertyInfo();
				categoryInfo.setName("Category");
				categoryInfo.setValue("Medications");
				categoryInfo.setNamespace(namespace);
				request.addProperty(categoryInfo);

				PropertyInfo subCategoryInfo = new PropertyInfo();
				subCategoryInfo.setName("SubCategory");
				subCategoryInfo.setValue("Inactive Medications");
				subCategoryInfo.setNamespace(namespace);
				request.addProperty(subCategoryInfo);

				PropertyInfo fieldsInfo = new PropertyInfo();
				fieldsInfo.setName("Fields");
				fieldsInfo.setValue("");
				fieldsInfo.setNamespace(namespace);
				request.addProperty(fieldsInfo);

				PropertyInfo localeinfo = new PropertyInfo();
				localeinfo.setName("Locale");
				localeinfo.setValue(locale);
				localeinfo.setNamespace(namespace);
				request.addProperty(localeinfo);

				PropertyInfo idInfo = new PropertyInfo();
				idInfo.setName("ID");
				idInfo.setValue(id);
				idInfo.setNamespace(namespace);
				request.addProperty(idInfo);

				envelope.bodyOut = request;

				// The 90000 ms socket timeout exceeds the 30-second cancel timer, so a reply
				// taking 40 seconds is cancelled at 30 and handled by onCancelled.
				HttpTransportSE transport = new HttpTransportSE(url, 90000);
				transport.debug = true;

				try {

					transport.call(namespace + "GetInactiveMedication", envelope);

					if (envelope.bodyIn instanceof SoapFault) {
						String str = ((SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					}

					else {

						SoapObject result = (SoapObject) envelope.bodyIn;
						inactivemedicationsList = new ArrayList<MedicationVO>();

						SoapObject table2 = (SoapObject) result.getProperty(0);

						// Same parse as the active load: empty table gives an empty list, empty
						// Rows gives one placeholder.
						if (!String.valueOf(table2).equals("anyType{}")) {

							SoapObject values = (SoapObject) table2
									.getPropertySafely("Values");
							SoapObject items = (SoapObject) values
									.getPropertySafely("Table");
							SoapObject columns = (SoapObject) items
									.getPropertySafely("Columns");
							SoapObject rows = (SoapObject) items
									.getPropertySafely("Rows");

							if (!String.valueOf(rows).equals("anyType{}")) {

								for (int i = 0; i < rows.getPropertyCount(); i++) {

									SoapObject row = (SoapObject) rows
											.getProperty(i);
									inactivedmedication = new MedicationVO();
									inactivedmedication.setName(row
											.getProperty(2).toString());
									inactivedmedication.setOrderId(row
											.getProperty(0).toString());
									inactivedmedication.setScriptId(row
											.getProperty(5).toString());
									inactivemedicationsList.add(inactivedmedication);
								}
							}

							else {
								inactivedmedication = new MedicationVO();
								inactivedmedication.setEmptyMsg("");
								inactivemedicationsList.add(inactivedmedication);
							}

						} 
					}

				}

				catch (IOException e) {
					exceptionToBeThrown = e;
					e.printStackTrace();
					dialogHandler.dismissDialog(dialog);
				} catch (XmlPullParserException e) {
					exceptionToBeThrown = e;
					e.printStackTrace();
					dialogHandler.dismissDialog(dialog);
				}

			} catch (Exception ex) {
				exceptionToBeThrown = ex;
				ex.printStackTrace();
				resp = ex.getMessage();
				dialogHandler.dismissDialog(dialog);
			}

			return resp;
		}

		/** A request cancelled by the 30-second timer ends as a failed one. */
		@Override
		protected void onCancelled(String result) {
			// The recorded error makes onPostExecute show the alert, and it then binds the list as
			// it stands, for example the initial empty list on a first load with no reply.
			exceptionToBeThrown = new IOException("No reply within 30 seconds");
			onPostExecute(result);
		}

		/**
		 * Closes the progress dialog, the title-bar progress and the swipe indicator even when an
		 * error is recorded; the list is still bound.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			try {
				
				// Because the field is shared, an error left by the ordered or active load of the
				// same cycle also triggers this alert.
				if (exceptionToBeThrown != null) {
					showAlert(getResources().getString(R.string.error_excption));
				}

				// Same placeholder test as the active list; an empty list is bound as it is.
				if (!inactivemedicationsList.isEmpty() && inactivemedicationsList.get(0).getEmptyMsg() != null)
					listinactivedmedications.setSelector(android.R.color.transparent);
				
				inactivedmedicationsAdapter = new MedicationAdapter(inactivemedicationsList);
				listinactivedmedications.setAdapter(inactivedmedicationsAdapter);
				dialogHandler.dismissDialog(dialog);
				getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
				swipeLayout.setRefreshing(false);
			} catch (Exception e) {
				// Closes the dialog and the refresh here too, so a failure while binding never
				// leaves the screen blocked.
				dialogHandler.dismissDialog(dialog);
				swipeLayout.setRefreshing(false);
				e.printStackTrace();
			}

		}
	}
	
	}

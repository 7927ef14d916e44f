/*
 * Shows the patient's other immunizations as a list loaded from a SOAP service, and opens a
 * details screen for a tapped row. onCreateView wires up the list and pull-to-refresh. When a
 * network is present it also logs the tab visit and starts ImmunizationRepertsWS, and each refresh
 * repeats that call. The task reads the session key, MRN and locale from the shared preference
 * store, builds the getOtherImmunization request off the UI thread and fills immunizationsList.
 * onPostExecute then either shows an error alert or wraps that list in a new MultiAdapter, which
 * the click listener reads items back from.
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

import elnovex.edu.sa.sehaty.Util.LogTabEntry;
import elnovex.edu.sa.sehaty.conf.Conf;
import elnovex.edu.sa.sehaty.objects.ImmunizationVO;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fragment listing the patient's other immunizations.
 */
public class Immunization extends Fragment {
	public Immunization() {
	}

	public MultiAdapter immunizationsAdapter;
	/**
	 * Replaced by a fresh list on each successful response, so the adapter built in onPostExecute
	 * sees only the latest load, not rows appended to an earlier one.
	 */
	ArrayList<ImmunizationVO> immunizationsList = new ArrayList<ImmunizationVO>();

	/**
	 * Scratch holder for the row being parsed, reassigned once per row.
	 */
	ImmunizationVO immunizations;

	SwipeRefreshLayout swipeLayout;

	/**
	 * The fragment argument representing the section number for the
	 * fragmentClass.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * Returns a new instance of this fragmentClass for the given section number.
	 */
	public static Immunization newInstance(int sectionNumber) {
		// The section number goes into the arguments bundle because arguments survive fragment
		// re-creation, unlike constructor fields.
		Immunization fragmentClass = new Immunization();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragmentClass.setArguments(args);
		return fragmentClass;
	}

	SharedPreferences shared;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_immunization,
				container, false);
		try {
			// Opens the "login" preference store. The sessionKey, localLang and mrn entries are
			// read from it here, in the adapter and in the web-service task, so it must be set
			// before any of them run.
			shared = new SecurePreferences(getContext(), "", "login");

			listMultiImmunizations = (ListView) rootView
					.findViewById(R.id.listOtherImmunizations);

			listMultiImmunizations
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> av, View v,
								int position, long id) {
							ImmunizationVO item = immunizationsAdapter
									.getItem(position);

							// Rows parsed from the service always carry a vaccine name ("" when
							// blank), so they open the details screen with their description and
							// date. Only an entry whose name was never set is ignored.
							if (item.getVaccineName() != null) {
								Intent details = new Intent(getActivity(),
										ImmunizationDetails.class);
								details.putExtra("description",
										item.getDescription());
								details.putExtra("date", item.getDate());
								startActivity(details);
							}

						}
					});

			// With no active network, neither the visit log nor the load runs, and the list stays
			// without an adapter until a refresh succeeds.
			if (isNetworkConnected()) {

				// Log tab
				LogTabEntry log = new LogTabEntry();
				// A missing session key is sent as "NO", the same fallback the request uses.
				log.execute(
						shared.getString("sessionKey", "NO"),
						"Immunization");

				// Service call
				new ImmunizationRepertsWS().execute();
			}

			swipeLayout = (SwipeRefreshLayout) rootView
					.findViewById(R.id.swipe_container);
			swipeLayout
					.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							// When offline, the spinner is stopped here, because no task will
							// reach onPostExecute to stop it.
							if (isNetworkConnected()) {
								new ImmunizationRepertsWS().execute();
							} else {
								swipeLayout.setRefreshing(false);
							}
						}
					});

		} catch (Exception e) {
			// Any setup failure is only printed. The inflated view is still returned, possibly
			// with some listeners never attached.
			e.printStackTrace();
		}
		return rootView;
	}

	AlertDialog alertDialog;

	public void showAlert(String message) {
		// The dialog is kept in a field so the button callback can dismiss this same instance.
		alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setTitle(getResources().getString(R.string.error_itle));
		alertDialog.setMessage(message);
		alertDialog.setButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});
		alertDialog.show();
	}

	// Other immunizations list view
	public ListView listMultiImmunizations;

	// Connection checking
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns true whenever the system reports an active network, without probing the service
		// itself.
		return (cm.getActiveNetworkInfo() != null);
	}

	private class MultiAdapter extends ArrayAdapter<ImmunizationVO> {
		public MultiAdapter(ArrayList<ImmunizationVO> list) {
			super(getActivity(), android.R.layout.simple_list_item_1,
					list);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// Row views are recycled: one is inflated only when none is passed in.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.list_item_multi, null);
			}
			try {
				ImmunizationVO immunizationsItem = getItem(position);

				String key = shared.getString("sessionKey", "NO");
				String locallang = shared.getString("localLang", "en");

				TextView itemFirst = (TextView) convertView
						.findViewById(R.id.itemFirst);
				TextView itemSecond = (TextView) convertView
						.findViewById(R.id.itemSecond);

				// Any item with an empty description gets no text or arrow. That covers both the
				// no-rows placeholder and a service row whose description came back empty.
				// Instead, the selector of the whole list is made transparent.
				if (!immunizationsItem.getDescription().equals("")) {

					itemFirst.setText(immunizationsItem.getVaccineName());
					itemSecond.setText(immunizationsItem.getDate());

					// The arrow on the right marks rows that can be tapped.
					itemSecond.setCompoundDrawablesWithIntrinsicBounds(null,
							null, getResources().getDrawable(
									R.drawable.ic_action_next_item), null);
				} else {
					listMultiImmunizations
							.setSelector(android.R.color.transparent);

				}

			} catch (Exception e) {
				// Errors, such as a null description, are printed and the row view is returned
				// unfilled.
				e.printStackTrace();
			}
			return convertView;

		}
	}

	// Immunization WS
	private class ImmunizationRepertsWS extends AsyncTask<String, String, String> {

		private Exception exceptionToBeThrown;
		/**
		 * SOAP namespace for every parameter. It is also prefixed to the method name to form the
		 * SOAPAction at the call below.
		 */
		String namespace = "https://mobilews.sehaty.example/";
		/**
		 * Endpoint is the configured base URL plus the service's WSDL path.
		 */
		String url = Conf.sehatyUrl+"Immunization.asmx?WSDL";
		String resp;
		/**
		 * Created when the task object is constructed, so a task must be built while the fragment
		 * is attached to an activity.
		 */
		private ProgressDialog Dialog = new ProgressDialog(getActivity());

		@Override
		protected String doInBackground(String... params) {

			publishProgress("Loading contents...");

			try {

				// SOAP 1.1
				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				SoapObject Request = null;
				Request = new SoapObject(namespace, "getOtherImmunization");

				// Missing preferences fall back to "NO" for the key and MRN and to "en" for the
				// locale, and are sent unchanged.
				String key = shared.getString("sessionKey", "NO");
				String locallang = shared.getString("localLang", "en");
				String mrn = shared.getString("mrn", "NO");

				// Session key
				PropertyInfo sessionKey = new PropertyInfo();
				sessionKey.setName("SessionKey");
				sessionKey.setValue(key);
				sessionKey.setNamespace(namespace);
				Request.addProperty(sessionKey);

				// Medical Record Number
				PropertyInfo mrnNumber = new PropertyInfo();
				mrnNumber.setName("MRN");
				mrnNumber.setValue(mrn);
				mrnNumber.setNamespace(namespace);
				Request.addProperty(mrnNumber);

				// Category
				PropertyInfo category = new PropertyInfo();
				category.setName("Category");
				category.setValue("Immunization");
				category.setNamespace(namespace);
				Request.addProperty(category);

				// Sub Category
				PropertyInfo subCategory = new PropertyInfo();
				subCategory.setName("SubCategory");
				subCategory.setValue("Other Immunizations");
				subCategory.setNamespace(namespace);
				Request.addProperty(subCategory);

				// Fields
				PropertyInfo fields = new PropertyInfo();
				fields.setName("Fields");
				fields.setValue("");
				fields.setNamespace(namespace);
				Request.addProperty(fields);

				// Locale
				PropertyInfo locale = new PropertyInfo();
				locale.setName("Locale");
				locale.setValue(locallang);
				locale.setNamespace(namespace);
				Request.addProperty(locale);

				// Service ID
				PropertyInfo idServiceMenuitem = new PropertyInfo();
				idServiceMenuitem.setName("ID");
				idServiceMenuitem.setValue("23");
				idServiceMenuitem.setNamespace(namespace);
				Request.addProperty(idServiceMenuitem);

				soapEnvelope.bodyOut = Request;

				// Timeout of 90000 ms, i.e. 90 seconds. The debug flag keeps the raw request and
				// response text on the transport.
				HttpTransportSE ht = new HttpTransportSE(url, 90000);
				ht.debug = true;

				try {
					// Blocking call. Afterwards bodyIn holds either a SoapFault or the response
					// object.
					ht.call(namespace + "getOtherImmunization", soapEnvelope);

					// A SOAP fault is recorded as an error, so the alert is shown and the list
					// keeps the previous load.
					if (soapEnvelope.bodyIn instanceof SoapFault) {
						String str = ((SoapFault) soapEnvelope.bodyIn).faultstring;
						Log.i("5-------------", soapEnvelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					} else {
						SoapObject response = (SoapObject) soapEnvelope.bodyIn;

						// Reset before parsing, so rows from an earlier load are dropped. On a
						// fault or transport error this line is not reached and the previous list
						// stays.
						immunizationsList = new ArrayList<ImmunizationVO>();

						// The first property is the method's result element. If it prints as
						// "anyType{}", the new list stays empty and onPostExecute shows an empty
						// adapter.
						SoapObject result = (SoapObject) response.getProperty(0);

						if (!String.valueOf(result).equals("anyType{}")) {

							// The expected shape is Values > Table > Rows, with one SoapObject per
							// row. A failure while walking this shape lands in the outer catch and
							// shows the error alert.
							SoapObject Values = (SoapObject) result
									.getPropertySafely("Values");
							SoapObject Table = (SoapObject) Values
									.getPropertySafely("Table");
							SoapObject TableColumns = (SoapObject) Table
									.getPropertySafely("Columns");
							SoapObject TableRows = (SoapObject) Table
									.getPropertySafely("Rows");

							if (!String.valueOf(TableRows).equals("anyType{}")) {
								// Cells are read by position: 0 is vaccine name, 1 is description,
								// 2 is date. For name and description, an empty element's
								// "anyType{}" text becomes "", so a blank name is "" rather than
								// null.
								for (int i = 0; i < TableRows.getPropertyCount(); i++) {
									SoapObject tableRowsData = (SoapObject) TableRows
											.getProperty(i);

									immunizations = new ImmunizationVO();

									immunizations
											.setVaccineName(tableRowsData
													.getProperty(0)
													.toString()
													.replace("anyType{}",
															""));

									immunizations
											.setDescription(tableRowsData
													.getProperty(1)
													.toString()
													.replace("anyType{}",
															""));
									immunizations.setDate(tableRowsData.getProperty(2)
											.toString());
									immunizationsList.add(immunizations);

								}
							} else {
								// When there are no rows, one placeholder with an empty description
								// keeps the list from being empty; it has no vaccine name, so it opens nothing.
								immunizations = new ImmunizationVO();
								immunizations.setDescription("");
								immunizationsList.add(immunizations);

							}

						}

					}

				} catch (IOException e) {
					// Transport and parse failures set the error read by onPostExecute; resp stays
					// null.
					exceptionToBeThrown = e;
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					exceptionToBeThrown = e;
					e.printStackTrace();
				}

			} catch (Exception e) {
				exceptionToBeThrown = e;
				e.printStackTrace();
				// resp gets a value only here. onPostExecute ignores it and checks
				// exceptionToBeThrown instead.
				resp = e.getMessage();

			}

			return resp;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A non-cancelable dialog blocks the screen until onPostExecute dismisses it.
			Dialog.setMessage("Loading..");
			Dialog.setCancelable(false);
			Dialog.show();
			getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
		}

		@Override
		protected void onPostExecute(String result) {
			Dialog.dismiss();
			super.onPostExecute(result);
			try {
				// Any recorded exception shows a generic error message and leaves the current
				// adapter in place.
				if (exceptionToBeThrown != null) {

					showAlert(getResources().getString(R.string.error_excption));
				} else {

					// A new adapter over the freshly built list replaces the old one; an empty
					// list shows no rows.
					immunizationsAdapter = new MultiAdapter(immunizationsList);

					listMultiImmunizations.setAdapter(immunizationsAdapter);

				}

				getActivity().setProgressBarIndeterminateVisibility(
						Boolean.FALSE);
				// Called on both paths, so the pull-to-refresh spinner stops whether the load
				// succeeded or failed.
				swipeLayout.setRefreshing(false);

			} catch (Exception e) {

				// Failures here, such as getActivity() returning null after the fragment detaches,
				// are only printed.
				e.printStackTrace();
			}
		}
	}
}

/*
 * Shows one supply item's details as label and value rows taken from the launching intent,
 * downloads the item's picture, and lets the user send a refill request over SOAP. onCreate copies
 * the extras into fields, wraps each detail in its own one-entry map and hands the list to
 * SingleAdapter, while DownloadImage fetches the JPEG off the main thread. When itemCode is set,
 * the options menu starts RequestRefillWS. That task reads the session key, MRN and locale from
 * the secure preferences and calls serviceOperation, and it always ends in showDialog, whose
 * confirm button closes the screen.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import elnovex.edu.sa.sehaty.Util.DialogHandler;
import elnovex.edu.sa.sehaty.conf.Conf;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SupplyDetails extends AppCompatActivity {
	/**
	 * Progress dialog shown by RequestRefillWS while the call runs; every branch of its
	 * onPostExecute dismisses it through dialogHandler.
	 */
	ProgressDialog dialog;
	public SingleAdapter singleAdapter;
	public ListView listsupplies;
	android.app.AlertDialog alertDialog;

	String description;
	String unit;
	String quantity;
	String dueDate;
	String refillQuantity;
	String deliverdQuantity;
	String lastissueDate;
	String itemCode;
	String imageName;
	/**
	 * SOAP operation name from the intent, used both as the request element name and, prefixed
	 * with the namespace, as the SOAP action.
	 */
	String serviceOperation;

	/**
	 * Preferences named "login", read for sessionKey, localLang and mrn by the adapter and the
	 * refill task, so they must be opened before either runs.
	 */
	SharedPreferences shared;

	DialogHandler dialogHandler;
	/**
	 * Each map holds exactly one label-to-value entry, because SingleAdapter prints a map's whole
	 * key set as the label and its whole value collection as the value.
	 */
	HashMap<String, String> descriptionDetails = new HashMap<String, String>();
	HashMap<String, String> unitDetails = new HashMap<String, String>();
	HashMap<String, String> quantityDetails = new HashMap<String, String>();
	HashMap<String, String> dueDateDetails = new HashMap<String, String>();
	HashMap<String, String> refillQuantityDetails = new HashMap<String, String>();
	HashMap<String, String> deliveredQuantityDetails = new HashMap<String, String>();
	HashMap<String, String> lastIssueDateDetails = new HashMap<String, String>();


	/**
	 * List order is display order: description, unit and quantity first, then whichever optional
	 * rows are present.
	 */
	ArrayList<HashMap<String, String>> suppliesList = new ArrayList<HashMap<String, String>>();

	ImageView imageView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.supply_deails);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		dialog = new ProgressDialog(this);
		dialogHandler = new DialogHandler();

		setSupportActionBar(toolbar);
		shared = new SecurePreferences(getApplicationContext(), "", "login");
		/**
		 * Initiate imageView
		 */
		imageView = (ImageView) findViewById(R.id.supply_image);

		/**
		 * listview
		 */
		listsupplies = (ListView) findViewById(R.id.listsupplies);


		/**
		 * Get intent extras
		 */
		itemCode = getIntent().getStringExtra("itemCode");
		// Any extra missing from the intent stays null here; only the four optional fields are
		// checked for that below.
		imageName = getIntent().getStringExtra("imageName");
		description = getIntent().getStringExtra("description");
		unit = getIntent().getStringExtra("unit");
		quantity = getIntent().getStringExtra("quantity");
		dueDate = getIntent().getStringExtra("dueDate");
		refillQuantity = getIntent().getStringExtra("refillQuantity");
		deliverdQuantity = getIntent().getStringExtra("deliveredQuantity");
		lastissueDate = getIntent().getStringExtra("lastIssueDate");
		serviceOperation = getIntent().getStringExtra("serviceOperation");


		/**
		 * Add supply details to hash map
		 */
		descriptionDetails.put(getResources().getString(R.string.supply_description), description);
		// Unit and quantity rows are added even when their extra is null, in which case the value
		// text comes out as the word null.
		unitDetails.put(getResources().getString(R.string.supply_unit), unit);
		quantityDetails.put(getResources().getString(R.string.supply_quantity), quantity);
		suppliesList.add(descriptionDetails);
		suppliesList.add(unitDetails);
		suppliesList.add(quantityDetails);
		// Optional rows appear only when their extra was supplied, so the list holds between three
		// and seven rows.
		if (dueDate!=null) {
			dueDateDetails.put(getResources().getString(R.string.supply_dueDate), dueDate);
			suppliesList.add(dueDateDetails);
		}
		if (refillQuantity!=null) {
			refillQuantityDetails.put(getResources().getString(R.string.supply_refillQuantity), refillQuantity);
			suppliesList.add(refillQuantityDetails);
		}
		if (deliverdQuantity!=null) {
			deliveredQuantityDetails.put(getResources().getString(R.string.supply_deliverdQuantity), deliverdQuantity);
			suppliesList.add(deliveredQuantityDetails);
		}
		if (lastissueDate!=null) {
			lastIssueDateDetails.put(getResources().getString(R.string.supply_lastIssueDate), lastissueDate);
			suppliesList.add(lastIssueDateDetails);
		}

		/**
		 * Add adapter
		 */
		singleAdapter = new SingleAdapter(suppliesList);
		listsupplies.setAdapter(singleAdapter);


		// Download and Display image from URL
		new DownloadImage(imageView).execute(Conf.supplyImagesUrl + imageName + ".jpg");

	}

	/**
	 * A new AlertDialog is built on each call and kept in the field so the click listener can
	 * dismiss that same instance; any failure while building it is only logged.
	 */
	public void showDialog(String errorMsg) {
		try {
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(errorMsg);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Confirming closes this screen as well as the dialog, so the user leaves
					// after reading the service's reply or the error.
					alertDialog.dismiss();
					finish();
				}
			});
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refill request menu is only offered for a known item code
		if (itemCode!=null) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.supplies_menu, menu);
		}
		// Returning true still shows the menu, but with a null itemCode nothing was inflated, so
		// no request item exists.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each tap on the request item starts a new RequestRefillWS; any other item falls through
		// to the default handling.
		if (item.getItemId() == R.id.request) {

			new RequestRefillWS().execute();

			return true;
		}

		return super.onOptionsItemSelected(item);

	}


	// SingleAdapter class
	private class SingleAdapter extends ArrayAdapter<HashMap<String, String>> {
		public SingleAdapter(ArrayList<HashMap<String, String>> suppliesList) {
			// The adapter is built with the application context, and getView inflates its own row
			// layout rather than the standard one passed here.
			super(getApplication(), android.R.layout.simple_list_item_1, suppliesList);

		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is, and its two labels and their alignment are
			// overwritten below.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_item_supply_details, null);
			}
			try {
				String sessionKey = shared.getString("sessionKey", "NO");
				// Locale decides alignment: "en" puts both labels on the left, and any other
				// value, including the missing-key default only if it differs from "en", puts them
				// on the right.
				String shLang = shared.getString("localLang", "en");

				/**
				 * Views declaration
				 */
				LinearLayout.LayoutParams layoutParams = null;
				HashMap<String, String> supplyDetails = getItem(position);
				TextView labelRaw = (TextView) convertView.findViewById(R.id.labelRaw);
				TextView labelColumn = (TextView) convertView.findViewById(R.id.labelColumn);
				Log.d("not url",supplyDetails.keySet().toString().replace("[", "").replace("]", ""));

				// AbstractMap's key-set toString wraps the entry in brackets, which are stripped,
				// so a map {Unit=Box} yields label "Unit" and value "Box".
				labelColumn.setText(supplyDetails.keySet().toString().replace("[", "").replace("]", ""));
				labelRaw.setText(supplyDetails.values().toString().replace("[", "").replace("]", ""));
				labelColumn.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
				if (shLang.equals("en")) {
					layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.gravity = Gravity.LEFT;
					labelRaw.setLayoutParams(layoutParams);

					layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.gravity = Gravity.LEFT;
					labelColumn.setLayoutParams(layoutParams);
				} else {
					layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.gravity = Gravity.RIGHT;
					labelColumn.setLayoutParams(layoutParams);

					layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.gravity = Gravity.RIGHT;
					labelRaw.setLayoutParams(layoutParams);
				}
			} catch (Exception e) {
				// On failure the row is still returned, possibly with stale text from a recycled
				// view.
				e.printStackTrace();
			}
			return convertView;
		}
	}


	private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;
		Bitmap bitmap = null;

		public DownloadImage(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		/**
		 * Only the first URL argument is used, and the bitmap field starts as null.
		 */
		protected Bitmap doInBackground(String... URL) {

			String imageURL = URL[0];

			try {
				InputStream in = new java.net.URL(imageURL).openStream();
				// If the stream cannot be decoded, or opening it throws, the bitmap stays null.
				bitmap = BitmapFactory.decodeStream(in);

			} catch (Exception e) {
				Log.e("Error", String.valueOf(e.getMessage()));
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Runs on the UI thread, and a null bitmap clears the image view.
			bmImage.setImageBitmap(bitmap);
		}

	}

	private class RequestRefillWS extends AsyncTask<String, String, String> {
		/**
		 * Message text from the first element of the response, left null when that element is
		 * empty.
		 */
		String message;
		String status;
		private String resp;
		/**
		 * Set on any SOAP fault or exception; onPostExecute checks it to choose between the
		 * generic error and the service message.
		 */
		private Exception exceptionToBeThrown;

		// Request WS (using kSOAP)
		String namespace = "https://mobilews.hospital.example/";
		/**
		 * Endpoint is built from the configured base URL plus the Supply service.
		 */
		String url = Conf.sehatyUrl + "Supply.asmx?WSDL";

		@Override
		protected String doInBackground(String... strings) {
			publishProgress("Loading contents...");
			SoapSerializationEnvelope envelope;
			SoapObject result;
			try {
				envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				// Request element takes the operation name, and its four properties follow in this
				// order: SessionKey, MRN, item code and Locale.
				SoapObject Request = new SoapObject(namespace, serviceOperation);

				String sessionKey = shared.getString("sessionKey", "NO");
				String shLang = shared.getString("localLang", "en");
				// Missing preference values are sent as the literal defaults "NO" and "en".
				String cMRN = shared.getString("mrn", "NO");

				PropertyInfo sc = new PropertyInfo();
				sc.setName("SessionKey");
				sc.setValue(sessionKey);
				sc.setNamespace(namespace);
				Request.addProperty(sc);

				sc = new PropertyInfo();
				sc.setName("MRN");
				sc.setValue(cMRN);
				sc.setNamespace(namespace);
				Request.addProperty(sc);

				sc = new PropertyInfo();
				sc.setName("itemCodeSingleOrMultiple");
				sc.setValue(itemCode);
				sc.setNamespace(namespace);
				Request.addProperty(sc);

				sc = new PropertyInfo();
				sc.setName("Locale");
				sc.setValue(shLang);
				sc.setNamespace(namespace);
				Request.addProperty(sc);

				envelope.setOutputSoapObject(Request);
				HttpTransportSE httpTransport = new HttpTransportSE(url, 1000000000);
				httpTransport.debug = true;
				try {
					Log.i("2-----------", String.valueOf(serviceOperation));
					// SOAP action is namespace plus operation, for example the namespace followed
					// by the serviceOperation string.
					httpTransport.call(namespace + serviceOperation, envelope);
					Log.i("3-----------", "request sent");

					// A SOAP fault is recorded, so onPostExecute takes the error path.
					if (envelope.bodyIn instanceof SoapFault) {
						String str = ((SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					} else {
						result = (SoapObject) envelope.bodyIn;

						// kSOAP prints an empty SoapObject as "anyType{}", so an empty first
						// element leaves message null.
						SoapObject firstElement = (SoapObject) result.getProperty(0);

						if (!String.valueOf(firstElement).equals("anyType{}")) {
							message = firstElement.getPropertyAsString("message");
						}
					}
				} catch (IOException e) {
					// Transport and XML parse failures are recorded rather than rethrown, so the
					// error dialog is still shown.
					exceptionToBeThrown = e;

					e.printStackTrace();
				} catch (org.xmlpull.v1.XmlPullParserException e) {
					exceptionToBeThrown = e;

					e.printStackTrace();
				}
			} catch (Exception e) {
				// Any other failure, such as a cast error on an unexpected body, lands here. It is
				// the only place resp gets a value, so the task returns null on success.
				exceptionToBeThrown = e;

				e.printStackTrace();
				resp = e.getMessage();
			}
			return resp;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground starts, so the waiting dialog is visible
			// for the whole call.
			dialog.setMessage(getResources().getString(R.string.waiting_message));
			dialog.show();
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			try {
				// When any exception was recorded, the generic error is shown instead of the
				// service's message.
				if (exceptionToBeThrown != null) {
					// The service message is ignored here, even if one was set before the failure.
					showDialog(getResources().getString(R.string.error_excption));
					dialogHandler.dismissDialog(dialog);

				} else {
					// Show the message returned by the service
					showDialog(message);

					/**
					 * Dismiss dialog
					 */
					dialogHandler.dismissDialog(dialog);
				}
			} catch (Exception e) {

				e.printStackTrace();
				// Dismissing here too keeps the progress dialog from staying on screen if building
				// the result dialog throws.
				dialogHandler.dismissDialog(dialog);
			}


		}

	}


}

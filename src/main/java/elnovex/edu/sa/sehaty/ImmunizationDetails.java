/*
 * Shows a tapped immunization's description and date as two label/value rows. onCreate applies the
 * stored language to the resources and reads the two intent extras. It wraps each extra in a
 * one-entry map, keyed by the value text, with its localized label as the map value. SingleAdapter
 * then renders each map, placing the label and the value on opposite sides depending on whether
 * the language is "en". The values come only from the launching intent.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ImmunizationDetails extends AppCompatActivity {

	public SingleAdapter immunizationsAdapter;

	/**
	 * Holds two entries, description first and date second, each a map with exactly one key.
	 */
	ArrayList<HashMap<String, String>> immunizationsList = new ArrayList<HashMap<String, String>>();

	ArrayList<String> immunizationsColumns = new ArrayList<String>();
	ArrayList<String> immunizationsRows = new ArrayList<String>();

	HashMap<String, String> immunizatioDescription;

	HashMap<String, String> immunizationDate;

	String description;
	String date;

	SharedPreferences shared;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.immunization_details);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		try {
			// Same "login" preference store as the list screen; localLang defaults to "en".
			shared = new SecurePreferences(getApplicationContext(), "", "login");

			String locallang = shared.getString("localLang", "en");
			Locale locale = new Locale(locallang);

			// Default locale and resource configuration are switched before the label strings
			// below are fetched.
			Locale.setDefault(locale);
			Configuration config = new Configuration();

			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());

			// Immunization details ListView
			listMultiImmunizations = (ListView) this
					.findViewById(R.id.listImmunizationsDetails);

			Intent extras = getIntent();
			// getStringExtra returns null for an absent extra. A null then becomes a null map key,
			// which getView prints as the text "null".
			description = extras.getStringExtra("description");
			date = extras.getStringExtra("date");

			immunizatioDescription = new HashMap<String, String>();
			immunizationDate = new HashMap<String, String>();

			// The value text is the key and the label is the map value; getView reads them back by
			// printing keySet and values.
			immunizatioDescription.put(description,
					getResources().getString(R.string.immunaization_description));
			immunizationDate
			.put(date,
					getResources().getString(R.string.immunaization_date));

			immunizationsList.add(immunizatioDescription);
			immunizationsList.add(immunizationDate);

			immunizationsAdapter = new SingleAdapter(immunizationsList);

			listMultiImmunizations
			.setAdapter(immunizationsAdapter);

			// Title
			if (locallang.equals("en")) {
				this.setTitle("Immunization Details");
			} else {
				this.setTitle("التفاصيل");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Connection checking
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (cm.getActiveNetworkInfo() != null);
	}

	private class SingleAdapter extends
	ArrayAdapter<HashMap<String, String>> {
		public SingleAdapter(
				ArrayList<HashMap<String, String>> list) {
			super(getApplication(), android.R.layout.simple_list_item_1,
					list);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// Row views are recycled: one is inflated only when none is passed in.
				convertView = getLayoutInflater().inflate(
						R.layout.list_item_med_details, null);
			}
			try {

				String key = shared.getString("sessionKey", "NO");
				String locallang = shared.getString("localLang", "en");

				HashMap<String, String> detailsItem = getItem(position);

				TextView rawLable = (TextView) convertView
						.findViewById(R.id.labelRaw);
				TextView columnData = (TextView) convertView
						.findViewById(R.id.labelColumn);

				// A one-key set prints as "[key]", so stripping the brackets leaves the text. For
				// example, a key "Dose 1" prints as "[Dose 1]" and becomes "Dose 1". Brackets
				// inside the text itself are removed too.
				String mapKey = detailsItem.keySet().toString().replace("[", "")
						.replace("]", "");

				String mapVal = detailsItem.values().toString()
						.replace("[", "").replace("]", "");

				// rawLable shows the value text and columnData shows the label, drawn in green.
				rawLable.setText(mapKey);
				columnData.setText(mapVal);

				columnData.setTextColor(getResources().getColor(
						android.R.color.holo_green_dark));

				// For "en" the label sits on the left and the value on the right; for any other
				// language the sides swap.
				if (locallang.equals("en")) {
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.gravity = Gravity.RIGHT;
					rawLable.setLayoutParams(layoutParams);

					LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams2.gravity = Gravity.LEFT;
					columnData.setLayoutParams(layoutParams2);
				} else {
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.gravity = Gravity.RIGHT;
					columnData.setLayoutParams(layoutParams);

					LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams2.gravity = Gravity.LEFT;
					rawLable.setLayoutParams(layoutParams2);
				}

			} catch (Exception e) {
				// Failures are printed and the row view is returned as it stands.
				e.printStackTrace();
			}
			return convertView;

		}
	}

	// Immunization details list view
	public ListView listMultiImmunizations;

	AlertDialog alertDialog;

	public void showAlert(String message) {
		// One-button error dialog held in a field so its button can dismiss it.
		alertDialog = new AlertDialog.Builder(this).create();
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
}

/*
 * Shows one appointment's details as a list of title/value rows, all taken from the launching
 * Intent's extras. onCreate first switches the app locale to the "lang" extra so localized titles
 * resolve in that language, then wraps each extra in a one-entry map keyed by its title and hands
 * the list to SingleAdapter. The adapter reads the shared lang field on every row to decide which
 * side the title and value sit on. reschedule forwards the appointment id and a short summary of
 * this appointment to AppointmentsDetails.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ApptDetails extends AppCompatActivity {

    String notificationId;

    //appointment Details
    HashMap<String, String> name, facility, visitplace, speciality, visitDate, apptBuilding, mrn;
    public SingleAdapter apptsAdapter;
    public ListView listMultiAppts;

    /**
     * Backing list for the adapter; each element is a one-entry map from a localized title to its
     * value, and the order elements are added is the order rows appear.
     */
    ArrayList<HashMap<String, String>> apptsList = new ArrayList<>();
    ArrayList<String> apptColumns = new ArrayList<String>();
    ArrayList<String> apptRows = new ArrayList<String>();

    /**
     * Language code from the Intent; compared with "en" both in onCreate and in
     * SingleAdapter.getView, so it must be set before the list renders.
     */
    String lang;
    AlertDialog alertDialog;
    /**
     * appointmentId comes from the Intent and is passed on unchanged by reschedule.
     */
    String appointmentId, date, description;
    Button reschedule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_appt_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // All setup sits in one try, so any exception stops it at that step and only its stack
        // trace is printed; the screen keeps whatever was set before the failure.
        try {
            lang = getIntent().getStringExtra("lang");
            appointmentId = getIntent().getStringExtra("appointmentId");
            // The locale change runs before any getString call below, so the row titles come from
            // the resources of the requested language.
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

            listMultiAppts = (ListView) findViewById(R.id.listApptsDetails);


            apptBuilding = new HashMap<String, String>();
            visitDate = new HashMap<String, String>();
            facility = new HashMap<String, String>();
            visitplace = new HashMap<String, String>();
            speciality = new HashMap<String, String>();
            name = new HashMap<String, String>();
            mrn = new HashMap<String, String>();

            // Each key is a localized title and each value the matching extra; a missing extra is
            // stored as null and later shown as the text "null".
            apptBuilding.put(getResources().getString(R.string.title_building), getIntent().getStringExtra("building"));
            visitDate.put(getResources().getString(R.string.title_visitDate), getIntent().getStringExtra("visitdate"));
            facility.put(getResources().getString(R.string.title_facility), getIntent().getStringExtra("facility"));
            visitplace.put(getResources().getString(R.string.title_visitplace), getIntent().getStringExtra("visitplace"));
            speciality.put(getResources().getString(R.string.title_speciality), getIntent().getStringExtra("specialty"));
            name.put(getResources().getString(R.string.title_patientname), getIntent().getStringExtra("patientname"));
            mrn.put(getResources().getString(R.string.title_mrn), getIntent().getStringExtra("mrn"));

            // Rows display in this order: patient name, MRN, building, visit date, facility, visit
            // place, speciality.
            apptsList.add(name);
            apptsList.add(mrn);
            apptsList.add(apptBuilding);
            apptsList.add(visitDate);
            apptsList.add(facility);
            apptsList.add(visitplace);
            apptsList.add(speciality);


            apptsAdapter = new SingleAdapter(apptsList);
            listMultiAppts.setAdapter(apptsAdapter);

            // Any lang other than "en" gets the fixed non-English title.
            if (lang.equals("en"))
                this.setTitle("Details");
            else
                this.setTitle("التفاصيل");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes a View so it can serve as a click handler. The previous appointment is sent as visit
     * place and visit date on two lines, read again from the Intent extras rather than from the
     * maps.
     */
    public void reschedule(View view) {
        Intent i = new Intent(this, AppointmentsDetails.class);
        i.putExtra("appointmentId", appointmentId);
        i.putExtra("prevAppointment", getIntent().getStringExtra("visitplace") + "\n" + getIntent().getStringExtra("visitdate"));
        startActivity(i);
    }

    /**
     * Each call builds a new error dialog and stores it in alertDialog, so the OK listener
     * dismisses the most recently created dialog.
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
     * Connectivity is judged only by whether ConnectivityManager returns any active network info
     * object.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() == null) {
            // There are no active networks.
            return false;
        } else
            return true;
    }



    /**
     * Renders each one-entry map as a title view and a value view in list_item_med_details,
     * mirroring their alignment for non-English languages.
     */
    private class SingleAdapter extends ArrayAdapter<HashMap<String, String>> {
        public SingleAdapter(ArrayList<HashMap<String, String>> list) {
            super(ApptDetails.this.getApplication(), android.R.layout.simple_list_item_1, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; its text and layout params are set again below on
            // every call, so content from an earlier position is overwritten.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_med_details, null);
            }
            try {
                // Get the current item from ListView
                HashMap<String, String> row = getItem(position);

                TextView valueText = (TextView) convertView.findViewById(R.id.labelRaw);
                final TextView titleText = (TextView) convertView.findViewById(R.id.labelColumn);

                // For a one-entry map the set's toString is the single element in brackets, e.g.
                // {"Building" -> "B2"} gives "[Building]" and "[B2]", which the replace calls turn
                // into "Building" and "B2".
                titleText.setText(row.keySet().toString().replace("[", "").replace("]", ""));
                valueText.setText(row.values().toString().replace("[", "").replace("]", ""));
                titleText.setTextColor(getResources().getColor(android.R.color.holo_green_dark));

                // In English the title is pushed left and the value right; any other language
                // swaps the two sides.
                if (lang.equals("en")) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.LEFT;
                    titleText.setLayoutParams(params);

                    LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    valueParams.gravity = Gravity.RIGHT;
                    valueText.setLayoutParams(valueParams);

                } else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.RIGHT;
                    titleText.setLayoutParams(params);

                    LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    valueParams.gravity = Gravity.LEFT;
                    valueText.setLayoutParams(valueParams);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }
    }
}

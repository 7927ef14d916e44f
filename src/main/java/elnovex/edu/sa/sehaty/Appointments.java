/*
 * Shows the patient's upcoming appointments and COVID vaccine options, each loaded from a SOAP web
 * service through ksoap2 in an AsyncTask, and turns a tapped appointment into an options menu of
 * actions the server supplies. Both lists load when the view is created, on swipe refresh, and
 * after OK on a result dialog. A tap stores the appointment's id, time and header text in fields.
 * AppointmentsActionsWS then loads the actions into actionsList and opens the menu, and
 * onPrepareOptionsMenu builds the items and moves the list into tempactionsList.
 * onOptionsItemSelected matches the chosen label's words to start an activity, a browser, or a
 * follow-up task that reads the stored id. Every SOAP task reads the session key, locale and MRN
 * from the secure preferences and records a failure in exceptionToBeThrown, which its
 * onPostExecute turns into an error alert.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import elnovex.edu.sa.sehaty.Util.DialogHandler;
import elnovex.edu.sa.sehaty.Util.LogTabEntry;
import elnovex.edu.sa.sehaty.conf.Conf;
import elnovex.edu.sa.sehaty.objects.AppointmentVO;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements OnItemClickListener itself, so taps on the appointment list arrive in onItemClick,
 * while the vaccine list gets its own anonymous listener in onCreateView.
 */
public class Appointments extends Fragment implements AdapterView.OnItemClickListener {
	public ListView listCovid;
	/**
	 * Every task's onPostExecute hands its progress dialog to this handler, on both the success
	 * and the failure path.
	 */
	DialogHandler dialogHandler;
	/**
	 * appointment is scratch space, rebuilt for each parsed row. appointmentP keeps the last
	 * tapped row, and the permit tasks send its id, date, time, name and duration, so it must be
	 * set by onItemClick before they run.
	 */
	AppointmentVO appointment, appointmentP;
	/**
	 * Scratch single-entry maps, one created per table column while options are parsed.
	 */
	HashMap<String, String> vaccine, action;
	AlertDialog browserDialog;
	/**
	 * AppointmentsWS and the cancel tasks replace this list wholesale. A MultiAdapter keeps the
	 * list object it was built with, so a later reassignment changes nothing on screen until a new
	 * adapter is set.
	 */
	ArrayList<AppointmentVO> appointmentsList = new ArrayList<AppointmentVO>();
	/**
	 * One single-entry map per column of the vaccine options table. The key is the label shown in
	 * the row, and the value is the page URL opened on tap.
	 */
	ArrayList<HashMap<String, String>> covidList = new ArrayList<HashMap<String, String>>();
	/**
	 * AppointmentsActionsWS fills this list and onPrepareOptionsMenu consumes and empties it, so
	 * when it is empty the menu shows only a disabled placeholder line.
	 */
	ArrayList<HashMap<String, String>> actionsList = new ArrayList<HashMap<String, String>>();
	/**
	 * Holds the actions behind the menu currently shown. onOptionsItemSelected indexes it by item
	 * order minus one, and it stays null until the menu has been prepared once.
	 */
	ArrayList<HashMap<String, String>> tempactionsList;
	/**
	 * Set in onItemClick: menuMessage is the menu header, appointmentTime is the date text plus a
	 * space plus the time text, and appointmentId is sent by the options, cancel and slip
	 * requests.
	 */
	String menuMessage, appointmentTime, appointmentType, appointmentId;
	/**
	 * Holds the value of the chosen Send or Cancel action. GetResponse appends its argument to it
	 * to form the request URL.
	 */
	String AppUrl, patientmrn;
	EditText cancelText;
	String localLang, sessionKeyshared;
	AlertDialog alertDialog, cancelDialog;
	SharedPreferences shared;
	View view;
	/**
	 * One progress dialog shared by every AppointmentsWS run. The other tasks each create their
	 * own.
	 */
	ProgressDialog Dialog;

	private static final String ARG_SECTION_NUMBER = "section_number";
	public ListView listMultiAppointments;
	TextView mobiletxt, escortNameTxt, ssnTxt, appointments;

	/**
	 * Puts the section number in the arguments bundle, which the framework keeps when it recreates
	 * the fragment.
	 */
	public static Appointments newInstance(int sectionNumber) {
		Appointments fragment = new Appointments();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Both adapters are rebuilt after each successful load, and the click handlers read rows
	 * through them, so a tap can only reach a row once the matching adapter is set.
	 */
	public MultiAdapter multiAdapter;
	public VaccineAdapter vaccineAdapter;

	/**
	 * Pulling down reloads both lists. Only AppointmentsWS.onPostExecute turns the refresh spinner
	 * off.
	 */
	SwipeRefreshLayout swipeLayout;

	/**
	 * Fragments must have a public no-argument constructor so the framework can recreate them;
	 * newInstance is the way to pass arguments.
	 */
	public Appointments() {
	}



	@Override
	//UI 初始化
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_appointments, container, false);
		// Declared now: the menu rebuild this causes must not land between an action fetch and the menu opening.
		setHasOptionsMenu(true);

		// These fields are read once here, but each task reads the preferences again when it runs,
		// so a changed session key takes effect on the next request.
		shared = new SecurePreferences(getContext(), "", "login");
		sessionKeyshared = shared.getString("sessionKey", "NO");
		localLang = shared.getString("localLang", "en");
		patientmrn = shared.getString("mrn", "NO");
		dialogHandler = new DialogHandler();
		// Created before any AppointmentsWS can start, because that task's onPreExecute shows this
		// dialog.
		Dialog = new ProgressDialog(getActivity());
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

		// A refresh starts both loads with no connectivity check and no 30-second timer.
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new AppointmentsWS().execute();
				new GetCovidVaccineOptionsWS().execute();
			}
		});

		listMultiAppointments = (ListView) view.findViewById(R.id.listdUpcomingAppointments);
		listCovid = (ListView) view.findViewById(R.id.listCovid);

		// Only when a network entry exists: record the tab visit, start the appointment load, and
		// arm a timeout for that load. Otherwise an alert is shown and no appointment request is
		// made.
		if (isNetworkConnected()) {
			try {
				new LogTabEntry().execute(shared.getString("sessionKey", "NO"), "Appointments");
				final AppointmentsWS appointmentsWS = new AppointmentsWS();
				appointmentsWS.execute();
				// After 30 seconds a load still in RUNNING state is cancelled with interruption,
				// and its onCancelled reports it as a failure. Example: a server that never
				// answers produces the error alert at 30 s and closes the progress dialog.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (appointmentsWS.getStatus() == AsyncTask.Status.RUNNING)
							appointmentsWS.cancel(true);
					}
				}, 30 * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			showAlert(getResources().getString(R.string.error_nework));

		// The vaccine options load whatever the connectivity result was; offline, the failure ends
		// in that task's own alert.
		new GetCovidVaccineOptionsWS().execute();

		listCovid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Each map has a single entry, so values().toString() gives "[url]" and stripping
				// the brackets leaves the URL. Example: {"Book": "a/b"} gives "[a/b]" and then
				// "a/b". Any bracket characters inside the URL are removed too.
				HashMap<String, String> map = vaccineAdapter.getItem(position);
				Intent intent = new Intent(getActivity(), feedback.class);
				intent.putExtra("pageURL", map.values().toString().replace("[", "").replace("]", ""));
				startActivity(intent);
			}
		});

		// Taps on appointment rows go to onItemClick below.
		listMultiAppointments.setOnItemClickListener(this);

		return view;
	}

	/**
	 * Stores the tapped appointment's id, date-and-time text and menu header, then starts the
	 * options fetch. That task's onPostExecute opens the options menu. A placeholder row ends the
	 * method after appointmentP is set.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d("onclick", "onclick");
		//获取选中的details
		AppointmentVO item = multiAdapter.getItem(position);
		// appointmentP is updated even for a placeholder row, before the id check below.
		appointmentP = multiAdapter.getItem(position);
		// placeholder rows carry no appointment id
		if (item.getScheduledAppointmentId() != null) {

			appointmentId = item.getScheduledAppointmentId();
			appointmentTime = item.getVisitEnglishGregorianDateTime();
			// Gives the form "date text" + " " + "time text", which makeCall parses with the
			// pattern "dd MMM yyyy HH:mm".
			appointmentTime = appointmentTime + " " + item.getVisitTime();
			appointmentType = item.getEnglishVisitType();
			if (localLang.equals("en"))
				menuMessage = item.getEnglishPlace() + "\n" + item.getVisitEnglishGregorianDateTime();
			else
				menuMessage = item.getEnglishPlace() + "\n" + item.getVisitEnglishGregorianDateTime();

			// The fields above are set on the main thread before the task starts, so its
			// background read sees this appointment's id.
			new AppointmentsActionsWS().execute();
		}
	}

	/**
	 * Shows a server result message. OK reloads both lists, so a cancellation or permit shows up
	 * without a manual refresh. Each call replaces the shared alertDialog field.
	 */
	public void showSendEmail(String message) {
		try {
			alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setMessage(message);
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new AppointmentsWS().execute();
					new GetCovidVaccineOptionsWS().execute();
					alertDialog.dismiss();
				}
			});
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a titled error dialog with a single OK button. Like showSendEmail, it replaces the
	 * alertDialog field.
	 */
	public void showAlert(String message) {
		try {
			alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setTitle(getResources().getString(R.string.error_itle));
			alertDialog.setMessage(message);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
				}
			});
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a dialog with a free-text reason field. Yes passes the typed text, which may be
	 * empty, to CancelAppointmentWS, which sends it as Reason together with appointmentId.
	 */
	public void showCancelAppointmentDialog() {
		cancelDialog = new AlertDialog.Builder(getActivity()).create();
		cancelDialog.setMessage(getResources().getString(R.string.cancellation_reason_label));
		cancelText = new EditText(getActivity());
		cancelDialog.setView(cancelText);
		cancelDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Only the text is passed. The appointment id comes from the field set by the
					// last tap.
					new CancelAppointmentWS().execute(cancelText.getText().toString());
				} catch (Exception e) {

				}

			}
		});
		cancelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.msg_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancelDialog.dismiss();
			}
		});
		cancelDialog.show();
	}

	/**
	 * Only checks that the system reports an active network entry; connected state is not
	 * examined.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null;
	}

	//从上往下扩张视图
	public static void expand(final View v) {
		// Measures the view's natural height, sets its height to 0, makes it visible, and then
		// grows the height linearly to the measured value. On the last frame it switches to
		// WRAP_CONTENT, so the view can follow later content changes.
		v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final int targetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Example: with a target of 400 px, an interpolated time of 0.25 gives 100 px, and
				// 1.0 gives WRAP_CONTENT instead of 400.
				v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				// Returning true tells the animation framework that this animation changes layout
				// bounds, not just drawing.
				return true;
			}
		};

		// The duration in milliseconds is the current laid-out height divided by 120, so 600 px
		// gives 5 ms. A view that was GONE reports 0 here, which gives a zero-length animation.
		a.setDuration(v.getHeight() / 120);

		v.startAnimation(a);
	}

	/**
	 * Shrinks the view from its last measured height to nothing, then hides it.
	 */
	public static void collapse(final View v) {
		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// The last frame sets GONE rather than height 0, so the view takes no space. Its
				// layout params keep the last shrunk height, which expand overwrites.
				if (interpolatedTime == 1)
					v.setVisibility(View.GONE);
				else {
					// Example: from 300 px at an interpolated time of 0.5, the height becomes 300
					// - 150 = 150 px.
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// One millisecond per density-independent pixel: 300 px at density 2.0 runs for 150 ms.
		a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}

	/**
	 * Reads the stream line by line and re-adds "\n" after each line. Example: "a\r\nb" becomes
	 * "a\nb\n". The stream is closed in finally. A read error is printed and the text read so far
	 * is returned.
	 */
	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing here covers both normal end of stream and a read failure.
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String json = sb.toString();
		return json;

	}

	//就是一个dialog有个URL
	public void showBrowserDialog(final String url) {
		// Asks before leaving the app. Yes hands the URL to whichever app handles ACTION_VIEW for
		// it. url is final so the listener can capture it.
		browserDialog = new AlertDialog.Builder(getActivity()).create();
		browserDialog.setMessage(getResources().getString(R.string.open_browser));
		browserDialog.setButton(getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		browserDialog.setButton2(getResources().getString(R.string.msg_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				browserDialog.dismiss();
			}
		});
		browserDialog.show();
	}

	/**
	 * Collects escort name, ID number and mobile number. The text fields are stored in members
	 * because HealthBoardEscortPermitsWS reads them when it runs.
	 */
	public void showEscortPermitDialog() {
		try {
			LayoutInflater layoutInflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View promptView = layoutInflater.inflate(R.layout.escort_permit_dialog,
					(ViewGroup) getActivity().findViewById(R.id.root));

			escortNameTxt = (EditText) promptView.findViewById(R.id.EditText_name);
			ssnTxt = (EditText) promptView.findViewById(R.id.EditText_ssn);
			mobiletxt = (EditText) promptView.findViewById(R.id.EditText_mobile);
			// This local dialog shadows the alertDialog field, so the showAlert call from Yes does
			// not replace the reference that Cancel dismisses.
			final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setView(promptView);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.msg_yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// All three fields are required. If any is empty, a required-field
							// alert is shown and no request is sent.
							if (ssnTxt.getText().toString().equals("") || mobiletxt.getText().toString().equals("") || escortNameTxt.getText().toString().equals(""))
								showAlert(getResources().getString(R.string.required_field_err));
							else
								new HealthBoardEscortPermitsWS().execute();
						}
					});
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
				}
			});
			// Not cancelable, so Back and outside taps do nothing; only the two buttons close it.
			alertDialog.setCancelable(false);
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates the static menu, but onPrepareOptionsMenu clears it before each display and adds
	 * the fetched actions instead.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.appointements, menu);
	}

	/**
	 * Maps the chosen item back to its action through the item's order and acts on the words in
	 * its label, in English or Arabic. The tests are separate ifs, so a label matching several of
	 * them runs each matching action. Example: "Cancel Vaccine Appointment" runs only the vaccine
	 * cancel, because the appointment-cancel test needs an exact English match.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Actions were added with orders 1..n, so the third action (order 3) is at index 2. The
		// disabled header has order 0 and cannot be selected.
		HashMap<String, String> map = tempactionsList.get(item.getOrder() - 1);

		// A single-key map prints as "[label]"; brackets are stripped before the substring test.
		if (map.keySet().toString().replace("[", "").replace("]", "").contains("Instruction")
				|| map.keySet().toString().replace("[", "").replace("]", "").contains("تعليمات")) {
			// Opens the instructions screen with the action's URL and the appointment id.
			Intent intent = new Intent(getActivity(), OneTextActivity.class);
			intent.putExtra("url", map.values().toString().replace("[", "").replace("]", ""));
			intent.putExtra("appointmentId", appointmentId);
			startActivity(intent);
		}
		if (map.keySet().toString().replace("[", "").replace("]", "").contains("Send")
				|| map.keySet().toString().replace("[", "").replace("]", "").contains("إرسال")) {
			// GetResponse is started with "", so the GET goes to exactly this action's value.
			AppUrl = map.values().toString().replace("[", "").replace("]", "");
			try {
				new GetResponse().execute("");
			} catch (Exception e) {
			}
		}
		// The English label must match exactly, while the Arabic one only needs to contain the
		// phrase.
		if (map.keySet().toString().replace("[", "").replace("]", "").equals("Cancel the Appointment")
				|| map.keySet().toString().replace("[", "").replace("]", "").contains("إلغاء الموعد")) {
			// Stored before the dialog opens. The cancellation itself is sent by SOAP with
			// appointmentId and the typed reason.
			AppUrl = map.values().toString().replace("[", "").replace("]", "");
			showCancelAppointmentDialog();
		}
		if (map.keySet().toString().replace("[", "").replace("]", "").contains("Vaccine")
				|| map.keySet().toString().replace("[", "").replace("]", "").contains("اللقاح")) {
			// Runs immediately with the stored appointmentId and no confirmation dialog.
			new CancelVaccineAppointmentWS().execute();
		}
		if (map.keySet().toString().replace("[", "").replace("]", "").contains("Reschedule")
				|| map.keySet().toString().replace("[", "").replace("]", "").contains("جدولة")) {
			// Passes the action URL, the current header text as the previous appointment, and the
			// id to the reschedule screen.
			Intent intent = new Intent(getActivity(), AppointmentsDetails.class);
			intent.putExtra("url", map.values().toString().replace("[", "").replace("]", ""));
			intent.putExtra("prevAppointment", menuMessage);
			intent.putExtra("appointmentId", appointmentId);
			startActivity(intent);
		}
		if (map.keySet().toString().replace("[", "").replace("]", "").contains("Slip")
				|| map.keySet().toString().replace("[", "").replace("]", "").contains("ورقة")) {
			// Requests a generated document for the appointment and then offers to open it in a
			// browser.
			new AppointmentSlipWS().execute();
		}
		if (map.keySet().toString().replace("[", "").replace("]", "").contains("Escort")
				|| map.keySet().toString().replace("[", "").replace("]", "").contains("مرافق")) {
			// The escort request itself is sent only after the dialog's fields pass validation.
			showEscortPermitDialog();
		}
		if (map.keySet().toString().replace("[", "").replace("]", "").contains("Medical")
				|| map.keySet().toString().replace("[", "").replace("]", "").contains("طبي")) {
			// The action value is parsed as a URI and handed to whichever app handles its scheme.
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(map.values().toString().replace("[", "").replace("]", ""))));
		}
		// This test has no Arabic alternative, so it matches only an English label containing
		// "Call".
		if (map.keySet().toString().replace("[", "").replace("]", "").contains("Call")) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(map.values().toString().replace("[", "").replace("]", ""))));
		}
		if (map.keySet().toString().replace("[", "").replace("]", "").contains("location")
				|| map.keySet().toString().replace("[", "").replace("]", "").contains("موقع")) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(map.values().toString().replace("[", "").replace("]", ""))));
		}

		return super.onOptionsItemSelected(item);
	}

	public void alert() {
		showValidationAlert();
	}

	/**
	 * The OK listener does nothing; the button closes the dialog by itself.
	 */
	public void showValidationAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.videoCall));
		builder.setMessage(getResources().getString(R.string.msjAppoin));
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alerter = builder.create();
		alerter.show();
	}

	public boolean makeCall() {
		Date result = new Date();
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String currentDate = df.format(result);
		// Expects appointmentTime in the form "dd MMM yyyy HH:mm". If parsing fails, d keeps the
		// current time that was set above.
		SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy HH:mm");
		Date d = new Date();
		try {
			d = f.parse(appointmentTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		SimpleDateFormat newDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

		String newdate = newDateFormat.format(d);
		String s1 = newdate.substring(0, 10);
		String s2 = currentDate.substring(0, 10);

		return true;
	}

	/**
	 * Compares only hour and minute, as minutes since midnight in the default time zone; the dates
	 * are ignored. Returns true when d falls from 10 minutes before now to 15 minutes after.
	 * Example: now 14:25 gives 865 - 10 = 855, a window of 855..880 (14:15 to 14:40); an
	 * appointment at 14:30 (870) is inside.
	 */
	public boolean compareHours(Date d, Date currentDate) {
		int hour = d.getHours() * 60 + d.getMinutes();
		int currenttime = currentDate.getHours() * 60 + currentDate.getMinutes();
		// Shifting the start back 10 minutes while the window spans 25 gives 10 minutes early to
		// 15 minutes late.
		currenttime = currenttime - 10;
		if ((currenttime <= hour) && (hour <= (currenttime + 25))) {
			return true;
		}
		return false;

	}

	/**
	 * Runs each time the menu is about to show. It rebuilds the menu from actionsList, then moves
	 * that list into tempactionsList and empties actionsList, so reopening the menu without a new
	 * fetch shows only the placeholder.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		Log.d(" option menu", "option menu clicked");
		// Removes the statically inflated items and anything left from the previous display.
		menu.clear();

		Log.d("actionsList.size()", "" + actionsList.size());
		// No fetched actions: a single disabled line with order 0, which cannot be selected.
		if (actionsList.size() == 0) {
			menu.add(Menu.NONE, Menu.NONE, 0, getResources().getString(R.string.appointment_menue)).setEnabled(false);
		} else {
			// menuMessage was set by onItemClick before the fetch that filled actionsList; the
			// header is drawn at 70% size and disabled.
			SpannableString resultText = new SpannableString(menuMessage);
			int length = resultText.length();
			RelativeSizeSpan relativeSizeSpan_small = new RelativeSizeSpan(0.7f);
			resultText.setSpan(relativeSizeSpan_small, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			menu.add(Menu.NONE, Menu.NONE, 0, resultText).setEnabled(false);
			SpannableString hardCoded = new SpannableString("Request Permit");
			ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#28A519"));
			hardCoded.setSpan(foregroundColorSpan, 0, hardCoded.length(), 0);
			HashMap<String, String> newMap = new HashMap<String, String>();
			newMap.put("Request EscortPermit", "Request Escort Permit");
			int actionPosition = 0;
			// Each action becomes one item titled by its bracket-free key, with orders 1, 2, 3…
			// matching list positions plus one.
			for (HashMap<String, String> map : actionsList) {
				actionPosition++;
				menu.add(Menu.NONE, Menu.NONE, actionPosition, map.keySet().toString().replace("[", "").replace("]", ""));
				Log.i("menu item", map.keySet().toString().replace("[", ""));

			}
		}
		// Keeps the actions that match the items just added, for onOptionsItemSelected to look up.
		tempactionsList = actionsList;
		actionsList = new ArrayList<HashMap<String, String>>();
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		Log.d("close option menu", "option menu closed");
		// Closing the menu also drops any actions fetched but not yet shown, so a later reopen
		// starts from the placeholder.
		actionsList = new ArrayList<HashMap<String, String>>();
		menu.clear();
	}


	/**
	 * Binds AppointmentVO rows to the two-line list_item_multi layout. Real rows show the
	 * physician name, then place, date and time with a next arrow; placeholder rows show their
	 * empty message.
	 */
	private class MultiAdapter extends ArrayAdapter<AppointmentVO> {

		public MultiAdapter(ArrayList<AppointmentVO> appointmentsList) {
			super(getActivity(), android.R.layout.simple_list_item_1, appointmentsList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused; a new one is inflated only when none is offered.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_multi, null); //把xml布局填充到新的视图中
			}

			try {
				String sessionKeyshared = shared.getString("sessionKey", "NO");
				String localLang = shared.getString("localLang", "en");
				//得到ArrayList中item的对象
				AppointmentVO item = getItem(position);
				TextView itemFirst = (TextView) convertView.findViewById(R.id.itemFirst);
				TextView itemSecond = (TextView) convertView.findViewById(R.id.itemSecond);
				// A non-null empty message marks the placeholder row that AppointmentsWS adds when
				// the table has no rows.
				if (item.getEmptyMsg() == null) {
					if (localLang.equals("en")) {
						itemFirst.setText(item.getEnglishPhysicianName());
						// English rows join date and time with " @"; other locales use a different
						// separator and the same fields.
						itemSecond.setText(item.getEnglishPlace() + "\n" + item.getVisitEnglishGregorianDateTime() + " @" + item.getVisitTime());

						itemSecond.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_next_item), null);
					} else {

						itemFirst.setText(item.getEnglishPhysicianName());
						itemSecond.setText(item.getEnglishPlace() + "\n" + item.getVisitEnglishGregorianDateTime() + "- الساعة -" + item.getVisitTime());

						itemSecond.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_next_item), null);
					}
				}
				//none appointment
				else {
					itemFirst.setText(item.getEmptyMsg());
					itemSecond.setText(item.getEmptyMsg());
					// The selector is made transparent for the whole list, so tapping the
					// placeholder shows no highlight.
					listMultiAppointments.setSelector(android.R.color.transparent);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return convertView;

		}

	}

	/**
	 * Shows each vaccine option's single key as its label with a next arrow, and right-aligns both
	 * lines when the locale is "ar".
	 */
	private class VaccineAdapter extends ArrayAdapter<HashMap<String, String>> {

		public VaccineAdapter(ArrayList<HashMap<String, String>> covidList) {
			super(getActivity(), android.R.layout.simple_list_item_1, covidList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_multi, null);
			}
			try {
				String sessionKeyshared = shared.getString("sessionKey", "NO");
				String localLang = shared.getString("localLang", "en");
				//得到ArrayList中item的对象
				HashMap<String, String> item = getItem(position);
				TextView itemFirst = (TextView) convertView.findViewById(R.id.itemFirst);
				TextView itemSecond = (TextView) convertView.findViewById(R.id.itemSecond);
				// The map has one key, so the bracket-free key set is that key.
				itemFirst.setText(item.keySet().toString().replace("[", "").replace("]", "").toString());

				itemFirst.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_next_item), null);

				if (localLang.equals("ar")) {
					itemFirst.setGravity(Gravity.RIGHT);
					itemSecond.setGravity(Gravity.RIGHT);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return convertView;

		}

	}

	/**
	 * Sends a GET to AppUrl plus the argument with the locale as Accept-Language. It wraps the
	 * body in a root element, parses it as XML, and returns the text before the first child
	 * element.
	 */
	private class GetResponse extends AsyncTask<String, Void, String> {

		String message, inputLine, responseMessage, Conetnt;
		/**
		 * Read on the main thread when the task object is created, not when the request runs.
		 */
		String sessionKeyshared = shared.getString("sessionKey", "NO");
		String localLang = shared.getString("localLang", "en");

		protected String doInBackground(String... params) {
			try {
				// A new client is built on each run, with https on 443 and http on 80 registered
				// for a single-connection manager.
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("https", SSLSocketFactory
						.getSocketFactory(), 443));
				schemeRegistry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				HttpParams params2 = new BasicHttpParams();
				ClientConnectionManager cm = new SingleClientConnManager(
						params2, schemeRegistry);
				HttpClient httpclient = new DefaultHttpClient(cm, params2);

				// With no argument, message keeps its previous value, which is null for a new
				// task.
				if (params.length != 0) {
					message = params[0].toString();
				}
				Log.i("message", message);
				String url = AppUrl + message;
				Log.i("url", "" + url);

				HttpUriRequest httpGet = new HttpGet(url);
				// The locale header lets the server localize the reply text.
				httpGet.setHeader(new BasicHeader("Accept-Language", localLang));
				httpGet.setHeader(new BasicHeader("Content-Type:",
						"charset=utf-8"));

				// Making HTTP request
				HttpResponse httpResponse = null;
				InputStream inputStream = null;
				httpResponse = httpclient.execute(httpGet);

				HttpEntity httpEntity = httpResponse.getEntity();

				inputStream = httpEntity.getContent();

				Conetnt = convertStreamToString(inputStream);
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < Conetnt.length(); i++) {
					int tmp = Conetnt.charAt(i);
					String binary = Integer.toHexString(0xffff & tmp);
					for (int k = 0; k < (4 - binary.length()); k++)
						sb.append("0");
					sb.append(binary.toLowerCase());
				}

				// Wrapping lets a plain-text body, or several sibling elements, parse as one
				// document. Example: "Sent" becomes "<fo>Sent</fo>", whose first child is the text
				// "Sent".
				String xml = "<fo>" + Conetnt + "</fo>"; // add a root element

				byte[] myBytes = xml.getBytes("UTF-8");
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				dbf.setIgnoringElementContentWhitespace(true);
				// Entity references stay as reference nodes instead of being replaced by their
				// text.
				dbf.setExpandEntityReferences(false);
				Document doc = dbf.newDocumentBuilder().parse(
						new ByteArrayInputStream(myBytes));

				// If the body starts with an element, the first child is that element, its node
				// value is null, and no dialog is shown.
				String jsonMessage = doc.getDocumentElement().getFirstChild()
						.getNodeValue();

				responseMessage = jsonMessage;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Stays null after any failure; the caught exception is only printed.
			return responseMessage;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Only a non-empty reply is shown, and its OK reloads both lists. The spinner is
				// turned off in every case.
				if (responseMessage != null && !responseMessage.isEmpty()) {
					showSendEmail(responseMessage);
				}
				getActivity().setProgressBarIndeterminateVisibility(
						Boolean.FALSE);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Calls GetPatientData with fixed category, subcategory and ID values and reads the result's
	 * Values/Table/Rows into AppointmentVO objects. Success sets a new adapter; a fault, network
	 * error or timeout shows an alert and keeps the old list.
	 */
	private class AppointmentsWS extends AsyncTask<String, String, String> {

		private String resp;
		String namespace = "https://ws.hospital.example/";
		String url = Conf.sehatyUrl + "lists.asmx?WSDL";
		private Exception exceptionToBeThrown;

		protected String doInBackground(String... params) {
			// AsyncTask's default onProgressUpdate does nothing, and no override exists here, so
			// this has no visible effect.
			publishProgress("Loading contents...");
			try {
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				SoapObject request = new SoapObject(namespace, "GetPatientData");
				String sessionKey = shared.getString("sessionKey", "NO");
				String local = shared.getString("localLang", "en");
				String MRN = shared.getString("mrn", "NO");
				PropertyInfo propInfo;

				propInfo = new PropertyInfo();
				propInfo.setName("SessionKey");
				propInfo.setValue(sessionKey);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("MRN");
				propInfo.setValue(MRN);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("Category");
				propInfo.setValue("APPOINNTMENTS");
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("SubCategory");
				propInfo.setValue("UPCOMING APPOINNTMENTS");
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("Fields");
				propInfo.setValue("");
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("Locale");
				propInfo.setValue(local);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("ID");
				propInfo.setValue("8");
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				envelope.bodyOut = request;
				HttpTransportSE httpTransport = new HttpTransportSE(url);
				httpTransport.debug = true;
				try {
					httpTransport.call(namespace + "GetPatientData", envelope);
					// A SOAP fault is recorded as the error, so onPostExecute shows the alert and
					// keeps the list shown.
					if (envelope.bodyIn instanceof org.ksoap2.SoapFault) {
						String str = ((org.ksoap2.SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					} else {
						SoapObject result = (SoapObject) envelope.bodyIn;
						Log.d("WS", String.valueOf(result));
						// A new list is made on each run, so results never accumulate. Network
						// failures are thrown before this line, leaving the previous list in
						// place.
						appointmentsList = new ArrayList<AppointmentVO>();

						SoapObject diffgr_response = (SoapObject) result.getProperty(0);
						// An empty SoapObject prints as "anyType{}". When the whole response is
						// empty, the list stays empty and the adapter shows no rows.
						if (!String.valueOf(diffgr_response).equals("anyType{}")) {
							Log.d("result", String.valueOf(diffgr_response));
							SoapObject diffgr_Table = (SoapObject) diffgr_response.getPropertySafely("Values");
							SoapObject Table = (SoapObject) diffgr_Table.getPropertySafely("Table");
							SoapObject columns = (SoapObject) Table.getPropertySafely("Columns");
							SoapObject rows = (SoapObject) Table.getPropertySafely("Rows");

							if (!String.valueOf(rows).equals("anyType{}"))
							{
								// Fields come from fixed column positions: 1 physician, 2 place, 4
								// date, 5 time, 6 visit type, 7 id, 13 date, 14 duration, 15 full
								// name. Reordering the server's columns would shift every field.
								for (int i = 0; i < rows.getPropertyCount(); i++) {
									SoapObject row = (SoapObject) rows.getProperty(i);

									appointment = new AppointmentVO();
									appointment.setEnglishPhysicianName(row.getProperty(1).toString().toString());
									appointment.setEnglishVisitType(row.getProperty(6).toString().toString());
									appointment.setVisitEnglishGregorianDateTime(row.getProperty(4).toString());
									appointment.setEnglishPlace(row.getProperty(2).toString());
									appointment.setVisitTime(row.getProperty(5).toString());
									appointment.setScheduledAppointmentId(row.getProperty(7).toString());
									appointment.setGregorianDate(row.getProperty(13).toString());
									appointment.setDuration(row.getProperty(14).toString());
									appointment.setFullNmae(row.getProperty(15).toString());
									appointmentsList.add(appointment);
								}
							}
							else {
								// A table with no rows yields one placeholder with an empty
								// message and no id, which onItemClick ignores and MultiAdapter
								// draws through its placeholder branch.
								appointment = new AppointmentVO();
								appointment.setEmptyMsg("");
								appointmentsList.add(appointment);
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
			}

			catch (Exception e) {
				exceptionToBeThrown = e;
				e.printStackTrace();
				resp = e.getMessage();
			}
			// resp is set only for exceptions outside the call; onPostExecute decides success from
			// exceptionToBeThrown, not from this value.
			return resp;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getActivity().setProgressBarIndeterminate(Boolean.TRUE);
			// Not cancelable; it closes only through onPostExecute, which also runs from
			// onCancelled.
			Dialog.setCancelable(false);
			Dialog.setMessage("Loading..");
			Dialog.show();
		}

		/** A request cancelled by the 30-second timer ends as a failed one. */
		@Override
		protected void onCancelled(String result) {
			exceptionToBeThrown = new IOException("No reply within 30 seconds");
			onPostExecute(result);
		}

		/**
		 * Shows the alert on failure, otherwise sets a new adapter over the fresh list. In both
		 * cases it closes the progress dialog and stops the swipe spinner. An exception here still
		 * closes the dialog.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (exceptionToBeThrown != null) {
					if (getActivity().getResources() != null)
						showAlert(getActivity().getResources().getString(R.string.error_excption));
				} else {
					// The adapter captures the list object parsed by this run.
					multiAdapter = new MultiAdapter(appointmentsList);
					listMultiAppointments.setAdapter(multiAdapter);

				}
				dialogHandler.dismissDialog(Dialog);
				if (getActivity() != null)
					getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
				// Stops the spinner started by a swipe; after a load from onCreateView this has no
				// visible effect.
				swipeLayout.setRefreshing(false);
			} catch (Exception e) {
				e.printStackTrace();
				dialogHandler.dismissDialog(Dialog);

			}

		}
	}

	/**
	 * Calls GetOptions for appointmentId. Each column name of the result table becomes an action
	 * label, and the matching cell of the first row becomes its value. On success it opens the
	 * options menu so onPrepareOptionsMenu can build it.
	 */
	private class AppointmentsActionsWS extends AsyncTask<String, String, String> {

		private String resp;
		String namespace = "https://ws.hospital.example/";
		String url = Conf.sehatyUrl + "Appointment.asmx?WSDL";
		/**
		 * Created when the task object is built on the main thread, so each options fetch has its
		 * own dialog.
		 */
		private ProgressDialog Dialog = new ProgressDialog(getActivity());
		private Exception exceptionToBeThrown;
		protected String doInBackground(String... params) {
			publishProgress("Loading contents...");

			try {
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				SoapObject request = new SoapObject(namespace, "GetOptions");
				String sessionKey = shared.getString("sessionKey", "NO");
				String local = shared.getString("localLang", "en");
				String MRN = shared.getString("mrn", "NO");
				PropertyInfo propInfo;

				propInfo = new PropertyInfo();
				propInfo.setName("SessionKey");
				propInfo.setValue(sessionKey);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("MRN");
				propInfo.setValue(MRN);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("Locale");
				propInfo.setValue(local);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("ID");
				propInfo.setValue(appointmentId);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				envelope.bodyOut = request;
				HttpTransportSE httpTransport = new HttpTransportSE(url);
				httpTransport.debug = true;
				try {
					httpTransport.call(namespace + "GetOptions", envelope);

					if (envelope.bodyIn instanceof org.ksoap2.SoapFault) {
						String str = ((org.ksoap2.SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					} else {
						SoapObject result = (SoapObject) envelope.bodyIn;
						Log.d("WS", String.valueOf(result));
						// Replaced only after a non-fault reply; a failed fetch leaves the
						// previous list untouched.
						actionsList = new ArrayList<HashMap<String, String>>();
						SoapObject diffgr_response = (SoapObject) result.getProperty(0);
						if (!String.valueOf(diffgr_response).equals("anyType{}")) {
							Log.d("result", String.valueOf(diffgr_response));
							SoapObject diffgr_Table = (SoapObject) diffgr_response.getPropertySafely("Values");
							SoapObject Table = (SoapObject) diffgr_Table.getPropertySafely("Table");
							SoapObject columns = (SoapObject) Table.getPropertySafely("Columns");
							SoapObject rows = (SoapObject) Table.getPropertySafely("Rows");
							if (!String.valueOf(rows).equals("anyType{}")) {
								// Example: columns ["Reschedule", "Call"] with first row ["u1",
								// "tel:x"] give actionsList [{Reschedule=u1}, {Call=tel:x}], shown
								// as items with orders 1 and 2.
								for (int j = 0; j < columns.getPropertyCount(); j++) {
									String key = columns.getPropertyAsString(j);

									SoapObject row = (SoapObject) rows.getProperty(0);
									String value = row.getPropertyAsString(j);
									action = new HashMap<String, String>();
									action.put(key, value);
									actionsList.add(action);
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
			}

			catch (Exception e) {
				exceptionToBeThrown = e;
				e.printStackTrace();
				resp = e.getMessage();
			}
			return resp;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Makes sure the fragment contributes a menu before onPostExecute opens it.
			setHasOptionsMenu(true);
			getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);

			Dialog.setMessage("Loading..");
			Dialog.show();
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (exceptionToBeThrown != null) {
					if (getActivity().getResources() != null)
						showAlert(getActivity().getResources().getString(R.string.error_excption));
				}

				else {
					// Opening the menu calls onPrepareOptionsMenu, which reads the actionsList
					// filled in the background. When the table had no rows, it shows only the
					// placeholder.
					getActivity().openOptionsMenu();
				}

				dialogHandler.dismissDialog(Dialog);
				if (getActivity() != null)
					getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);

			} catch (Exception e) {
				dialogHandler.dismissDialog(Dialog);
				e.printStackTrace();
			}

		}
	}

	/**
	 * Calls GetCovidVaccineOptions and turns the table's column names and first-row cells into
	 * single-entry maps for VaccineAdapter. Success replaces the vaccine list's adapter; failure
	 * shows the error alert.
	 */
	private class GetCovidVaccineOptionsWS extends AsyncTask<String, String, String> {

		private String resp;
		String namespace = "https://ws.hospital.example/";
		String url = Conf.sehatyUrl + "Appointment.asmx?WSDL";
		private ProgressDialog Dialog = new ProgressDialog(getActivity());
		private Exception exceptionToBeThrown;

		protected String doInBackground(String... params) {
			publishProgress("Loading contents...");
			try {
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				SoapObject request = new SoapObject(namespace, "GetCovidVaccineOptions");
				PropertyInfo propInfo;
				String sessionKey = shared.getString("sessionKey", "NO");
				String local = shared.getString("localLang", "en");
				String MRN = shared.getString("mrn", "NO");

				propInfo = new PropertyInfo();
				propInfo.setName("SessionKey");
				propInfo.setValue(sessionKey);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("MRN");
				propInfo.setValue(MRN);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("Locale");
				propInfo.setValue(local);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				envelope.bodyOut = request;
				HttpTransportSE httpTransport = new HttpTransportSE(url);
				httpTransport.debug = true;
				try {
					httpTransport.call(namespace + "GetCovidVaccineOptions", envelope);
					if (envelope.bodyIn instanceof org.ksoap2.SoapFault) {
						String str = ((org.ksoap2.SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					} else {
						SoapObject result = (SoapObject) envelope.bodyIn;
						Log.d("WS", String.valueOf(result));
						// A new list is made per run; on a fault or network error the shown
						// adapter keeps its old list.
						covidList = new ArrayList<HashMap<String, String>>();
						SoapObject diffgr_response = (SoapObject) result.getProperty(0);
						if (!String.valueOf(diffgr_response).equals("anyType{}")) {
							Log.d("result", String.valueOf(diffgr_response));
							SoapObject diffgr_Table = (SoapObject) diffgr_response.getPropertySafely("Values");
							SoapObject Table = (SoapObject) diffgr_Table.getPropertySafely("Table");
							SoapObject columns = (SoapObject) Table.getPropertySafely("Columns");
							SoapObject rows = (SoapObject) Table.getPropertySafely("Rows");

							// The same column-to-map walk as the options fetch: column j's name is
							// the key and row 0's cell j is the URL.
							for (int j = 0; j < columns.getPropertyCount(); j++) {
								String key = columns.getPropertyAsString(j);
								Log.d("column", "column" + key);


								SoapObject row = (SoapObject) rows.getProperty(0);
								String value = row.getPropertyAsString(j);
								vaccine = new HashMap<String, String>();
								vaccine.put(key, value);
								covidList.add(vaccine);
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
			}

			catch (Exception e) {
				exceptionToBeThrown = e;
				e.printStackTrace();
				resp = e.getMessage();
			}

			return resp;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
			Dialog.setMessage("Loading..");
			Dialog.show();
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (exceptionToBeThrown != null) {
					if (getActivity().getResources() != null)
						showAlert(getActivity().getResources().getString(R.string.error_excption));
				} else {
					// The adapter captures the covidList created by this run.
					vaccineAdapter = new VaccineAdapter(covidList);
					listCovid.setAdapter(vaccineAdapter);
				}
				dialogHandler.dismissDialog(Dialog);
				if (getActivity() != null)
					getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
			} catch (Exception e) {
				dialogHandler.dismissDialog(Dialog);
				e.printStackTrace();
			}

		}
	}

	/**
	 * Calls Cancel for appointmentId with a reason. Success requires a Message property in the
	 * reply; that message is shown in the reload dialog. A missing message counts as failure even
	 * without an exception.
	 */
	private class CancelAppointmentWS extends AsyncTask<String, String, String> {

		private String resp;
		String namespace = "https://ws.hospital.example/";
		String url = Conf.sehatyUrl + "Appointment.asmx?WSDL";
		private ProgressDialog Dialog = new ProgressDialog(getActivity());
		private Exception exceptionToBeThrown;
		String message;

		protected String doInBackground(String... params) {
			publishProgress("Loading contents...");
			try {
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				SoapObject request = new SoapObject(namespace, "Cancel");
				PropertyInfo propInfo;
				String sessionKey = shared.getString("sessionKey", "NO");
				String local = shared.getString("localLang", "en");
				String MRN = shared.getString("mrn", "NO");

				propInfo = new PropertyInfo();
				propInfo.setName("SessionKey");
				propInfo.setValue(sessionKey);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("MRN");
				propInfo.setValue(MRN);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("Reason");
				// The reason is the first argument. A run without arguments sends the appointment
				// id instead; the cancel dialog always passes its text.
				propInfo.setValue(params.length != 0 ? params[0] : appointmentId);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("Locale");
				propInfo.setValue(local);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("ID");
				propInfo.setValue(appointmentId);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				envelope.bodyOut = request;
				HttpTransportSE httpTransport = new HttpTransportSE(url);
				httpTransport.debug = true;
				try {
					httpTransport.call(namespace + "Cancel", envelope);
					if (envelope.bodyIn instanceof org.ksoap2.SoapFault) {
						String str = ((org.ksoap2.SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					} else {
						SoapObject result = (SoapObject) envelope.bodyIn;
						Log.d("WS", String.valueOf(result));
						// The shown adapter still holds the old list, so the screen changes only
						// when OK in the result dialog reloads.
						appointmentsList = new ArrayList<AppointmentVO>();
						SoapObject diffgr_response = (SoapObject) result.getProperty(0);
						if (!String.valueOf(diffgr_response).equals("anyType{}")) {

							Log.d("result", String.valueOf(diffgr_response));
							// Read only when the response is not empty; otherwise message stays
							// null and the generic error is shown.
							message = diffgr_response.getPropertyAsString("Message");
						}
					}
				} catch (IOException e) {
					exceptionToBeThrown = e;
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					exceptionToBeThrown = e;
					e.printStackTrace();
				}
			}

			catch (Exception e) {
				exceptionToBeThrown = e;
				e.printStackTrace();
				resp = e.getMessage();
			}

			return resp;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
			Dialog.setMessage(getResources().getString(R.string.waiting_message));
			Dialog.show();
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// A null message is treated like an exception and gets the generic error alert.
				if (exceptionToBeThrown != null || message == null) {
					if (getResources() != null)
						showAlert(getResources().getString(R.string.error_excption));
					dialogHandler.dismissDialog(Dialog);
					getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
				} else {
					dialogHandler.dismissDialog(Dialog);
					getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
					// Success shows the server's message, and its OK reloads both lists.
					showSendEmail(message.toString());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Same flow as CancelAppointmentWS, but calls CancelVaccineAppointment with only the stored
	 * appointment id and no reason.
	 */
	private class CancelVaccineAppointmentWS extends AsyncTask<String, String, String> {

		private String resp;
		String namespace = "https://ws.hospital.example/";
		String url = Conf.sehatyUrl + "Appointment.asmx?WSDL";
		private ProgressDialog Dialog = new ProgressDialog(getActivity());
		private Exception exceptionToBeThrown;
		String message;

		protected String doInBackground(String... params) {
			publishProgress("Loading contents...");
			try {
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				SoapObject request = new SoapObject(namespace, "CancelVaccineAppointment");
				PropertyInfo propInfo;
				String sessionKey = shared.getString("sessionKey", "NO");
				String local = shared.getString("localLang", "en");
				String MRN = shared.getString("mrn", "NO");

				propInfo = new PropertyInfo();
				propInfo.setName("SessionKey");
				propInfo.setValue(sessionKey);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("MRN");
				propInfo.setValue(MRN);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("Locale");
				propInfo.setValue(local);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("ID");
				propInfo.setValue(appointmentId);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				envelope.bodyOut = request;
				HttpTransportSE httpTransport = new HttpTransportSE(url);
				httpTransport.debug = true;
				try {
					httpTransport.call(namespace + "CancelVaccineAppointment", envelope);
					if (envelope.bodyIn instanceof org.ksoap2.SoapFault) {
						String str = ((org.ksoap2.SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					} else {
						SoapObject result = (SoapObject) envelope.bodyIn;
						Log.d("WS", String.valueOf(result));
						// Replaced with an empty list that no adapter shows; the displayed rows
						// change only on reload.
						appointmentsList = new ArrayList<AppointmentVO>();
						SoapObject diffgr_response = (SoapObject) result.getProperty(0);
						if (!String.valueOf(diffgr_response).equals("anyType{}")) {

							Log.d("result", String.valueOf(diffgr_response));
							message = diffgr_response.getPropertyAsString("Message");

						}
					}
				} catch (IOException e) {
					exceptionToBeThrown = e;
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					exceptionToBeThrown = e;
					e.printStackTrace();
				}
			}

			catch (Exception e) {
				exceptionToBeThrown = e;
				e.printStackTrace();
				resp = e.getMessage();
			}

			return resp;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
			Dialog.setMessage(getResources().getString(R.string.waiting_message));
			Dialog.show();
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (exceptionToBeThrown != null || message == null) {
					if (getResources() != null)
						showAlert(getResources().getString(R.string.error_excption));
					dialogHandler.dismissDialog(Dialog);
					getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
				} else {
					dialogHandler.dismissDialog(Dialog);
					getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
					showSendEmail(message.toString());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Calls GenerateDG with the appointment id as Param1 and a fixed document type. The returned
	 * path is appended to a fixed host to form a URL, which is offered in the browser dialog.
	 */
	private class AppointmentSlipWS extends AsyncTask<String, String, String> {

		private String resp;
		String namespace = "https://ws.hospital.example/";
		String url = Conf.sehatyUrl + "Document.asmx?WSDL";
		private ProgressDialog Dialog = new ProgressDialog(getActivity());
		private Exception exceptionToBeThrown;
		String pdfurl;

		protected String doInBackground(String... params) {
			publishProgress("Loading contents...");
			try {
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				SoapObject request = new SoapObject(namespace, "GenerateDG");
				String sessionKey = shared.getString("sessionKey", "NO");
				String local = shared.getString("localLang", "en");
				String MRN = shared.getString("mrn", "NO");
				PropertyInfo propInfo;

				propInfo = new PropertyInfo();
				propInfo.setName("SessionKey");
				propInfo.setValue(sessionKey);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("MRN");
				propInfo.setValue(MRN);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("Locale");
				propInfo.setValue(local);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("Param1");
				propInfo.setValue(appointmentId);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("DocumentType");
				propInfo.setValue("19");
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				envelope.bodyOut = request;
				// In ksoap2 the second argument is the transport timeout in milliseconds, so this
				// call waits far longer than the other services.
				HttpTransportSE httpTransport = new HttpTransportSE(url, 1000000000);
				httpTransport.debug = true;
				try {
					httpTransport.call(namespace + "GenerateDG", envelope);
					if (envelope.bodyIn instanceof org.ksoap2.SoapFault) {
						String str = ((org.ksoap2.SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					} else {
						SoapObject result = (SoapObject) envelope.bodyIn;
						Log.d("WS", String.valueOf(result));
						// Empties actionsList, so a menu opened without a new options fetch shows
						// only the placeholder.
						actionsList = new ArrayList<HashMap<String, String>>();
						String message = getResources().getString(R.string.latest_lab_results);
						// The result is treated as a path and appended directly to the host.
						// Example: "/d/x.pdf" gives the host followed by "/d/x.pdf".
						String pdf = result.getPropertyAsString("GenerateDGResult");
						pdfurl = "https://portal.hospital.example" + pdf;

					}
				} catch (IOException e) {
					exceptionToBeThrown = e;
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					exceptionToBeThrown = e;
					e.printStackTrace();
				}
			}

			catch (Exception e) {
				exceptionToBeThrown = e;
				e.printStackTrace();
				resp = e.getMessage();
			}

			return resp;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
			Dialog.setMessage("Loading..");
			Dialog.show();
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// On success the dialog asks before opening pdfurl; the progress dialog closes
				// either way.
				if (exceptionToBeThrown != null) {
					if (getResources() != null)
						showAlert(getResources().getString(R.string.error_excption));
				} else
					showBrowserDialog(pdfurl);
				dialogHandler.dismissDialog(Dialog);
				getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
			} catch (Exception e) {
				e.printStackTrace();
				dialogHandler.dismissDialog(Dialog);
			}

		}
	}

	/**
	 * Calls CreatePermit with the tapped appointment's id, date, time, full name and duration from
	 * appointmentP. Success needs a userMessage property in the reply.
	 */
	private class HealthBoardPermitsWS extends AsyncTask<String, String, String> {

		private String resp;
		String namespace = "https://ws.hospital.example/";
		String url = Conf.AdUrl + "HealthBoardPermits.asmx?WSDL";
		private ProgressDialog Dialog = new ProgressDialog(getActivity());
		private Exception exceptionToBeThrown;
		String message;

		protected String doInBackground(String... params) {
			publishProgress("Loading contents...");
			try {
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				SoapObject request = new SoapObject(namespace, "CreatePermit");

				String sessionKey = shared.getString("sessionKey", "NO");
				String local = shared.getString("localLang", "en");
				String MRN = shared.getString("mrn", "NO");
				String fName = shared.getString("Name", "NO");
				PropertyInfo propInfo;

				propInfo = new PropertyInfo();
				propInfo.setName("SessionKey");
				propInfo.setValue(sessionKey);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("mrn");
				propInfo.setValue(MRN);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				// appointmentP must have been set by a tap before this runs; its values come from
				// the row parsed by AppointmentsWS.
				propInfo = new PropertyInfo();
				propInfo.setName("appointmentId");
				propInfo.setValue(appointmentP.getScheduledAppointmentId());
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("visitDate");
				propInfo.setValue(appointmentP.getGregorianDate());
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("visitTime");
				propInfo.setValue(appointmentP.getVisitTime());
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("fullName");
				propInfo.setValue(appointmentP.getFullNmae());
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("visitDuration");
				propInfo.setValue(appointmentP.getDuration());
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("locale");
				propInfo.setValue(local);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				envelope.bodyOut = request;
				HttpTransportSE httpTransport = new HttpTransportSE(url);
				httpTransport.debug = true;
				try {
					httpTransport.call(namespace + "CreatePermit", envelope);
					if (envelope.bodyIn instanceof org.ksoap2.SoapFault) {
						String str = ((org.ksoap2.SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					} else {
						SoapObject result = (SoapObject) envelope.bodyIn;
						Log.d("WS", String.valueOf(result));
						SoapObject diffgr_response = (SoapObject) result.getProperty(0);
						if (!String.valueOf(diffgr_response).equals("anyType{}")) {

							Log.d("result", String.valueOf(diffgr_response));
							// A missing userMessage leaves message null, which onPostExecute
							// reports as a failure.
							message = diffgr_response.getPropertyAsString("userMessage");
						}
					}
				} catch (IOException e) {
					exceptionToBeThrown = e;
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					exceptionToBeThrown = e;
					e.printStackTrace();
				}
			}

			catch (Exception e) {
				exceptionToBeThrown = e;
				e.printStackTrace();
				resp = e.getMessage();
			}

			return resp;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
			Dialog.setMessage(getResources().getString(R.string.waiting_message));
			Dialog.show();
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (exceptionToBeThrown != null || message == null) {
					if (getResources() != null)
						showAlert(getResources().getString(R.string.error_excption));
					dialogHandler.dismissDialog(Dialog);
					getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
				} else {
					dialogHandler.dismissDialog(Dialog);
					getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
					showSendEmail(message.toString());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Calls AddEscort for the tapped appointment with the escort's ID number, mobile number and
	 * name taken from the permit dialog. Success shows the server's userMessage with the reload
	 * dialog.
	 */
	private class HealthBoardEscortPermitsWS extends AsyncTask<String, String, String> {

		private String resp;
		String namespace = "https://ws.hospital.example/";
		String url = Conf.AdUrl + "HealthBoardPermits.asmx?WSDL";
		private ProgressDialog Dialog = new ProgressDialog(getActivity());
		private Exception exceptionToBeThrown;
		String message;

		protected String doInBackground(String... params) {
			publishProgress("Loading contents...");
			try {
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				SoapObject request = new SoapObject(namespace, "AddEscort");

				String sessionKey = shared.getString("sessionKey", "NO");
				String local = shared.getString("localLang", "en");
				String MRN = shared.getString("mrn", "NO");
				String fName = shared.getString("Name", "NO");
				PropertyInfo propInfo;

				propInfo = new PropertyInfo();
				propInfo.setName("SessionKey");
				propInfo.setValue(sessionKey);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("MRN");
				propInfo.setValue(MRN);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("appointmentId");
				propInfo.setValue(appointmentP.getScheduledAppointmentId());
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("escortId");
				// The text is read on the background thread from the dialog fields, which were
				// checked as non-empty before the task started.
				propInfo.setValue(ssnTxt.getText().toString());
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("mobileNo");
				propInfo.setValue(mobiletxt.getText().toString());
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("escortName");
				propInfo.setValue(escortNameTxt.getText().toString());
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				propInfo = new PropertyInfo();
				propInfo.setName("locale");
				propInfo.setValue(local);
				propInfo.setNamespace(namespace);
				request.addProperty(propInfo);

				envelope.bodyOut = request;
				HttpTransportSE httpTransport = new HttpTransportSE(url);
				httpTransport.debug = true;
				try {
					httpTransport.call(namespace + "AddEscort", envelope);
					if (envelope.bodyIn instanceof org.ksoap2.SoapFault) {
						String str = ((org.ksoap2.SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					} else {
						SoapObject result = (SoapObject) envelope.bodyIn;
						Log.d("WS", String.valueOf(result));
						SoapObject diffgr_response = (SoapObject) result.getProperty(0);
						if (!String.valueOf(diffgr_response).equals("anyType{}")) {

							Log.d("result", String.valueOf(diffgr_response));
							message = diffgr_response.getPropertyAsString("userMessage");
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
			getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
			Dialog.setMessage(getResources().getString(R.string.waiting_message));
			Dialog.show();
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// As in the other request tasks, a reply without a message is shown as the generic
				// error.
				if (exceptionToBeThrown != null || message == null) {
					if (getResources() != null)
						showAlert(getResources().getString(R.string.error_excption));
					dialogHandler.dismissDialog(Dialog);
					getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
				} else {
					dialogHandler.dismissDialog(Dialog);
					getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
					showSendEmail(message.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Main screen shown after login. onCreate applies the saved language, puts a start fragment into
 * the shared container and sets up the drawer and an expanding floating action button. It also
 * starts two SOAP background tasks. One asks whether the patient may book appointments and hides
 * the booking shortcut when not. The other fetches the accounts linked to the session, saves them
 * as JSON under "patientList" and chooses the displayed user name. Both tasks and every handler
 * read the encrypted preferences in "shared", so onCreate must create them first; canBook is
 * written by a worker thread and read by the button code.
 */
package elnovex.edu.sa.sehaty;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import elnovex.edu.sa.sehaty.conf.Conf;
import elnovex.edu.sa.sehaty.objects.AppointmentVO;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends AppCompatActivity {

	TextView logedinuser;
	TextView notificationNumber;

	/**
	 * Encrypted preference file "login", created at the top of onCreate. It holds sessionKey, mrn,
	 * Name, localLang, deviceId, patientList and Logedinuser. Logout clears all of them together.
	 */
	SharedPreferences shared;
	HashMap<String, String> patient;
	/**
	 * One single-entry map per linked account. The key is the account's second SOAP property and
	 * the value is its first. The list is rebuilt from scratch on each lookup reply.
	 */
	ArrayList<HashMap<String, String>> patientList = new ArrayList<HashMap<String, String>>();
	ArrayList<AppointmentVO> appointmentsList = new ArrayList<AppointmentVO>();
	AlertDialog logoutDialog , alertDialog;
	Context context;
	AppointmentVO appointment ;
	ViewPager mViewPager;
	String messageAr;
	String messageEn;
	String showMessage;
	String urlLink;
	boolean navigationselected;
	AsyncTask<Void, Void, String> shareRegidTask;




//Notification beginning
	public static final String REG_ID = "regId";
	private static final String APP_VERSION = "appVersion";
	String lockApp;
	String regId;
	String registeredDeviceId;
	ShareExternalServer appUtil;

	private AlarmManager manager;
	private PendingIntent pendingIntent;
	static final String TAG = "Register Activity";
	String localLang ;
	String sharedpatientName ;
	String patientmrn ;
	boolean firstnavigationselected;
	Boolean created = false;
	int selectedTab;
	int selecteditem;
	Button saythankbtn , complaintbtn , suggestionbtn ,authorizebtn , requestbtn  , bookAppointemnt ;
	private FloatingActionButton  fab_main,fab1_suggistion,fab2_saythank,fab3_complaint,fab4_auth,fab5_req,fab6_appt;
	private Animation fab_open,fab_close,fab_clock,fab_anticlock;
	/**
	 * canBook stays null until the booking check parses a reply. The button code tests it with
	 * Boolean.TRUE.equals, so null acts like false there. isOpen tracks whether the shortcut
	 * buttons are expanded.
	 */
	Boolean canBook , isOpen = false;
	String fragmentType ="";
	View shadowView;
//End
	private CharSequence mTitle;/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;
	private DrawerLayout mDrawerLayout;
	ActionBarDrawerToggle toggle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

			try{
				Log.i("navigate","navigate");
				// This must run before anything else in onCreate, because the language read below
				// and both background tasks depend on it.
				shared = new SecurePreferences(getApplicationContext(), "", "login");
				fragmentType = getIntent().getStringExtra("fragmentType");
				localLang = shared.getString("localLang","en");
				sharedpatientName = shared.getString("Name", "");
				// "NO" marks a missing MRN. The account lookup later compares account keys against
				// this value.
				patientmrn = shared.getString("mrn", "NO");
				registeredDeviceId = shared.getString("deviceId","");
				String fragment = "HealthProfile";

				//set locale.
				final Locale locale = new Locale(localLang);
				// The locale is applied before super.onCreate and setContentView so the layout
				// inflates with the chosen language's resources.
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				getBaseContext().getResources().updateConfiguration(config,
						getBaseContext().getResources().getDisplayMetrics());


				super.onCreate(savedInstanceState);
				// requestWindowFeature has to come before setContentView; Android rejects window
				// features requested after content is set.
				requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
				setContentView(R.layout.activity_main);

				// onPostExecute runs on the main thread, so it cannot run before this onCreate
				// finishes assigning fab6_appt and bookAppointemnt below.
				new CanBookAppointmentWS().execute();

				logedinuser = (TextView) findViewById(R.id.logedin);

				NavigationDrawerFragment.fragmentManager.getBackStackEntryCount();
				// With no extra, HealthProfile is built by reflection. executePendingTransactions
				// commits the replacement at once rather than on a later main-thread pass.
				if (fragmentType == null){
					NavigationDrawerFragment.fragmentManager.beginTransaction()
							.replace(R.id.container, (Fragment) Class.forName("elnovex.edu.sa.sehaty." + "HealthProfile".replace(" ", "").replace("&", "")).newInstance())
							.addToBackStack(null)
							.commit();
					NavigationDrawerFragment.fragmentManager.executePendingTransactions();
				}else {
					// This title is replaced by setTitle(fragment) below, which shows the extra's
					// raw text, spaces included.
					setTitle("HealthProfile");
					// The extra is turned into a class name by removing spaces and "&". For
					// example, "Health Profile" becomes elnovex.edu.sa.sehaty.HealthProfile.
					NavigationDrawerFragment.fragmentManager.beginTransaction()
							.replace(R.id.container, (Fragment) Class.forName("elnovex.edu.sa.sehaty." + fragmentType.replace(" ", "").replace("&", "")).newInstance())
							.addToBackStack(null)
							.commit();
					NavigationDrawerFragment.fragmentManager.executePendingTransactions();
					fragment = fragmentType;
				}

				// set title for main page
				setTitle(fragment);
				// Asks for all five permissions at once, with request code 1, only if at least one
				// is not yet granted.
				requestPermission();
				mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
				final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
				setSupportActionBar(toolbar);
				final ActionBar actionBar = getSupportActionBar();


				// The home icon becomes the drawer icon. Tapping it reaches onOptionsItemSelected
				// as android.R.id.home.
				actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
				actionBar.setDisplayHomeAsUpEnabled(true);

				firstnavigationselected = true;

				try{
					// With no active network the lookup and its timer are skipped, and the name
					// shown stays whatever is stored.
					if(isNetworkConnected()){
						Log.i("LogedinUserWS","LogedinUserWS");
						final LogedinUserWS logedinUserWS = new LogedinUserWS();
						logedinUserWS.execute();
						// 30000 ms. If the account lookup is still running then, it is cancelled,
						// and its onCancelled ends it as a failed lookup.
						int LOOKUP_TIMEOUT = 30000;
						// cancel the user lookup if it is still running after the timeout
						new Handler().postDelayed(new Runnable(){
							@Override
							public void run() {
								if(logedinUserWS.getStatus() == AsyncTask.Status.RUNNING){
									logedinUserWS.cancel(true);
								}
							}
						}, LOOKUP_TIMEOUT);
					}
				}
				catch(Exception ex){
					// ignored
				}

				// The drawer fragment is found in the inflated layout, so this lookup and setUp
				// must follow setContentView.
				mNavigationDrawerFragment = (NavigationDrawerFragment)
						getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

				mTitle = getTitle();

				Log.i("oncreatemain", "oncreatemain");

				// Set up the drawer.
				mNavigationDrawerFragment.setUp(
						R.id.navigation_drawer,
						(DrawerLayout) findViewById(R.id.drawer_layout));

				selectedTab = 0;
				// Field names and view ids differ in number: fab1_suggistion is R.id.fab2 and
				// fab3_complaint is R.id.fab1.
				fab_main = (FloatingActionButton)findViewById(R.id.fab);
				fab1_suggistion = (FloatingActionButton)findViewById(R.id.fab2);
				fab2_saythank = (FloatingActionButton)findViewById(R.id.fab3);
				fab3_complaint = (FloatingActionButton)findViewById(R.id.fab1);
				fab4_auth = (FloatingActionButton)findViewById(R.id.fab4);
				fab5_req = (FloatingActionButton)findViewById(R.id.fab5);
				fab6_appt = (FloatingActionButton)findViewById(R.id.fab6);
				fab_close = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
				fab_open=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fab_open);
				fab_clock=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fab_rotate_clock);
				fab_anticlock=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fab_rotate_anticlock);

				saythankbtn = (Button) findViewById(R.id.saythankbtn);
				bookAppointemnt = (Button) findViewById(R.id.bookAppointemnt);
				complaintbtn = (Button) findViewById(R.id.complaintbtn);
				suggestionbtn = (Button) findViewById(R.id.suggitionbtn);
				authorizebtn = (Button) findViewById(R.id.authorizedBtn);
				requestbtn = (Button) findViewById(R.id.request);

				fab_main.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// openFab always makes bookAppointemnt visible. The check after the toggle
						// hides the booking shortcut again unless canBook is TRUE.
						if (isOpen){
							closeFab();
						} else {
							openFab();
						}
						if(!Boolean.TRUE.equals(canBook)){
							bookAppointemnt.setVisibility(View.INVISIBLE);
							fab6_appt.hide();
						}
					}
				});

		}catch (Exception ex){
		    ex.printStackTrace();
		}
		}

	/**
	 * Shows all six text labels, animates five shortcut buttons in and rotates the main button.
	 * fab6_appt is animated in only when canBook is TRUE.
	 */
	private void openFab(){
		saythankbtn.setVisibility(View.VISIBLE);
		bookAppointemnt.setVisibility(View.VISIBLE);
		suggestionbtn.setVisibility(View.VISIBLE);
		complaintbtn.setVisibility(View.VISIBLE);
		authorizebtn.setVisibility(View.VISIBLE);
		requestbtn.setVisibility(View.VISIBLE);

		fab3_complaint.startAnimation(fab_open);
		fab2_saythank.startAnimation(fab_open);
		fab1_suggistion.startAnimation(fab_open);
		fab4_auth.startAnimation(fab_open);
		fab5_req.startAnimation(fab_open);
		fab_main.startAnimation(fab_clock);
		fab6_appt.setClickable(true);
		fab3_complaint.setClickable(true);
		fab2_saythank.setClickable(true);
		fab1_suggistion.setClickable(true);
		fab4_auth.setClickable(true);
		fab5_req.setClickable(true);
		isOpen = true;
		if(Boolean.TRUE.equals(canBook)){
			fab6_appt.startAnimation(fab_open);
		}
	}

	/**
	 * Reverses openFab: labels become invisible, all six shortcut buttons animate out and stop
	 * taking clicks, and the main button rotates back.
	 */
	private void closeFab(){
		saythankbtn.setVisibility(View.INVISIBLE);
		bookAppointemnt.setVisibility(View.INVISIBLE);
		complaintbtn.setVisibility(View.INVISIBLE);
		suggestionbtn.setVisibility(View.INVISIBLE);
		authorizebtn.setVisibility(View.INVISIBLE);
		requestbtn.setVisibility(View.INVISIBLE);

		fab6_appt.startAnimation(fab_close);
		fab4_auth.startAnimation(fab_close);
		fab3_complaint.startAnimation(fab_close);
		fab2_saythank.startAnimation(fab_close);
		fab1_suggistion.startAnimation(fab_close);
		fab5_req.startAnimation(fab_close);
		fab_main.startAnimation(fab_anticlock);
		fab6_appt.setClickable(false);
		fab5_req.setClickable(false);
		fab4_auth.setClickable(false);
		fab3_complaint.setClickable(false);
		fab2_saythank.setClickable(false);
		fab1_suggistion.setClickable(false);
		isOpen = false;
	}
	/**
	 * Stops at the first permission not granted and returns false. It returns true when all are
	 * granted, and also when context or permissions is null, since then nothing is checked.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		if (context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	public void requestPermission(){
		String [] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

		if(!hasPermissions(this, PERMISSIONS))
			ActivityCompat.requestPermissions(this, PERMISSIONS, 1 );
	}


    /**
     * Calls CanBookAppointment at Conf.sehatyUrl using SOAP 1.1, sending SessionKey, MRN and
     * Locale. It sets canBook from the first property of the reply. A fault or an I/O or parse
     * error leaves canBook unchanged. resp is set only by the outer catch, and onPostExecute
     * ignores it.
     */
    private class CanBookAppointmentWS extends AsyncTask<String, String, String> {
        private Exception exceptionToBeThrown;
        private String resp;
        String namespace = "https://services.hospital.example/";
        String url = Conf.sehatyUrl + "Appointment.asmx?WSDL";
        String message;

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Loading contents...");
            try {
                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace,
                        "CanBookAppointment");

                // Missing keys are sent with their defaults: "NO" for session key and MRN, "en"
                // for locale.
                String sessionKey = shared.getString("sessionKey", "NO");
		        String locale = shared.getString("localLang","en");
				String mrn = shared.getString("mrn","NO");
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
				pi.setValue(locale);
				pi.setNamespace(namespace);
				request.addProperty(pi);

                soapEnvelope.bodyOut = request;

                HttpTransportSE httpTransport = new HttpTransportSE(url);
                // debug keeps the raw request and response text on the transport object.
                httpTransport.debug = true;

                try {

                    // The SOAPAction header is the namespace followed by the method name.
                    httpTransport.call(namespace + "CanBookAppointment",
								soapEnvelope);

					// On a fault only the fault text is logged; exceptionToBeThrown is not set, so
					// a fault here is silent.
					if (soapEnvelope.bodyIn instanceof SoapFault) {
						String str = ((SoapFault) soapEnvelope.bodyIn).faultstring;
						Log.i("5-------------", soapEnvelope.bodyIn.toString());
					} else {

							SoapObject resultsRequestSOAP = (SoapObject) soapEnvelope.bodyIn;

								Log.d("WS", String.valueOf(resultsRequestSOAP));

								SoapPrimitive result = (SoapPrimitive) resultsRequestSOAP.getProperty(0);

								Log.d("result", String.valueOf(result));

								// Boolean.parseBoolean is true only for the text "true" in any
								// letter case; "True" gives true, and "1" or "yes" give false.
								canBook = Boolean.parseBoolean(result.toString());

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

        /**
         * When booking is not allowed, the booking button is hidden and its label is set to GONE.
         * Any exception here is printed and otherwise ignored.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                if (!canBook) {
                    fab6_appt.hide();
                    bookAppointemnt.setVisibility(View.GONE);
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

	/**
	 * Calls GetPatientAccessAccounts at Conf.AdUrl, sending SessionKey and Locale. The reply is
	 * parsed in a Runnable posted to the main thread before doInBackground returns, so it is
	 * queued ahead of onPostExecute and can touch views and set exceptionToBeThrown first.
	 */
	private class LogedinUserWS extends AsyncTask<String, String, String> {
		private Exception exceptionToBeThrown;
		private String resp;
		List headerList = null;
		String namespace = "https://services.hospital.example/";
		String url = Conf.AdUrl + "identity.asmx?WSDL";

		@Override
		protected String doInBackground(String... params) {
			publishProgress("Loading contents...");
			try {
				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				SoapObject request = new SoapObject(namespace,
						"GetPatientAccessAccounts");

				String sessionKey = shared.getString("sessionKey", "NO");
				String locale = shared.getString("localLang","en");

				PropertyInfo pi = new PropertyInfo();
				pi.setName("SessionKey");
				pi.setValue(sessionKey);
				pi.setNamespace(namespace);
				request.addProperty(pi);

                pi = new PropertyInfo();
                pi.setName("Locale");
                pi.setValue(locale);
                pi.setNamespace(namespace);
                request.addProperty(pi);

				soapEnvelope.bodyOut = request;

				HttpTransportSE httpTransport = new HttpTransportSE(url);
				httpTransport.debug = true;

				try {

					// The three-argument call passes no extra request headers and returns the
					// response headers.
					headerList = httpTransport.call(namespace + "GetPatientAccessAccounts",
							soapEnvelope, null);

					if (soapEnvelope.bodyIn instanceof SoapFault) {
						String str = ((SoapFault) soapEnvelope.bodyIn).faultstring;
						Log.i("5-------------", soapEnvelope.bodyIn.toString());
						// A fault becomes an exception so that onPostExecute shows the error
						// alert.
						exceptionToBeThrown = new Exception(str);
					} else {

							final SoapObject resultsRequestSOAP = (SoapObject) soapEnvelope.bodyIn;

							MainActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {

									try {

										patientList = new ArrayList<HashMap<String, String>>();

										SharedPreferences.Editor editor = shared.edit();

										SoapObject result = (SoapObject) resultsRequestSOAP.getProperty(0);

										// ksoap2 prints an empty SoapObject as "anyType{}"; an
										// empty account list skips all parsing and storing.
										if(!String.valueOf(result).equals("anyType{}")){

											SoapObject patientAccount = (SoapObject) result.getPropertySafely("PatientAccount");
											// Only when no name was stored at login: the first
											// PatientAccount gives the display name (property 0)
											// and the MRN (property 1). Both are written to the
											// editor and committed by the loop below.
											if("".equals(sharedpatientName)){
												String patientName = patientAccount.getProperty(0).toString();
												logedinuser.setText(patientName);
												String mrn = patientAccount.getProperty(1).toString();
												editor.putString("Logedinuser", patientName);
												editor.putString("mrn", mrn);
											}

											// Each account child maps property 1 to property 0.
											// For example, accounts (N1, 100) and (N2, 200) give
											// [{"100":"N1"},{"200":"N2"}]. The whole JSON is
											// rewritten and committed on every pass, so after the
											// loop it holds all accounts.
											for (int i = 0; i < result.getPropertyCount(); i++) {
												SoapObject property = (SoapObject) result.getProperty(i);

												patient = new HashMap<String, String>();

												String facilityName = property.getProperty(0).toString();
												String facilityNumber = property.getProperty(1).toString();

												patient.put(facilityNumber, facilityName);
												patientList.add(patient);
												editor.putString("patientList", new Gson().toJson(patientList));
												editor.commit();

											}
										}
									} catch (Exception e) {
										exceptionToBeThrown = e;
										e.printStackTrace();
										resp = e.getMessage();
									}
								}
							});

					}

				} catch (IOException e) {
					exceptionToBeThrown = e;
					resp = e.getMessage();
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					exceptionToBeThrown = e;
					resp = e.getMessage();
					e.printStackTrace();
				} catch (Exception e) {
					exceptionToBeThrown = e;
					e.printStackTrace();
					resp = e.getMessage();
				}

			} catch (Exception e) {
				exceptionToBeThrown = e;
				e.printStackTrace();
				resp = e.getMessage();
			}
			return resp;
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
			if (exceptionToBeThrown != null) {
				showAlert(getResources().getString(R.string.error_excption));
			}else {
				SharedPreferences.Editor editor = shared.edit();
				if (!"".equals(sharedpatientName)) {

					Gson gson = new Gson();
					// The "[]" default makes a missing list parse to an empty list, so the loop
					// simply does nothing.
					String jsonText = shared.getString("patientList", "[]");
					ArrayList<HashMap<String, String>> userList = gson.fromJson(
							jsonText,
							new TypeToken<ArrayList<HashMap<String, String>>>() {
							}.getType());

					Log.i("patientList", "" + userList.size());

					for (int i = 0 ; i < userList.size() ; i++) {

						Log.i("logedinuser", "logedinuser");
						HashMap<String, String> patientIDMap = userList.get(i);
						Set<String> key = patientIDMap.keySet();

						// This relies on each map having one key. The key set {100} prints as
						// "[100]", and stripping the brackets gives "100" to compare with the MRN.
						String keyString = key.toString().replace("[","").replace("]","");

						if (keyString.equals(patientmrn)) {

							editor.putString("Logedinuser", patientIDMap.get(patientmrn));

							editor.commit();
							logedinuser.setText(patientIDMap.get(patientmrn));
						}
					}
				}
			}
		}
	}



	/**
	 * This and the handlers below take a View so they fit a layout onClick attribute. Each one
	 * only starts another screen.
	 */
	public void findList(View view) {

		Intent intent = new Intent(MainActivity.this, AccessedPatient.class);
		startActivity(intent);

	}

	public void openAuthorization(View view) {
		Intent intent = new Intent(MainActivity.this, AuthorizeAccess.class);
		startActivity(intent);
	}


	public void openBookAppt(View view) {
		Intent intent = new Intent(MainActivity.this, BookAppointment.class);
		startActivity(intent);
	}
	/**
	 * The four feedback handlers differ only in the page address and the title label passed as
	 * extras to the feedback screen.
	 */
	public void openfeedbackR(View view) {
		Intent feedback =  new Intent(getApplication(), feedback.class);
		feedback.putExtra("pageURL", "https://patient-portal.example/WebViews/request.aspx?");
		feedback.putExtra("pageTitle", getResources().getString(R.string.request_label));
		startActivity(feedback);

	}
	public void openfeedbackS(View view) {
		Intent feedback =  new Intent(getApplication(), feedback.class);
		feedback.putExtra("pageURL", "https://patient-portal.example/WebViews/suggestion.aspx?");
		feedback.putExtra("pageTitle", getResources().getString(R.string.suggestion_label));
		startActivity(feedback);

	}
	public void openfeedbackC(View view) {
		Intent feedback =  new Intent(getApplication(), feedback.class);
		feedback.putExtra("pageURL", "https://patient-portal.example/WebViews/Complaint.aspx?");
		feedback.putExtra("pageTitle", getResources().getString(R.string.complaint_label));
		startActivity(feedback);

	}
	public void openfeedbackT(View view) {
		Intent feedback =  new Intent(getApplication(), feedback.class);
		feedback.putExtra("pageURL", "https://patient-portal.example/WebViews/ThankYou.aspx?");
		feedback.putExtra("pageTitle", getResources().getString(R.string.thank_label));
		startActivity(feedback);

	}
	public void openSettings(View view) {

		Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
		intent.putExtra("rootActivity","MainActivity");
		startActivity(intent);
	}

	/**
	 * "Yes" clears every entry in the encrypted preferences, including session key, MRN, language
	 * and account list. It then opens LoginActivity and finishes this activity. "No" only
	 * dismisses the dialog.
	 */
	public void showlogoutDialog(View view) {
		logoutDialog = new AlertDialog.Builder(this).create();
		logoutDialog.setMessage(getResources().getString(R.string.logout_msg));

		logoutDialog.setButton(getResources().getString(R.string.msg_yes),
				new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                    	 shared.edit().clear().commit();
     					Intent intent = new Intent(getApplicationContext(),
     							LoginActivity.class);
     					startActivity(intent);
     					finish();
                     }
                 });
		logoutDialog.setButton2(getResources().getString(R.string.msg_no),
				new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	logoutDialog.dismiss();
                    }
                });
		logoutDialog.show();
	}

	/**
	 * Error dialog with a single OK button. The dialog is kept in alertDialog so the button
	 * handler can dismiss it.
	 */
	public void showAlert(final String str) {
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.error_itle));
		// Setting Dialog Message
		alertDialog.setMessage(str);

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
	 * Switches the process default and resources to Arabic and saves it as localLang, then starts
	 * a new MainActivity, whose onCreate applies it, in place of this one.
	 */
	public void setLocale(View view) {

		//set locale.
		final Locale locale = new Locale("ar");
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

		// commit writes synchronously, so the new MainActivity reads "ar" in onCreate. The new
		// intent has no fragmentType extra, so it opens on HealthProfile.
		shared.edit().putString("localLang", "ar").commit();
		Intent intent = new Intent(MainActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		Log.d("close option menu","option menu closed");
		// Clearing on close means the menu has no items left until they are added again.
		menu.clear();

	}

	/**
	 * True whenever any active network is reported; it does not check that the services can be
	 * reached.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null;
	}


	/**
	 * Reads REG_ID from a separate private preference file named after this class, not from
	 * "shared". It returns "" when nothing is stored there.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
		String registrationId = prefs.getString(REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		prefs.getInt(APP_VERSION, Integer.MIN_VALUE);
		return registrationId;
	}

	/**
	 * Stores the id as "deviceId" in the encrypted preferences, which onCreate reads into
	 * registeredDeviceId.
	 */
	private void storeRegistrationId(Context context, String regId) {
		SharedPreferences.Editor editor = shared.edit();
		editor.putString("deviceId", regId);
		editor.commit();
	}

	/**
	 * A home tap opens the drawer from the start edge, through the drawer fragment's own layout
	 * reference. The item is then still passed on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items

		if ( item.getItemId() == android.R.id.home){
			mNavigationDrawerFragment.mDrawerLayout.openDrawer(Gravity.START);
		}

		return super.onOptionsItemSelected(item);
	}

}

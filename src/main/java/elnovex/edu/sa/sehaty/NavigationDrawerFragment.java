/*
 * Builds a side menu of health-record categories and opens the screen for the one the user taps. A
 * background SOAP call fetches the category rows, and a custom adapter shows each row with its
 * icon in the drawer list. Tapping a row turns its title into an English class name, swaps that
 * fragment into the activity's container and starts a second SOAP call that sends the user to the
 * login screen when the session is reported unauthenticated. State is shared through static fields
 * and through the encrypted "login" preferences, which hold the session key, MRN, language and
 * last chosen category. The hosting activity must call setUp before configuration changes or
 * option items reach this fragment, since both use the toggle it creates.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import elnovex.edu.sa.sehaty.conf.Conf;
import elnovex.edu.sa.sehaty.objects.DependentVO;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class NavigationDrawerFragment extends Fragment {

	/**
	 * Bundle key under which the checked row is saved in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	/**
	 * Default-preferences flag written the first time the drawer opens; while it is false and
	 * nothing is being restored, setUp opens the drawer by itself.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	private int mCurrentSelectedPosition = 0;
	private boolean mFromSavedInstanceState;
	private ActionBarDrawerToggle mDrawerToggle;
	public DrawerLayout mDrawerLayout;
	/**
	 * Static, so it holds the list from the latest onCreateView and is shared by every instance;
	 * selectItem, the click handler and the category task all reach it.
	 */
	public static ListView mDrawerListView;
	private boolean mUserLearnedDrawer;
	public Exception exceptionToBeThrown;
	public static FragmentManager fragmentManager;
	/**
	 * Holds the English title of the chosen category, spaces included; onCreate resets it to empty
	 * and each row click sets it again.
	 */
	public	static String selectedCategory ;
	/**
	 * selectedPostion is written on each click and only logged by the adapter.
	 */
	public int selected , selectedPostion;
	public static String selectedMRN ;
	/**
	 * Encrypted "login" preferences, created in onCreate; both background tasks and the click
	 * handler read from it, so it must exist before onCreateView starts the category fetch.
	 */
	SharedPreferences shared ;
	private Switch switch1 ;
	private TextView label1 , label2 ;
	public static String pageName ;
	ArrayList<DependentVO> patientsList = new ArrayList<DependentVO>();
	/**
	 * One single-entry map per row, title to drawable name; each successful fetch replaces the
	 * whole list.
	 */
	ArrayList<HashMap<String, String>> categoryList  = new ArrayList<HashMap<String,String>>();
	HashMap<String,String> catagory ;
	public String mainCategory;
	HashMap<String,String> tempCategory;
	private ListView dependents;
	private NavigationDrawerCallbacks mCallbacks;
	/**
	 * Boxed Boolean that stays null until a non-fault IsAuthenticated reply is parsed.
	 */
	private Boolean isAuthenticated;
	private View mFragmentContainerView;
	public ListCategoryAdapter adapterCategory;
	AlertDialog alertDialog;
	AlertDialog logoutDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The whole setup sits in one try, so any failure here is only printed and the fragment
		// keeps its default field values.
		try{

		mappSelectedCategory();
		Log.i("Navigation Drawer ","OnCreate");
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Created before selectItem and before any view exists, because every later preference
		// read goes through this object.
		shared = new SecurePreferences(getContext(),"","login"); 
		mUserLearnedDrawer = sharedPreferences.getBoolean(
				PREF_USER_LEARNED_DRAWER, false);
		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}

		// On a fresh instance mDrawerLayout is still null, so this call records the position and
		// checks the row only if a list is already there.
		selectItem(mCurrentSelectedPosition);
		Log.i("selectedTab",""+((MainActivity)getActivity()).selectedTab);
		// The cast assumes the host is MainActivity; selectedTab is copied here and refreshed in
		// onCreateView and whenever the drawer closes.
		selected = ((MainActivity)getActivity()).selectedTab;
		selectedCategory = "" ;
		}catch(Exception e){

			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Lets onOptionsItemSelected receive menu items, so the drawer toggle can react to the
		// home button.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("Navigation Drawer ","OnCreateview");
		// The list is looked up in this layout; the DrawerLayout found here is later replaced by
		// the one passed to setUp.
		View v = inflater.inflate( R.layout.category_navigation_drawer, container, false);
		TextView cat = (TextView) v.findViewById(R.id.categoryName);
		selected =  ((MainActivity)getActivity()).selectedTab;

		mDrawerListView = (ListView)	v.findViewById(R.id.ca_navigation_drawer);
		mDrawerLayout = (DrawerLayout) v.findViewById(R.id.drawer_layout);

		// The list stays empty until the category task finishes, because only its onPostExecute
		// attaches an adapter.
		FillListNavigation();
		return v;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Static manager that the click handler uses for every fragment transaction.
		fragmentManager = getActivity().getSupportFragmentManager();

	}


	/**
	 * Maps each Arabic category title to its English title, from which class names are derived. It
	 * is filled in onCreate, before any row can be clicked.
	 */
	public void mappSelectedCategory(){

		tempCategory= new HashMap<String , String>();
		tempCategory.put("الملف الطبي" , "Health Profile");
		tempCategory.put("المواعيد" , "Appointments");
		tempCategory.put("الحالات الصحية" , "Medical Conditions");
		tempCategory.put("الأدوية" , "Medications");
		tempCategory.put("المحافظة على الصحة" , "Health Maintenance");
		tempCategory.put("التطعيمات" , "Immunization");
		tempCategory.put("التحاليل المخبرية" , "Laboratory Tests");
		tempCategory.put("الأشعة" , "Radiology");
		tempCategory.put("الوثائق والتقارير" , "Documents & Reports");
		tempCategory.put("العلامات الحيوية" , "Vital Signs");
		tempCategory.put("الإجراءات الجراحية" , "Surgical Procedure");
		tempCategory.put("تقارير الأنسجة" , "Pathology Reports");
		tempCategory.put("زيارات المستشفى" , "Hospital Visits");
		tempCategory.put("لوازم التغذية الطبية" , "Nutrition Supplies");
		tempCategory.put("لوازم التمريض الطبية" , "Nursing Supplies");
		tempCategory.put("الملف الشخصي" , "Personal Profile");
		tempCategory.put("طلباتي" , "My Requests");
		tempCategory.put("ابحث عن طبيب" , "Find A Doctor");

	}

	/**
	 * Switches the resource configuration to Arabic for the whole app's Resources object, saves it
	 * as localLang and opens a new main screen in place of this one.
	 */
	public void setLocale(View view) {

		Locale myLocale = new Locale("ar");

		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		res.updateConfiguration(conf, dm);
		// commit writes at once, so the new MainActivity sends "ar" as the Locale of its category
		// request and the click handler maps titles back through tempCategory.
		shared.edit().putString("localLang", "ar").commit();
		Intent refresh = new Intent(getActivity(), MainActivity.class);
		startActivity(refresh);
		getActivity().finish();

	}

	public void FillListNavigation(){
		Log.i("FillListNavigation",""+selected);

		// Sent as ParentName by the category request, which reads this field on its worker thread,
		// so it must be set before execute.
		mainCategory = "HEALTH RECORD";
	  final CategoryListWS categoryTask = new CategoryListWS();
	  categoryTask.execute();

		// Cancels the category request if it is still running after 30000 ms (30 s). Its
		// onCancelled then ends it as a failed request.
		final	Handler handler1 = new Handler(); 
		handler1.postDelayed(new Runnable() { 
			@Override 
			public void run() { 
				if( categoryTask.getStatus() == AsyncTask.Status.RUNNING ){ 
					categoryTask.cancel(true); 
				} 
			} 
		}, 30000);


		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,	View view, int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String , String> item = (HashMap<String, String>) parent.getAdapter().getItem(position);

				selectedPostion  = position; 
				view.setSelected(true);

				Log.i("----------------------" ,"item click"+item);
				
				String localLang = shared.getString("localLang","en");
				// A row's title is its map's only key. keySet().toString() gives "[Radiology]" for
				// {Radiology=icon}, and stripping the brackets leaves "Radiology".
				String etitle = item.keySet().toString().replace("[", "").replace("]", "");
				Log.i("----------------------" ,"localLang"+localLang);
				// Class names are English, so an Arabic title is first mapped back to its English
				// name through tempCategory. A title the table lacks is kept, as an English one is.
				if(localLang.equals("ar"))
				selectedCategory = tempCategory.containsKey(etitle) ? tempCategory.get(etitle) : etitle;
				else
				selectedCategory =etitle;	
				// pageName keeps the title as displayed, Arabic or English, and becomes the
				// activity title.
				pageName = etitle;
				// Records the position, checks the row and closes the drawer that setUp supplied.
				selectItem(position);
				adapterCategory.notifyDataSetChanged();
				mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
				Log.i("selected",""+mCurrentSelectedPosition);
				Log.i("selectedCategory","selectedCategory:"+selectedCategory);
				String loggedInUser = shared.getString("Logedinuser","");
				fragmentManager.getBackStackEntryCount();				
				Log.i("fragmentManager","fragmentManager.getBackStackEntryCount()"+fragmentManager.getBackStackEntryCount());
			
					// matches("") holds only for an empty title, which opens the health profile
					// directly with its first-page title instead of a reflected class.
					if (selectedCategory.matches(""))
					{
						selectedCategory= "HealthProfile";
						pageName = getResources().getString(R.string.first_page_name);
						getActivity().setTitle(pageName);
						fragmentManager.beginTransaction().replace(R.id.container, HealthProfile.newInstance(0)).addToBackStack(null).commit();
						// Runs the replace at once, so the new fragment is attached before the
						// handler goes on.
						fragmentManager.executePendingTransactions();

						SharedPreferences.Editor e = shared.edit();
						e.putString("selectedCategory", selectedCategory);
						e.commit();
					}else{
						 // The session check runs beside the fragment swap, which goes ahead at
						 // once; a false reply later finishes the activity.
						 IsAuthenticatedWS  IsAuthenticatedWS=	new IsAuthenticatedWS();
						 IsAuthenticatedWS.execute();

						getActivity().setTitle(pageName);

						try{
							// The class name is built from the English category title with spaces
							// and "&" removed, so "Documents & Reports" loads
							// elnovex.edu.sa.sehaty.DocumentsReports and "Health Profile" loads
							// HealthProfile. Each such class must be a Fragment with a public
							// no-argument constructor; otherwise the exception is only printed and
							// the screen stays as it was.
							fragmentManager.beginTransaction().replace(R.id.container, ((Fragment) Class.forName("elnovex.edu.sa.sehaty."+selectedCategory.replace(" ", "").replace("&","")).newInstance())).addToBackStack(null).commit();
							fragmentManager.executePendingTransactions();

							SharedPreferences.Editor e = shared.edit();
							e.putString("selectedCategory" , selectedCategory);
							e.commit();

						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (java.lang.InstantiationException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}

					}

			}
		});

	
	}
	/**
	 * True only when a drawer layout exists and reports the view given to setUp as open.
	 */
	public boolean isDrawerOpen() {
		return mDrawerLayout != null
				&& mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * fragmentId is the id of this fragment's container in the activity, which becomes the drawer
	 * view opened and closed from here on; drawerLayout replaces the layout found in onCreateView.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		mDrawerToggle = new ActionBarDrawerToggle(
				getActivity(), mDrawerLayout,
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Drawer callbacks can arrive after the fragment is detached, when getActivity
				// would return null, so they stop early.
				if (!isAdded()) {
					return;
				}
				getActivity().supportInvalidateOptionsMenu();
				selected =  ((MainActivity)getActivity()).selectedTab;
			}
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}
				// The first open is saved, so later launches no longer open the drawer by
				// themselves.
				if (!mUserLearnedDrawer) {
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
				}
				getActivity().supportInvalidateOptionsMenu();
				Log.i("isOpen", "isOpen");
				Log.i("selected",""+mCurrentSelectedPosition);
			}
		};

		// The drawer opens by itself only until the user has opened it once, and not when the
		// fragment is restored from saved state.
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}

		// syncState is posted so it runs after the layout has applied any restored open or closed
		// state, matching the toggle icon to it.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}



	/**
	 * Each step runs only when its target is present, so this can be called from onCreate before
	 * any view or drawer exists.
	 */
	public void selectItem(int position) {
		mCurrentSelectedPosition = position;
		if (mDrawerListView != null ) {
			mDrawerListView.setItemChecked(position, true);
		}
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Needs the toggle built in setUp.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i("Navigation Drawer onOptionsItemSelected ","onOptionsItemSelected");

		// The toggle consumes the home press to open or close the drawer; other items fall through
		// to the default handling.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	private	class IsAuthenticatedWS extends AsyncTask< String, String, String > {
		/**
		 * Shadows the outer field, so each task keeps its own error state.
		 */
		private Exception exceptionToBeThrown;
		String   resp  = null;
		String namespace = "https://mobilews.clinic.example/";
		String url = Conf.AdUrl + "identity.asmx?WSDL";
		String message = "";


		@Override
		protected String doInBackground(String... param) {
			publishProgress("Loading contents...");

			try {
				
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);  
				SoapObject request = new SoapObject(namespace,"IsAuthenticated");
				
				// When no session key is stored, the literal "NO" is sent in its place.
				String sessionkey = shared.getString("sessionKey", "NO");
				PropertyInfo property;

				property = new PropertyInfo();
				property.setName("SessionKey");
				property.setValue(sessionkey);
				property.setNamespace(namespace);
				request.addProperty(property);

				envelope.bodyOut  = request;
				HttpTransportSE androidHttpTransport = new HttpTransportSE(
						url);
				androidHttpTransport.debug = true;
				try {
					// the request carries the session key, so it is not logged
					Log.i("2----------", "IsAuthenticated");
					androidHttpTransport.call(namespace + "IsAuthenticated",
							envelope);
					Log.i("3----------", "IsAuthenticated sent");

					// A fault is only logged; no error is recorded, so onPostExecute goes on to
					// read isAuthenticated as it was.
					if (envelope.bodyIn instanceof SoapFault) {
						String str = ((SoapFault) envelope.bodyIn).faultstring;
						Log.i("4---------", "" + envelope.bodyIn.toString());
					} else {
						SoapObject body = (SoapObject) envelope.bodyIn;
						SoapPrimitive result_xml = (SoapPrimitive) body.getProperty(0);
						Log.d("WS", String.valueOf(body));
						Log.i("IsAuthenticated",result_xml.toString());
						
						// parseBoolean gives true only for "true" in any letter case, so "True"
						// counts as authenticated and "1" or any other text counts as not.
						isAuthenticated = Boolean.parseBoolean(result_xml.toString());
						
						
					}

				} catch (IOException e) {
					// This text becomes the alert body; the outer catch sets no message, so its
					// alert shows the title with an empty body.
					message = "Please make sure you have internet connection !";
					exceptionToBeThrown = e;
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					message = e + "";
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
			if( exceptionToBeThrown != null){
				showAlert(message);
			}else{

				try{
					// A false reply finishes the current activity and opens LoginActivity; if
					// isAuthenticated is still null, unboxing fails and that exception is printed
					// by the catch below.
					if(isAuthenticated == false){
						getActivity().finish();
						 Intent LogginActivity = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
						 startActivity(LogginActivity);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}

		}
	}

	private class CategoryListWS extends AsyncTask< String, String, String > {
		String   resp  = null;
		private  ProgressDialog	Dialog = new ProgressDialog(getActivity() );
		String namespace = "https://mobilews.clinic.example/";
		/**
		 * Categories come from the lists service on Conf.sehatyUrl, while the session check uses
		 * Conf.AdUrl.
		 */
		String url = Conf.sehatyUrl + "lists.asmx?WSDL";

		@Override
		protected String doInBackground(String... param) {

			publishProgress("Loading contents..."); 

			try {
				String sessionkey = shared.getString("sessionKey", "NO");
				// The MRN is sent as "NO" when none is stored.
				String MRN = shared.getString("mrn", "NO");
				String localLang = shared.getString("localLang","en");

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);  
				SoapObject request = new SoapObject(namespace,"GetCategories");

				PropertyInfo property = new PropertyInfo();

				property = new PropertyInfo();
				property.setName("SessionKey");
				property.setValue(sessionkey);
				property.setNamespace(namespace);
				request.addProperty(property);


				property = new PropertyInfo();
				property.setName("MRN");
				property.setValue(MRN);
				property.setNamespace(namespace);
				request.addProperty(property);

				property = new PropertyInfo();
				property.setName("ParentName");
				property.setValue(mainCategory);
				property.setNamespace(namespace);
				request.addProperty(property);
				
				property = new PropertyInfo();
				property.setName("Locale");
				property.setValue(localLang);
				property.setNamespace(namespace);
				request.addProperty(property);

				envelope.bodyOut  = request;
				HttpTransportSE androidHttpTransport = new HttpTransportSE(
						url);
				androidHttpTransport.debug = true;
				try {
					// the request carries the session key, so it is not logged
					Log.i("2-----------", "GetCategories");
					androidHttpTransport.call(namespace + "GetCategories",
							envelope);

					Log.i("3-----------", "GetCategories sent");							


					// A fault becomes the error shown in onPostExecute, and categoryList keeps
					// whatever it held before.
					if (envelope.bodyIn instanceof SoapFault) {
						String str = ((SoapFault) envelope.bodyIn).faultstring;
						Log.i("5-------------", envelope.bodyIn.toString());
						exceptionToBeThrown = new Exception(str);
					} else {
						SoapObject body = (SoapObject) envelope.bodyIn;
						Log.d("WS", String.valueOf(body));
						// The new list is only assigned to the field here; the adapter is built
						// from it on the UI thread in onPostExecute.
						categoryList = new ArrayList<HashMap<String,String>>();
						
							SoapObject soapInfo = (SoapObject) body.getProperty(0);
							Log.d("result", String.valueOf(soapInfo));
							// The rows sit under body, then its first property, then Values, Table
							// and Rows; each row carries its title at index 0 and its icon name at
							// index 1.
							SoapObject  table = (SoapObject) soapInfo.getPropertySafely("Values");
							table = (SoapObject) table.getPropertySafely("Table");
							SoapObject columns = (SoapObject) table.getPropertySafely("Columns");
							SoapObject rows = (SoapObject) table.getPropertySafely("Rows");
							for(int k=0 ; k<rows.getPropertyCount() ; k++){
								SoapObject vo = (SoapObject) rows.getProperty(k);
								catagory = new HashMap<String, String>();
								String title = vo.getProperty(0).toString();
								String iconName = vo.getProperty(1).toString();
								Log.i("value1" , title);
								Log.i("value2" , iconName);
								// Four titles, two English and their two Arabic counterparts, are
								// kept out of the menu.
								if(!(title.equals("Lifestyle") || title.equals("نمط الحياة") ||  title.equals("Growth Charts") || title.equals("مخطط النمو") )){
								catagory.put(title, iconName); 
								categoryList.add(catagory);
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
				resp = e.getMessage();
			}
			return resp;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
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
			// The adapter is set even after an error, so a failed request shows the earlier list,
			// or the rows parsed before the failure.
			if( exceptionToBeThrown != null)
				showAlert(getResources().getString(R.string.error_excption));

				adapterCategory = new ListCategoryAdapter(categoryList );
			mDrawerListView.setAdapter(adapterCategory);


		}
	}

	private class ListCategoryAdapter   extends ArrayAdapter< HashMap<String,String>  > {
		public ListCategoryAdapter ( ArrayList< HashMap<String,String>  > items ) {
			super(getActivity(), android.R.layout.simple_list_item_1, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if ( convertView == null ) {
				// Rows use list_item_category rather than the simple layout given to the
				// superclass, and a recycled view is reused as it is.
				convertView = getActivity().getLayoutInflater().inflate( R.layout.list_item_category, null );
				Log.i("Adapter1" , "Adapter1");

			}
			View view = convertView;
			Log.i("Adapter2" , "Adapter2"+selectedPostion+">>>>>>"+position); 
			TextView categName = (TextView) view.findViewById(R.id.categoryName);

			HashMap<String , String> hashData =	getItem(position);
			String categoryName= hashData.keySet().toString().replace("[", "").replace("]", "");
			categName.setText(" "+ categoryName );
			// The icon name is the map's only value, bracket-stripped the same way:
			// {Radiology=ic_radiology} gives "ic_radiology", and a name that has no drawable gives
			// 0, which leaves the row without an icon.
			categName.setCompoundDrawablesWithIntrinsicBounds(getDrawable( getActivity(), hashData.values().toString().replace("[", "").replace("]", "") ), 0, 0, 0);
			return view;
		}
	}

	/**
	 * Looks a drawable up by name in the app's own package and returns its resource id, or 0 when
	 * there is none.
	 */
	public static int getDrawable( Context context, String name ) {
		return context.getResources().getIdentifier( name, "drawable", context.getPackageName() );
	}

	/**
	 * Receives the row position on each selectItem call.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}
	public void showAlert(String message) {
		// Any exception while building or showing the dialog, for example after the fragment is
		// detached, is swallowed, and no alert appears.
		try{
			alertDialog = new AlertDialog.Builder( getActivity() ).create();
			alertDialog.setTitle( getResources().getString( R.string.error_itle) );
			alertDialog.setMessage( message );

			alertDialog.setButton( getResources().getString( R.string.ok ), new DialogInterface.OnClickListener() { //set positive button: text
				public void onClick( DialogInterface dialog, int which ) {  
					alertDialog.dismiss();
				}
			});

		alertDialog.show();

		}catch(Exception e){

		}

	}

	public String converNumber(String txtAr){
		StringBuilder number= new StringBuilder();
		// shifts each ASCII digit to the matching Arabic-Indic digit
		for(int j=0;j<txtAr.length();j++){
			char digit = txtAr.charAt(j);
			// Each character is shifted by its distance from '0', so "25" becomes U+0662 U+0665;
			// only '0' to '9' land on Arabic-Indic digits, and empty input yields an empty string.
			int digitValue = digit-'0';
			int arabicDigit = digitValue+'\u0660';
			number.append((char)arabicDigit);
		}
		return number.toString();

	}

}

/*
 * Shows the individual test values of one lab group and opens a further detail screen for the test
 * the user picks. onCreate takes the group id, date, formatted date and group name from the intent
 * sent by LabResultDetails. If a network is active it runs LabResultsDetailsWS, which posts a
 * GetLabTestDetial request to Lab.asmx. The task builds labResultsList from the reply rows and
 * records any failure in exceptionToBeThrown; onPostExecute then binds the list or shows an error
 * alert, and a 30-second timer cancels a task that is still running. Each row shows the name, the
 * result with its unit and the normal range, and can show an info icon that opens OneTextActivity.
 */
package elnovex.edu.sa.sehaty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.util.ArrayList;

import elnovex.edu.sa.sehaty.conf.Conf;
import elnovex.edu.sa.sehaty.objects.LabResultVO;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class LabResultDetails2 extends AppCompatActivity implements AdapterView.OnItemClickListener{
	/**
	 * Read from the "date" extra; sent as TestDate and passed on to LabResultDetails3.
	 */
	public String labDate;
	public String labDateFormated;
	/**
	 * Set by the background task on any failure and read by onPostExecute, where null means
	 * success.
	 */
	public Exception exceptionToBeThrown;
	public LabResultAdapter labResultsAdapter;
	public ListView listlabResults;
	public TextView labDetails;
	public ListView listlabresults;
	public ProgressDialog dialog;
	/**
	 * Replaced by the task on a non-fault reply; on an empty Rows element it holds one placeholder
	 * item.
	 */
	ArrayList<LabResultVO> labResultsList=new ArrayList<LabResultVO>();
	LabResultVO labResult;
    /**
     * Group name from the previous screen; shown in the title and used as the prefix of the name
     * passed onward.
     */
    public String groupName;
    /**
     * Group id from the previous screen, sent as the ID request parameter.
     */
    public String labId;
    private static final String ARG_SECTION_NUMBER = "section_number";
    AlertDialog alertDialog;
    SharedPreferences shared;
	/**
	 * Builds the screen and starts the request; the progress window feature must be requested
	 * before setContentView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.lab_result_details2);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		try {
            // Must be assigned before the task starts, because the task reads the session key, MRN
            // and locale from it.
            shared = new SecurePreferences(getApplicationContext(), "", "login");

            Intent i=getIntent();
			// The extra keys match the ones LabResultDetails puts on its intent; any missing extra
			// is read as null.
			labDate=i.getStringExtra("date");

			labDateFormated=i.getStringExtra("labDateFormated");
			groupName=i.getStringExtra("groupName");
			labId=i.getStringExtra("id");
            listlabResults=(ListView)findViewById(R.id.list_lab_details2);
            labDetails=(TextView) findViewById(R.id.lab_details2);
            listlabResults.setOnItemClickListener(this);
            // The title joins the formatted date and the group name with a single space.
            setTitle(labDateFormated + " " + groupName);
			
			// Without a network only the alert is shown and no request is made.
			if(isNetworkConnected()){
                final LabResultsDetailsWS labResultsDetailsWS = new LabResultsDetailsWS();
                labResultsDetailsWS.execute();
                // Abort the request if it is still running after 30 seconds
                Handler handler=new Handler();
                // The check runs on the UI thread 30000 ms later and cancels the task only if it
                // is still RUNNING.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (labResultsDetailsWS.getStatus() == AsyncTask.Status.RUNNING)
                            labResultsDetailsWS.cancel(true);
                    }
                }, 30000);
			}else{
				showAlert(getResources().getString(R.string.error_nework));
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		

	}
	/**
	 * Renders each item into list_item_lab_details with three text fields and an info icon.
	 */
	private class LabResultAdapter extends ArrayAdapter<LabResultVO> {
		public LabResultAdapter(ArrayList<LabResultVO> groups) {
			super(getApplication(),android.R.layout.simple_list_item_1, groups);
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled rows keep their views; only a null view is inflated.
			if (view == null) {
				view = getLayoutInflater()
						.inflate(R.layout.list_item_lab_details, null);
			}
			try {
                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                final LabResultVO item = getItem(position);
                TextView itemFI = (TextView) view.findViewById(R.id.itemFirst);
                TextView itemSE = (TextView) view.findViewById(R.id.itemSecond);
                TextView itemTH = (TextView) view.findViewById(R.id.itemThird);
                ImageView image_info = (ImageView) view.findViewById(R.id.image_info);

                // A new listener is attached on every bind and captures this position's item, so a
                // recycled row's icon opens the event of the row it now shows.
                image_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i=new Intent(LabResultDetails2.this,OneTextActivity.class);
                        i.putExtra("eventID",item.getEnentId());
                        i.putExtra("eventType","Lab");
                        startActivity(i);
                    }
                });
                // Real rows have a null empty message; the placeholder skips this branch and only
                // sets the first text field.
                if(item.getEmptyMsg()==null) {
                    itemFI.setText(item.getGroupName());
                    // The shared header outside the list is overwritten on each bind, so it shows
                    // the unit of whichever row was drawn last.
                    labDetails.setText(item.getUnit());
                    itemSE.setText(item.getResult() + " " + item.getUnit());
                    itemSE.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_next_item), null);
                    // With result "5.2", unit "mmol/L" and normal range "3.9-6.1", the second
                    // field reads "5.2 mmol/L" and the third reads the normal_range text followed
                    // by " : 3.9-6.1 - mmol/L".
                    itemTH.setText(getResources().getString(R.string.normal_range) + " : " + item.getNormalRange() + " - " + item.getUnit());
                    // An event id of "0" hides the info icon; any other value shows it, which also
                    // resets visibility on recycled rows.
                    if(item.getEnentId().equals("0"))
                        image_info.setVisibility(View.GONE);
                    else
                        image_info.setVisibility(View.VISIBLE);
                }
                else{
                    itemFI.setText(item.getEmptyMsg());
                }
			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}
	}
	/**
	 * Only items with a non-null id open LabResultDetails3; the group name passed on joins both
	 * levels, so "Chemistry" and "Glucose" become "Chemistry Glucose".
	 */
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Log.d("onclick","onclick");
		LabResultVO item = labResultsAdapter.getItem(position);
		if(item.getId()!=null) {
            Intent newAct = new Intent(LabResultDetails2.this, LabResultDetails3.class);
            newAct.putExtra("id", item.getId());
            newAct.putExtra("date", labDate);
            newAct.putExtra("labDateFormated", labDateFormated);
            newAct.putExtra("groupName", groupName + " " + item.getGroupName());
            startActivity(newAct);
        }
	}
	/**
	 * Runs the GetLabTestDetial call off the UI thread and reports back only through
	 * labResultsList and exceptionToBeThrown.
	 */
	private class LabResultsDetailsWS extends AsyncTask<String, String, String> {
		private String resp;
        String namespace = "https://services.hospital.example/";
        /**
         * Base address from Conf with the Lab service path appended.
         */
        String url = Conf.sehatyUrl +"Lab.asmx?WSDL";

		@Override
		protected String doInBackground(String... params) {
			publishProgress("Loading contents..."); // Calls onProgressUpdate()
			try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "GetLabTestDetial");

                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                // Missing preference keys fall back to "NO" or "en", and those defaults are sent
                // as they are.
                String mrn = shared.getString("mrn","NO");


                // Every parameter is added in the service namespace, in the order SessionKey, MRN,
                // Locale, ID, TestDate.
                PropertyInfo pi = new PropertyInfo();
                pi.setName("SessionKey");
                pi.setValue(sessionKey);
                pi.setNamespace(namespace);
                request.addProperty(pi);

                PropertyInfo pi1 = new PropertyInfo();
                pi1.setName("MRN");
                pi1.setValue(mrn);
                pi1.setNamespace(namespace);
                request.addProperty(pi1);

                PropertyInfo pi3 = new PropertyInfo();
                pi3.setName("Locale");
                pi3.setValue(localLang);
                pi3.setNamespace(namespace);
                request.addProperty(pi3);

                PropertyInfo pi31 = new PropertyInfo();
                pi31.setName("ID");
                pi31.setValue(labId);
                pi31.setNamespace(namespace);
                request.addProperty(pi31);

                PropertyInfo pi5 = new PropertyInfo();
                pi5.setName("TestDate");
                pi5.setValue(labDate);
                pi5.setNamespace(namespace);
                request.addProperty(pi5);

                envelope.bodyOut = request;
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                androidHttpTransport.debug = true;

                try {
                    // The method name in the SOAPAction must match the one used for the request
                    // object above.
                    androidHttpTransport.call(namespace + "GetLabTestDetial", envelope);
                    // A fault is recorded in exceptionToBeThrown, so onPostExecute shows the error
                    // alert.
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        // The reply is read along first property, Values, Table, Rows; a missing
                        // element or a failed cast falls to the outer catch and sets
                        // exceptionToBeThrown.
                        SoapObject response = (SoapObject) envelope.bodyIn;
                        labResultsList = new ArrayList<LabResultVO>();
                        SoapObject result = (SoapObject) response.getProperty(0);
                        SoapObject parsingData=(SoapObject)result.getPropertySafely("Values");
                        SoapObject parsingData1=(SoapObject)parsingData.getPropertySafely("Table");
                        SoapObject columns=(SoapObject)parsingData1.getPropertySafely("Columns");
                        SoapObject rows=(SoapObject)parsingData1.getPropertySafely("Rows");
                        // A Rows element whose text form is anyType{} counts as no rows and yields
                        // the placeholder.
                        if(!(rows+"").equals("anyType{}")) {
                            // Cells map as 0 name, 1 result, 2 unit, 3 normal range, 4 event id, 6
                            // id, and cell 5 is not read; a row with fewer than seven cells makes
                            // getProperty throw, which fails the whole list.
                            for (int i = 0; i < rows.getPropertyCount(); i++) {
                                SoapObject rowdata = (SoapObject) rows.getProperty(i);
                                labResult = new LabResultVO();
                                labResult.setGroupName(rowdata.getProperty(0).toString());
                                labResult.setResult(rowdata.getProperty(1).toString());
                                labResult.setUnit(rowdata.getProperty(2).toString());
                                labResult.setNormalRange(rowdata.getProperty(3).toString());
                                labResult.setId(rowdata.getProperty(6).toString());
                                labResult.setEnentId(rowdata.getProperty(4).toString());

                                labResultsList.add(labResult);
                            }
                        }else{
                            // The placeholder has only an empty message set, so the adapter draws
                            // it as a message row.
                            labResult = new LabResultVO();
                            labResult.setEmptyMsg("");
                            labResultsList.add(labResult);
                        }


                    }
                } catch (IOException e) {
                    // Network or transport failure during the call.
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    exceptionToBeThrown = e;
                    e.printStackTrace();
                }
			} catch (Exception e) {
				// Any other failure; its message becomes the task result.
				exceptionToBeThrown = e;
				e.printStackTrace();
				resp = e.getMessage();
			}
			return resp;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This screen shows only the title bar spinner and no progress dialog.
			LabResultDetails2.this.setProgressBarIndeterminateVisibility(true);
		}

		/** A request cancelled by the 30-second timer ends as a failed one. */
		@Override
		protected void onCancelled(String result) {
			// After cancel(true), AsyncTask skips onPostExecute, so it is called here so the error
			// alert appears and the spinner stops.
			exceptionToBeThrown = new IOException("No reply within 30 seconds");
			onPostExecute(result);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
                // Any recorded exception wins over rows that were already parsed.
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                } else {
                    labResultsAdapter = new LabResultAdapter(labResultsList);
                    // A new adapter is built on the list the task produced.
                    listlabResults.setAdapter(labResultsAdapter);
                }
                LabResultDetails2.this.setProgressBarIndeterminateVisibility(false);
            }catch (Exception e){
                e.printStackTrace();
            }

		}
	}
	private boolean isNetworkConnected() {
		// A null active network is taken to mean no connection.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
		return (cm.getActiveNetworkInfo() != null);
	}
    public void showAlert(String longMSG) {
        // A new dialog is built on each call; the field lets the OK button dismiss the instance
        // from the latest call.
        alertDialog=new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.error_itle));
        alertDialog.setMessage(longMSG);

        alertDialog.setButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }





}

/*
 * Shows the lab test groups for one lab date and opens the detail screen for the group the user
 * picks. onCreate reads the date from the launching intent. If a network is active it runs
 * LabResultsDetailsWS, which posts a GetPatientData SOAP request built from the session key, MRN
 * and locale kept in SecurePreferences. The task fills labResultsList on its background thread and
 * records any failure in exceptionToBeThrown; onPostExecute then either shows an error alert or
 * binds the list through LabResultAdapter. A 30-second timer cancels a task that is still running,
 * and onCancelled sends that case down the same error path.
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

public class LabResultDetails extends AppCompatActivity implements AdapterView.OnItemClickListener{
	public String labDateFormated;
	/**
	 * Raw date sent as the Date parameter of the request; labDateFormated is only used as the
	 * title and passed on to the next screen.
	 */
	public String labDate;
	/**
	 * Set by the background task on any failure and read by onPostExecute, where null means
	 * success; it starts null and each activity instance runs the task once.
	 */
	public Exception exceptionToBeThrown;
	public LabResultAdapter labResultsAdapter;
	public ListView listlabResults;
	public TextView futureTests;
	public ListView listlabresults;
	public TextView labResults;
	public ProgressDialog dialog;
	/**
	 * Replaced with a fresh list by the task on a non-fault reply; on an empty Rows element it
	 * holds a single placeholder item.
	 */
	ArrayList<LabResultVO> labResultsList=new ArrayList<LabResultVO>();
	LabResultVO labResult;
	private static final String ARG_SECTION_NUMBER = "section_number";
    AlertDialog alertDialog;
    SharedPreferences shared;
	/**
	 * Builds the screen and starts the request; the progress window feature has to be requested
	 * before setContentView, or Android throws.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.lab_result_details);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		try {
            // Preferences store named "login"; both the task and the adapter read shared, so it
            // must be assigned before the task is started.
            shared = new SecurePreferences(getApplicationContext(), "", "login");

            Intent i=getIntent();
            labDate=i.getStringExtra("labDate");
            labDateFormated=i.getStringExtra("labDateFormated");
            listlabResults=(ListView)findViewById(R.id.list_lab_details);
            listlabResults.setOnItemClickListener(this);
            setTitle(labDateFormated);
            // Created here but shown only by onPreExecute, and dismissed in onPostExecute.
            dialog = new ProgressDialog(this);

			// With no network no request is made: only the alert appears and the list stays
			// without an adapter.
			if(isNetworkConnected()){
                final LabResultsDetailsWS labResultsDetailsWS =new LabResultsDetailsWS();
                labResultsDetailsWS.execute();
                // Abort the request if it is still running after 30 seconds
                Handler handler=new Handler();
                // The Handler is created on the main thread, so this check runs on the UI thread
                // 30000 ms later; a task that has already finished is not RUNNING and is left
                // alone.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(labResultsDetailsWS.getStatus()==AsyncTask.Status.RUNNING)
                            labResultsDetailsWS.cancel(true);
                    }
                },30000);
			}else{
				showAlert(getResources().getString(R.string.error_nework));
			}
			
			
		} catch (Exception e) {
			// A setup failure is only printed; the activity stays open with an empty list.
			e.printStackTrace();
		}
		

	}
	/**
	 * Renders each item as one text row from list_item_one_item; getView inflates that layout
	 * itself, so the layout passed to super is not what appears.
	 */
	private class LabResultAdapter extends ArrayAdapter<LabResultVO> {
		public LabResultAdapter(ArrayList<LabResultVO> groups) {
			super(getApplication(),android.R.layout.simple_list_item_1, groups);
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled rows are reused as they are; only a null view is inflated.
			if (view == null) {
				view = getLayoutInflater()
						.inflate(R.layout.list_item_one_item, null);
			}
			try {
                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                LabResultVO item = getItem(position);

                TextView itemN = (TextView) view.findViewById(R.id.itemList);
                // Real rows have a null empty message and show the group name with a trailing
                // arrow icon; the placeholder row shows its empty message and no arrow.
                if(item.getEmptyMsg()==null) {
                    itemN.setText(item.getGroupName());
                    itemN.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_next_item), null);
                }
                else itemN.setText(item.getEmptyMsg());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}
	}
	/**
	 * Position indexes the adapter built in onPostExecute; only items whose id is non-null open
	 * LabResultDetails2, which reads the extras under these same keys.
	 */
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Log.d("onclick","onclick");
		LabResultVO item = labResultsAdapter.getItem(position);
		if(item.getId()!=null) {
            Intent newAct = new Intent(LabResultDetails.this, LabResultDetails2.class);
            newAct.putExtra("id", item.getId());
            newAct.putExtra("date", item.getGregorianDate());
            newAct.putExtra("labDateFormated",labDateFormated);
            newAct.putExtra("groupName",item.getGroupName());
            startActivity(newAct);
        }
	}
	/**
	 * Runs the GetPatientData call off the UI thread; its results reach the activity only through
	 * the labResultsList and exceptionToBeThrown fields.
	 */
	private class LabResultsDetailsWS extends AsyncTask<String, String, String> {
		private String resp;
        String namespace = "https://services.hospital.example/";
        String url = Conf.sehatyUrl +"lists.asmx?WSDL";

		@Override
		protected String doInBackground(String... params) {
			publishProgress("Loading contents..."); // Calls onProgressUpdate()
			try {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                SoapObject request = new SoapObject(namespace, "GetPatientData");

                // Missing preference keys fall back to "NO" or "en", and those defaults are sent
                // as they are.
                String sessionKey = shared.getString("sessionKey", "NO");
                String localLang = shared.getString("localLang", "en");
                String mrn = shared.getString("mrn","NO");

                // Each parameter is added in order, and every one is placed in the service
                // namespace.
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

                PropertyInfo pi21= new PropertyInfo();
                // Category is fixed, so this request always asks for the laboratory category.
                pi21.setName("Category");
                pi21.setValue("Laboratory Tests");
                pi21.setNamespace(namespace);
                request.addProperty(pi21);

                PropertyInfo pi22= new PropertyInfo();
                pi22.setName("Fields");
                pi22.setValue("");
                pi22.setNamespace(namespace);
                request.addProperty(pi22);

                PropertyInfo pi3 = new PropertyInfo();
                pi3.setName("Locale");
                pi3.setValue(localLang);
                pi3.setNamespace(namespace);
                request.addProperty(pi3);

                PropertyInfo pi31 = new PropertyInfo();
                pi31.setName("ID");
                pi31.setValue("75");
                pi31.setNamespace(namespace);
                request.addProperty(pi31);

                PropertyInfo pi5 = new PropertyInfo();
                pi5.setName("Date");
                // labDate comes from the intent and is null if the launcher did not supply it.
                pi5.setValue(labDate);
                pi5.setNamespace(namespace);
                request.addProperty(pi5);

                envelope.bodyOut = request;
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
                androidHttpTransport.debug = true;

                try {
                    // The SOAPAction is the namespace followed by the method name, and it has to
                    // match the request object built above.
                    androidHttpTransport.call(namespace + "GetPatientData", envelope);
                    // A fault is recorded in exceptionToBeThrown, so onPostExecute shows the error
                    // alert.
                    if (envelope.bodyIn instanceof SoapFault) {
                        String str = ((SoapFault) envelope.bodyIn).faultstring;
                        Log.i("5-------------", envelope.bodyIn.toString());
                        exceptionToBeThrown = new Exception(str);
                    } else {
                        // The reply is read along the path first property, Values, Table, Rows; a
                        // missing element or a failed cast on this path falls to the outer catch,
                        // which sets exceptionToBeThrown.
                        SoapObject response = (SoapObject) envelope.bodyIn;
                        labResultsList = new ArrayList<LabResultVO>();
                        SoapObject result = (SoapObject) response.getProperty(0);
                        SoapObject parsingData=(SoapObject)result.getPropertySafely("Values");
                        SoapObject parsingData1=(SoapObject)parsingData.getPropertySafely("Table");
                        SoapObject columns=(SoapObject)parsingData1.getPropertySafely("Columns");
                        SoapObject rows=(SoapObject)parsingData1.getPropertySafely("Rows");
                        // A Rows element whose text form is anyType{} is treated as having no
                        // rows.
                        if(!(rows+"").equals("anyType{}")) {
                            // Each row becomes one item built from cells 0 (group name), 1 (id)
                            // and 3 (date); cell 2 is not read. For example, a row whose cells are
                            // "CBC", "12", …, "d" yields group "CBC", id "12" and date "d".
                            for (int i = 0; i < rows.getPropertyCount(); i++) {
                                SoapObject rowdata = (SoapObject) rows.getProperty(i);
                                labResult = new LabResultVO();
                                labResult.setGroupName(rowdata.getProperty(0).toString());
                                labResult.setId(rowdata.getProperty(1).toString());
                                labResult.setGregorianDate(rowdata.getProperty(3).toString());
                                labResultsList.add(labResult);
                            }
                        }else{
                            // The placeholder only has an empty message set, so the adapter draws
                            // it as a message row instead of a group row.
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
				// Any other failure, such as a cast on the parse path; the message is also
				// returned as the task result.
				exceptionToBeThrown = e;
				e.printStackTrace();
				resp = e.getMessage();
			}
			return resp;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
                // Shows both the title bar spinner and a modal progress dialog before the request
                // starts.
                LabResultDetails.this.setProgressBarIndeterminateVisibility(true);
                dialog.setMessage("Loading..");
                // Not cancellable by the user, so it stays until onPostExecute or its catch
                // dismisses it.
                dialog.setCancelable(false);
                dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/** A request cancelled by the 30-second timer ends as a failed one. */
		@Override
		protected void onCancelled(String result) {
			// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute; calling
			// onPostExecute directly here is what dismisses the dialog and shows the error alert.
			exceptionToBeThrown = new IOException("No reply within 30 seconds");
			onPostExecute(result);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
                // Any recorded exception wins, even if some rows were parsed before it.
                if (exceptionToBeThrown != null) {
                    showAlert(getResources().getString(R.string.error_excption));
                } else {
                    labResultsAdapter = new LabResultAdapter(labResultsList);
                    listlabResults.setAdapter(labResultsAdapter);
                }
                // Dismissed on both branches; the catch dismisses it too, so a binding failure
                // does not leave the modal dialog on screen.
                dialog.dismiss();
                LabResultDetails.this.setProgressBarIndeterminateVisibility(false);
            }catch (Exception e){
                e.printStackTrace();
                dialog.dismiss();
            }

		}
	}
	private boolean isNetworkConnected() {
		// A null active network is taken to mean no connection.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
		return (cm.getActiveNetworkInfo() != null);
	}
    public void showAlert(String longMSG) {
        // A new dialog is built on each call and stored in alertDialog, so the OK button dismisses
        // the instance from the latest call.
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

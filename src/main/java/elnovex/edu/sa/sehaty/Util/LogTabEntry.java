/*
 * Sends one LogTabEntry SOAP 1.1 request in the background, using a session key and a category
 * from the execute arguments and a fixed English locale. The request goes to the lists service
 * under Conf.sehatyUrl, and a fault or a normal reply is only written to the log. Errors are kept
 * in exceptionToBeThrown. The task's result string is set only when an exception reaches the
 * outermost catch.
 */
package elnovex.edu.sa.sehaty.Util;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import elnovex.edu.sa.sehaty.conf.Conf;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class LogTabEntry extends AsyncTask<String, String, String> {
    SharedPreferences shared;

    private Exception exceptionToBeThrown;
    /**
     * One namespace serves the request element and each property. Joined with the method name, it
     * also forms the SOAPAction passed to call.
     */
    String namespace = "https://api.example/";
    String url = Conf.sehatyUrl + "lists.asmx?WSDL";
    private String resp;

    @Override
    protected String doInBackground(String... params) {
        publishProgress("Loading contents...");
        try {

            // SOAP 1.1 envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);

            SoapObject request = new SoapObject(namespace, "LogTabEntry");

            PropertyInfo pi = new PropertyInfo();
            pi.setName("SessionKey");
            // params[0] is the session key and params[1] the category. If fewer than two arguments
            // are given, the index error falls to the outer catch, and its message becomes the
            // returned value.
            pi.setValue(params[0].toString());
            pi.setNamespace(namespace);
            request.addProperty(pi);

            PropertyInfo pi6 = new PropertyInfo();
            pi6.setName("Category");
            pi6.setValue(params[1].toString());
            pi6.setNamespace(namespace);
            request.addProperty(pi6);


            PropertyInfo pi2 = new PropertyInfo();
            pi2.setName("Locale");
            pi2.setValue("En");
            pi2.setNamespace(namespace);
            request.addProperty(pi2);


            envelope.bodyOut = request;

            HttpTransportSE httpTransport = new HttpTransportSE(url);
            // With debug on, ksoap2 keeps the raw request and response text in requestDump and
            // responseDump, though nothing here reads them.
            httpTransport.debug = true;

            try {

                // call blocks until the reply is parsed into envelope.bodyIn. Android does not
                // allow this network call on the main thread, so it belongs in doInBackground.
                httpTransport.call(namespace + "LogTabEntry", envelope);

                if (envelope.bodyIn instanceof SoapFault) {

                    String str = ((SoapFault) envelope.bodyIn).faultstring;
                    Log.i("5-------------", envelope.bodyIn.toString());
                } else {
                    // If bodyIn is neither a fault nor a SoapObject, this cast throws
                    // ClassCastException, and the outer catch turns that into the returned
                    // message.
                    SoapObject result = (SoapObject) envelope.bodyIn;
                    Log.d("WS", String.valueOf(result));
                }

            } catch (IOException e) {
                // Network and parse errors are recorded but leave resp unset. The task therefore
                // returns null here, the same as on success.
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

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}

// Stand-in for the ksoap2 SOAP client library (ksoap2-android, which Maven Central does not serve), written from its callers.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParserException;

/** Sends a SOAP 1.1 request with a POST to the URL as given and reads the reply into the envelope. */
public class HttpTransportSE {

    private String url;
    private final int timeout;
    public boolean debug;
    /**
     * Only the request text is kept when debug is set; the ksoap2 class also keeps the reply text
     * in a responseDump field.
     */
    public String requestDump;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    /** timeout in milliseconds, for connecting and for reading. */
    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        call(soapAction, envelope, null);
    }

    /** Returns the response headers, one HeaderProperty per header value. */
    public List<HeaderProperty> call(String soapAction, SoapEnvelope envelope, List<?> headers)
            throws IOException, XmlPullParserException {
        // Only a SoapSerializationEnvelope gets through this cast; the ksoap2 class writes any
        // SoapEnvelope.
        SoapSerializationEnvelope env = (SoapSerializationEnvelope) envelope;
        String xml = env.writeRequest();
        if (debug) {
            requestDump = xml;
        }
        byte[] body = xml.getBytes("UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(body.length);
            // Headers are always the SOAP 1.1 ones, unlike ksoap2, which sends
            // application/soap+xml without SOAPAction for a SOAP 1.2 envelope.
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            c.setRequestProperty("SOAPAction", soapAction);
            if (headers != null) {
                for (Object o : headers) {
                    HeaderProperty h = (HeaderProperty) o;
                    c.addRequestProperty(h.getKey(), h.getValue());
                }
            }
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();

            int status = c.getResponseCode();
            InputStream in = status == 200 ? c.getInputStream() : status == 500 ? c.getErrorStream() : null;
            if (in == null) {
                throw new IOException("HTTP " + status + " " + c.getResponseMessage() + " from " + url);
            }
            String charset = charset(c.getContentType());
            try {
                env.parseResponse(charset == null ? new InputSource(in)
                        : new InputSource(new InputStreamReader(in, charset)));
            } catch (XmlPullParserException e) {
                if (status == 200) {
                    throw e;
                }
                throw new IOException("HTTP " + status + " without a SOAP reply from " + url + ": " + e.getMessage());
            } finally {
                in.close();
            }

            List<HeaderProperty> list = new ArrayList<>();
            for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                if (h.getKey() != null) {
                    for (String value : h.getValue()) {
                        if (value != null) {
                            list.add(new HeaderProperty(h.getKey(), value));
                        }
                    }
                }
            }
            return list;
        } finally {
            c.disconnect();
        }
    }

    /** The charset parameter of a Content-Type, or null. */
    private static String charset(String contentType) {
        if (contentType == null) {
            return null;
        }
        int i = contentType.toLowerCase(Locale.ROOT).indexOf("charset=");
        if (i < 0) {
            return null;
        }
        String cs = contentType.substring(i + 8).split(";")[0].replace("\"", "").trim();
        return cs.isEmpty() ? null : cs;
    }
}

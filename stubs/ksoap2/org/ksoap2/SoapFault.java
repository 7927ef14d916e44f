// Stand-in for the ksoap2 SOAP client library (ksoap2-android, which Maven Central does not serve), written from its callers.
package org.ksoap2;

/** A soap:Fault reply. HttpTransportSE stores it in bodyIn; it is never thrown. */
public class SoapFault {

    public String faultstring;

    @Override
    public String toString() {
        return "SoapFault - faultstring: '" + faultstring + "'";
    }
}

// Stand-in for the ksoap2clone SOAP client library (no registry serves it), written from its callers.
package org.ksoap2clone;

/** A soap:Fault reply. HttpTransportSE stores it in bodyIn; it is never thrown. */
public class SoapFault {

    public String faultstring;

    @Override
    public String toString() {
        return "SoapFault - faultstring: '" + faultstring + "'";
    }
}

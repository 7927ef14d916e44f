// Stand-in for the ksoap2 SOAP client library (ksoap2-android, which Maven Central does not serve), written from its callers.
package org.ksoap2;

/** Base envelope. Only SOAP 1.1 is ever asked for, so the version is not kept. */
public class SoapEnvelope {

    public static final int VER11 = 110;

    public SoapEnvelope(int version) {
    }
}

// Stand-in for the ksoap2clone SOAP client library (no registry serves it), written from its callers.
package org.ksoap2clone;

/** Base envelope. Only SOAP 1.1 is ever asked for, so the version is not kept. */
public class SoapEnvelope {

    public static final int VER11 = 110;

    public SoapEnvelope(int version) {
    }
}

// Stand-in for the ksoap2clone SOAP client library (no registry serves it), written from its callers.
package org.ksoap2clone.serialization;

/** A reply element that holds only text. toString() is that exact text, untrimmed. */
public class SoapPrimitive {

    private final String text;

    SoapPrimitive(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}

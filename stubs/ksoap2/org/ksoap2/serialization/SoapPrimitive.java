// Stand-in for the ksoap2 SOAP client library (ksoap2-android, which Maven Central does not serve), written from its callers.
package org.ksoap2.serialization;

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

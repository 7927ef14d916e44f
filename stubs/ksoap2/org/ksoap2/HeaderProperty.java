// Stand-in for the ksoap2 SOAP client library (ksoap2-android, which Maven Central does not serve), written from its callers.
package org.ksoap2;

/** One HTTP header: a request header, or one value of a response header. */
public class HeaderProperty {

    private final String key;
    private final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}

// Stand-in for the ksoap2clone SOAP client library (no registry serves it), written from its callers.
package org.ksoap2clone;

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

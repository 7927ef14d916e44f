// Stand-in for the ksoap2 SOAP client library (ksoap2-android, which Maven Central does not serve), written from its callers.
package org.ksoap2.serialization;

/** A named value: a request parameter, or a child element of a reply object. */
public class PropertyInfo {

    String name;
    String namespace;
    Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}

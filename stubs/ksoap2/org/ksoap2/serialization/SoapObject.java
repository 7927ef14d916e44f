// Stand-in for the ksoap2 SOAP client library (ksoap2-android, which Maven Central does not serve), written from its callers.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A request operation with its parameters, or a reply element with child elements.
 * Reply children are SoapObject (has children, or is empty) or SoapPrimitive (text only).
 */
public class SoapObject {

    /** What getPropertySafely gives for a missing child: not a SoapObject, and it prints as null. */
    private static final Object MISSING = new Object() {
        @Override
        public String toString() {
            return null;
        }
    };

    final String namespace;
    final String name;
    final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public void addProperty(PropertyInfo info) {
        properties.add(info);
    }

    public String getName() {
        return name;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    /** Throws IndexOutOfBoundsException when index is out of range. */
    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    public String getPropertyAsString(int index) {
        return String.valueOf(getProperty(index));
    }

    /** Throws when there is no child of that name. */
    public String getPropertyAsString(String name) {
        PropertyInfo p = find(name);
        if (p == null) {
            throw new RuntimeException("no property " + name + " in " + this.name);
        }
        return String.valueOf(p.value);
    }

    public Object getPropertySafely(String name) {
        PropertyInfo p = find(name);
        return p == null ? MISSING : p.value;
    }

    public String getPropertySafelyAsString(String name) {
        PropertyInfo p = find(name);
        return p == null ? "" : String.valueOf(p.value);
    }

    /** First child with that local name. */
    private PropertyInfo find(String name) {
        for (PropertyInfo p : properties) {
            if (name.equals(p.name)) {
                return p;
            }
        }
        return null;
    }

    /** "anyType{}" when empty, else "Name{child=value; ...}". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendTo(sb);
        return sb.toString();
    }

    private void appendTo(StringBuilder sb) {
        if (properties.isEmpty()) {
            sb.append("anyType{}");
            return;
        }
        sb.append(name).append('{');
        for (PropertyInfo p : properties) {
            sb.append(p.name).append('=');
            if (p.value instanceof SoapObject) {
                ((SoapObject) p.value).appendTo(sb);
            } else {
                sb.append(p.value);
            }
            sb.append("; ");
        }
        sb.append('}');
    }
}

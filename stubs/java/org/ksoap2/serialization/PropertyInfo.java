// Stand-in for ksoap2-android (org.ksoap2.serialization.PropertyInfo), not served by the registry.
package org.ksoap2.serialization;

public class PropertyInfo {

    public String name;
    public Object value;

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + " : " + value;
    }
}

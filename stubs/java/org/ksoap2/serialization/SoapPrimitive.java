// Stand-in for ksoap2-android (org.ksoap2.serialization.SoapPrimitive), not served by the registry.
package org.ksoap2.serialization;

public class SoapPrimitive {

    /**
     * No getName or getNamespace here, unlike ksoap2's SoapPrimitive.
     */
    private final String namespace;
    private final String name;
    private final Object value;

    public SoapPrimitive(String namespace, String name, Object value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : null;
    }
}

/*
 * Takes the "name" value out of a ksoap2 SoapObject by scanning its properties.
 */
package com.evbetia.player.app.event.pricer.model;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class PropertyId {

    String name;

    public PropertyId(SoapObject soapObject) {
        // A later "name" property overwrites an earlier one; with none, name stays null.
        for (int i = 0; i < soapObject.getPropertyCount(); i++) {
            PropertyInfo prop = soapObject.getPropertyInfo(i);
            try {
                if ("name".equals(prop.name)) {
                    name = (String) ((SoapPrimitive) prop.getValue()).getValue();
                }
            } catch (Exception e) {
                // A value that is not a SoapPrimitive holding a String lands here, leaving name
                // unchanged.
                System.out.println("Exception on: " + prop);
            }
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "PropertyId{name: " + this.name + "}";
    }
}

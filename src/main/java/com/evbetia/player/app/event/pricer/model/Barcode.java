/*
 * Holds one barcode string, set directly or read from a ksoap2 SoapObject by looking for a
 * property named "barcode". toJson turns it back into a one-entry map.
 */
package com.evbetia.player.app.event.pricer.model;

import java.util.HashMap;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Barcode {
    String barcode;//property

    /**
     * Property names other than "barcode" are ignored. If the value is not a SoapPrimitive
     * wrapping a String, the cast throws and only the property is printed, so barcode stays null.
     * If "barcode" appears twice, the later one wins.
     */
    public Barcode(SoapObject soapObject) {
        for (int i = 0; i < soapObject.getPropertyCount(); i++) {
            PropertyInfo prop = soapObject.getPropertyInfo(i);
            try {
                switch(prop.name){
                    case "barcode" :
                        setBarcode((String)((SoapPrimitive)prop.getValue()).getValue());
                        break;
                }
            }catch (Exception e){
                System.out.println("Exception on: "+prop);
            }
        }
    }

    public Barcode(String barcode) {
        this.barcode = barcode;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    @Override
    public String toString() {
        return "Barcode{" +
                "barcode: "+
                this.barcode+
                "}";
    }

    /**
     * Always yields exactly one key, "barcode", whose value may be null.
     */
    public HashMap<String, Object> toJson() {
        HashMap<String, Object> barcodeProps = new HashMap<>();
        barcodeProps.put("barcode", this.barcode);
        return barcodeProps;
    }
}

/*
 * Parses a SoapObject into a barcode plus the Items linked to it. Each "itemOrder" property adds
 * one Item built from its nested SoapObject. toString and toJson expose only the barcode; the
 * linked items are reached only through getLinkedItems.
 */
package com.evbetia.player.app.event.pricer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class BarcodeLinkData {
    String barcode;//property
    /**
     * Starts empty and grows in the order the "itemOrder" properties arrive, with duplicates kept.
     */
    List<Item> linkedItems = new ArrayList<>();

    /**
     * Each property is parsed inside its own try. A failing cast or Item constructor prints that
     * property and skips it, while the later properties are still read.
     */
    public BarcodeLinkData(SoapObject soapObject) {
        for (int i = 0; i < soapObject.getPropertyCount(); i++) {
            PropertyInfo prop = soapObject.getPropertyInfo(i);
            try {
                switch(prop.name){
                    case "barcode" :
                        setBarcode((String)((SoapPrimitive)prop.getValue()).getValue());
                        break;
                    case "itemOrder" :
                        addLinkedItem(new Item((SoapObject)prop.getValue()));
                        break;
                }
            }catch (Exception e){
                System.out.println("Exception on: "+prop);
            }
        }
    }

    private void addLinkedItem(Item item) {
        this.linkedItems.add(item);
    }

    /**
     * Returns the internal list itself, so changes made by the caller change this object.
     */
    public List<Item> getLinkedItems() {
        return linkedItems;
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
     * Linked items are not part of the map; only "barcode" is written.
     */
    public HashMap<String, Object> toJson() {
        HashMap<String, Object> barcodeProps = new HashMap<>();
        barcodeProps.put("barcode", this.barcode);
        return barcodeProps;
    }
}

/*
 * Builds an item id and a list of PropertyValue from a SoapObject. toJson then flattens the item
 * into a map keyed by property name. Digit-only values whose name contains "price" are split into
 * whole and hundredths parts, and names containing "image" get a URL built from the shared store's
 * pricer integration host.
 */
package com.evbetia.player.app.event.pricer.model;

import com.evbetia.player.app.conf.AppContext;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Item {
    String itemId;
    protected List<PropertyValue> itemProperties = new ArrayList<PropertyValue>();

    /**
     * Each "itemProperties" occurrence appends one PropertyValue, in arrival order. Unknown names
     * are ignored, and a failing cast only prints the property.
     */
    public Item(SoapObject soapObject){
        for (int i  = 0; i < soapObject.getPropertyCount(); i++) {
            PropertyInfo prop = soapObject.getPropertyInfo(i);
            try {
                switch(prop.name){
                    case "itemId" :
                        setItemId((String)((SoapPrimitive)prop.getValue()).getValue());
                        break;
                    case "itemProperties" :
                        itemProperties.add(new PropertyValue((SoapObject)prop.getValue()));
                        break;
                }
            }catch (Exception e){
                System.out.println("Exception on: "+prop);
            }
        }
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * Returns the live list of property values, not a snapshot.
     */
    public List<PropertyValue> getItemProperties() {
        return itemProperties;
    }

    /**
     * Replaces the list reference, so toJson iterates whatever list is passed here.
     */
    public void setItemProperties(List<PropertyValue> itemProperties) {
        this.itemProperties = itemProperties;
    }

    @Override
    public String toString() {
        return "Item{"+
                "itemId: "+this.itemId+
                " itemProperties: "+this.itemProperties+
                "}";
    }

    public HashMap<String, Object> toJson() {
        HashMap<String, Object> mapProps = new HashMap<String, Object>();

        mapProps.put("itemId", this.itemId);
        // Read once per toJson call and used only by the image branch.
        String pricerIntegrationHost = AppContext.getInstance().getSharedStore().getPricerIntegrationHost();

        for (PropertyValue pv: itemProperties) {
            HashMap<String, String> propMap = new HashMap<String, String>();

            PropertyId pi = pv.getId();
            // A property with no id is stored under the empty key "", so several id-less
            // properties overwrite one another in the map.
            String propName = pi != null ? pi.getName() : "";
            String value = pv.getValue();

            propMap.put("name", propName);
            // Taken only when the value is all digits (no sign or decimal point) and the name
            // contains "price" in any case. The digits are treated as hundredths.
            if (value != null && StringUtils.isNumeric(value) && StringUtils.contains(StringUtils.lowerCase(propName), "price")) {
                Float price = Float.valueOf(value);
                // Example: value "1299" gives price 1299.0, and 1299 % 100 = 99, so
                // divisbilityAmount is "99".
                int divisibility = (int)(price%100);

                propMap.put("value", value);
                // The scale is fixed at 2, matching the division by 100 below; the key spelling is
                // kept as written.
                propMap.put("divisbility", String.valueOf(2));
                propMap.put("divisbilityAmount", String.valueOf(divisibility));
                DecimalFormat df = new DecimalFormat();
                df.setRoundingMode(RoundingMode.FLOOR);
                df.setMaximumFractionDigits(0);
                // FLOOR with no fraction digits keeps only the whole part: 1299/100 = 12.99
                // becomes "12". The default-locale DecimalFormat may also insert grouping
                // separators for larger amounts.
                propMap.put("amount", df.format(price/100));
            } else if (StringUtils.contains(StringUtils.lowerCase(propName), "image")) {
                // The raw value is appended to the host and the fixed path as it is.
                String imageUrl = pricerIntegrationHost + "/WebInstoreUI/control/image/" + value;
                propMap.put("value", value);
                propMap.put("imageUrl", imageUrl);
            } else {
                propMap.put("value", value);
            }

            // The key is the property name, so a repeated name keeps only the last property.
            mapProps.put(propName, propMap);

        }

        return mapProps;
    }
}

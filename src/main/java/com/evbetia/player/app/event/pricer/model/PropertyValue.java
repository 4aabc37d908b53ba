package com.evbetia.player.app.event.pricer.model;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Value of a property: either a string literal or a nested item.
 */
public class PropertyValue {
    protected PropertyId id;
    protected String value;
    protected Item item;

    /**
     * At most one of value and item is set. The nested case is chosen by exact class name, so a
     * subclass of SoapObject takes the primitive branch, fails the cast and leaves both null. No
     * "value" child also leaves both null.
     */
    public PropertyValue(SoapObject soapObject) {
        this.id = new PropertyId((SoapObject) soapObject.getProperty("id"));
        if (soapObject.hasProperty("value")){
            try{
                if ("org.ksoap2.serialization.SoapObject".equals(soapObject.getProperty("value").getClass().getName())){
                    this.item = new Item((SoapObject) soapObject.getProperty("value"));
                }else {
                    this.value = (String)((SoapPrimitive)soapObject.getProperty("value")).getValue();
                }
            }catch (Exception e){
                // Parse failures are swallowed here, and the id stays set either way.
                System.out.println("miao");
            }
        }
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link PropertyId }
     *     
     */
    public PropertyId getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link PropertyId }
     *     
     */
    public void setId(PropertyId value) {
        this.id = value;
    }

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Holds the nested Item when the value was an object; getValue is then null.
     */
    public Item getAnyTypeValue() {
        return item;
    }

    public void setAnyTypeValue(Item value) {
        this.item = value;
    }

    @Override
    public String toString() {
        return "PropertyValue{"
                +"id: "+this.id+
                " value: "+this.value+
                "}";
    }
}

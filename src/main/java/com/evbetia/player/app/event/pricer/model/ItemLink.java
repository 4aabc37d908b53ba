/*
 * Gson-mapped entry of ItemResponse links. It pairs a barcode with an item id, a display position
 * and a model name. Gson fills the fields by reflection, and they have only getters.
 */
package com.evbetia.player.app.event.pricer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class ItemLink {
    @SerializedName("barcode")
    @Expose
    private String barcode;
    @SerializedName("itemId")
    @Expose
    private String itemId;
    @SerializedName("displayPosition")
    @Expose
    private Integer displayPosition;
    @SerializedName("modelName")
    @Expose
    private String modelName;

    public String getBarcode() {
        return barcode;
    }

    public String getItemId() {
        return itemId;
    }

    public Integer getDisplayPosition() {
        return displayPosition;
    }

    public String getModelName() {
        return modelName;
    }
}

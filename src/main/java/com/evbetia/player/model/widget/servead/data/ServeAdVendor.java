package com.evbetia.player.model.widget.servead.data;

import com.google.gson.annotations.Expose;

/**
 * The ad vendor of a provider configuration; ids as in ServeAdVendorsEnum.
 */
public class ServeAdVendor {

    @Expose
    public String id;

    @Expose
    public String label;

    public String getId() {
        return id;
    }

    /**
     * The label, else the known vendor's label, else the id.
     */
    public String getLabel() {
        if (label != null) {
            return label;
        }
        ServeAdVendorsEnum vendor = ServeAdVendorsEnum.getVendorById(id);
        return vendor != null ? vendor.getLabel() : id;
    }

    @Override
    public String toString() {
        return getLabel();
    }
}

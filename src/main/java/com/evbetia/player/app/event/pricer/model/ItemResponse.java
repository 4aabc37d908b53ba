/*
 * Gson target for an item JSON reply. It reads each field from the key named in its
 * @SerializedName and offers getters only. Keys missing from the JSON leave their fields null,
 * including the properties map and the links list. Price and the date-like fields are kept as raw
 * strings, with no parsing.
 */
package com.evbetia.player.app.event.pricer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class ItemResponse {

    @SerializedName("itemId")
    @Expose
    private String itemId;
    @SerializedName("itemName")
    @Expose
    private String itemName;
    @SerializedName("price")
    @Expose
    private String price;
    @SerializedName("itemGroup")
    @Expose
    private String itemGroup;
    @SerializedName("department")
    @Expose
    private String department;
    @SerializedName("presentation")
    @Expose
    private String presentation;
    @SerializedName("lastUpdated")
    @Expose
    private String lastUpdated;
    @SerializedName("validFrom")
    @Expose
    private String validFrom;
    /**
     * Free-form name-to-value pairs, each kept as a string.
     */
    @SerializedName("properties")
    @Expose
    private Map<String, String> properties;
    /**
     * Each element becomes an ItemLink.
     */
    @SerializedName("links")
    @Expose
    private List<ItemLink> links;


    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getPrice() {
        return price;
    }

    public String getItemGroup() {
        return itemGroup;
    }

    public String getDepartment() {
        return department;
    }

    public String getPresentation() {
        return presentation;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public List<ItemLink> getLinks() {
        return links;
    }
}

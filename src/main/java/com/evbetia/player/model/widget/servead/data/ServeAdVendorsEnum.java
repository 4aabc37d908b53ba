/*
 * Known ad vendors, each with the id used in configuration data and a display label, plus a lookup
 * from id to constant.
 */
package com.evbetia.player.model.widget.servead.data;

public enum ServeAdVendorsEnum {
    ADOMNI ("adomni", "Adomni"),
    BROADSIGN ("broadsign", "Broadsign Reach"),
    VISTAR ("vistar", "Vistar Media"),
    HIVESTACK ("hivestack", "Hivestack"),
    TAIV ("taiv", "TAIV"),
    PLACE_EXCHANGE ("peexchange", "Place Exchange"),
    VENGO ("vengo", "Vengo"),
    OTHER ("other", "Other");
    private static final String LEGACY_PLACE_EXCHANGE_ID = "placeexchange";

    String id;
    String label;

    ServeAdVendorsEnum(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Matching is exact and case-sensitive. Null, empty or unknown ids give null rather than
     * OTHER, and the older placeexchange id also maps to PLACE_EXCHANGE.
     */
    public static ServeAdVendorsEnum getVendorById(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        //hacking backward compatibility
        if (LEGACY_PLACE_EXCHANGE_ID.equals(id)) {
            return PLACE_EXCHANGE;
        }

        for (ServeAdVendorsEnum vendor : values()) {
            if (vendor.getId().equals(id)) {
                return vendor;
            }
        }

        return null;
    }

}

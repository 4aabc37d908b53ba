/*
 * Holds which server endpoint the player uses and converts it to and from a single storable
 * string. Every constructor and setter goes through setValueToStore, which keeps the stored
 * string, the int type code and the two custom URLs consistent. Fixed endpoints map to short
 * keywords, custom ones to a delimited pair of URLs, and unrecognised input becomes prod.
 */
package com.evbetia.player.app.store.models;

public class ServerSettingModel {

    /**
     * Codes returned by getType; every code except CUSTOM pairs with one endpoint string below.
     */
    public static final int PROD = 0;
    public static final int TEST = 1;
    public static final int DEV = 2;
    public static final int CUSTOM = 3;
    public static final int PROD_EU = 4;
    public static final int PROD_JP = 5;

    /**
     * Stored forms of the fixed endpoints, matched exactly and case-sensitively when a value is
     * parsed.
     */
    public static final String PROD_ENDPOINT = "prod";
    public static final String TEST_ENDPOINT = "test";
    public static final String DEV_ENDPOINT = "dev";
    public static final String PROD_EU_ENDPOINT = "eu";
    public static final String PROD_JP_ENDPOINT = "jp";

    private static final String DELIMITER = ";";
    private int endpointType = PROD;

    private String valueToStore = PROD_ENDPOINT;
    private String customContentUrl = null;
    private String customReportsUrl = null;

    /**
     * Parses a stored value, so a saved setting round-trips through getValue; a null value throws
     * NullPointerException when it reaches the split.
     */
    public ServerSettingModel(String value) {
        setValueToStore(value);
    }

    public ServerSettingModel() {
        this(PROD_ENDPOINT);
    }

    public String getValue() {
        return valueToStore;
    }

    public int getType() {
        return endpointType;
    }

    public String getCustomContentUrl() {
        return customContentUrl;
    }

    public String getCustomReportsUrl() {
        return customReportsUrl;
    }

    public void setProd() {
        setValueToStore(PROD_ENDPOINT);
    }

    public void setProdEu() {
        setValueToStore(PROD_EU_ENDPOINT);
    }

    public void setProdJp() {
        setValueToStore(PROD_JP_ENDPOINT);
    }

    public void setTest() {
        setValueToStore(TEST_ENDPOINT);
    }

    public void setDev() {
        setValueToStore(DEV_ENDPOINT);
    }

    public void setCustom(String customContentUrl, String customReportsUrl) {
        this.customContentUrl = customContentUrl;
        this.customReportsUrl = customReportsUrl;
        // The joined string is parsed again, which replaces the fields set above with its split
        // halves.
        setValueToStore(customContentUrl + DELIMITER + customReportsUrl);
    }

    // Custom endpoints are stored as "<contentUrl>;<reportsUrl>"; anything unrecognised falls back to prod.
    private void setValueToStore(String valueToStore) {
        this.valueToStore = valueToStore;
        // Cleared first so switching from custom to a fixed endpoint leaves no stale URLs.
        this.customContentUrl = null;
        this.customReportsUrl = null;
        if (PROD_ENDPOINT.equals(valueToStore)) {
            this.endpointType = PROD;
        } else if (PROD_EU_ENDPOINT.equals(valueToStore)) {
            this.endpointType = PROD_EU;
        } else if (PROD_JP_ENDPOINT.equals(valueToStore)) {
            this.endpointType = PROD_JP;
        } else if (TEST_ENDPOINT.equals(valueToStore)) {
            this.endpointType = TEST;
        } else if (DEV_ENDPOINT.equals(valueToStore)) {
            this.endpointType = DEV;
        } else {
            // split drops trailing empty parts, so "a;b" gives content a and reports b, while "a;"
            // or "x" give one part and fall back to prod; parts after the second are ignored.
            String[] endpoints = valueToStore.split(DELIMITER);
            if (endpoints.length > 1) {
                this.customContentUrl = endpoints[0];
                this.customReportsUrl = endpoints[1];
                this.endpointType = CUSTOM;
            } else {
                this.valueToStore = PROD_ENDPOINT;
                this.endpointType = PROD;
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && obj instanceof ServerSettingModel) {
            ServerSettingModel ssm = (ServerSettingModel) obj;
            // Only custom URLs set on the other object are compared; for fixed endpoints both are
            // null, so the type alone decides.
            result = ssm.getType() == getType()
                    && (ssm.getCustomContentUrl() == null || ssm.getCustomContentUrl().equals(getCustomContentUrl()))
                    && (ssm.getCustomReportsUrl() == null || ssm.getCustomReportsUrl().equals(getCustomReportsUrl()));
        }
        return result;
    }
}

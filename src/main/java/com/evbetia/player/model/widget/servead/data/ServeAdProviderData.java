/*
 * Describes one ad provider as read from JSON: a vendor, a fetch protocol with its parameter map,
 * an optional prefetch protocol with its map, and a free-form config map. The fields carry Gson's
 * Expose mark and are final with null initializers, so their values come only from
 * deserialization. hasFetch and hasPrefetch test which request pairs are filled in, fetchEquals
 * and prefetchEquals compare just those pairs, and the config getters turn loosely typed JSON
 * values into strings or integers.
 */
package com.evbetia.player.model.widget.servead.data;

import com.google.gson.annotations.Expose;
import com.evbetia.player.util.Objects;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ServeAdProviderData {
    /**
     * Fallbacks returned by the TAIV getters below when their key is missing or not numeric.
     */
    private static final int DEFAULT_TAIV_DEVICE_TYPE_ID = 7;
    private static final int DEFAULT_TAIV_VENUE_TYPE_ID = 401;
    private static final int DEFAULT_TAIV_POD_LENGTH = 90;

    @Expose
    public final ServeAdVendor vendor = null;

    @Expose
    public final String fetchProtocol = null;

    @Expose
    public final Map<String, Object> fetchParams = null;

    @Expose
    public final String prefetchProtocol = null;

    @Expose
    public final Map<String, Object> prefetchParams = null;

    @Expose
    public final Map<String, Object> configParams = null;


    public ServeAdVendor getVendor() {
        return vendor;
    }

    public String getVendorLabel() {
        // Never null: a missing vendor yields the text missing-vendor.
        return getVendor() != null ? getVendor().getLabel() : "missing-vendor";
    }

    public String getFetchProtocol() {
        return fetchProtocol;
    }

    public Map<String, Object> getFetchParams() {
        return fetchParams;
    }

    public String getPrefetchProtocol() {
        return prefetchProtocol;
    }

    public Map<String, Object> getPrefetchParams() {
        return prefetchParams;
    }

    public Map<String, Object> getConfigParams() {
        return configParams;
    }

    public boolean hasFetch() {
        return !paramsEmpty(fetchProtocol, fetchParams);
    }

    public boolean hasPrefetch() {
        // Prefetch counts only when fetch is also configured, so a provider with prefetch settings
        // but an empty fetch pair reports false.
        return hasFetch() && !paramsEmpty(prefetchProtocol, prefetchParams);
    }

    public static boolean fetchEquals(ServeAdProviderData el1, ServeAdProviderData el2) {
        // Two nulls are equal, while one null and one non-null are not.
        if (el1 == null || el2 == null) {
            return el1 == null && el2 == null;
        }

        return paramEquals(el1.fetchProtocol, el1.fetchParams, el2.fetchProtocol, el2.fetchParams);
    }

    public static boolean prefetchEquals(ServeAdProviderData el1, ServeAdProviderData el2) {
        if (el1 == null || el2 == null) {
            return el1 == null && el2 == null;
        }
        return paramEquals(el1.prefetchProtocol, el1.prefetchParams, el2.prefetchProtocol, el2.prefetchParams);
    }


    /**
     * Any two empty pairs are equal whatever they hold, so an empty protocol with a url map
     * matches a null protocol with a null map. A non-empty pair needs the same protocol text and
     * an equal map, and a null prot2 then gives false.
     */
    public static boolean paramEquals(String prot1, Map<String, Object> params1, String prot2, Map<String, Object> params2) {
        if (!paramsEmpty(prot1, params1))
            return prot1.equals(prot2) && params1.equals(params2);
        else
            return paramsEmpty(prot2, params2);
    }

    public static boolean paramsEmpty(String prot, Map<String, Object> params) {
        // A pair is empty when the protocol is null or zero-length, or when the map is null or has
        // no entries, and any one of these is enough.
        return StringUtils.isEmpty(prot) || (params == null) || params.isEmpty();
    }

    /**
     * These map getters require the map to be non-null and turn a missing key into the four-letter
     * text "null" instead of null, so a caller cannot test the result against null.
     */
    public String getFetchParamsUrl() {
        return String.valueOf(fetchParams.get("url"));
    }

    public String getPrefetchParamsUrl() {
        return String.valueOf(prefetchParams.get("url"));
    }

    public String getConfigParamsNetworkId() {
        return String.valueOf(configParams.get("networkId"));
    }

    public String getConfigParamsApiKey() {
        return String.valueOf(configParams.get("apiKey"));
    }

    public String getConfigParamsDeviceId() {
        return String.valueOf(configParams.get("deviceId"));
    }

    public String getConfigParamsVenueId() {
        return String.valueOf(configParams.get("venueId"));
    }

    public Integer getConfigParamsMinDuration() {
        return getConfigParamsDuration("minDuration");
    }

    public Integer getConfigParamsMaxDuration() {
        return getConfigParamsDuration("maxDuration");
    }

    public Integer getConfigParamsStaticDuration() {
        return getConfigParamsDuration("static_duration");
    }

    public String getConfigParamsHivestackApiKey() {
        return String.valueOf(configParams.get("apiKey"));
    }

    public String getConfigParamsHivestackScreenId() {
        return String.valueOf(configParams.get("screenId"));
    }

    public String getConfigParamsPlaceExchangeOrgId() {
        return String.valueOf(configParams.get("orgId"));
    }

    public String getConfigParamsPlaceExchangeUnitName() {
        return String.valueOf(configParams.get("unitName"));
    }

    public String getConfigParamsDealId() {
        return String.valueOf(configParams.get("dealId"));
    }

    public String getConfigParamsOrganizationId() {
        // Looks up organizationId first and falls back to organization_id. Unlike the getters
        // above, it returns null when both keys are absent or configParams is null.
        return getConfigParamValue("organizationId", "organization_id");
    }

    public String getConfigParamsAdUnitId() {
        return getConfigParamValue("adUnitId", "ad_unit_id");
    }

    /**
     * Accepts either key spelling. A JSON number arrives as a Double and is truncated, so 1500.9
     * gives 1500, while text such as "2000" goes through parseConfigInt.
     */
    public Integer getConfigParamsMaxAdDurationMs() {
        Object value = getConfigParamObject("maxAdDuration", "max_ad_duration");
        if (value instanceof Double) {
            return ((Double) value).intValue();
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }
        return value == null ? null : parseConfigInt(value);
    }


    public String getConfigParamsTaivPublisherId() {
        return String.valueOf(configParams.get("publisherId"));
    }

    public String getConfigParamsTaivDeviceId() {
        return String.valueOf(configParams.get("deviceId"));
    }

    public String getConfigParamsTaivIpAddress() {
        return String.valueOf(configParams.get("ip"));
    }

    public String getConfigParamsTaivLatitude() {
        return String.valueOf(configParams.get("lat"));
    }

    public String getConfigParamsTaivLongitude() {
        return String.valueOf(configParams.get("lon"));
    }

    /**
     * Every value passes through its text form, so a Gson Double 12.0 becomes "12.0" and then 12.
     * A missing or unparseable value gives the default, and a fractional one is truncated.
     */
    public Integer getConfigParamsTaivDeviceTypeId() {
        Object value = configParams.get("deviceTypeId");
        if (value == null) {
            return DEFAULT_TAIV_DEVICE_TYPE_ID;
        }
        try {
            return Double.valueOf(String.valueOf(value)).intValue();
        } catch (NumberFormatException ex) {
            return DEFAULT_TAIV_DEVICE_TYPE_ID;
        }
    }

    /**
     * Same parsing as the device type id, falling back to the venue type default.
     */
    public Integer getConfigParamsTaivVenueTypeId() {
        Object value = configParams.get("venueTypeId");
        if (value == null) {
            return DEFAULT_TAIV_VENUE_TYPE_ID;
        }
        try {
            return Double.valueOf(String.valueOf(value)).intValue();
        } catch (NumberFormatException ex) {
            return DEFAULT_TAIV_VENUE_TYPE_ID;
        }
    }

    public Boolean getConfigParamsTaivAudioEnabled() {
        Object value = configParams.get("audioEnabled");
        // Missing means false; otherwise only the text true, in any case, enables audio.
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * Missing or unparseable values give the pod length default, and "45.5" gives 45.
     */
    public Integer getConfigParamsTaivPodLength() {
        Object value = configParams.get("podLength");
        if (value == null) {
            return DEFAULT_TAIV_POD_LENGTH;
        }
        try {
            return Double.valueOf(String.valueOf(value)).intValue();
        } catch (NumberFormatException ex) {
            return DEFAULT_TAIV_POD_LENGTH;
        }
    }

    public Boolean getConfigParamsTaivTest() {
        Object value = configParams.get("test");
        // This has the opposite default to audio: a missing test key means true, and only a
        // present value that does not read as true turns it off.
        return value == null || Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * Missing width gives null rather than a default. Double values are truncated and other types
     * go through parseConfigInt.
     */
    public Integer getConfigParamsWidth() {
        Object value = configParams.get("width");

        if (value instanceof Double) {
            return ((Double) value).intValue();
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }

        return value == null ? null : parseConfigInt(value);
    }

    public Integer getConfigParamsHeight() {
        Object value = configParams.get("height");

        if (value instanceof Double) {
            return ((Double) value).intValue();
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }

        return value == null ? null : parseConfigInt(value);
    }

    public String getTimeStampString() {
        // Current wall-clock time in whole seconds since the epoch, truncated by integer division.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Shared by the three duration getters. Unlike getConfigParamObject, it does not guard against
     * a null configParams.
     */
    private Integer getConfigParamsDuration(String name) {
        Object value = configParams.get(name);
        if (value instanceof Double) {
            return ((Double) value).intValue();
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }
        return value == null ? null : parseConfigInt(value);
    }

    /**
     * Returns null instead of throwing for blank or malformed text. Text with a dot is parsed as a
     * double and cast, truncating toward zero, so " 12.9 " gives 12 and "-3.5" gives -3. Text
     * without a dot must be a plain integer, so "1e3" or a value past the int range fails parseInt
     * and yields null.
     */
    private Integer parseConfigInt(Object value) {
        try {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            String str = String.valueOf(value).trim();
            if (str.isEmpty()) {
                return null;
            }
            if (str.contains(".")) {
                return (int) Double.parseDouble(str);
            }
            return Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * The primary key wins whenever its value is non-null, and the alternate key is read only
     * otherwise; a null map yields null.
     */
    private Object getConfigParamObject(String primaryKey, String alternateKey) {
        if (configParams == null) {
            return null;
        }
        Object value = configParams.get(primaryKey);
        if (value != null) {
            return value;
        }
        return configParams.get(alternateKey);
    }

    private String getConfigParamValue(String primaryKey, String alternateKey) {
        Object value = getConfigParamObject(primaryKey, alternateKey);
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ServeAdProviderData that = (ServeAdProviderData) obj;

        if (!Objects.equal(vendor, that.vendor)) return false;
        if (!Objects.equal(fetchProtocol, that.fetchProtocol)) return false;
        if (!Objects.equal(fetchParams, that.fetchParams)) return false;
        if (!Objects.equal(prefetchProtocol, that.prefetchProtocol))
            return false;
        if (!Objects.equal(prefetchParams, that.prefetchParams)) return false;
        return Objects.equal(configParams, that.configParams);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(vendor, fetchProtocol, fetchParams, prefetchProtocol, prefetchParams, configParams);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("vendor", vendor).add("fetchProtocol", fetchProtocol).add("fetchParams", fetchParams)
                      .add("prefetchProtocol", prefetchProtocol).add("prefetchParams", prefetchParams)
                      .add("configParams", configParams).toString();
    }
}

/*
 * Prefetches Broadsign creatives step by step. Each request carries the screen id, an active_since
 * value and the api key. The response's request_processed_on value is written back into the
 * prefetch params, so the next request sends it as active_since. The two public methods therefore
 * share state through the data's prefetch params and are meant to run alternately, source then
 * parse. Each creative with a non-blank copy_url becomes a prefetch entry typed by its URL's
 * extension.
 */
package com.evbetia.player.model.widget.servead.provider.broadsign;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.widget.servead.data.ServeAdPrefetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.provider.ServeAdFetchProvider;
import com.evbetia.player.model.widget.servead.provider.ServeAdPrefetchProvider;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.Strings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BroadsignServeAdPrefetchProvider implements ServeAdPrefetchProvider {

    private static final String PARAM_SCREEN_ID = "screen_id";
    private static final String PARAM_ACTIVE_SINCE = "active_since";
    private static final String PARAM_API_KEY = "api_key";

    @Override
    public HttpSource getPrefetchSource(ServeAdProviderData data, Rect adWindow) throws Exception {
        String url = ServeAdFetchProvider.Util.validateUrl(data.getPrefetchParamsUrl(), "broadsign prefetch");

        Map<String, String> params = new LinkedHashMap<>();

        // The fetch config's device id is reused as the screen id.
        String screenId = data.getConfigParamsDeviceId();
        if (isUsable(screenId)) {
            params.put(PARAM_SCREEN_ID, screenId);
        }

        // getActiveSince defaults to "0", so active_since is sent unless the stored value is blank
        // or "null".
        String activeSince = getActiveSince(data);
        if (isUsable(activeSince)) {
            params.put(PARAM_ACTIVE_SINCE, activeSince);
        }

        String apiKey = data.getConfigParamsApiKey();
        if (isUsable(apiKey)) {
            params.put(PARAM_API_KEY, apiKey);
        }

        String query = Strings.buildQueryString(params).toString();
        url = appendQuery(url, query);

        // The api key, when set, travels here only as a query parameter.
        return new HttpSource(url);
    }

    @Override
    public List<ServeAdPrefetchEntry> parsePrefetchResult(String result, ServeAdProviderData data) throws Exception {
        // Gson yields null for empty input, which returns an empty list without touching the
        // prefetch params.
        JsonObject root = Strings.GSON.fromJson(result, JsonObject.class);
        List<ServeAdPrefetchEntry> entries = new ArrayList<>();
        if (root == null) {
            return entries;
        }

        JsonElement processedOn = root.get("request_processed_on");
        if (processedOn != null && !processedOn.isJsonNull()) {
            String processedValue = processedOn.getAsString();
            if (isUsable(processedValue)) {
                // The value is stored under both spellings so either key stays current for
                // getActiveSince, which reads "activeSince" first.
                Map<String, Object> prefetchParams = data.getPrefetchParams();
                if (prefetchParams != null) {
                    prefetchParams.put("activeSince", processedValue);
                    prefetchParams.put(PARAM_ACTIVE_SINCE, processedValue);
                }
            }
        }

        JsonElement creatives = root.get("creatives");
        if (creatives == null || creatives.isJsonNull()) {
            return entries;
        }

        // creatives may be an array or a single object. Both go through addCreativePrefetchEntry,
        // which skips unusable elements.
        if (creatives.isJsonArray()) {
            JsonArray array = creatives.getAsJsonArray();
            for (JsonElement element : array) {
                addCreativePrefetchEntry(element, entries);
            }
        } else {
            addCreativePrefetchEntry(creatives, entries);
        }

        return entries;
    }

    /**
     * Skips non-objects and creatives whose copy_url is absent, JSON null or blank, so one bad
     * creative does not fail the batch.
     */
    private static void addCreativePrefetchEntry(JsonElement creative, List<ServeAdPrefetchEntry> entries) {
        if (creative == null || !creative.isJsonObject()) {
            return;
        }

        JsonObject creativeObject = creative.getAsJsonObject();
        JsonElement copyUrlElement = creativeObject.get("copy_url");
        if (copyUrlElement == null || copyUrlElement.isJsonNull()) {
            return;
        }

        String copyUrl = copyUrlElement.getAsString();
        if (StringUtils.isBlank(copyUrl)) {
            return;
        }

        MediaType mediaType = MediaType.getByExtension(copyUrl);
        entries.add(new ServeAdPrefetchEntry(copyUrl, mediaType));
    }

    /**
     * "activeSince" is read before "active_since". A missing map or key gives "0", and any other
     * value is turned into text with String.valueOf.
     */
    private static String getActiveSince(ServeAdProviderData data) {
        Map<String, Object> params = data.getPrefetchParams();
        if (params == null) {
            return "0";
        }

        Object value = params.get("activeSince");
        if (value == null) {
            value = params.get(PARAM_ACTIVE_SINCE);
        }

        return value == null ? "0" : String.valueOf(value);
    }

    /**
     * Uses the same rule as the fetch provider: "&" when the base already has "?", otherwise "?".
     * A blank query leaves the URL unchanged.
     */
    private static String appendQuery(String url, String query) {
        if (StringUtils.isBlank(query)) {
            return url;
        }
        String separator = url.contains("?") ? "&" : "?";
        return url + separator + query;
    }

    private static boolean isUsable(String value) {
        return StringUtils.isNotBlank(value) && !"null".equalsIgnoreCase(value);
    }
}

/*
 * Fetches Vistar ads by posting a VistarRequest to the configured fetch URL and turns the JSON
 * answer into ServeAdFetchEntry values. parseFetchResult walks the "advertisement" array in order,
 * skipping items that are not objects, that lack an asset URL or whose mime type is not an image
 * or video. A null root or a missing array gives an empty list. getString is shared with the
 * prefetch provider.
 */
package com.evbetia.player.model.widget.servead.provider.vistar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.widget.servead.data.ServeAdFetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.provider.ServeAdFetchProvider;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Vistar Media ads ("vistarFetchJson"): the request is posted to the fetch URL and the answer's
 * "advertisement" list holds the ads.
 */
public class VistarServeAdFetchProvider implements ServeAdFetchProvider {

    @Override
    public HttpSource getFetchSource(ServeAdProviderData data, Rect adWindow) throws Exception {
        String url = ServeAdFetchProvider.Util.validateUrl(data.getFetchParamsUrl(), "vistar ad");
        return new HttpSource(url, new VistarRequest(data, adWindow));
    }

    @Override
    public List<ServeAdFetchEntry> parseFetchResult(String result, ServeAdProviderData data) throws Exception {
        // Gson returns null for an empty body, hence the empty-list check below.
        JsonObject root = Strings.GSON.fromJson(result, JsonObject.class);
        List<ServeAdFetchEntry> entries = new ArrayList<>();
        if (root == null) {
            return entries;
        }
        JsonElement ads = root.get("advertisement");
        if (ads == null || !ads.isJsonArray()) {
            return entries;
        }
        for (JsonElement element : (JsonArray) ads) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject ad = element.getAsJsonObject();
            String assetUrl = getString(ad, "asset_url");
            MediaType mediaType = MediaType.getMimeMediaType(getString(ad, "mime_type"));
            if (StringUtils.isBlank(assetUrl) || !mediaType.isImageOrVideo()) {
                continue;
            }
            // length_in_milliseconds is preferred; otherwise seconds are scaled and rounded, so
            // length_in_seconds 7.5 gives 7500 and a missing length gives 0.
            long duration = ad.has("length_in_milliseconds") ? ad.get("length_in_milliseconds").getAsLong()
                    : Math.round(getDouble(ad, "length_in_seconds") * 1000);
            // proof_of_play_url fills the impression slot and expiration_url the error slot of the
            // entry.
            entries.add(new ServeAdFetchEntry(
                    getString(ad, "id"),
                    getString(ad, "creative_id"),
                    mediaType,
                    assetUrl,
                    getString(ad, "proof_of_play_url"),
                    getString(ad, "expiration_url"),
                    (int) getDouble(ad, "width"),
                    (int) getDouble(ad, "height"),
                    duration));
        }
        return entries;
    }

    /**
     * Null for a missing or JSON-null member; a number comes back as its text through getAsString.
     */
    static String getString(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && !e.isJsonNull() ? e.getAsString() : null;
    }

    /**
     * A missing or null member gives 0; the caller truncates width and height to int.
     */
    private static double getDouble(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && !e.isJsonNull() ? e.getAsDouble() : 0;
    }
}

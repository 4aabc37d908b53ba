/*
 * Lists the media that coming Vistar ads will use, by posting the same VistarRequest to the
 * configured prefetch URL and reading the answer's "asset" array into ServeAdPrefetchEntry values.
 * A null root, a missing array, items that are not objects and items without an asset URL give no
 * entries.
 */
package com.evbetia.player.model.widget.servead.provider.vistar;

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
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Vistar Media assets ("vistarPrefetchJson"): the request is posted to the prefetch URL and the
 * answer's "asset" list holds the media the coming ads use.
 */
public class VistarServeAdPrefetchProvider implements ServeAdPrefetchProvider {

    @Override
    public HttpSource getPrefetchSource(ServeAdProviderData data, Rect adWindow) throws Exception {
        // A missing or non-http(s) prefetch URL throws, labelled "vistar asset".
        String url = ServeAdFetchProvider.Util.validateUrl(data.getPrefetchParamsUrl(), "vistar asset");
        return new HttpSource(url, new VistarRequest(data, adWindow));
    }

    @Override
    public List<ServeAdPrefetchEntry> parsePrefetchResult(String result, ServeAdProviderData data) throws Exception {
        JsonObject root = Strings.GSON.fromJson(result, JsonObject.class);
        List<ServeAdPrefetchEntry> entries = new ArrayList<>();
        if (root == null) {
            return entries;
        }
        JsonElement assets = root.get("asset");
        if (assets == null || !assets.isJsonArray()) {
            return entries;
        }
        for (JsonElement element : (JsonArray) assets) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject asset = element.getAsJsonObject();
            // Uses the fetch provider's getString, so a missing or JSON-null field reads as null.
            String assetUrl = VistarServeAdFetchProvider.getString(asset, "asset_url");
            if (StringUtils.isBlank(assetUrl)) {
                continue;
            }
            MediaType mediaType = MediaType.getMimeMediaType(VistarServeAdFetchProvider.getString(asset, "mime_type"));
            // Unlike a fetch, an asset whose mime type is not an image or video is kept, and its
            // type is then looked up from the URL's file extension.
            entries.add(new ServeAdPrefetchEntry(assetUrl, mediaType.isImageOrVideo() ? mediaType : MediaType.getByExtension(assetUrl)));
        }
        return entries;
    }
}

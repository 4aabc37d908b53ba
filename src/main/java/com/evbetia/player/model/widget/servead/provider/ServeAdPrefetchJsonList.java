/*
 * Serves as a prefetch provider whose source is the "url" prefetch param and whose response is a
 * JSON array of media URL strings. Each string becomes a prefetch entry, with its media type
 * guessed from the URL's extension.
 */
package com.evbetia.player.model.widget.servead.provider;

import com.google.gson.Gson;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.widget.servead.data.ServeAdPrefetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.Strings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ServeAdPrefetchJsonList implements ServeAdPrefetchProvider {

    private static Gson gson = Strings.GSON;

    @Override
    public HttpSource getPrefetchSource(ServeAdProviderData data, Rect adWindow) throws Exception {
        // The "url" prefetch param is checked by validateUrl before the request source is built,
        // and no other params are sent.
        return new HttpSource(ServeAdFetchProvider.Util.validateUrl(data.prefetchParams.get("url"), "json url list"));
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServeAdPrefetchEntry> parsePrefetchResult(String result, ServeAdProviderData data) throws Exception {
        List<?> urls;
        try {
            // Parsing into a raw ArrayList leaves the element types loose so they can be checked
            // below. Gson yields null for empty input, which the next check turns into an empty
            // list.
            urls = gson.fromJson(result, ArrayList.class);
        } catch (Exception ex) {
            throw new Exception("invalid url list json", ex);
        }

        if (urls == null || urls.isEmpty()) {
            return Collections.emptyList();
        }

        // The first entry's type decides whether the list is accepted, so a list of objects or
        // numbers is rejected here with offset 0.
        if (!(urls.get(0) instanceof String)) {
            throw new ParseException("unexpected url list entry type " + ToStringBuilder.reflectionToString(urls.get(0)), 0);
        }

        List<ServeAdPrefetchEntry> entries = new ArrayList<>(urls.size());

        for (String url : (List<String>) urls) {
            entries.add(new ServeAdPrefetchEntry(url, estimateMediaType(url)));
        }

        return entries;
    }

    public MediaType estimateMediaType(String url) {
        return MediaType.getByExtension(url);
    }

}

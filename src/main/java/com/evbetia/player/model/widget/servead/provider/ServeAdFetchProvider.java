package com.evbetia.player.model.widget.servead.provider;

import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.widget.servead.data.ServeAdFetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.ui.graphics.Rect;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Asks an ad server for the ad to play now (fetchProtocol of the provider configuration).
 */
public interface ServeAdFetchProvider {

    /**
     * The request for an ad of the given window; null when there is nothing to fetch.
     */
    HttpSource getFetchSource(ServeAdProviderData data, Rect adWindow) throws Exception;

    /**
     * The ads of a fetch answer, best first; empty when the server has none now.
     */
    List<ServeAdFetchEntry> parseFetchResult(String result, ServeAdProviderData data) throws Exception;

    class Util {
        /**
         * The URL as text; throws when it is missing (or the text "null") or not http(s).
         */
        public static String validateUrl(Object url, String label) {
            String value = url != null ? url.toString().trim() : null;
            if (StringUtils.isBlank(value) || "null".equals(value)) {
                throw new IllegalArgumentException("no url for " + label);
            }
            String lower = value.toLowerCase();
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                throw new IllegalArgumentException("invalid url for " + label + ": '" + value + "'");
            }
            return value;
        }
    }
}

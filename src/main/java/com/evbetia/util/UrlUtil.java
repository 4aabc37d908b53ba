/*
 * Turns a URL's query string into an insertion-ordered map of names to values, each decoded as
 * UTF-8 by URLDecoder, so "+" becomes a space. Empty pieces between "&" are skipped, a piece
 * without "=" maps to an empty string, and a repeated name keeps its last value: "a=1&b&a=2" gives
 * a=2, b="" in that order.
 */
package com.evbetia.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlUtil {

    public static Map<String, String> parseQuery(String url) throws MalformedURLException {
        return parseQuery(new URL(url));
    }

    public static Map<String, String> parseQuery(URL url) {
        Map<String, String> query_pairs = new LinkedHashMap<>();
        String query = url.getQuery();
        // A URL with no query yields an empty map, not null.
        if (query == null) {
            return query_pairs;
        }
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            if (pair.isEmpty()) {
                continue;
            }
            int idx = pair.indexOf("=");
            try {
                query_pairs.put(URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), "UTF-8"), idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return query_pairs;
    }
}

/*
 * Builds app server URLs that relay Graph API album queries, and parses the replies. A query
 * carries the Graph URL base64-encoded, the access token, and the access service's fetch
 * parameters. getAlbumPhotos reads the reply, fails on an error object, and collects each album's
 * photo data array. The two parsers then pick the largest image per photo. One returns plain image
 * URLs with a per-album cap. The other returns dated media, filtered by cut-off, sorted and
 * capped. getSafeMessage masks tokens wherever messages may be shown or logged.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMedia;
import com.evbetia.player.util.HttpUtil;
import com.evbetia.player.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Graph API queries for album photos, sent through the app server like the Instagram ones, and
 * the parsing of their results. A result maps each album id to the album with its "photos".
 */
public class FacebookGraph {

    private static final String API_URL = "https://graph.facebook.com/";

    private static final String EVBETIA_FACEBOOK_URL = "social/facebook/api";

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    /** Access tokens in URLs and messages: the "atk" parameter and Graph's own "access_token". */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("(atk|access_token)=[^&\\s\"']*");

    /**
     * Photos of the albums with their date, caption and author, for the album group widget.
     */
    public static String getAlbumPhotoMediaQueryUrl(IAppContext appContext, FacebookTokenData tokenData, List<String> albumIds, int limit) {
        // Example: limit 25 asks for "photos.limit(25){id,created_time,name,from,images}" per
        // album.
        return getQueryUrl(appContext, tokenData, albumIds, "photos.limit(" + limit + "){id,created_time,name,from,images}");
    }

    /**
     * Image sources of the albums' photos, for the album widget.
     */
    public static String getAlbumPhotoUrlsQueryUrl(IAppContext appContext, FacebookTokenData tokenData, List<String> albumIds, int limit) {
        return getQueryUrl(appContext, tokenData, albumIds, "photos.limit(" + limit + "){images}");
    }

    /**
     * Null without albums. The Graph URL travels base64-encoded in "ub" and the token in "atk".
     */
    private static String getQueryUrl(IAppContext appContext, FacebookTokenData tokenData, List<String> albumIds, String fields) {
        if (albumIds == null || albumIds.isEmpty()) {
            return null;
        }
        // Album ids are joined with commas, so ["1","2"] becomes "1,2" before URL encoding.
        String graphUrl = API_URL + "?ids=" + HttpUtil.encodeUrl(StringUtils.join(albumIds, ','))
                + "&fields=" + HttpUtil.encodeUrl(fields);
        String ubParam = "ub=" + Strings.base64(graphUrl.getBytes());
        // Without token data the atk parameter is sent empty.
        String token = tokenData != null && tokenData.token != null ? tokenData.token : "";
        String tokenParam = "atk=" + HttpUtil.encodeUrl(token);
        String fetchParams = appContext.getAccessService().getFetchParams();
        return appContext.getAppServerUrl("PlayerBackend/" + EVBETIA_FACEBOOK_URL + '?' + ubParam + '&' + tokenParam + '&' + fetchParams);
    }

    /**
     * The largest image of each photo, at most limit per album, albums in result order.
     */
    public static List<CharSequence> parseAlbumPhotoResults(File file, int limit) throws FileNotFoundException {
        Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Strings.UTF8));
        try {
            List<CharSequence> urls = new ArrayList<CharSequence>();
            for (JsonArray photos : getAlbumPhotos(reader)) {
                // A limit of 0 or less takes every photo. Photos without an image still count
                // toward the limit, so limit 2 over photos [no image, A, B] yields only A.
                for (int i = 0; i < photos.size() && (limit <= 0 || i < limit); i++) {
                    String source = getLargestImage(photos.get(i).getAsJsonObject());
                    if (source != null) {
                        urls.add(source);
                    }
                }
            }
            return urls;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Photos of all albums newest first, without those older than cutOffMs (0 keeps all), at most
     * maxEntries.
     */
    public static List<ISocialData> parseAlbumPhotoMediaResults(Reader reader, int maxEntries, Long cutOffMs) {
        List<ISocialData> res = new ArrayList<ISocialData>();
        for (JsonArray photos : getAlbumPhotos(reader)) {
            for (JsonElement element : photos) {
                JsonObject photo = element.getAsJsonObject();
                String source = getLargestImage(photo);
                if (source == null) {
                    continue;
                }
                SocialMedia media = new SocialMedia();
                media.setId(getString(photo, "id"));
                media.setDate(parseDate(getString(photo, "created_time")));
                media.setContentUrl(source);
                media.setText(getString(photo, "name"));
                JsonElement from = photo.get("from");
                if (from != null && from.isJsonObject()) {
                    media.setUserId(getString(from.getAsJsonObject(), "id"));
                    media.setUserName(getString(from.getAsJsonObject(), "name"));
                }
                media.setMediaType(MediaType.image);
                // The cut-off applies only when positive. Photos with an unreadable date (0) are
                // then always dropped.
                if (cutOffMs != null && cutOffMs > 0 && media.getDate() < cutOffMs) {
                    continue;
                }
                res.add(media);
            }
        }
        Collections.sort(res, ISocialData.MEDIA_BY_DATE_COMPARATOR);
        // A non-positive maxEntries returns all. Otherwise the leading part is copied, so the
        // result does not view the full list.
        return maxEntries > 0 ? new ArrayList<ISocialData>(res.subList(0, Math.min(res.size(), maxEntries))) : res;
    }

    /**
     * Hides access tokens in a message shown on screen or logged.
     */
    public static String getSafeMessage(String message) {
        if (message == null) {
            return null;
        }
        // The parameter name is kept and only the value masked: "access_token=abc&x=1" becomes
        // "access_token=***&x=1".
        return TOKEN_PATTERN.matcher(message).replaceAll("$1=***");
    }

    private static List<JsonArray> getAlbumPhotos(Reader reader) {
        JsonObject result = new JsonParser().parse(reader).getAsJsonObject();
        JsonElement error = result.get("error");
        if (error != null) {
            // The error text is masked before it goes into the exception message.
            throw new IllegalStateException("facebook error: " + getSafeMessage(error.toString()));
        }
        List<JsonArray> albums = new ArrayList<JsonArray>();
        // Albums are taken in the reply's key order. Values that are not objects, or have no
        // photos.data, are skipped.
        for (Map.Entry<String, JsonElement> album : result.entrySet()) {
            if (!album.getValue().isJsonObject()) {
                continue;
            }
            JsonElement photos = album.getValue().getAsJsonObject().get("photos");
            if (photos != null && photos.isJsonObject() && photos.getAsJsonObject().has("data")) {
                albums.add(photos.getAsJsonObject().getAsJsonArray("data"));
            }
        }
        return albums;
    }

    private static String getLargestImage(JsonObject photo) {
        JsonElement images = photo.get("images");
        if (images == null || !images.isJsonArray()) {
            return null;
        }
        String source = null;
        long largest = -1;
        for (JsonElement image : images.getAsJsonArray()) {
            JsonObject img = image.getAsJsonObject();
            // Widened to long before multiplying, so large dimensions cannot overflow the area.
            long size = (long) getInt(img, "width") * getInt(img, "height");
            String src = getString(img, "source");
            // A missing size counts as area 0, which still beats the start value of -1. Any image
            // with a source can be picked, and on equal areas the first one wins.
            if (src != null && size > largest) {
                largest = size;
                source = src;
            }
        }
        return source;
    }

    private static String getString(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && !e.isJsonNull() ? e.getAsString() : null;
    }

    private static int getInt(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && !e.isJsonNull() ? e.getAsInt() : 0;
    }

    /**
     * 0 for a missing or unreadable date.
     */
    private static long parseDate(String date) {
        if (date == null) {
            return 0L;
        }
        try {
            // A fresh formatter per call, since SimpleDateFormat is not thread-safe and these
            // static methods may run concurrently. Z expects an offset such as +0000.
            return new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH).parse(date).getTime();
        } catch (ParseException e) {
            AppContext.logger().warn(FacebookGraph.class, "bad facebook date " + date);
            return 0L;
        }
    }
}

/*
 * Builds the player-backend URL that relays an Instagram Graph "me/media" request, and parses the
 * returned JSON into ISocialData items. getRecentUserMediaUrl base64-encodes the full Graph URL
 * into a ub parameter and sends the access token as atk. parseResults reads the "data" array,
 * converts each entry with parseInstagramEntry, filters it by tag and minimum timestamp, and sorts
 * the result by date.
 */
package com.evbetia.player.model.widget.instagram;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMedia;
import com.evbetia.player.util.HttpUtil;
import com.evbetia.player.util.Strings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class InstagramApi {

    private static final String API_URL = "https://graph.instagram.com/";

    private static final String EVBETIA_INSTAGRAM_URL = "social/instagram/api";

    private static final String API_RECENT_USER_MEDIA_URI = "/media";

    public static final String PHOTOS_ORDER_BY_MODIFIED = "modified desc";

    private static final String MEDIA_TYPE_VIDEO = "VIDEO";

    private static final String FIELDS = "caption,id,media_type,media_url,permalink,thumbnail_url,timestamp,username";

    private static final String FIELDS_PARAM = "fields=";

    /**
     * Expects a numeric zone offset such as +0000 at the end of each timestamp.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    final IAppContext appContext;

    public InstagramApi(IAppContext appContext, InstagramTokenData token) {
        this.appContext = appContext;
    }

    public String getRecentUserMediaUrl(String tag, Integer count, String userId, String accessToken) {

        StringBuilder builder = new StringBuilder(API_URL);
        builder.append("me").append(API_RECENT_USER_MEDIA_URI);
        // A null or non-positive count becomes 10, so count 0 yields "count=10".
        builder.append("?").append("count=").append(count != null && count > 0 ? count : 10).append("&");
        builder.append(FIELDS_PARAM).append(FIELDS);
        String instagramUrl = builder.toString();
        byte[] urlBytes = instagramUrl.getBytes();
        String base64Url = Strings.base64(urlBytes);

        String ubParam = "ub=" + base64Url;
        String tokenParam = "atk=" + HttpUtil.encodeUrl(accessToken);
        String fetchParams = appContext.getAccessService().getFetchParams();

        // The result is the backend path with the ub, atk and fetch parameters appended in that
        // order.
        return appContext.getAppServerUrl("PlayerBackend/" + EVBETIA_INSTAGRAM_URL + '?' + ubParam + '&' + tokenParam + '&' + fetchParams);
    }


    /**
     * Entries are taken in feed order until maxEntries are kept, so the sort sees only those, not
     * the newest of the whole feed.
     */
    public List<ISocialData> parseResults(String result, int maxEntries, Long minTimestamp, String tag)
    {
        List<ISocialData> res = new ArrayList<>();
        RuntimeException lastError = null;
        try {
            JsonArray data = new JsonParser().parse(result).getAsJsonObject().get("data").getAsJsonArray();

            for (int i = 0; i < data.size() && res.size() < maxEntries; i++) {
                try {
                    JsonObject entry = data.get(i).getAsJsonObject();
                    ISocialData wm = parseInstagramEntry(entry);
                    if (wm != null) {
                        if (tag == null || matchesTag(tag, entry)) {
                            // A minTimestamp of 0 disables the age filter.
                            if (minTimestamp > 0 && wm.getDate() < minTimestamp) continue;
                            res.add(wm);
                        }
                    }
                } catch (Exception e) {
                    // Only the last failure is kept, and a bad entry does not stop the loop.
                    lastError = new RuntimeException("error parsing instagram data entry", e);
                }
            }
        } catch (Exception e) {
            lastError = new RuntimeException("error parsing instagram data", e);
        }

        // Errors surface only when nothing parsed: 3 entries with 2 failures return the 1 good
        // item and drop the errors.
        if (res.isEmpty() && lastError != null) throw lastError;

        Collections.sort(res, ISocialData.MEDIA_BY_DATE_COMPARATOR);
        // Returns a view backed by res.
        return res.subList(0, Math.min(res.size(), maxEntries));
    }

    /**
     * Needs a "tags" array of strings and an exact, case-sensitive match.
     */
    private boolean matchesTag(String tag, JsonObject entry)
    {
        if (tag == null) return true;
        if (!entry.has("tags")) return false;

        JsonArray tags = entry.getAsJsonArray("tags");
        for (int i = 0; i < tags.size(); i++) {
            if (tag.equals(tags.get(i).getAsString())) return true;
        }
        return false;
    }

    /**
     * Returns null with a warning when Gson yields no object, or no media URL or type.
     */
    private static ISocialData parseInstagramEntry(JsonObject entry) {
        InstagramMediaResponseModel element = Strings.GSON.fromJson(entry, InstagramMediaResponseModel.class);
        if (element == null || element.getMediaUrl() == null || element.getMediaType() == null) {
            AppContext.logger().warn(InstagramApi.class, "no image url found");
            return null;
        }

        // Only types that map to image or video are kept.
        MediaType mediaType = MediaType.getMimeMediaType(element.getMediaType());
        if (!mediaType.isImageOrVideo()) {
            AppContext.logger().warn(InstagramApi.class, "not implemented media type: " + mediaType);
            return null;
        }

        SocialMedia wm = new SocialMedia();
        wm.setId(element.getId());
        wm.setDate(getDate(element.getTimestamp()));
        wm.setContentUrl(element.getMediaUrl());
        wm.setUserName(element.getUsername());
        wm.setText(element.getCaption());
        wm.setMediaType(mediaType);
        return wm;
    }

    /**
     * A new formatter is built on each call. An unparseable date gives 0, which the age filter
     * then drops whenever minTimestamp is above 0.
     */
    private static Long getDate(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
        Long date_ = 0l;
        try {
            date_ = dateFormat.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date_;
    }
}

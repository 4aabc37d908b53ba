/*
 * Builds the app-server proxy URL that fetches a Yammer message feed, and turns a feed answer into
 * SocialMedia items. getMessagesUrl wraps the Yammer API URL in a base64 "ub" parameter next to
 * the token. parseMessages first indexes the "user" entries of "references" by id, then walks
 * "messages" and fills each item's sender name and picture from that index, along with its image
 * attachments. Both Yammer widget models call these two methods.
 */
package com.evbetia.player.model.widget.yammer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.widget.base.SocialMedia;
import com.evbetia.player.util.HttpUtil;
import com.evbetia.player.util.Strings;

import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Yammer message feeds, fetched through the app server like the other social feeds, and the
 * parsing of their "messages" with the senders from "references".
 */
public class YammerApi {

    private static final String API_URL = "https://www.yammer.com/api/v1/messages";

    private static final String EVBETIA_YAMMER_URL = "social/yammer/api";

    private static final String DATE_PATTERN = "yyyy/MM/dd HH:mm:ss Z";

    /**
     * The messages of a group, or of the whole network when groupId is empty.
     */
    public static String getMessagesUrl(IAppContext appContext, YammerTokenData tokenData, String groupId, int limit) {
        // A null or empty groupId reads the network feed, and a limit of 0 or less asks for 20.
        // For example, group "42" with limit 5 gives ".../in_group/42.json?threaded=true&limit=5".
        String yammerUrl = API_URL + (StringUtils.isEmpty(groupId) ? ".json" : "/in_group/" + groupId + ".json")
                + "?threaded=true&limit=" + (limit > 0 ? limit : 20);
        // The whole Yammer URL, including its own query, travels base64-encoded as a single ub
        // parameter, while the token is URL-encoded.
        String ubParam = "ub=" + Strings.base64(yammerUrl.getBytes());
        // Missing token data or a null token sends an empty atk.
        String token = tokenData != null && tokenData.token != null ? tokenData.token : "";
        String tokenParam = "atk=" + HttpUtil.encodeUrl(token);
        String fetchParams = appContext.getAccessService().getFetchParams();
        return appContext.getAppServerUrl("PlayerBackend/" + EVBETIA_YAMMER_URL + '?' + ubParam + '&' + tokenParam + '&' + fetchParams);
    }

    /**
     * Messages in feed order (newest first), at most limit (0 for all); messages without text are
     * left out. The first image attachment becomes the content.
     */
    public static List<SocialMedia> parseMessages(Reader json, int limit) {
        JsonObject result = new JsonParser().parse(json).getAsJsonObject();
        // Only references of type "user" are indexed. When an id repeats, the later entry replaces
        // the earlier one.
        Map<String, JsonObject> users = new HashMap<String, JsonObject>();
        JsonArray references = result.getAsJsonArray("references");
        if (references != null) {
            for (JsonElement e : references) {
                JsonObject ref = e.getAsJsonObject();
                if ("user".equals(getString(ref, "type"))) {
                    users.put(getString(ref, "id"), ref);
                }
            }
        }
        List<SocialMedia> res = new ArrayList<SocialMedia>();
        JsonArray messages = result.getAsJsonArray("messages");
        if (messages == null) {
            return res;
        }
        for (JsonElement e : messages) {
            // The limit counts only kept messages, because blank messages are skipped before they
            // are added.
            if (limit > 0 && res.size() >= limit) {
                break;
            }
            JsonObject message = e.getAsJsonObject();
            JsonElement body = message.get("body");
            // The text comes from body.plain. A missing body, a body that is not an object, or
            // blank text drops the message.
            String text = body != null && body.isJsonObject() ? getString(body.getAsJsonObject(), "plain") : null;
            if (StringUtils.isBlank(text)) {
                continue;
            }
            SocialMedia item = new SocialMedia();
            item.setId(getString(message, "id"));
            item.setDate(parseDate(getString(message, "created_at")));
            item.setText(text);
            String senderId = getString(message, "sender_id");
            item.setUserId(senderId);
            // A sender absent from references still sets the user id but leaves name and picture
            // unset.
            JsonObject sender = users.get(senderId);
            if (sender != null) {
                item.setUserName(getString(sender, "full_name"));
                item.setUserPicUrl(getString(sender, "mugshot_url"));
            }
            List<CharSequence> images = new ArrayList<CharSequence>();
            JsonArray attachments = message.getAsJsonArray("attachments");
            if (attachments != null) {
                for (JsonElement a : attachments) {
                    JsonObject attachment = a.getAsJsonObject();
                    JsonElement image = attachment.get("image");
                    // Only attachments of type "image" with an image object and a url are
                    // collected, in attachment order.
                    if ("image".equals(getString(attachment, "type")) && image != null && image.isJsonObject()) {
                        String url = getString(image.getAsJsonObject(), "url");
                        if (url != null) {
                            images.add(url);
                        }
                    }
                }
            }
            item.setImageSources(images);
            // The first image becomes the content and marks the item as an image. Without images
            // the item is text-only.
            if (!images.isEmpty()) {
                item.setContentUrl(images.get(0));
                item.setMediaType(MediaType.image);
            } else {
                item.setMediaType(MediaType.text);
            }
            res.add(item);
        }
        return res;
    }

    /**
     * o must not be null. An explicit JSON null gives null.
     */
    private static String getString(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && !e.isJsonNull() ? e.getAsString() : null;
    }

    /**
     * 0 for a missing or unreadable date.
     */
    private static long parseDate(String date) {
        // A date of 0 places the message before any maxDays cutoff in YammerGroupWidgetModel, so
        // it is filtered out there.
        if (date == null) {
            return 0L;
        }
        try {
            // The date is parsed with English locale and a numeric zone offset, using a new
            // formatter per call. A failure is logged and gives 0.
            return new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH).parse(date).getTime();
        } catch (ParseException e) {
            AppContext.logger().warn(YammerApi.class, "bad yammer date " + date);
            return 0L;
        }
    }
}

package com.evbetia.player.model.item;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.MediaType;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a playlist item of the screen JSON as the item class of its kind: the "type" field
 * (CONTENT, MOVIE, PHOTO) when given, else the extension of the creative's file key (an image or
 * a video file; a key without a media extension is a composite creative). An entry that can't be
 * read becomes an ErrorItem.
 */
public class GsonPlaylistItemAdapter implements JsonDeserializer<PlaylistItem<?>> {

    @Override
    public PlaylistItem<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        JsonObject jsonObj = json.getAsJsonObject();
        String creativeKey = getString(jsonObj, "creativeKey");
        try {
            Class<? extends PlaylistItem<?>> itemClass = getItemClass(getString(jsonObj, "type"), creativeKey);
            if (itemClass == null) {
                return new ErrorItem(creativeKey, "Unsupported playlist item " + creativeKey, jsonObj);
            }
            return context.deserialize(jsonObj, itemClass);
        } catch (Exception ex) {
            AppContext.logger().error(GsonPlaylistItemAdapter.class, "error parsing playlist item " + creativeKey, ex);
            return new ErrorItem(creativeKey, "Error parsing playlist item: " + ex.getMessage(), jsonObj);
        }
    }

    static Class<? extends PlaylistItem<?>> getItemClass(String type, String creativeKey) {
        if (type != null) {
            for (PlaylistItem.Type t : PlaylistItem.Type.values()) {
                if (t.name().equalsIgnoreCase(type)) {
                    return getItemClass(t);
                }
            }
        }
        if (creativeKey == null) {
            return null;
        }
        if (MediaType.isImageFileName(creativeKey)) {
            return PhotoItem.class;
        }
        if (MediaType.isVideoFileName(creativeKey)) {
            return VideoItem.class;
        }
        return CompositeItem.class;
    }

    private static Class<? extends PlaylistItem<?>> getItemClass(PlaylistItem.Type type) {
        switch (type) {
            case CONTENT:
                return CompositeItem.class;
            case MOVIE:
                return VideoItem.class;
            case PHOTO:
                return PhotoItem.class;
            default:
                return null;
        }
    }

    private static String getString(JsonObject jsonObj, String key) {
        JsonElement element = jsonObj.get(key);
        return element != null && !element.isJsonNull() ? element.getAsString() : null;
    }
}

/*
 * A playlist item standing for a creative that could not be used. It has an error exactly when
 * errorText is non-null, and it may take its playlist key from an optional JSON object. It reports
 * no download status.
 */
package com.evbetia.player.model.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;

import org.apache.commons.lang3.StringUtils;

public class ErrorItem extends PlaylistItem<ErrorItem> {
    String errorText;

    public ErrorItem(String creativeKey, String errorDetails) {
        this(creativeKey, errorDetails, null);
    }

    /**
     * The playlist key is read only when a JSON object is given. A missing field or a JSON null
     * leaves it null.
     */
    public ErrorItem(String creativeKey, String errorDetails, JsonObject jsonObj) {
        setCreativeKey(creativeKey);
        setErrorText(errorDetails);
        if (jsonObj!=null) {
            setPlaylistKey(getJsonString("playlistKey", jsonObj));
        }
    }

    /**
     * Returns null for a missing field or a JSON null. Any exception from reading the value is
     * logged and also gives null.
     */
    private static String getJsonString(String key, JsonObject jsonObj) {
        try {
            JsonElement keyData = jsonObj.get(key);
            if (keyData!=null && !keyData.isJsonNull()) {
                return keyData.getAsString();
            }
        } catch (Exception ex) {
            AppContext.logger().error(ErrorItem.class, "error parsing entry for error item", ex);
        }
        return null;
    }

    /**
     * Same as getJsonString, but reads the value as an int.
     */
    private static Integer getJsonInt(String key, JsonObject jsonObj) {
        try {
            JsonElement keyData = jsonObj.get(key);
            if (keyData!=null && !keyData.isJsonNull()) {
                return keyData.getAsInt();
            }
        } catch (Exception ex) {
            AppContext.logger().error(ErrorItem.class, "error parsing entry for error item", ex);
        }
        return null;
    }

    @Override
    public synchronized boolean hasError() {
        return errorText!=null;
    }

    @Override
    public synchronized String getErrorText() {
        return errorText==null?"":errorText;
    }

    @Override
    public synchronized void setErrorText(String errorText) {
        // Empty or null text is stored as null, so hasError returns false and getErrorText returns
        // an empty string rather than null.
        this.errorText = StringUtils.isEmpty(errorText)?null:errorText;
    }

    @Override
    public PlaylistItem.Type getType() {
        return Type.ERROR;
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot stat) {
    }
}

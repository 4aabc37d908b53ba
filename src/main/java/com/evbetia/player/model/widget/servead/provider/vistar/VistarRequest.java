/*
 * Builds the Vistar JSON request once, in the constructor, from the provider settings and the ad
 * window, then writes it as the POST body of each connection it initialises. The fetch and
 * prefetch providers both use this class, so both routes receive the same fields.
 */
package com.evbetia.player.model.widget.servead.provider.vistar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.update.JsonPostConnectionHandler;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.commons.lang3.StringUtils;

/**
 * The JSON request body Vistar's ad and asset routes take, posted by the connection handler.
 */
class VistarRequest implements IHttpConnHandler {

    /**
     * The request always describes exactly one display area, under this fixed id.
     */
    private static final String DISPLAY_AREA_ID = "display-0";

    private final String body;

    VistarRequest(ServeAdProviderData data, Rect adWindow) {
        JsonObject request = new JsonObject();
        addIfUsable(request, "network_id", data.getConfigParamsNetworkId());
        addIfUsable(request, "api_key", data.getConfigParamsApiKey());
        addIfUsable(request, "device_id", data.getConfigParamsDeviceId());
        addIfUsable(request, "venue_id", data.getConfigParamsVenueId());
        // display_time is the current time in whole seconds, taken when the request object is
        // built rather than when it is sent.
        request.addProperty("display_time", System.currentTimeMillis() / 1000);
        request.addProperty("direct_connection", false);
        Integer minDuration = data.getConfigParamsMinDuration();
        // Duration limits are sent only when configured; otherwise they are left out of the body.
        if (minDuration != null) {
            request.addProperty("min_duration", minDuration);
        }
        Integer maxDuration = data.getConfigParamsMaxDuration();
        if (maxDuration != null) {
            request.addProperty("max_duration", maxDuration);
        }
        JsonObject area = new JsonObject();
        area.addProperty("id", DISPLAY_AREA_ID);
        // The area is the ad window's size, with audio off and only JPEG, PNG and MP4 offered as
        // media.
        area.addProperty("width", adWindow.width());
        area.addProperty("height", adWindow.height());
        area.addProperty("allow_audio", false);
        JsonArray media = new JsonArray();
        media.add("image/jpeg");
        media.add("image/png");
        media.add("video/mp4");
        area.add("supported_media", media);
        JsonArray areas = new JsonArray();
        areas.add(area);
        request.add("display_area", areas);
        body = request.toString();
    }

    private static void addIfUsable(JsonObject request, String name, String value) {
        // Skips null, blank and the literal text "null", so unset settings are left out instead of
        // being sent as empty or "null" strings.
        if (StringUtils.isNotBlank(value) && !"null".equals(value)) {
            request.addProperty(name, value);
        }
    }

    @Override
    public void initConnection(HttpURLConnection connection) throws IOException {
        JsonPostConnectionHandler.setConnectionParameters(connection);
        // setDoOutput must come before getOutputStream for the body to be written; the stream is
        // flushed here but not closed.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes(Strings.UTF8));
        out.flush();
    }

    @Override
    public boolean onResponse(HttpURLConnection connection) {
        return false;
    }
}

/*
 * Static helpers that configure an HttpURLConnection for a JSON POST exchange and build Gson
 * objects and arrays. They wrap values under a key or in an array, and serialize a finished body
 * to UTF-8 bytes for sending.
 */
package com.evbetia.player.model.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.evbetia.player.util.Strings;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.List;

public class JsonPostConnectionHandler {
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ACCEPT = "Accept";
    private static final String CONTENT_TYPE_VALUE = "application/json; utf-8";
    private static final String ACCEPT_VALUE = "application/json";
    private static final String REQUEST_METHOD = "POST";

    public static void setConnectionParameters(final HttpURLConnection connection) {
        try {
            // A ProtocolException here is printed and not rethrown, so the Content-Type and Accept
            // headers are then left unset.
            connection.setRequestMethod(REQUEST_METHOD);
            connection.setRequestProperty(CONTENT_TYPE, CONTENT_TYPE_VALUE);
            connection.setRequestProperty(ACCEPT, ACCEPT_VALUE);
            connection.setDoInput(true);
        } catch (ProtocolException e) {
            e.printStackTrace();
        }

    }

    public static JsonObject createJsonWithJson(String objName, JsonObject object) {
        JsonObject json = new JsonObject();
        // Wraps one value under a single key; for example, objName "data" gives {"data": object}.
        json.add(objName, object);

        return json;
    }

    public static JsonObject createJsonWithArray(String objName, JsonArray array) {
        JsonObject json = new JsonObject();
        json.add(objName, array);

        return json;
    }

    public static JsonArray createArrayWithJson(JsonObject object) {
        JsonArray array = new JsonArray();

        array.add(object);

        return array;
    }

    public static JsonArray createJsonArrayFromList(List<String> list) {
        JsonArray array = new JsonArray();

        for (String value : list) {
            // Each string becomes a JSON string primitive, and list order is kept.
            array.add(new JsonPrimitive(value));
        }
        return array;
    }

    public static byte[] getJsonBodyLikeByte(JsonObject body) {
        // toString yields Gson's compact JSON text, which is encoded with the Strings.UTF8 charset
        // to match the utf-8 Content-Type.
        return body.toString().getBytes(Strings.UTF8);
    }
}

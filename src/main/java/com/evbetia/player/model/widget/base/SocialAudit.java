package com.evbetia.player.model.widget.base;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

/**
 * The social audit items of the screen that plays (set when its playlists load).
 */
public class SocialAudit {

    private static volatile List<JsonObject> socialAuditItems = Collections.emptyList();

    public static void setSocialAuditItems(List<JsonObject> items) {
        socialAuditItems = items != null ? items : Collections.<JsonObject>emptyList();
    }

    public static List<JsonObject> getSocialAuditItems() {
        return socialAuditItems;
    }
}

/*
 * A solid-colour stroke that adds dash and gap lengths and reports the type string SolidColorDash.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

public class DashStrokeData extends SolidStrokeData {
    public static final String TYPE = "SolidColorDash";

    @Expose
    public int dash;
    @Expose
    public int gap;

    @Override
    public String getObjectType() {
        return TYPE;
    }
}

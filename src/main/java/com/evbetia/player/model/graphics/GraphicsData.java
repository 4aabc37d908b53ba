package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

/**
 * Base of the fill and stroke descriptors read from creative JSON; objectType is the type named in
 * the JSON.
 */
public abstract class GraphicsData implements IGraphicsData {

    @Expose
    public String objectType;

    @Override
    public abstract String getObjectType();

    @Override
    public String getSerializedObjectType() {
        return objectType;
    }

    /**
     * Width of the frame this data draws; a fill draws none.
     */
    public int getFrameWidth() {
        return 0;
    }

    @Override
    public String toString() {
        return "objectType=" + getObjectType();
    }
}

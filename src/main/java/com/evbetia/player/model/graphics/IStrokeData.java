package com.evbetia.player.model.graphics;

/**
 * Frame line of a region.
 */
public interface IStrokeData extends IGraphicsData {
    /**
     * Line width in pixels.
     */
    int getFrameWidth();
}

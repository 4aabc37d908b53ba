package com.evbetia.player.model.graphics;

/**
 * Fill of a region (solid color or gradient).
 */
public interface IFillData extends IGraphicsData {
}

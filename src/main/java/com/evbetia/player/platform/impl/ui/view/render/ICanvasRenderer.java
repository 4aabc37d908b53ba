package com.evbetia.player.platform.impl.ui.view.render;

import android.graphics.Canvas;

/**
 * A renderer that draws on a canvas; the canvas is set only around onDrawFrame.
 */
public interface ICanvasRenderer extends IRenderer {
    void setCanvas(Canvas canvas);
}

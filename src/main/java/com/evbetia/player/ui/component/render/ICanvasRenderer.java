/*
 * Renderer that draws onto a Canvas handed to it before each frame.
 */
package com.evbetia.player.ui.component.render;

import android.graphics.Canvas;

public interface ICanvasRenderer extends IRenderer {
    void setCanvas(Canvas canvas);
}

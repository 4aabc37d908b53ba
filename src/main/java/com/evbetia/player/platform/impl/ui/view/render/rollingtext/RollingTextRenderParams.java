/*
 * Groups the inputs for building a rolling-text renderer in final fields that the constructor sets
 * once, storing the given object references as they are. Text, target size, direction flags and
 * speed go to the renderer constructors, while the other fields are kept for other users.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext;

import android.view.ViewGroup;

import com.evbetia.player.platform.impl.ui.view.rollingtext.RollingTextRendererType;
import com.evbetia.player.ui.graphics.PointF;

public class RollingTextRenderParams {
    public final RollingTextRendererType renderType;
    public final CharSequence text;
    public final float targetViewWidth;
    public final float targetViewHeight;
    public final PointF scale;
    public final ViewGroup.MarginLayoutParams layoutParams;
    /**
     * Given to the renderer as its horizontal-mode flag; in the GL renderer it chooses whether
     * slices and the offset move along x or y.
     */
    public final boolean isHorizontal;
    /**
     * In the GL renderer, true places slices at negative positions, before the start edge.
     */
    public final boolean isPositiveDirection;
    /**
     * The speed setting, not pixels per second; the renderers convert it.
     */
    public final float speed;

    public RollingTextRenderParams(RollingTextRendererType renderType, CharSequence text, float targetViewWidth, float targetViewHeight, PointF scale, ViewGroup.MarginLayoutParams layoutParams, boolean isHorizontal, boolean isPositiveDirection, float speed) {
        this.renderType = renderType;
        this.text = text;
        this.targetViewWidth = targetViewWidth;
        this.targetViewHeight = targetViewHeight;
        this.scale = scale;
        this.layoutParams = layoutParams;
        this.isHorizontal = isHorizontal;
        this.isPositiveDirection = isPositiveDirection;
        this.speed = speed;
    }
}

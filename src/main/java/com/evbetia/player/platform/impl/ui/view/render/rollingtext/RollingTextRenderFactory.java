/*
 * Builds each renderer variant from one parameter object, passing the same text, target size,
 * direction flags and speed to each; the render type, scale and layout parameters are not used
 * here.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext;

public class RollingTextRenderFactory {

    public RollingTextGLRenderer createGlRenderer(RollingTextRenderParams params) {
        return new RollingTextGLRenderer(params.text, params.targetViewWidth, params.targetViewHeight,
                params.isHorizontal, params.isPositiveDirection,
                params.speed);
    }
    public RollingTextDrawRenderer createDrawRenderer(RollingTextRenderParams params) {
        return new RollingTextDrawRenderer(params.text, params.targetViewWidth, params.targetViewHeight,
                params.isHorizontal, params.isPositiveDirection,
                params.speed);
    }
    public RollingTextBitmapRenderer createBitmapRenderer(RollingTextRenderParams params) {
        return new RollingTextBitmapRenderer(params.text, params.targetViewWidth, params.targetViewHeight,
                params.isHorizontal, params.isPositiveDirection,
                params.speed);
    }
}

/*
 * Computes the pixel size, offset and scale of the camera preview inside a scaled capture view,
 * keeping no state between calls. With keepAspectRatio, the preview's ratio is fitted into the
 * view through GraphicsUtil.fitRect; otherwise the preview fills the view. A horizontal mirror is
 * done with a negative scale plus a matching offset.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import com.evbetia.player.model.graphics.GraphicsUtil;
import com.evbetia.player.ui.graphics.Rect;

final class CaptureLayoutCalculator {
    public CaptureLayoutCalculator() {
    }

    public static LayoutResult calculate(
            int viewWidth,
            int viewHeight,
            float viewScaleX,
            float viewScaleY,
            int previewWidth,
            int previewHeight,
            int orientation,
            boolean keepAspectRatio,
            boolean flipHorizontally) {

        // Scales invert the view scale, so a zero viewScale would give infinity;
        // CameraCaptureView.updateSize rejects zero first.
        float scaleX = 1.f / viewScaleX;
        float scaleY = 1.f / viewScaleY;
        if (flipHorizontally) {
            scaleX = -scaleX;
        }

        int displayWidth;
        int displayHeight;
        float translateX;
        float translateY;

        if (keepAspectRatio) {
            // At 90 or 270 degrees, width and height swap: a 1280x720 preview rotated 90 gives a
            // ratio of 720/1280 = 0.5625.
            float ratio = (orientation == 0 || orientation == 180)
                    ? (float) previewWidth / previewHeight
                    : (float) previewHeight / previewWidth;
            Rect fitRect = GraphicsUtil.fitRect(viewWidth, viewHeight, ratio);
            displayWidth = fitRect.right - fitRect.left;
            displayHeight = fitRect.bottom - fitRect.top;
            translateY = fitRect.top / viewScaleY;
            // A negative scale about the top-left pivot draws leftward, so the offset moves to the
            // right edge: left 100 and width 300 at scale 2 give 200.
            if (flipHorizontally) {
                translateX = (fitRect.left + displayWidth) / viewScaleX;
            } else {
                translateX = fitRect.left / viewScaleX;
            }
        } else {
            displayWidth = viewWidth;
            displayHeight = viewHeight;
            if (flipHorizontally) {
                // Same mirror shift for a full-width preview: a 1920-pixel view at scale 2 gives
                // an offset of 960.
                translateX = viewWidth / viewScaleX;
            } else {
                translateX = 0f;
            }
            translateY = 0f;
        }

        return new LayoutResult(displayWidth, displayHeight, translateX, translateY, scaleX, scaleY);
    }

    public static final class LayoutResult {
        public final int displayWidth;
        public final int displayHeight;
        public final float translateX;
        public final float translateY;
        public final float scaleX;
        public final float scaleY;

        public LayoutResult(
                int displayWidth,
                int displayHeight,
                float translateX,
                float translateY,
                float scaleX,
                float scaleY) {
            this.displayWidth = displayWidth;
            this.displayHeight = displayHeight;
            this.translateX = translateX;
            this.translateY = translateY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }
    }
}

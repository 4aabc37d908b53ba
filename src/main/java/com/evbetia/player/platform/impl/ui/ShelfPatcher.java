/*
 * Decides whether a very large, strongly elongated container needs a scaled background view, and
 * builds its layout. A patch is needed only in BACKGROUND video transition mode and only when the
 * parent has a positive height. One side must also exceed 4096 px, with an aspect ratio beyond 8:1
 * in either direction. The patched view is then laid out with its longer side at 4096 and scaled
 * back up to the parent's size.
 */
package com.evbetia.player.platform.impl.ui;

import android.view.View;
import android.widget.FrameLayout;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode;

class ShelfPatcher {

    public static final int minPatchSize = 4096;
    public static final float minPatchRatio = 8.0f;
    private static final float minVerticalPatchRatio = 1.0f / minPatchRatio;

    // a large, strongly elongated parent needs a scaled-down background view
    public static boolean isPatchRequired(View parent) {
        boolean patchRequired = false;

        if (parent != null && AndroidAppContext.getInstance().getVideoTransitionMode().equals(VideoTransitionMode.BACKGROUND)) {
            if (parent.getHeight() > 0) {
                int parentWidth = parent.getWidth();
                int parentHeight = parent.getHeight();
                float parentRatio = (float) parentWidth / (float) parentHeight;
                // For example, 10000x1000 has a ratio of 10 and a side over 4096, so it is
                // patched; 5000x1000 has a ratio of 5 and is not.
                patchRequired = (parentWidth > minPatchSize || parentHeight > minPatchSize) &&
                        (parentWidth >= parentHeight ? parentRatio > minPatchRatio : parentRatio < minVerticalPatchRatio);
            }
        }

        return patchRequired;
    }

    public static FrameLayout.LayoutParams setupBackgroundLayout(View parentView, View backgroundView) {
        if (!isPatchRequired(parentView))
            return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        float parentWidth = parentView.getWidth();
        float parentHeight = parentView.getHeight();
        // For 10000x1000 the scale is 10000/4096 = 2.4414, giving a layout of 4096x410, since
        // 409.6 rounds up.
        float scale = Math.max(parentWidth, parentHeight) / (float) minPatchSize;

        int screenshotWidth = (int) Math.ceil(parentWidth / scale);
        int screenshotHeight = (int) Math.ceil(parentHeight / scale);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(screenshotWidth, screenshotHeight);
        // The pivot at the top-left corner makes the scaled view grow rightwards and downwards
        // over the parent.
        backgroundView.setPivotX(0);
        backgroundView.setPivotY(0);

        backgroundView.setScaleX(scale);
        backgroundView.setScaleY(scale);
        return lp;
    }
}

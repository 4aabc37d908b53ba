/*
 * Lets a translation freeze mid-way: pause sets a flag, and while it is set each frame moves the
 * start time so the elapsed time stays fixed; after resume the animation continues from that
 * point.
 */
package com.evbetia.player.platform.impl.ui.view.animation;

import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

/**
 * A translation that can stand still: while paused its start time moves along with the clock.
 */
public class TranslateAnimationPausable extends TranslateAnimation implements IPausable {

    private boolean paused = false;
    /**
     * -1 means not captured yet; the first frame drawn while paused records it.
     */
    private long elapsedAtPause = -1;

    public TranslateAnimationPausable(int fromXType, float fromXValue, int toXType, float toXValue,
                                      int fromYType, float fromYValue, int toYType, float toYValue) {
        super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        if (paused) {
            if (elapsedAtPause < 0) {
                elapsedAtPause = currentTime - getStartTime();
            }
            // For example, started at 1000 and paused at frame 1400 keeps 400 elapsed; at frame
            // 2000 the start becomes 1600, so the 400 ms state still shows.
            setStartTime(currentTime - elapsedAtPause);
        }
        return super.getTransformation(currentTime, outTransformation);
    }

    @Override
    public void pause() {
        if (!paused) {
            elapsedAtPause = -1;
            paused = true;
        }
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }
}

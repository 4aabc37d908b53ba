package com.evbetia.player.platform.impl.ui.view.video;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * The Android view that plays one video file; VideoPresenterView drives it. Events come through
 * MediaPlayer-style listeners whatever the player behind the view.
 */
public interface IVideoPlayerView {

    /**
     * Called when the first frames show, so a cover over the view can go.
     */
    interface OnCoverRemoveListener {
        void onCoverRemove(IVideoPlayerView view);
    }

    // the view
    float getAlpha();

    void setAlpha(float alpha);

    float getScaleX();

    float getScaleY();

    void setScaleX(float scaleX);

    void setScaleY(float scaleY);

    ViewGroup.LayoutParams getLayoutParams();

    void setLayoutParams(ViewGroup.LayoutParams params);

    ViewParent getParent();

    void setVisibility(int visibility);

    void setFocusable(boolean focusable);

    boolean postDelayed(Runnable action, long delayMillis);

    void setZOrderOnTop(boolean onTop);

    void setZOrderMediaOverlay(boolean isMediaOverlay);

    /**
     * With keepAspectRatio the view measures to the video's aspect inside its layout size.
     */
    void setKeepAspectRatio(boolean keepAspectRatio);

    /**
     * When set, the view takes the size its layout gives and ignores the video's aspect.
     */
    void setForceMeasureByLayout(boolean forceMeasureByLayout);

    void setCover(Bitmap cover);

    void setTransitionDrawable(Drawable drawable);

    // the player
    void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    void setOnErrorListener(MediaPlayer.OnErrorListener listener);

    void setOnCoverRemoveListener(OnCoverRemoveListener listener);

    void setVideoPath(String path);

    void setLooping(boolean looping);

    /**
     * How the first frames are waited for before the cover goes: delay in ms between checks and
     * the number of checks.
     */
    void setMonitorParams(boolean videoTransitionCompAuto, int videoTransitionCompDelay, int videoTransitionCompCount);

    void setVolume(float volume);

    void start();

    void pause();

    /**
     * Plays again from the start.
     */
    void rewind();

    /**
     * Stops and frees the player; the view can't play again.
     */
    void stopPlayback();

    int getCurrentPosition();

    int getTimeLeftMilliseconds();

    int getVideoWidth();

    int getVideoHeight();
}

/*
 * Holds the state shared by the SurfaceView-based video views: the MediaPlayer-style listeners,
 * the video size a subclass fills in, the cover bitmap and the aspect-ratio flags. The setters
 * only store values. Those that change layout or looks then call requestLayout or invalidate, so
 * measuring or drawing runs again with the new values. onMeasure fits the view to the stored video
 * size.
 */
package com.evbetia.player.platform.impl.ui.view.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.SurfaceView;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ILogger;

/**
 * Base of the video views that draw on a SurfaceView: listeners, video size, cover and measuring.
 */
public abstract class BaseVideoPayerView extends SurfaceView implements IVideoPlayerView {

    public BaseVideoPayerView(Context context) {
        super(context);
    }

    /**
     * Field initializers run only after the SurfaceView constructor returns, so logger is still
     * null in any code that constructor calls.
     */
    protected final ILogger logger = AppContext.logger();
    /**
     * When set, logTrace puts it in front of each message; when null, messages go out with no
     * prefix.
     */
    public String logName;

    protected MediaPlayer.OnPreparedListener mOnPreparedListener;
    protected MediaPlayer.OnCompletionListener mOnCompletionListener;
    protected MediaPlayer.OnErrorListener mOnErrorListener;
    protected OnCoverRemoveListener onCoverRemoveListener;

    /**
     * Both stay 0 until a subclass learns the video size. onMeasure keeps the aspect ratio only
     * once both are above 0.
     */
    protected int mVideoWidth;
    protected int mVideoHeight;
    protected int posMonitorDelay = 0;
    protected boolean keepAspectRatio = true;
    protected boolean forceMeasureByLayout = false;
    protected Bitmap coverBitmap;
    protected Drawable transitionDrawable;

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnCoverRemoveListener(OnCoverRemoveListener listener) {
        onCoverRemoveListener = listener;
    }

    @Override
    public void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
        // onMeasure reads this flag, so a new layout pass is requested.
        requestLayout();
    }

    @Override
    public void setForceMeasureByLayout(boolean forceMeasureByLayout) {
        this.forceMeasureByLayout = forceMeasureByLayout;
        requestLayout();
    }

    @Override
    public void setCover(Bitmap cover) {
        coverBitmap = cover;
        invalidate();
    }

    @Override
    public void setTransitionDrawable(Drawable drawable) {
        transitionDrawable = drawable;
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    public boolean isTrace() {
        return logger.isTrace(this);
    }

    public void logTrace(String message) {
        // The message string is built only when tracing is on for this view.
        if (isTrace()) {
            logger.trace(this, (logName != null ? logName + ": " : "") + message);
        }
    }

    /**
     * Keeps the video's aspect ratio inside the size the layout offers, unless told to take that
     * size as it is or the video size is not known yet.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the offered size under an AT_MOST or EXACTLY spec, and the video
        // size only when the spec is UNSPECIFIED.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (keepAspectRatio && !forceMeasureByLayout && mVideoWidth > 0 && mVideoHeight > 0) {
            // The long products keep large sizes from overflowing int. Example: a 1920x1080 video
            // offered 1000x1000 gives 1920000 > 1080000, so height becomes 1000*1080/1920 = 562,
            // since integer division drops the .5. Equal products leave both sizes as offered.
            if ((long) mVideoWidth * height > (long) width * mVideoHeight) {
                height = (int) ((long) width * mVideoHeight / mVideoWidth);
            } else if ((long) mVideoWidth * height < (long) width * mVideoHeight) {
                width = (int) ((long) height * mVideoWidth / mVideoHeight);
            }
        }
        setMeasuredDimension(width, height);
    }
}

/*
 * Hosts the video for one media file inside a FrameLayout. It can lay a cached first-frame cover
 * image over the player while the player starts, and it loops playback in one of three ways: by
 * the device player itself, by rewinding, or by destroying and recreating the player view. The
 * usual call order is init(), which runs createVideoView() to read the transition and loop modes
 * and maybe load the cover or create the player early; then beforeStart(), which creates the
 * player if it is still missing; then start(), which runs videoViewStart() after a sync delay; and
 * finally stop(). Prepared, error and completion callbacks share state with these methods through
 * mediaPlayer, isPrepared, error and isLoopRestartPending. They drive the loop and error-restart
 * runnables, which are posted to this view's message queue. Root-scale values size both the player
 * and the cover views.
 */
package com.evbetia.player.platform.impl.ui.view.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evbetia.player.app.RtDebug;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.impl.media.FrameLoader;
import com.evbetia.player.platform.impl.media.FrameManager;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.TimeCounter;

import java.io.File;

public class VideoPresenterView extends FrameLayout {

    /**
     * Caps the number of recreate attempts after mediaserver death; restartErrorCount is set back
     * to zero only by init().
     */
    public static final int MAX_RESTART_ERRORS = 3;
    /**
     * Codes matched against the extra argument of error callbacks in getVideoErrorText when the
     * what code is not recognised.
     */
    public static final int MEDIA_ERROR_DECODE_ERROR = Integer.MIN_VALUE;
    public static final int MEDIA_ERROR_IO = -1004;
    public static final int MEDIA_ERROR_MALFORMED = -1007;
    public static final int MEDIA_ERROR_TIMED_OUT = -110;
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;

    /**
     * The MediaPlayer last reported by a prepared or error callback. It is null until the first
     * callback and is cleared by destroyVideoView and suspendVideoView; the prepared and
     * completion listeners compare against it to ignore callbacks from a player that has been
     * replaced.
     */
    public Object mediaPlayer = null;
    /**
     * Started on the first non-loop start and again on each rewind or reload loop, then ended and
     * handed to the listener by reportPlayEnd.
     */
    public TimeCounter playCounter = new TimeCounter(1000);
    public int restartErrorCount = 0;
    public boolean isLooping = true;
    /**
     * Set by suspend(); while true, the completion listener stops scheduling any further loop.
     */
    public boolean isLoopingSuspended = false;
    /**
     * True from the recreation of the player in a reload loop until loopRestartPlayInvoker runs;
     * while it is set, the prepared listener restarts playback instead of signalling readiness.
     * start() and stop() clear it.
     */
    public boolean isLoopRestartPending = false;
    public boolean _isStarted = false;
    public IVideoPresenterView.IVideoPlayerListener playListener = null;
    public boolean keepAspectRatio = true;
    public int scaleGravity = Gravity.CENTER;
    public boolean createViewLayout = true;
    public Drawable backgroundDrawable = null;
    public String error = null;
    /**
     * Both modes are read again from appContext every time createVideoView creates a player.
     */
    public VideoTransitionMode transitionMode = VideoTransitionMode.PERFORMANCE;
    public VideoLoopMode loopMode = VideoLoopMode.REWIND;
    public boolean isCompatibilityMode;
    public boolean isCoverEnabledMode = false;
    public boolean isCreateAheadMode = false;
    /**
     * Becomes true on the first firePrepared call; the listener's onPrepared fires only on that
     * false-to-true change.
     */
    public boolean isPrepared;
    public boolean waitForFirstFrame = true;
    /**
     * A negative value means the player volume is left as it is; setVolume and createPlayerView
     * apply only values of zero or more.
     */
    public float volume = -1;

    public ObjectLogger log = new ObjectLogger(AppContext.logger(), this);

    public final VideoPresenterViewBridge viewBridge = new VideoPresenterViewBridge(this);
    public File media;
    public IVideoPlayerView view;
    /**
     * The previous player, kept paused on screen in create-ahead reload looping until the new
     * player shows; destroySuspendedView removes it.
     */
    public IVideoPlayerView suspendedView = null;
    public boolean isSuspended;
    public ImageView coverImage;
    /**
     * Owned by this view: it is recycled when replaced by a different bitmap and in stop().
     */
    public Bitmap coverBitmap;

    /**
     * Receives the cached first frame from FrameManager.loadCachedFrame. With a bitmap, it
     * installs it on the cover image and the player and resizes both; with null, it turns cover
     * mode off. Either way it calls firePrepared, so in cover mode readiness comes from the cover
     * rather than from the player.
     */
    public FrameManager.OnFrameReady coverReadyListener = new FrameManager.OnFrameReady() {

        @Override
        public void onFrameReady(Bitmap bitmap) {
            if (bitmap != null) {
                // Recycles only a different old bitmap; recycling the same object would break the
                // one being installed.
                if (coverBitmap != null && coverBitmap != bitmap) {
                    coverBitmap.recycle();
                }
                coverBitmap = bitmap;
                if (coverImage != null) {
                    coverImage.setImageBitmap(coverBitmap);
                }
                if (view != null) {
                    view.setCover(coverBitmap);
                }

                // Layout can use the cover's size here, because getVideoWidth falls back to
                // coverBitmap while the player reports no size.
                updatePlayerViewLayout();

                log.debug("loading cover for '" + ( isSuspended ? "suspend" : "prepare") + "' ready");
            } else {
                log.warning("no cover for '" + (isSuspended ? "suspend" : "prepare") + "' ready");
                setCoverEnabled(false);
            }
            firePrepared();
        }
    };

    /**
     * Posted by the error listener after mediaserver death. It removes both player views and
     * recreates and starts the player 100 ms later as a loop start, so no start delay applies and
     * playCounter is not restarted. isStarted is checked again inside the delayed block because
     * stop() may run in between.
     */
    public Runnable errorRestartInvoker = new Runnable() {
        public void run() {
            if (isStarted()) {
                if (restartErrorCount < MAX_RESTART_ERRORS) {
                    log.debug("RestartOnErrorInvoker: restarting video on error (attempt " + restartErrorCount + ")");
                    destroySuspendedView();
                    destroyVideoView();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isStarted()) {
                                createVideoView();
                                beforeStart();
                                start(true);
                            }
                        }
                    }, 100);
                }
            } else {
                log.debug("RestartOnErrorInvoker: not in started state, skipping");
            }
        }
    };

    /**
     * Rewind loop mode: restarts the play counter and rewinds the same player, with no new view.
     */
    public Runnable videoRewindInvoker = new Runnable() {
        public void run() {
            if (isStarted()) {
                log.debug("rewinding video");
                playCounter.start();
                view.rewind();
            } else {
                log.debug("not in started state, skip rewind");
            }
        }
    };

    /**
     * First step of a reload loop. It shows the cover image over the finished player, creating the
     * image view if needed, and hides the old player unless the loop mode creates ahead, where the
     * old player stays visible until the new one replaces it.
     */
    public Runnable loopRestartInitiateInvoker = new Runnable() {
        public void run() {
            if (isStarted()) {
                log.debug("destroying video view");
                if (coverBitmap != null) {
                    if (coverImage == null) {
                        createCoverImage();

                        if (coverImage != null) {
                            updateCoverImageScale();
                            coverImage.setImageBitmap(coverBitmap);
                        }
                    }
                    if (coverImage != null) {
                        coverImage.setVisibility(VISIBLE);
                    }
                }

                if (!loopMode.isLoopByReloadCreateAhead()) {
                    // just hide
                    view.setAlpha(0);
                }

                // Recreation runs inline only in create-ahead loop mode without a cover image;
                // otherwise it is posted to a later pass of the message queue.
                if (coverImage != null || !loopMode.isLoopByReloadCreateAhead()) {
                    post(loopRestartRecreateInvoker);
                } else {
                    loopRestartRecreateInvoker.run();
                }
            } else {
                log.debug("not in started state, skip loop");
            }
        }
    };

    /**
     * Second step of a reload loop. In create-ahead loop mode the old player is suspended, which
     * pauses it and keeps it attached; otherwise it is destroyed. Destroying removes every loop
     * callback, so it has to come before loopRestartCreateInvoker is posted below. While still
     * started, it marks the loop as pending and then either builds the new player now or posts
     * creation 10 ms later.
     */
    public Runnable loopRestartRecreateInvoker = new Runnable() {
        public void run() {
            if (loopMode.isLoopByReloadCreateAhead() && _isStarted) {
                suspendVideoView();
            } else {
                destroyVideoView();
            }

            if (_isStarted) {
                isLoopRestartPending = true;

                // The new player is created transparent; in compatibility mode onCoverRemove later
                // sets its alpha to 1 and hides the cover.
                if (isCreateAheadMode() || loopMode.isLoopByReloadCreateAhead()) {
                    beforeStart();
                    if (loopMode.isLoopByReloadCreateAhead()) {
                        view.setAlpha(0);
                    }
                    // Outside compatibility mode the cover is hidden at once; in compatibility
                    // mode onCoverRemove hides it.
                    if (!isCompatibilityMode) {
                        if (coverImage != null) {
                            coverImage.setVisibility(INVISIBLE);
                        }
                    }
                } else {
                    postDelayed(loopRestartCreateInvoker, 10);
                }
            }
        }
    };

    /**
     * Third step of a non-create-ahead reload loop. It does nothing if start() or stop() has
     * cleared the pending flag; otherwise it builds a transparent player, whose prepared callback
     * then posts loopRestartPlayInvoker.
     */
    public Runnable loopRestartCreateInvoker = new Runnable() {
        public void run() {
            if (isLoopRestartPending) {
                log.debug("creating video view");
                beforeStart();
                view.setAlpha(0);
            } else {
                log.debug("not in loop pending state, skip loop");
            }
        }
    };

    /**
     * Final step of a reload loop: starts the new player as a loop start. The flag is cleared even
     * when stopped, so a later prepared callback is not treated as a loop restart.
     */
    public Runnable loopRestartPlayInvoker = new Runnable() {
        public void run() {
            if (_isStarted && isLoopRestartPending) {
                start(true);
                playCounter.start();
            }
            isLoopRestartPending = false;
        }
    };

    /**
     * Handles player errors for a presenter it holds directly. Mediaserver death while started and
     * under the cap counts one attempt and schedules errorRestartInvoker. Any other error ends
     * play counting, records a text in error, notifies the listener and, outside cover mode, still
     * fires prepared, so onPrepared reaches the listener even when playback failed.
     */
    public static class OnPlayerErrorListener implements MediaPlayer.OnErrorListener {

        public VideoPresenterView thisPlayer;

        public OnPlayerErrorListener(VideoPresenterView thisPlayer) {
            this.thisPlayer = thisPlayer;
        }

        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Drops any restart or rewind already queued, so a burst of errors leaves at most one
            // scheduled restart.
            thisPlayer.removeCallbacks(thisPlayer.errorRestartInvoker);
            thisPlayer.removeCallbacks(thisPlayer.videoRewindInvoker);

            // mediaPlayer is taken from this callback, so the non-null test below only checks that
            // mp was given.
            thisPlayer.mediaPlayer = mp;

            if (thisPlayer.isStarted()) {
                if (thisPlayer.mediaPlayer != null) {
                    if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED && thisPlayer.restartErrorCount < MAX_RESTART_ERRORS) {
                        thisPlayer.restartErrorCount++;
                        thisPlayer.error = "mediaserver died,  attempt " + thisPlayer.restartErrorCount + " to recreate video " + thisPlayer.media.getName();
                        thisPlayer.log.error(thisPlayer.error);
                        thisPlayer.postDelayed(thisPlayer.errorRestartInvoker, 10);
                        return true;
                    }
                }
            }

            thisPlayer.playCounter.reset();
            thisPlayer.error = getVideoErrorText(mp, what, extra);
            thisPlayer.log.error("could not play video " + thisPlayer.media.getName() + ", " + thisPlayer.error);

            if (thisPlayer.playListener != null) {
                thisPlayer.playListener.onPlayError(thisPlayer.error, what, extra);
            }

            if (!thisPlayer.isCoverEnabledMode && !thisPlayer.isPrepared) {
                thisPlayer.firePrepared();
            }

            return true;
        }
    }

    /**
     * Accepts a callback only when a player view exists and mp matches the recorded player, or
     * when no player has been recorded yet. On a normal start it clears error, fires prepared
     * outside cover mode and delivers any onBeforeStart that videoViewStart deferred. During a
     * reload loop it posts the final loop step instead. A callback from a stale player clears
     * mediaPlayer and ends the play counter.
     */
    public static class OnPlayerPreparedListener implements MediaPlayer.OnPreparedListener {

        public VideoPresenterView thisPlayer;

        public OnPlayerPreparedListener(VideoPresenterView thisPlayer) {
            this.thisPlayer = thisPlayer;
        }

        public void onPrepared(MediaPlayer mp) {
            if (thisPlayer.view != null && (thisPlayer.mediaPlayer == null || thisPlayer.mediaPlayer == mp)) {
                thisPlayer.error = null;
                thisPlayer.mediaPlayer = mp;
                if (thisPlayer.log.isLogDebug())
                    thisPlayer.log.debug("onPrepareListener video ready " + thisPlayer.media.getName() + " mp instance " + mp);
                if (!thisPlayer.isLoopRestartPending) {
                    if (RtDebug.isActive(this)) {
                        RtDebug.setAction(this, "playback ready: " + (mp != null));
                    }
                    if (!thisPlayer.isCoverEnabledMode && !thisPlayer.isPrepared) {
                        thisPlayer.firePrepared();
                    }
                    // Set by videoViewStart when start ran before the player was prepared and the
                    // wait-for-init setting is on.
                    if (thisPlayer.pendingListenerBeforeStart) {
                        thisPlayer.pendingListenerBeforeStart = false;
                        if (thisPlayer.playListener != null) {
                            thisPlayer.playListener.onBeforeStart();
                        }
                    }
                } else {
                    thisPlayer.post(thisPlayer.loopRestartPlayInvoker);
                }
            } else {
                thisPlayer.log.error("onPrepareListener: no view or not started");
                thisPlayer.mediaPlayer = null;
                thisPlayer.playCounter.end();
            }
        }
    }

    public OnPlayerCompletionListener onCompletionListener = new OnPlayerCompletionListener();

    /**
     * Inner class, so it reads the presenter's fields directly; thisPlayer is the same outer
     * instance. Only the current player's completion counts. After reporting the play end, it
     * loops when started, looping and not suspended, unless the device player loops by itself:
     * rewind mode posts the rewind 10 ms later, and reload mode pauses the player and starts the
     * reload chain unless a reload is already pending.
     */
    public class OnPlayerCompletionListener implements MediaPlayer.OnCompletionListener {

        public VideoPresenterView thisPlayer = VideoPresenterView.this;

        public OnPlayerCompletionListener() {
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (thisPlayer.mediaPlayer != null && thisPlayer.mediaPlayer == mp) {
                if (log.isLogDebug())
                    log.debug("onCompletion: video completed " + media.getName() + " mp instance " + mp);
                thisPlayer.reportPlayEnd();

                if (thisPlayer.isStarted() && isLooping && !isLoopingSuspended) {
                    if (!loopMode.isLoopByDevice()) {
                        if (log.isLogDebug())
                            log.debug("restarting video");
                        if (!loopMode.isLoopByReload()) {
                            if (log.isLogDebug())
                                log.debug("onCompletion: looping by rewind");
                            thisPlayer.postDelayed(videoRewindInvoker, 10);
                        } else {
                            if (!isLoopRestartPending) {
                                if (log.isLogDebug())
                                    log.debug("onCompletion: looping by destroy");
                                if (view != null) {
                                    view.pause();
                                }
                                thisPlayer.post(loopRestartInitiateInvoker);
                            }
                        }
                    }
                }
            }
        }
    }

    public VideoPresenterView(Context context, File media) {
        this(context, media, null);
    }

    /**
     * backgroundDrawable may be null; it is passed to each player as its transition drawable.
     */
    public VideoPresenterView(Context context, File media, Drawable backgroundDrawable) {
        super(context);

        this.media = media;
        this.backgroundDrawable = backgroundDrawable;
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public VideoPresenterViewBridge getVideoViewBridge() {
        return viewBridge;
    }

    public void setCoverEnabled(boolean coverEnabled) {
        this.isCoverEnabledMode = coverEnabled;

    }

    public boolean pendingListenerBeforeStart;

    public void setPlayListener(IVideoPresenterView.IVideoPlayerListener playListener) {
        this.playListener = playListener;
    }

    /**
     * appContext is set by a field initializer, which runs before the constructor body, so these
     * getters can be used from the constructor onward.
     */
    public VideoTransitionMode getVideoTransitionMode() {
        return appContext.getVideoTransitionMode();
    }

    public VideoLoopMode getVideoLoopMode() {
        return appContext.getVideoLoopMode();
    }

    public int getVideoTransitionCompDelay() {
        return appContext.getSharedStore().videoTransitionCompDelay();
    }

    public int getVideoTransitionCompCount() {
        return appContext.getSharedStore().videoTransitionCompCount();
    }

    public boolean getVideoTransitionCompAuto() {
        return appContext.getSharedStore().videoTransitionCompAuto();
    }

    public boolean isVideoTransitionWaitInit() {
        return appContext.getSharedStore().isVideoTransitionWaitInit();
    }

    /**
     * Runs only when no player exists and media is set. It loads the modes, starts the cover load
     * when cover mode applies and the presenter is not yet started, creates the player early in
     * create-ahead mode, and in compatibility mode adds the cover image view or, without a cover,
     * fires prepared at once.
     */
    public void createVideoView() {
        if (this.view == null && media != null) {
            this.log.debug("createVideoView: creating video view on " + media.getName());

            transitionMode = getVideoTransitionMode();
            loopMode = getVideoLoopMode();
            // A loop mode with looping disabled overrides any earlier setLooping(true).
            if (!loopMode.isLoopEnabled()) {
                isLooping = false;
            }
            isCompatibilityMode = transitionMode.isCompatibilityMode();
            if (this.log.isLogTrace())
                this.log.trace("coverCompatibilityMode:" + isCompatibilityMode);

            // The file is made readable by all; a failure is only logged and creation continues.
            if (!media.setReadable(true, false)) {
                log.debug("can't set file readable");
            }

            // An error restart calls this while started, so the cover is not loaded again and the
            // existing coverBitmap is reused.
            if (transitionMode.isCoverEnabled() && !isStarted()) {
                FrameManager frameManager = getFrameManager();
                // Target position 0 is the first frame, the only position loadCover accepts.
                FrameLoader frameLoader = frameManager.createFrameLoader(media, 0L);
                // Without a cached frame, cover mode is turned off, so readiness comes from the
                // player's prepared callback instead.
                if (frameLoader.cacheImageExists()) {
                    setCoverEnabled(transitionMode.isCoverEnabled());
                    loadCover(frameManager, frameLoader);
                } else {
                    setCoverEnabled(false);
                }
            }
            if (this.log.isLogTrace())
                this.log.trace("coverEnabled:" + isCoverEnabledMode);

            isCreateAheadMode = transitionMode.isCreateAheadMode();
            // Create-ahead builds the player now so it can prepare before start(); otherwise
            // beforeStart() builds it.
            if (isCreateAheadMode) {
                createPlayerView();

                if (isCompatibilityMode) {
                    // stay transparent until the video shows
                    this.view.setAlpha(0);
                }
            }

            if (isCompatibilityMode) {
                if (isCoverEnabledMode) {
                    createCoverImage();
                } else {
                    firePrepared();
                }
            }

        } else {
            if (this.view != null) {
                this.log.debug("createVideoView: already created, skipping");
            } else if (media == null) {
                this.log.debug("createVideoView: no media, skipping");
            } else {
                this.log.debug("createVideoView: no parent view, skipping");
            }
        }
    }

    /**
     * FIT_XY stretches the bitmap over the view; updateFrameViewLayout gives the view the video's
     * aspect when scaled. addView without an index appends the image as the last child, so it
     * draws above the player.
     */
    public void createCoverImage() {
        coverImage = new ImageView(getContext());
        createPlacementLayout(coverImage);
        coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(coverImage);
    }

    /**
     * Builds and attaches a player for media, wiring the three listeners. Device looping is
     * enabled only when looping is on and the loop mode loops by device. The view is inserted at
     * index 1 while a suspended player is still attached, otherwise at index 0, below every
     * existing child.
     */
    public void createPlayerView() {
        this.view = createPlayerViewInstance();
        // Layout is applied before the video is known, so its size comes from coverBitmap when one
        // is loaded.
        updatePlayerViewLayout();
        this.view.setKeepAspectRatio(isKeepAspectRatio());
        this.view.setFocusable(false);

        this.view.setZOrderMediaOverlay(false);
        this.view.setZOrderOnTop(false);
        this.view.setOnErrorListener(onErrorListener);
        this.view.setOnPreparedListener(onPreparedListener);
        this.view.setOnCompletionListener(onCompletionListener);
        this.view.setVideoPath(media.getAbsolutePath());
        this.view.setTransitionDrawable(backgroundDrawable);
        this.view.setLooping(isLooping && loopMode.isLoopByDevice());
        view.setMonitorParams(getVideoTransitionCompAuto(), getVideoTransitionCompDelay(), getVideoTransitionCompCount());
        if (volume >= 0) {
            view.setVolume(volume);
        }
        this.addView((View)view, suspendedView != null ? 1 : 0);
    }

    /**
     * Removes every queued loop, rewind and error-restart runnable. It detaches the listeners so
     * late callbacks from the stopped player do not reach this presenter, then stops the player
     * and removes it. mediaPlayer is cleared even when no view existed.
     */
    public void destroyVideoView() {
        if (this.view != null) {
            this.log.debug("destroy VideoView: removing and stopping video (" + media.getName() + ")  mp instance " + mediaPlayer);
            removeCallbacks(videoRewindInvoker);
            removeCallbacks(loopRestartInitiateInvoker);
            removeCallbacks(loopRestartRecreateInvoker);
            removeCallbacks(loopRestartCreateInvoker);
            removeCallbacks(loopRestartPlayInvoker);
            removeCallbacks(errorRestartInvoker);
            this.view.setOnErrorListener(null);
            this.view.setOnPreparedListener(null);
            this.view.setOnCompletionListener(null);
            this.view.stopPlayback();
            if (this.view.getParent() != null) {
                ((ViewGroup) this.view.getParent()).removeView((View)this.view);
            }
            this.view = null;
        }
        this.mediaPlayer = null;
    }

    /**
     * Like destroyVideoView, but it pauses the player and keeps it attached as suspendedView so
     * its last frame stays visible; queued callbacks are left in place.
     */
    public void suspendVideoView() {
        if (this.view != null) {
            // suspend previous view
            this.log.debug("destroy VideoView: removing and stopping video (" + media.getName() + ")  mp instance " + mediaPlayer);
            this.view.setOnErrorListener(null);
            this.view.setOnPreparedListener(null);
            this.view.setOnCompletionListener(null);
            this.view.pause();

            suspendedView = view;
            view = null;
        }
        this.mediaPlayer = null;
    }

    /**
     * The suspended player is made transparent before it is removed from its parent.
     */
    public void destroySuspendedView() {
        if (suspendedView != null) {
            suspendedView.setAlpha(0);
            if (suspendedView.getParent() != null) {
                ((ViewGroup) suspendedView.getParent()).removeView((View)suspendedView);
            }
            suspendedView = null;
        }
    }

    /**
     * Returns a new FrameManager on every call.
     */
    public FrameManager getFrameManager() {
        return new FrameManager();
    }

    /**
     * Supports only the first frame when not suspended and throws for anything else; the result
     * arrives in coverReadyListener.
     */
    public void loadCover(FrameManager frameManager, FrameLoader frameLoader) {
        if (isSuspended || frameLoader.getTargetPosition() != 0) {
            throw new RuntimeException("middle cover not supported");
        } else {
            if (log.isLogDebug())
                log.debug("loading cover for '" + (isSuspended ? "suspend" : "prepare") + "' at position " + frameLoader.getTargetPosition());
            frameManager.loadCachedFrame(frameLoader, this, AppContext.getInstance().getUpdateManager(), coverReadyListener);
        }
    }

    public IVideoPlayerView createPlayerViewInstance() {
        return VideoViewFactoryKt.getVideoView(getContext());
    }

    /**
     * When createViewLayout is false, the view keeps whatever layout params it already has.
     */
    public void createPlacementLayout(View view) {
        if (createViewLayout) {
            FrameLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.gravity = scaleGravity;
            view.setLayoutParams(lp);
        }
    }

    /**
     * Idempotent: the second and later calls only log.
     */
    public void firePrepared() {
        boolean wasPrepared = isPrepared;
        isPrepared = true;

        if (!wasPrepared && playListener != null) {
            if (log.isLogDebug())
                log.debug("firePrepared: calling listener");

            playListener.onPrepared();
        } else if (wasPrepared && log.isLogDebug()) {
            log.debug("firePrepared: already prepared");
        }
    }

    public final void fireSuspended() {
        isSuspended = true;
        if (playListener != null) {
            playListener.onSuspended();
        }
    }

    /**
     * Tears down an existing player and any suspended one, resets the error-restart count and
     * creates afresh; a suspended player is only removed when a current view exists.
     */
    public void init() {
        if (this.view != null) {
            this.playCounter.reset();
            destroySuspendedView();
            destroyVideoView();
        }
        this.restartErrorCount = 0;
        createVideoView();
    }

    /**
     * Transition into this view is allowed only in cover mode.
     */
    public boolean canTransitTo() {
        return isCoverEnabledMode ? true : false;
    }

    public boolean canTransitFrom(boolean isLoop) {
        return !isLoop;
    }

    /**
     * Stops further looping by turning off device looping and removing a queued rewind or reload
     * creation. A repeat call while suspended only notifies the listener again. Passing cover as
     * true throws.
     */
    public void suspend(boolean cover) {
        isLoopingSuspended = true;
        if (view != null) {
            view.setLooping(false);
        }
        removeCallbacks(videoRewindInvoker);
        removeCallbacks(loopRestartCreateInvoker);

        // already suspended: only notify the listener again
        if (isSuspended && playListener != null) {
            playListener.onSuspended();
            return;
        }

        if (cover) {
            throw new RuntimeException("suspended cover not supported yet");
        } else {
            fireSuspended();
        }
    }

    /**
     * Creates the player if none exists and hands it the cover bitmap when one is loaded.
     */
    public void beforeStart() {
        if (this.view == null) {
            createPlayerView();
            if (coverBitmap != null) {
                view.setCover(coverBitmap);
            }
        }
    }

    public void start() {
        start(false);
    }

    /**
     * Acts on the first start, or on any loop start even when already started. The play counter
     * starts only on a first start without a recorded error. The delay is 0 for loops, otherwise
     * it comes from the play clock for syncStartTime. For example, in create-ahead mode a delay of
     * 0 starts the player here, while a delay of 250 posts the start 250 ms later.
     */
    public void start(boolean isLoop) {
        isLoopRestartPending = false;

        if (!this._isStarted || isLoop) {
            this._isStarted = true;

            String loopPrefix = getLoopLogPrefix(isLoop);

            if (this.log.isLogDebug())
                this.log.debug(loopPrefix + "video start " + media);
            if (this.view != null && this.media != null) {
                if (!isLoop && error == null)
                    this.playCounter.start();
                if (isCompatibilityMode) {
                    // In compatibility mode the player reports when its cover can go, and
                    // onCoverRemove then reveals the player.
                    this.view.setOnCoverRemoveListener(view -> onCoverRemove(view));
                    if (isCreateAheadMode)
                        this.view.setAlpha(1);
                }

                long delay = isLoop ? 0 : computeStartDelay();

                if (delay == 0 && isCreateAheadMode) {
                    // start at this thread
                    videoViewStart(isLoop);
                } else {
                    // A player that was not created ahead is made transparent until it starts
                    // showing.
                    if (!isCreateAheadMode) {
                        view.setAlpha(0);
                    }

                    // In cover mode onBeforeStart fires here, before the delayed start; outside
                    // cover mode videoViewStart fires it.
                    if (isCoverEnabledMode) {
                        if (playListener != null) {
                            playListener.onBeforeStart();
                        }
                    }

                    postDelayed(() -> {
                        videoViewStart(isLoop);
                    }, delay);
                }
            } else {
                // Reached when init() was not called or media is null; the message is kept in
                // error.
                String error = "video is not initialized";
                this.log.error(loopPrefix + "video is not initialized: init was not called prior to start or media is not set, skip starting");
                this.error = error;
            }
        }
    }

    public long computeStartDelay() {
        return AppContext.getInstance().getPlayClock().computeStartDelay(syncStartTime, this);
    }

    /**
     * Milliseconds spent in view.start() on the last non-loop start, exposed through
     * getSyncLatencyOffset.
     */
    public long startLatency = 0;
    public long syncStartTime;

    public long getSyncLatencyOffset() {
        return startLatency;
    }

    /**
     * Does nothing if suspend() ran during the start delay. Loop starts skip the latency
     * measurement.
     */
    public void videoViewStart(boolean isLoop) {
        if (!isSuspended) {
            if (RtDebug.isActive(this)) {
                RtDebug.setAction(this, getLoopLogPrefix(isLoop) + "video start");
            } else if (this.log.isLogTrace()) {
                this.log.trace(getLoopLogPrefix(isLoop) + "start: view start");
            }
            long time = isLoop ? 0 : SystemClock.elapsedRealtime();
            this.view.start();
            if (!isLoop) {
                startLatency = SystemClock.elapsedRealtime() - time;
            }
            if (RtDebug.isActive(this)) {
                RtDebug.setAction(this, getLoopLogPrefix(isLoop) + "video started, playback ready: " + (mediaPlayer != null));
            }

            // onBeforeStart is sent only for non-loop starts outside cover mode. It is deferred to
            // the prepared listener when the player has not reported yet, no error is recorded and
            // the wait-for-init setting is on.
            if (playListener != null && !isCoverEnabledMode && !isLoop) {
                if (mediaPlayer == null && error == null && isVideoTransitionWaitInit()) {
                    // wait for error or init
                    pendingListenerBeforeStart = true;
                } else {
                    pendingListenerBeforeStart = false;
                    playListener.onBeforeStart();
                }
            }
        } else {
            log.debug(getLoopLogPrefix(isLoop) + "start: skipping, view is suspended");
        }
    }

    public static String getLoopLogPrefix(boolean isLoop) {
        return isLoop ? "loop " : "";
    }

    /**
     * Reveals the started player. With a cover image, it drops any suspended player and hides the
     * cover after 40 ms, or after 0 ms when waitForFirstFrame is true outside compatibility mode.
     * Outside reload looping the cover view is also removed, since it will not be shown again.
     * Without a cover image, any suspended player is hidden 10 ms later and removed 100 ms after
     * that.
     */
    public final void onCoverRemove(final IVideoPlayerView view) {
        if (log.isLogDebug()) {
            log.debug("onCoverRemove: removing cover at position " + view.getCurrentPosition());
        }
        if (coverImage != null) {
            destroySuspendedView();
            if (view.getAlpha() != 1) {
                view.setAlpha(1);
            }

            long delay = !waitForFirstFrame || isCompatibilityMode ? 40 : 0;

            view.postDelayed(() -> {
                if (coverImage != null) {
                    coverImage.setVisibility(INVISIBLE);
                    if (!loopMode.isLoopByReload()) {
                        removeView(coverImage);
                        coverImage = null;
                    }
                }
            }, delay);
        } else {
            // Inside this lambda, view is the method parameter, not the field.
            Runnable action = () -> {
                // no cover option
                if (view != null) {
                    if (view.getAlpha() != 1) {
                        view.setAlpha(1);
                    }

                    if (suspendedView != null) {
                        view.postDelayed(() -> {
                            if (suspendedView != null) {
                                suspendedView.setAlpha(0);
                                suspendedView.setVisibility(INVISIBLE);

                                view.postDelayed(() -> destroySuspendedView(), 100);
                            }
                        }, 10);
                    }
                } else {
                    destroySuspendedView();
                }
            };
            // A true result means the layout was just changed, so the reveal waits 10 ms for it.
            if (updateFrameViewLayout((View)view)) {
                view.postDelayed(action, 10);
            } else {
                action.run();
            }
        }
    }

    /**
     * Reports play end only if started, then removes both players and recycles the cover bitmap;
     * the cover ImageView stays attached.
     */
    public void stop() {
        isLoopRestartPending = false;

        if (this._isStarted) {
            reportPlayEnd();
            this._isStarted = false;
        }

        destroySuspendedView();
        destroyVideoView();

        if (coverBitmap != null) {
            coverBitmap.recycle();
            coverBitmap = null;
        }
    }

    public boolean isStarted() {
        return _isStarted;
    }

    /**
     * The listener gets the counter itself, which is reset straight after the call, so it must
     * read it during the call. Runs with zero count are not reported.
     */
    public void reportPlayEnd() {
        playCounter.end();
        if (playCounter.getCount() > 0) {
            if (playListener != null) {
                playListener.onPlayEnd(playCounter);
            }
        }
        playCounter.reset();
    }

    public TimeCounter getPlayerCounter() {
        return playCounter;
    }

    /**
     * Checks what first, then extra, and otherwise falls back to "what,extra". For example, what 1
     * with extra -1004 gives "media io error", and what 1 with extra 5 gives "1,5".
     */
    public static String getVideoErrorText(MediaPlayer player, int what, int extra) {
        String res = null;
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                res = "mediaserver died";
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                res = "format does not support streaming";
                break;
        }

        if (res == null) {
            switch (extra) {
                case MEDIA_ERROR_DECODE_ERROR:
                    res = "decode timeout or corrupted video";
                    break;
                case MEDIA_ERROR_IO:
                    res = "media io error";
                    break;
                case MEDIA_ERROR_MALFORMED:
                    res = "corrupted file or codec mismatch";
                    break;
                case MEDIA_ERROR_UNSUPPORTED:
                    res = "unsupported codec";
                    break;
                case MEDIA_ERROR_TIMED_OUT:
                    res = "framework timeout";
                    break;
                default:
                    res = what + "," + extra;
            }
        }
        return res;
    }

    public File getMedia() {
        return this.media;
    }

    public IVideoPlayerView getVideoView() {
        return this.view;
    }

    public boolean isKeepAspectRatio() {
        return keepAspectRatio;
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    public void setScaleGravity(int scaleGravity) {
        this.scaleGravity = scaleGravity;
    }

    public int getScaleGravity() {
        return scaleGravity;
    }

    public boolean isCreateViewLayout() {
        return createViewLayout;
    }

    public void setCreateViewLayout(boolean layout) {
        this.createViewLayout = layout;
    }

    public boolean isCreateAheadMode() {
        return isCreateAheadMode;
    }

    public boolean isCoverEnabledMode() {
        return isCoverEnabledMode;
    }

    /**
     * Negative values are stored but not applied.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        if (volume >= 0 && view != null) {
            view.setVolume(volume);
        }
    }

    /**
     * Zero until a root scale is set; while either scale is zero or less, updateFrameViewLayout
     * uses full-size match-parent layout.
     */
    public float unscaledWidth;
    public float unscaledHeight;
    public float rootScaleX;
    public float rootScaleY;

    /**
     * With a player present, it stores the values and defers the layout 10 ms through
     * LayoutUpdater; otherwise setRootScale applies them at once, and its own comparison passes
     * because the fields are still unchanged.
     */
    public void updateRootScale(float unscaledWidth, float unscaledHeight, float scaleX, float scaleY) {
        if (this.unscaledWidth != unscaledWidth ||
                this.unscaledHeight != unscaledHeight ||
                this.rootScaleX != scaleX ||
                this.rootScaleY != scaleY) {
            if (view != null) {
                this.unscaledWidth = unscaledWidth;
                this.unscaledHeight = unscaledHeight;
                this.rootScaleX = scaleX;
                this.rootScaleY = scaleY;
                // update the layout after the video view has been scaled
                view.postDelayed(new LayoutUpdater(this), 10);
            } else {
                setRootScale(unscaledWidth, unscaledHeight, scaleX, scaleY);
            }
        }
    }

    public void setRootScale(float unscaledWidth, float unscaledHeight, float scaleX, float scaleY) {
        if (this.unscaledWidth != unscaledWidth ||
                this.unscaledHeight != unscaledHeight ||
                this.rootScaleX != scaleX ||
                this.rootScaleY != scaleY) {
            this.unscaledWidth = unscaledWidth;
            this.unscaledHeight = unscaledHeight;
            this.rootScaleX = scaleX;
            this.rootScaleY = scaleY;

            updatePlayerViewLayout();
        }
    }

    public void updatePlayerViewLayout() {
        updateFrameViewLayout((View)getVideoView());
        updateCoverImageScale();
    }

    /**
     * Uses the player's reported width when positive, otherwise the cover bitmap's width,
     * otherwise 0.
     */
    public int getVideoWidth() {
        if (view != null) {
            int res = view.getVideoWidth();
            if (res > 0) {
                return res;
            }
        }
        return coverBitmap != null ? coverBitmap.getWidth() : 0;
    }

    public int getVideoHeight() {
        if (view != null) {
            int res = view.getVideoHeight();
            if (res > 0) {
                return res;
            }
        }
        return coverBitmap != null ? coverBitmap.getHeight() : 0;
    }

    /**
     * Returns true when it changed the view's layout params. When scaled, the view gets a layout
     * size of unscaled size times root scale and a view scale of the reciprocal: an unscaled size
     * of 960x540 with root scale 2 gives a 1920x1080 layout drawn at scale 0.5.
     */
    public boolean updateFrameViewLayout(View view) {
        if (view != null) {
            int videoWidth = getVideoWidth();
            int videoHeight = getVideoHeight();

            // scaled
            if (rootScaleX > 0 && rootScaleY > 0) {
                int finalSizeWidth = (int) (unscaledWidth * rootScaleX);
                int finalSizeHeight = (int) (unscaledHeight * rootScaleY);
                float scaleX = 1 / rootScaleX;
                float scaleY = 1 / rootScaleY;

                if (keepAspectRatio && videoWidth > 0 && videoHeight > 0) {
                    // assume all pixels are same size
                    int videoSizeError = videoWidth * finalSizeHeight - finalSizeWidth * videoHeight;
                    if (videoSizeError > 0) {
                        int alignedHeight = (int) (((float) finalSizeWidth * videoHeight) / videoWidth);
                        if (alignedHeight < finalSizeHeight) {
                            finalSizeHeight = alignedHeight;
                        }
                    } else if (videoSizeError < 0) {
                        int alignedWidth = (int) (((float) finalSizeHeight * videoWidth) / videoHeight);
                        if (alignedWidth < finalSizeWidth) {
                            finalSizeWidth = alignedWidth;
                        }
                    }
                    if (this.view != null) {
                        this.view.setForceMeasureByLayout(true);
                    }
                }

                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) view.getLayoutParams();
                // When nothing would change, it returns without touching the layout.
                if (flp != null && flp.width == finalSizeWidth && flp.height == finalSizeHeight && flp.gravity == scaleGravity &&
                        view.getScaleX() == scaleX && view.getScaleY() == scaleY) {
                    return false;
                }
                // The cover box already has the video's aspect, so the image fills it exactly.
                if (view != this.view) {
                    if (view instanceof ImageView && keepAspectRatio) {
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                }
                view.setScaleX(scaleX);
                view.setScaleY(scaleY);

                if (flp == null) {
                    flp = new LayoutParams(0, 0);
                }
                // Existing params with a positive width are first set 1 px smaller, then restored
                // after 10 ms, so a relayout happens even at the same size; for example 1920x1080
                // goes to 1919x1079 and back. A started player gets the exact size directly
                // instead.
                if (flp.width > 0) {
                    // force re-layout of the view by a layout size change
                    if (log.isLogTrace())
                        log.trace("updateFrameViewLayout force surface redraw by layout change");
                    if (view == this.view && this._isStarted) {
                        view.setLayoutParams(new LayoutParams(finalSizeWidth, finalSizeHeight, scaleGravity));
                        return true;
                    }
                    final int targetWidth = finalSizeWidth;
                    final int targetHeight = finalSizeHeight;
                    view.setLayoutParams(new LayoutParams(finalSizeWidth - 1, finalSizeHeight - 1, scaleGravity));
                    // image layout post update
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Captures the method parameter, which is non-null at this point.
                            View v = view;
                            if (v != null) {
                                if (log.isLogTrace())
                                    log.trace("updateFrameViewLayout forced redraw " + Strings.systemToString(v) + " updateFrameViewLayout " + targetWidth + "x" + targetHeight + " " + rootScaleX + ":" + rootScaleY);
                                v.setLayoutParams(new LayoutParams(targetWidth, targetHeight, scaleGravity));
                            }
                        }
                    }, 10);
                } else {
                    // Reached when the width is 0 (new params) or a special value such as
                    // MATCH_PARENT; the existing params are changed in place.
                    flp.width = finalSizeWidth;
                    flp.height = finalSizeHeight;
                    flp.gravity = scaleGravity;
                    if (log.isLogTrace())
                        log.trace("updateFrameViewLayout " + Strings.systemToString(view) + " updateFrameViewLayout " + finalSizeWidth + "x" + finalSizeHeight + " " + rootScaleX + ":" + rootScaleY);
                    view.setLayoutParams(flp);
                }
                return true;
            } else {
                // Unscaled: the view fills the parent at scaleGravity, and a cover image switches
                // to FIT_CENTER so it keeps its aspect inside the full area.
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) view.getLayoutParams();
                if (flp == null || flp.gravity != scaleGravity || flp.width != LayoutParams.MATCH_PARENT || flp.height != LayoutParams.MATCH_PARENT) {
                    if (log.isLogTrace())
                        log.trace("updateFrameViewLayout " + Strings.systemToString(view) + ": no scale, setting match parent");
                    if (view != this.view) {
                        if (view instanceof ImageView && keepAspectRatio) {
                            ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                    }
                    view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, scaleGravity));
                    return true;
                }
            }
        }
        return false;
    }

    public void updateCoverImageScale() {
        if (coverImage != null) {
            updateFrameViewLayout(coverImage);
        }
    }

    /**
     * Read by computeStartDelay on the next non-loop start.
     */
    public void setTargetStartTime(long targetTime) {
        syncStartTime = targetTime;
    }

    public boolean isLooping() {
        return isLooping;
    }

    /**
     * Sends the flag straight to the player, whereas createPlayerView passes it only together with
     * device loop mode.
     */
    public void setLooping(boolean isLooping) {
        this.isLooping = isLooping;

        if (view != null) {
            view.setLooping(isLooping);
        }
    }

    public OnPlayerPreparedListener onPreparedListener = new OnPlayerPreparedListener(this);

    public OnPlayerErrorListener onErrorListener = new OnPlayerErrorListener(this);

    public IAndroidAppContext appContext = AndroidAppContext.getInstance();

    /**
     * Runs the layout update once, then drops its reference so that a second run does nothing.
     */
    public static class LayoutUpdater implements Runnable {
        public VideoPresenterView view;

        public LayoutUpdater(VideoPresenterView view) {
            this.view = view;
        }

        @Override
        public void run() {
            if (view != null) {
                view.updatePlayerViewLayout();
                view = null;
            }
        }
    }
}

/*
 * Presents one video file inside a container view, optionally showing a still cover image until
 * playback takes over, and reports preparation, errors, suspension and play time to an
 * OnPlayListener. The expected order is constructor, init (which builds views through
 * createVideoView), beforeStart when the player view was not created ahead, start, and finally
 * stop; start dereferences the player view, so it must exist by then. MediaPlayer callbacks arrive
 * through the three inner listeners, which ignore any player other than the one recorded in
 * mediaPlayer, loop the video after completion and rebuild the view when the media server dies.
 * Delayed work is posted on the container view and cancelled by instance in destroyVideoView.
 */
package com.evbetia.player.ui.component;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evbetia.player.app.conf.ConfManager;
import com.evbetia.player.app.conf.IConfManager;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.TimeCounter;

import java.io.File;

public class VideoPlayerPresenter extends Loggable {

    /**
     * Aliases of MediaPlayer extra codes, compared against the extra argument in
     * getVideoErrorText.
     */
    static final int MEDIA_ERROR_TIMED_OUT =                MediaPlayer.MEDIA_ERROR_TIMED_OUT   ;// -110;
    /**
     * File or network related operation errors.
     */
    static final int MEDIA_ERROR_IO =                       MediaPlayer.MEDIA_ERROR_IO          ;// -1004;
    /**
     * Bitstream is not conforming to the related coding standard or file spec.
     */
    static final int MEDIA_ERROR_MALFORMED =                MediaPlayer.MEDIA_ERROR_MALFORMED   ;// -1007;
    /**
     * Bitstream is conforming to the related coding standard or file spec, but
     * the media framework does not support the feature.
     */
    static final int MEDIA_ERROR_UNSUPPORTED =              MediaPlayer.MEDIA_ERROR_UNSUPPORTED ;// -1010;

    /**
     * Extra code with only the sign bit set (Integer.MIN_VALUE), which getVideoErrorText maps to
     * its own message.
     */
    static final int MEDIA_ERROR_DECODE_ERROR =             0x80000000;

    /**
     * While this is null, createVideoView does nothing; otherwise its absolute path is handed to
     * the player view.
     */
    File                        media;
    /**
     * Holds the video frame and cover image, and its message queue runs every delayed rewind,
     * restart and cover removal.
     */
    ViewGroup                   presenterView;
    Drawable                    backgroundDrawable;

    /**
     * Started in start (only when no error is stored) and on each rewind, then ended and reset in
     * reportPlayEnd; init and the error path reset it without reporting.
     */
    TimeCounter playCounter = new TimeCounter(1000);

    OnPlayListener              playListener;

    /**
     * Null until createPlayerView runs, and null again after destroyVideoView.
     */
    VideoPlayerView view;
    /**
     * True when either the configured transition mode or the presentation mode asks for
     * compatibility; the cover then lives in a separate ImageView and the player view is hidden
     * until the cover is removed.
     */
    boolean isCompatibilityMode;
    IConfManager.VideoTransitionMode transitionMode;
    IConfManager.VideoTransitionMode presentationMode;
    /**
     * Set on the first firePrepared call; nothing in this class clears it, so onPrepared reaches
     * the listener at most once per presenter.
     */
    boolean isPrepared;

    /**
     * Recorded by the prepared or error listener and cleared by destroyVideoView; callbacks from
     * any other MediaPlayer instance are ignored while it is set.
     */
    MediaPlayer mediaPlayer = null;

    /**
     * Incremented only on media-server deaths in onError and reset in init, so at most
     * MAX_RESTART_ERRORS rebuilds are scheduled per init.
     */
    int restartErrorCount = 0;
    final int MAX_RESTART_ERRORS = 3;

    private boolean isLooping = true;
    /**
     * Set by suspend to stop the completion listener from scheduling further rewinds; nothing here
     * clears it.
     */
    private boolean isLoopingSuspended = false;

    boolean _isStarted = false;

    /**
     * Makes loadCover throw and keeps the posted start in start from starting the player.
     */
    boolean isSuspended;

    boolean keepAspectRatio = true;
    boolean createViewLayout = true;
    /**
     * Null while playback is healthy; when set, start does not start the play counter, and the
     * next accepted onPrepared clears it.
     */
    String error = null;

    boolean isCoverEnabledMode = false;
    boolean isCreateAheadMode = false;
    /**
     * Negative means unset: createPlayerView and setVolume only apply values of zero or more.
     */
    float volume = -1.0f;

    protected void setCoverEnabled(boolean isCoverEnabled) {
        isCoverEnabledMode = isCoverEnabled;
    }

    public void setPlayListener(OnPlayListener playListener) {
        this.playListener = playListener;
    }

    /**
     * Builds the views for media in a fixed order: read the configuration, optionally begin
     * loading a cover frame, optionally create the player view now, and in compatibility mode add
     * a cover ImageView. It returns early if a view already exists, so callers must call
     * destroyVideoView first, as init does.
     */
    protected void createVideoView() {
        // already created, no presentation file or no presenter view
        if ((view != null) || (media == null) || (presenterView == null)) {
            // TODO IMPLEMENT VIEW RECREATION: WE SHOULD DRAW BACKGROUND BEFORE RECREATE
            if(view != null) {
                logDebug("createVideoView: already created, skipping");
            } else if(media == null) {
                logDebug("createVideoView: no media, skipping");
            } else {
                logDebug("createVideoView: no parent view, skipping");

            }
            return;
        }

        logDebug("createVideoView: creating video view on " + media.getName());

        IConfManager config = ConfManager.getInstance();
        transitionMode = config.getVideoTransitionMode();
        presentationMode = config.getVideoPresentationMode();
        // For example, a transition mode without compatibility combined with a presentation mode
        // with compatibility still yields true.
        isCompatibilityMode = transitionMode.isCompatibilityMode() || presentationMode.isCompatibilityMode();

        if(isLogTrace()) {
            logTrace("coverCompatibilityMode:" + isCompatibilityMode);
        }
        // Makes the file readable by all users, not only the owner, before its path is handed to
        // the player in createPlayerView.
        media.setReadable(true, false);

        // A cover is only loaded before playback starts. Cover mode is switched on only when a
        // cached first frame exists, yet loading is still requested, and coverReadyListener later
        // confirms or disables it.
        if(transitionMode.isCoverEnabled() && !isStarted()) {
            FrameManager frameManager = getFrameManager();
            FrameLoader loader = frameManager.createFrameLoader(media, 0);
            setCoverEnabled(transitionMode.isCoverEnabled() && loader.cacheImageExists());
            loadCover(frameManager, loader);
        }
        if(isLogTrace()) {
            logTrace("coverEnabled:" + isCoverEnabledMode);
        }

         // With create-ahead off, the player view is built later by beforeStart.
         isCreateAheadMode = transitionMode.isCreateAheadMode();

        // prepare player view and MediaPlayer wrapper
        if (isCreateAheadMode()) {
            createPlayerView();
            // Stays invisible until start or the cover-remove listener sets alpha back to 1.
            if (isCompatibilityMode) {
                view.setAlpha(0f);
            }
        }

        if (isCompatibilityMode) {
            // we need to add image cover view
            if(isCoverEnabledMode) {
                // we need to create image cover view
                coverImage = new ImageView(presenterView.getContext());

                createPlacementLayout(coverImage);

                // FIT_CENTER keeps the frame's proportions, while FIT_XY stretches it to fill the
                // container.
                coverImage.setScaleType( keepAspectRatio ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
                presenterView.addView(coverImage);
            } else {
                // just prepare
                firePrepared();
            }
        }
    }

    /**
     * Requires media and presenterView to be non-null. It wires the shared listener instances, so
     * destroyVideoView can later detach them and restart code can rebuild the view by calling this
     * again.
     */
    private void createPlayerView() {
        view = createPlayerViewInstance(presenterView);
        view.setKeepAspectRatio(isKeepAspectRatio());
        view.setFocusable(false);
        view.setZOrderMediaOverlay(false);
        view.setZOrderOnTop(false);

        //
        // Start video when the MediaPlayer object is ready.
        //
        view.setOnErrorListener(onErrorListener);
        view.setOnPreparedListener(onPreparedListener);
        view.setOnCompletionListener(onCompletionListener);
        // The path comes from the file whose readability createVideoView widened.
        view.setVideoPath(media.getAbsolutePath());
        view.setTransitionDrawable(backgroundDrawable);

        // A default of -1 leaves the player view at its own volume.
        if(volume >= 0) {
            view.setVolume(volume);
        }

        FrameLayout videoFrame = new FrameLayout(presenterView.getContext());
        // The wrapper frame is what destroyVideoView later removes from presenterView along with
        // the player view.
        createPlacementLayout(videoFrame);

        // we need to create video view for video playing
        FrameLayout.LayoutParams videoViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoViewLayoutParams.gravity = Gravity.CENTER;
        view.setLayoutParams(videoViewLayoutParams);

        videoFrame.addView(view);
        // Index 0 puts the video frame under any children added later, such as the cover image
        // added in createVideoView, which therefore draws on top.
        presenterView.addView(videoFrame, 0);
    }

    /**
     * Overridable factory; a new FrameManager is created on each call.
     */
    protected FrameManager getFrameManager() {
        return new FrameManager();
    }

    /**
     * Only a cover for position 0 before suspension is supported. When the frame arrives,
     * coverReadyListener stores it and fires prepared.
     */
    protected void loadCover(FrameManager frameManager, FrameLoader loader) {
        if ( isSuspended || loader.getTargetPosition() != 0 ) {
            throw new RuntimeException("middle cover not supported");
        } else {
            if (isLogDebug()) {
                logDebug("loading cover for '" + (isSuspended ? "suspend" : "prepare") + "' at position " + loader.getTargetPosition());
            }

            frameManager.loadCachedFrame(loader, presenterView, ConfManager.getInstance().getUpdateManager(), coverReadyListener);
        }
    }

    /**
     * Overridable factory so subclasses can supply a different VideoPlayerView.
     */
    protected VideoPlayerView createPlayerViewInstance(ViewGroup container) {
        return new VideoPlayerView(container.getContext());
    }

    /**
     * When createViewLayout is false, the view keeps whatever layout params it already has.
     */
    protected void createPlacementLayout(View view) {
        if(createViewLayout) {
            FrameLayout.LayoutParams viewLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            viewLayout.gravity = Gravity.CENTER;
            view.setLayoutParams(viewLayout);
        }
    }

    /**
     * Cancelling pending runnables and detaching the listeners before stopPlayback keeps late
     * callbacks and delayed rewinds or restarts from touching a view that is about to be
     * discarded. Clearing mediaPlayer lets the next onPrepared accept a new player.
     */
    protected void destroyVideoView() {
        if(view != null) {
            logDebug("destroy VideoView: removing and stopping video (" + media.getName() + ")" +
                    "  mp instance " + mediaPlayer);
            // we need to cancel pending commands
            presenterView.removeCallbacks(videoRewindInvoker);
            presenterView.removeCallbacks(errorRestartInvoker);
            // set all listeners to null
            view.setOnErrorListener(null);
            view.setOnPreparedListener(null);
            view.setOnCompletionListener(null);

            view.stopPlayback();
            // The player view sits inside its own FrameLayout, so the wrapper is removed from the
            // container as well.
            if (view.getParent() != null) {
                ViewGroup videoFrame = (ViewGroup) view.getParent();
                videoFrame.removeView(view);
                if (videoFrame.getParent() != null) {
                    ((ViewGroup) videoFrame.getParent()).removeView(videoFrame);
                }
            }
            view = null;
        }
        mediaPlayer = null;
    }

    /**
     * Runs only once until stop clears _isStarted. In compatibility mode it installs a listener
     * that shows the player and drops the cover image. It then either starts the prepared player
     * directly or hides it and posts the start.
     */
    public void start() {
        if(!_isStarted) {
            _isStarted = true;
            if(error == null) {
                playCounter.start();
            }
            if (media != null) {
                logDebug("video start " + media);
            }

            if(isCompatibilityMode) {
                view.setOnCoverRemoveListener(new VideoPlayerView.OnCoverRemoveListener() {
                    @Override
                    public void onCoverRemove(VideoPlayerView view) {
                        if(view.getAlpha() != 1f) {
                            // make player visible
                            view.setAlpha(1f);
                        }
                        // remove cover image with Delay
                        if(coverImage != null) {
                            // The 50 ms delay leaves the cover in place briefly after the player
                            // is made visible; the runnable re-checks coverImage because stop may
                            // already have removed it.
                            getPresenterView().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(coverImage != null) {
                                        coverImage.setVisibility(View.INVISIBLE);
                                        getPresenterView().removeView(coverImage);
                                        coverImage = null;
                                        if(isLogDebug()) {
                                            logDebug("PositionMonitor removing cover at postion " + view.getCurrentPosition());
                                        }
                                    }
                                }
                            }, 50);
                        }
                    }
                });
                if(isCreateAheadMode) {
                    // PRE-MADE transition
                    view.setAlpha(1f);
                }
            }

            if(isCreateAheadMode) {
                // live cover transition
                view.start();
            } else {
                // The view stays transparent here; only the compatibility cover-remove listener in
                // this class makes it visible again.
                view.setAlpha(0f);
                // post Start to be sure that onPrepare listener called BEFORE
                presenterView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped when suspend ran between posting and running.
                        if(!isSuspended) {
                            view.start();
                        }
                    }
                });
            }
        }
    }

    /**
     * Reports the elapsed play time only if playback was started, then tears down the player view
     * and releases the cover; the recycled bitmap can no longer be drawn, so a later cover needs a
     * fresh frame.
     */
    public void stop() {
        if(_isStarted) {
            reportPlayEnd();

            _isStarted = false;
        }
        destroyVideoView();

        if(coverImage != null) {
            coverImage.setImageBitmap(null);
            presenterView.removeView(coverImage);
            coverImage = null;
        }

        if(coverBitmap != null) {
            coverBitmap.recycle();
            coverBitmap = null;
        }
    }

    public boolean isStarted() {
        return _isStarted;
    }

    /**
     * Listeners are told only when the counter recorded something, and resetting afterwards makes
     * a second call (for example stop after completion) start from an empty count.
     */
    protected void reportPlayEnd() {
        playCounter.end();
        if(playCounter.getCount() > 0) {
            if(playListener != null) {
                playListener.onPlayEnd(playCounter);
            }
        }
        playCounter.reset();
    }

    public TimeCounter getPlayerCounter() {
        return playCounter;
    }

    /**
     * The what code is checked first, and only if it is neither server-died nor
     * progressive-playback is extra consulted. The result is never null: unknown codes give
     * "what,extra", e.g. what 1 and extra -5 give "1,-5".
     */
    public static String getVideoErrorText(MediaPlayer mp, int what, int extra) {
        String errorMsg = null;

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                errorMsg = "mediaserver died";
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                errorMsg = "format does not support streaming";
                break;
        }

        if(errorMsg == null) {
            switch (extra) {
                case MEDIA_ERROR_IO:
                    errorMsg = "media io error";
                    break;
                case MEDIA_ERROR_MALFORMED:
                    errorMsg = "corrupted file or codec mismatch";
                    break;
                case MEDIA_ERROR_UNSUPPORTED:
                    errorMsg = "unsupported codec";
                    break;
                case MEDIA_ERROR_TIMED_OUT:
                    errorMsg = "framework timeout";
                    break;
                case MEDIA_ERROR_DECODE_ERROR:
                    errorMsg = "decode timeout or corrupted video";
                    break;
                default:
                    errorMsg = what + "," + extra;
                    break;
            }
        }
        return errorMsg;
    }

    /**
     * onPlayError and onPlayEnd come from the error listener and reportPlayEnd, onPrepared from
     * firePrepared, and onSuspended from suspend.
     */
    public static interface OnPlayListener {

        void onPlayError(String errorMsg, MediaPlayer mediaPlayer, int what, int extra);
        void onPlayEnd(TimeCounter counter);
        void onPrepared();
        void onSuspended();

        void onPlayStarting(MediaPlayer mediaPlayer);
    }

    public ViewGroup getPresenterView() {
        return presenterView;
    }

    public File getMedia() {
        return media;
    }
    /**
     * Null before the player view is created and after destroyVideoView.
     */
    public VideoPlayerView getVideoView() {
        return view;
    }

    public boolean isKeepAspectRatio() {
        return keepAspectRatio;
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    public boolean isCreateViewLayout() {
        return createViewLayout;
    }

    public void setCreateViewLayout(boolean createViewLayout) {
        this.createViewLayout = createViewLayout;
    }

    public boolean isCreateAheadMode() {
        return isCreateAheadMode;
    }

    public boolean isCoverEnabledMode() {
        return isCoverEnabledMode;
    }

    /**
     * Exists only in compatibility mode with a cover; it is removed by the cover-remove runnable
     * or by stop.
     */
    ImageView coverImage;

    /**
     * Reacts only to the currently recorded MediaPlayer, so completion of a player replaced by a
     * restart neither reports play time nor schedules a rewind.
     */
    class OnPlayerCompletionListener implements MediaPlayer.OnCompletionListener {

        /**
         * Refers to the enclosing presenter, the same object as the implicit outer reference.
         */
        protected VideoPlayerPresenter thisPlayer = VideoPlayerPresenter.this;

        @Override
        public void onCompletion(MediaPlayer mp) {
            if( (thisPlayer.mediaPlayer != null) && (thisPlayer.mediaPlayer == mp) )
            {
                if(isLogDebug()) {
                    logDebug("onCompletion: video completed " + media.getName() + " mp instance " + mp);
                }
                // Each loop pass is reported as its own play period, and VideoRewindInvoker starts
                // a new one.
                reportPlayEnd();
                if(thisPlayer.isStarted()) {

                    // check if player still in started state
                    // and looping was not suspended
                    if(!isLoopingSuspended & thisPlayer.isLooping && (presenterView != null)) {
                        //
                        // restart the video view
                        //
                        if(isLogDebug()) {
                            logDebug("restarting video");
                        }
                        // restart this video after delay using video rewind
                        presenterView.postDelayed(videoRewindInvoker, 200);
                    }
                }
            }
        }
    }

    /**
     * Re-checks the started state because stop may run during the 200 ms delay; it restarts the
     * play counter before rewinding so the next pass is timed.
     */
    private class VideoRewindInvoker implements Runnable {
        @Override
        public void run() {
            if(isStarted()) {
                logDebug("rewinding video");
                playCounter.start();
                view.rewind();
            } else {
                logDebug("not in started state, skip rewind");
            }
        }
    }

    /**
     * onError has already incremented restartErrorCount before posting this runnable. It replaces
     * the broken player view with a fresh one and starts it 10 ms later, provided a view still
     * exists and playback is still started.
     */
    private class RestartOnErrorInvoker implements Runnable {
        @Override
        public void run() {

            if(isStarted()) {
                if(restartErrorCount < MAX_RESTART_ERRORS) {
                    // we have to restart on Error

                    logDebug("RestartOnErrorInvoker: restarting video on error (attempt " + restartErrorCount + ")");

                    // we have to remove broken video view
                    destroyVideoView();
                    createPlayerView();

                    // we need to check if this player still should receive a new play error
                    presenterView.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (view != null && isStarted()) {
                                // start playback again
                                view.start();
                            }
                        }
                    }, 10);
                }
            } else {
                logDebug("RestartOnErrorInvoker: not in started state, skipping");
            }
        }
    }

    /**
     * Set by coverReadyListener and applied to both cover targets; beforeStart reuses it for a
     * player view created later, and stop recycles it.
     */
    Bitmap coverBitmap;

    /**
     * Accepts the callback only when a view exists and either no player is recorded yet or it is
     * the same one. A rejected callback clears mediaPlayer and ends the play counter.
     */
    class OnPlayerPreparedListener implements MediaPlayer.OnPreparedListener {
        protected VideoPlayerPresenter thisPlayer = VideoPlayerPresenter.this;

        @Override
        public void onPrepared(MediaPlayer mp) {
            if((thisPlayer.view != null) && ( (thisPlayer.mediaPlayer == null) || (thisPlayer.mediaPlayer == mp) )) {
                thisPlayer.error = null;
                thisPlayer.mediaPlayer = mp;

                if(isLogDebug()) {
                    logDebug("onPrepareListener video ready " + thisPlayer.media.getName() + " mp instance " + mp);
                }

                // without cover the player itself reports prepared state
                if(!isCoverEnabledMode && (!isPrepared)) {
                    firePrepared();
                }

            } else {
                logError("onPrepareListener: no view or not started");
                thisPlayer.mediaPlayer = null;
                thisPlayer.playCounter.end();
            }
        }
    }

    /**
     * Cancels any pending restart or rewind first. A media-server death during started playback,
     * once a player has been recorded, schedules a rebuild while under the retry limit. Otherwise
     * it records the error, resets the play time without reporting it and notifies the listener.
     * Returning true marks the error as handled, so MediaPlayer does not go on to call the
     * completion listener.
     */
    class OnPlayerErrorListener implements MediaPlayer.OnErrorListener {

        protected VideoPlayerPresenter thisPlayer = VideoPlayerPresenter.this;

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {

            thisPlayer.presenterView.removeCallbacks(errorRestartInvoker);
            thisPlayer.presenterView.removeCallbacks(videoRewindInvoker);

            if( thisPlayer.isStarted() && (thisPlayer.mediaPlayer != null) && (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)) {
                // check if we have to restart video
                if(thisPlayer.restartErrorCount < MAX_RESTART_ERRORS) {
                    thisPlayer.restartErrorCount++;
                    // For example, on the first death this reads "mediaserver died,  attempt 1 to
                    // recreate video" followed by the file name.
                    thisPlayer.error = "mediaserver died, " + " attempt " + thisPlayer.restartErrorCount + " to recreate video " + media.getName();
                    logError(error);

                    // restart should happens in UIThread

                    thisPlayer.presenterView.postDelayed(errorRestartInvoker, 10);

                    // already restarted, no more actions
                    return true;
                }
            }

            // store information about error
            thisPlayer.playCounter.reset();
            thisPlayer.mediaPlayer = mp;
            thisPlayer.error = getVideoErrorText(mp, what, extra);

            logError("could not play video " + error);

            // callback on error player
            if(thisPlayer.playListener != null) {
                thisPlayer.playListener.onPlayError(error, mp, what, extra);
            }

            // Without a cover, nothing else would fire prepared for a player that failed to
            // prepare, so it is fired here to keep a waiting caller from stalling.
            if(!isCoverEnabledMode && !isPrepared) {
                firePrepared();
            }
            return true;
        }
    }

    /**
     * Runs after loadCachedFrame finishes. A non-null frame is stored and shown on whichever cover
     * targets exist; a null frame turns cover mode off, which also makes canTransitTo return
     * false. Prepared is fired in both cases.
     */
    FrameManager.OnFrameReady coverReadyListener = new FrameManager.OnFrameReady() {
        @Override
        public void onFrameReady(Bitmap coverFrame) {
            if (coverFrame != null) {
                // enable cover
                coverBitmap = coverFrame;

                if(coverImage != null) {
                    coverImage.setImageBitmap(coverBitmap);
                }
                if(view != null) {
                    view.setCover(coverBitmap);
                }
                logDebug("loading cover for '" + (isSuspended ? "suspend" : "prepare") + "' ready");

            } else {
                logWarning("no cover for '" + (isSuspended ? "suspend" : "prepare") + "' ready");
                // no cover. disable cover loading

                setCoverEnabled(false);
            }

            firePrepared();
        }
    };

    /**
     * The old flag is read before setting it, so only the first call notifies the listener and
     * later calls just log.
     */
    private void firePrepared() {
        boolean prepared = isPrepared;
        isPrepared = true;

        if(!prepared && (playListener != null)) {
            if(isLogDebug()) {
                logDebug("firePrepared: calling listener");
            }
            playListener.onPrepared();
        } else if(prepared && isLogDebug()) {
            logDebug("firePrepared: already prepared");
        }
    }

    /**
     * Marks the presenter as suspended before notifying, so a later suspend call takes the plain
     * re-notify branch.
     */
    private void fireSuspended() {
        isSuspended = true;
        if(playListener != null) {
            playListener.onSuspended();
        }
    }

    /**
     * Single long-lived instances, because removeCallbacks cancels a posted Runnable by identity;
     * a new instance per post could not be cancelled.
     */
    RestartOnErrorInvoker errorRestartInvoker = new RestartOnErrorInvoker();
    VideoRewindInvoker videoRewindInvoker = new VideoRewindInvoker();
    OnPlayerErrorListener onErrorListener = new OnPlayerErrorListener();
    OnPlayerPreparedListener onPreparedListener = new OnPlayerPreparedListener();
    OnPlayerCompletionListener onCompletionListener = new OnPlayerCompletionListener();

    //------------------- Transition implementation

    public VideoPlayerPresenter(File media, ViewGroup container, Drawable backgroundDrawable) {
        // Only stores references; no view is built until init.
        this.media = media;
        this.presenterView = container;
        this.backgroundDrawable = backgroundDrawable;
    }

    /**
     * Safe to call again: an existing view is torn down first, because createVideoView skips
     * creation when a view exists, and its play time is discarded rather than reported.
     */
    public void init() {
        if(view != null) {
            // we should stop current player and the continue
            playCounter.reset();
            destroyVideoView();

        }
        this.restartErrorCount = 0;
        createVideoView();
    }

    /**
     * A transition into this presenter is allowed only when a cached cover frame enabled cover
     * mode.
     */
    public boolean canTransitTo() {
        return isCoverEnabledMode;
    }

    public boolean canTransitFrom(boolean pressPlayer) {
        return !pressPlayer;
    }

    public void suspend(boolean pressSuspend) {
        // prevent next rewinds
        isLoopingSuspended = true;
        // Cancels a rewind already posted by the completion listener.
        presenterView.removeCallbacks(videoRewindInvoker);

        // Repeated suspends only re-notify; a first suspend with pressSuspend set throws, and
        // otherwise fireSuspended marks the state.
        if(isSuspended && playListener != null) {
            playListener.onSuspended();
        } else if(pressSuspend) {
            throw new RuntimeException("suspended cover not supported yet");
        } else {
            // no cover, just suspend
            fireSuspended();
        }
    }
    /**
     * Creates the player view when createVideoView did not create it ahead. It reapplies a cover
     * bitmap that coverReadyListener may have stored while no view existed.
     */
    public void beforeStart() {
        if(view == null) {
            // TODO implement non-player preparation state
            createPlayerView();
            if(coverBitmap != null) {
                view.setCover(coverBitmap);
            }
        }
    }

    /**
     * The value is stored even when no view exists, so createPlayerView applies it later; a
     * negative value is stored but never pushed to the view.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        if(volume >= 0 && view != null) {
            view.setVolume(volume);
        }
    }
}

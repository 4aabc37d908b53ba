/*
 * Wraps a YouTube player view in a frame layout that loads one video or playlist and replays it
 * after it ends. The constructor builds the player view and starts an asynchronous initialization,
 * and the callback stores the player and calls play(). play() does nothing until start() has
 * cleared the stopped flag, and nothing while the host has paused. Player errors hide the view and
 * pass a message to the error listener. Unknown errors, and play() calls that come too close
 * together, queue a single delayed retry on the view's message queue. start() and stop() register
 * and unregister with a host context that sends pause and resume events, and destroy() releases
 * the player and marks the view terminated.
 */
package com.evbetia.player.ui.component;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.evbetia.player.app.IPauseResumeListener;
import com.evbetia.player.app.IPlayStateDispatcher;
import com.evbetia.player.app.conf.ConfManager;

public class YoutubeView extends FrameLayout {

    private final boolean isTraceEnabled = true;

    /**
     * Delay in milliseconds before retrying after an unknown player error, 15000 ms or 15 seconds.
     */
    private final int RETRY_DELAY = 15000;
    /**
     * Minimum gap in milliseconds between two loads in play(); a call within 4000 ms of the last
     * load is put off by this same amount instead of loading.
     */
    private final int PLAY_GUARD__DELAY = 4000;

    private boolean isInitialized = false;
    private boolean isNetError = false;
    private boolean isError = false;
    private boolean isPlayStarted = false;
    private boolean isSuspended = false;
    /**
     * Starts true, so nothing plays until start() is called, even if the player finishes
     * initializing first.
     */
    private boolean isStopped = true;
    /**
     * Set by destroy(); a player delivered after that is released instead of stored.
     */
    private boolean isTerminated = false;


    YoutubeErrorListener errorListener = null;
    /**
     * Keeps playRetryRunner from being posted twice; the runner itself and cancelRetry() clear it.
     */
    boolean isPlayRetryQueued = false;

    private String videoId;
    private YouTubePlayerView playerView;
    private YouTubePlayer player;

    /**
     * Clears the queued flag before calling play(), so play() can queue a new retry if it puts the
     * load off again.
     */
    private Runnable playRetryRunner = new Runnable() {
        @Override
        public void run() {
            isPlayRetryQueued = false;
            play();
        }
    };

    /**
     * Wall-clock time in ms of the last actual load, compared against PLAY_GUARD__DELAY in play().
     */
    long lastPlayTime = 0;


    /**
     * hideError() calls onShowError with null to signal that the error has cleared.
     */
    public interface YoutubeErrorListener {
        void onShowError(String message);
    }

    /**
     * Registered with a host IPlayStateDispatcher in start(). Resume continues the current video
     * if playback has already begun, and otherwise reloads through play(). Pause only sets the
     * flag and cancels a queued retry, and leaves the player itself alone.
     */
    IPauseResumeListener pauseResumeListener = new IPauseResumeListener() {
        @Override
        public void onResume() {
            logTrace("**********on state resume");
            isSuspended = false;
            if (player != null) {
                if (isPlayStarted) {
                    hideError();
                    player.play();
                } else {
                    play();
                }
            }
        }

        @Override
        public void onPause() {
            logTrace("**********on state pause");
            isSuspended = true;
            cancelRetry();
        }
    };


    public YoutubeErrorListener getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(YoutubeErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public YouTubePlayer getPlayer() {
        return player;
    }

    public String getVideoId() {
        return videoId;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public boolean isNetError() {
        return isNetError;
    }

    public boolean isError() {
        return isError;
    }

    public boolean isPlayStarted() {
        return isPlayStarted;
    }

    public boolean isSuspended() {
        return isSuspended;
    }

    public boolean isStopped() {
        return isStopped;
    }

    protected YoutubeView(Context context) {
        this(context, "123");
    }

    /**
     * The player arrives later through the initialization callback, so getPlayer() returns null
     * until then.
     */
    public YoutubeView(Context context, String videoId) {
        super(context);
        this.videoId = videoId;
        createView(context);
    }


    protected void createView(Context context) {
        // Clears any earlier child, so repeated calls leave exactly one player view.
        removeAllViews();
        playerView = createPlayerView(context);
        addView(playerView);
    }

    protected YouTubePlayerView createPlayerView(Context context) {
        logTrace("createView");
        playerView = new YouTubePlayerView(context);
        // Initialization is asynchronous; the listener holds this view only until its first
        // callback.
        playerView.initialize("YOUR_YOUTUBE_API_KEY", new OnInitializedListener(this));
        LayoutParams viewParams = new LayoutParams(LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        playerView.setLayoutParams(viewParams);
        return playerView;
    }


    /**
     * Takes the player unless destroy() has already run. A restored player keeps its existing
     * style and listener, so only a fresh player is made chromeless, given the state listener and
     * asked to play. play() still returns early if start() has not been called.
     */
    private void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer initPlayer, boolean wasRestored) {
        logTrace("player onInitializationSuccess wasRestored=" + wasRestored);
        if (!isTerminated) {
            player = initPlayer;
            isInitialized = true;
            if (!wasRestored) {
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                player.setPlayerStateChangeListener(new PlayerStateChangeListener());
                play();
            }
        } else {
            initPlayer.release();
        }
    }

    private void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        String errorMessage;
        switch (result) {
            case CLIENT_LIBRARY_UPDATE_REQUIRED: errorMessage = "Player is out of date (library upgrade required)"; break;
            case DEVELOPER_KEY_INVALID: errorMessage = "Player is out of date (key is not valid)"; break;
            case ERROR_CONNECTING_TO_SERVICE: errorMessage = "Error connecting to YouTube service, try to restart device and/or reinstall YouTube"; break;
            case INVALID_APPLICATION_SIGNATURE: errorMessage = "Player is out of date (app signature is not valid)"; break;
            case NETWORK_ERROR: errorMessage = "Network error"; break;
            case SERVICE_DISABLED: errorMessage = "YouTube is disabled on device"; break;
            case SERVICE_INVALID: errorMessage = "YouTube version is not valid, please upgrade"; break;
            case SERVICE_MISSING: errorMessage = "YouTube app on device is not installed or out of date, please install"; break;
            case SERVICE_VERSION_UPDATE_REQUIRED: errorMessage = "YouTube app on device is out of date, please upgrade"; break;
            default: errorMessage = "YouTube internal error (" + result.name() + ")";  break;
        }
        showError(errorMessage);
        // isError makes hasError() true, which stops the restart at the end of a video.
        isError = true;
    }

    /**
     * Keeps a nullable back-reference that is cleared after the first callback, so the view gets
     * at most one result and the listener stops referencing it afterward.
     */
    private static class OnInitializedListener implements YouTubePlayer.OnInitializedListener {
        private YoutubeView youtubeView;

        public OnInitializedListener(YoutubeView youtubeView) {
            this.youtubeView = youtubeView;
        }

        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer initPlayer, boolean wasRestored) {
            if (youtubeView != null) {
                youtubeView.onInitializationSuccess(provider, initPlayer, wasRestored);
            }
            youtubeView = null;
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
            if (youtubeView != null) {
                youtubeView.onInitializationFailure(provider, result);
            }
            youtubeView = null;
        }
    }


    class PlayerStateChangeListener implements YouTubePlayer.PlayerStateChangeListener {
        @Override
        public void onLoading() {
            logTrace("----loading");
        }

        @Override
        public void onLoaded(String videoId) {
            logTrace("----loaded " + videoId);
        }

        @Override
        public void onAdStarted() {

        }

        @Override
        public void onVideoStarted() {
            // Lets a later resume call player.play() instead of reloading.
            isPlayStarted = true;
            logTrace("----started");
        }

        @Override
        public void onVideoEnded() {
            logTrace("----ended");
            // Restarts only when the video, or the last playlist item, ended while the view is
            // running, not suspended and free of errors. isPlayStarted is reset so that a resume
            // before the reload reloads rather than calling player.play().
            if (player != null && !player.hasNext() && !isStopped && !hasError() && !isSuspended) {
                isPlayStarted = false;
                logTrace("video or playlist ended, restarting");
                play();
            }
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {
            // Every reason marks an error and hides the view. Only UNKNOWN and unlisted reasons
            // count as passing faults: they are flagged as network errors and retried after
            // RETRY_DELAY.
            isError = true;
            switch (errorReason) {
                case EMBEDDING_DISABLED: showError("Embedding is disabled for the movie"); break;
                case BLOCKED_FOR_APP: showError("Blocked"); break;
                case NOT_PLAYABLE: showError("Content is not playable"); break;
                case UNAUTHORIZED_OVERLAY: showError("Some content is above YouTube, ensure is on top and inside screen"); break;
                case PLAYER_VIEW_TOO_SMALL: showError("Widget size is too small for YouTube"); break;
                case EMPTY_PLAYLIST: showError("Playlist is empty"); break;
                case AUTOPLAY_DISABLED: showError("Autoplay is disabled"); break;
                case USER_DECLINED_RESTRICTED_CONTENT: showError("The owner is restricted this content"); break;
                case USER_DECLINED_HIGH_BANDWIDTH: showError("The owner is restricted bandwidth for this content"); break;
                case UNKNOWN:
                default: {
                    isNetError = true;
                    showError("Network or service error, will retry later");
                    schedulePlayRetry(RETRY_DELAY);
                }
            }
        }
    }



    /**
     * Posts at most one pending retry. Example: an unknown error schedules a retry 15000 ms ahead,
     * and a second error before it fires is logged and skipped, so play() runs once. Nothing is
     * queued while stopped or suspended; a later start() or resume is what calls play() again.
     */
    private void schedulePlayRetry(int delay) {
        if (isStopped || isSuspended) {
            logTrace("schedulePlayRetry - stopped or suspended, skip");
        } else if (!isPlayRetryQueued) {
            logTrace("schedulePlayRetry");
            isPlayRetryQueued = true;
            postDelayed(playRetryRunner, delay);
        } else {
            logTrace("schedulePlayRetry - already queued, skip");
        }
    }

    public boolean hasError() {
        return isError || isNetError;
    }

    /**
     * Hides the whole view, not just the player, and leaves it to the listener to show the
     * message.
     */
    private void showError(String error) {
        if (errorListener != null) {
            errorListener.onShowError(error);
        }
        setVisibility(View.GONE);
        logTrace("SHWERR " + error);
    }

    /**
     * Restores visibility, sends null to the listener and clears both error flags, which turns the
     * restart at the end of a video back on.
     */
    private void hideError() {
        if (this.getVisibility() != View.VISIBLE) {
            this.setVisibility(View.VISIBLE);
        }
        if (errorListener != null) {
            errorListener.onShowError(null);
        }
        isError = false;
        isNetError = false;
        logTrace("HIDERR ");
    }


    /**
     * Clears errors first, then loads or puts the load off. Example: a load at t=10000 followed by
     * a call at t=12000 gives a gap of 2000 ms, not above 4000, so a retry is queued for t=16000,
     * whose gap of 6000 passes.
     */
    private void play() {
        if (isStopped || isSuspended) {
            return;
        }
        logTrace("play()");
        hideError();
        long curTime = System.currentTimeMillis();
        if (curTime - lastPlayTime > PLAY_GUARD__DELAY) {
            lastPlayTime = System.currentTimeMillis();
            // ids starting with "PL" are loaded as playlists
            if (!videoId.startsWith("PL")) {
                player.loadVideo(videoId);
            } else {
                player.loadPlaylist(videoId);
            }
        } else {
            logTrace("!!play re-invoked in less than " + PLAY_GUARD__DELAY + " sec, scheduling re-invoke");
            schedulePlayRetry(PLAY_GUARD__DELAY);
        }
    }

    private void cancelRetry() {
        // Removes a pending runner from the view's queue and clears the flag so a later schedule
        // is accepted.
        removeCallbacks(playRetryRunner);
        isPlayRetryQueued = false;
    }

    /**
     * Does nothing while already running. It reads the host's current pause state before
     * registering, so a start during a host pause stays suspended. play() is called only if the
     * player is ready and not playing; otherwise initialization success calls it.
     */
    public void start() {
        if (isStopped) {
            logTrace("YouTubeView start");
            if (getContext() instanceof IPlayStateDispatcher) {
                IPlayStateDispatcher playStateDispatcher = (IPlayStateDispatcher) getContext();
                isSuspended = playStateDispatcher.isPaused();
                playStateDispatcher.addPauseResumeListener(pauseResumeListener);
            }
            isStopped = false;
            if (player != null && !player.isPlaying()) {
                play();
            }
        }
    }

    /**
     * Cancels retries before unregistering and pausing, so a queued runner cannot reload after
     * stop; the loaded player is kept for a later start().
     */
    public void stop() {
        if (!isStopped) {
            isStopped = true;
            logTrace("YouTubeView stop");
            cancelRetry();

            if (getContext() instanceof IPlayStateDispatcher) {
                IPlayStateDispatcher playStateDispatcher = (IPlayStateDispatcher) getContext();
                playStateDispatcher.removePauseResumeListener(pauseResumeListener);
            }
            if (player != null) {
                player.pause();
            }
        }
    }

    /**
     * Stops first, so the host listener is removed while its reference is still set, then releases
     * the player and drops the callbacks. isTerminated is set even when playerView is already
     * null, so an initialization result that arrives later is released.
     */
    public void destroy() {
        logTrace("YouTubeView destroy");
        if (!isStopped) {
            stop();
        }
        if (playerView != null) {
            removeView(playerView);
            if (player != null) {
                // Detached first so that state callbacks no longer reach this view.
                player.setPlayerStateChangeListener(null);
                player.release();
            }
            player = null;
            playerView = null;
            errorListener = null;
            pauseResumeListener = null;
            playRetryRunner = null;
        }
        isTerminated = true;
    }

    protected void logTrace(String msg) {
        if (isTraceEnabled) {
            // Tagged with the runtime class name, so subclasses log under their own name.
            ConfManager.logger().trace(getClass().getSimpleName(), msg);
        }
    }
}

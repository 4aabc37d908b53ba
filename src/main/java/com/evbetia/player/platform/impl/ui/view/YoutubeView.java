/*
 * Wraps a YouTube Android player in a FrameLayout and keeps one video or playlist playing in a
 * loop, retrying after network failures. The constructor builds the player view and starts its
 * asynchronous initialization. The init callback stores the player, installs the listeners and
 * calls play(). Playback is gated by shared flags: start() clears isStopped and subscribes to the
 * host's pause/resume events, and stop() sets it and cancels retries. destroy() releases the
 * player and marks the view terminated, so a late init result is released instead of used. Errors
 * hide the view and go to an optional listener, and a nested bridge exposes the lifecycle to the
 * region layer.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.evbetia.player.app.IPauseResumeListener;
import com.evbetia.player.app.IPlayStateDispatcher;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.platform.impl.ui.bridge.RegionViewBridge;
import com.evbetia.player.ui.view.IYoutubeView;

public class YoutubeView extends FrameLayout {
    public final boolean isTraceEnabled = true;

    /**
     * Delay in milliseconds before replaying after a network error; onError passes it to
     * schedulePlayRetry.
     */
    public final int RETRY_DELAY = 15 * 1000; // 15 sec
    /**
     * Minimum gap in milliseconds between two actual loads in play(); a call inside the gap is
     * deferred by this same amount.
     */
    public final int PLAY_GUARD__DELAY = 4 * 1000; // 4 sec

    // --- state

    public boolean isInitialized = false;
    /**
     * Set by onError only for reasons classed as network errors; cleared together with isError by
     * hideError.
     */
    public boolean isNetError = false;
    public boolean isError = false;
    /**
     * Set when the player reports that the video started; it lets onResume continue the current
     * video instead of reloading it.
     */
    public boolean isPlayStarted = false;
    /**
     * True while the host dispatcher reports a pause; play() and schedulePlayRetry do nothing
     * while it is set.
     */
    public boolean isSuspended = false;
    /**
     * Starts true, so nothing plays until start() is called, even if initialization finishes
     * first.
     */
    public boolean isStopped = true;

    /**
     * Set by destroy(); onInitializationSuccess checks it and releases a player delivered after
     * destruction.
     */
    public boolean isTerminated = false;

    /**
     * Null until initialization succeeds, and null again after destroy().
     */
    public YouTubePlayer player;
    public YouTubePlayerView playerView;

    public YoutubeViewBridge viewBridge = new YoutubeViewBridge(this);

    public String videoId;

    public IYoutubeView.YoutubeErrorListener errorListener = null;

    /**
     * Of these callbacks only buffering does anything: it shows or hides the player's own spinner.
     */
    public YouTubePlayer.PlaybackEventListener playbackListener = new YouTubePlayer.PlaybackEventListener() {
        @Override
        public void onPlaying() {
        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onStopped() {

        }

        @Override
        public void onBuffering(boolean isBuffering) {
            try {
                View bufferProgress = null;

                // A fixed child path is tried first; any cast or index failure falls back to a
                // full search for the first ProgressBar.
                try {
                    // known position of the buffering spinner inside the player's view tree
                    bufferProgress = ((ProgressBar)((ViewGroup)((ViewGroup)playerView.getChildAt(0)).getChildAt(3)).getChildAt(2));
                } catch (Throwable ignore) {
                    bufferProgress = findProgressBar(playerView);
                }

                // Null when no ProgressBar exists in the tree; buffering state is then not shown.
                if (bufferProgress != null) {
                    bufferProgress.setVisibility(isBuffering ? View.VISIBLE : View.INVISIBLE);
                }
            } catch (Exception ignore) {
            }
        }

        // Depth-first, pre-order search. It returns root if it is a ProgressBar, else the first
        // match among its children in index order, else null. For a FrameLayout holding [TextView,
        // LinearLayout > ProgressBar], the TextView yields null and the inner ProgressBar is
        // returned.
        public final ProgressBar findProgressBar(View root) {
            ProgressBar bar = null;

            if (root instanceof ProgressBar) {
                bar = (ProgressBar)root;
            } else {
                if (root instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) root;
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        bar = findProgressBar(vg.getChildAt(i));
                        if (bar != null) {
                            break;
                        }
                    }
                }
            }

            return bar;
        }

        @Override
        public void onSeekTo(int i) {

        }
    };

    /**
     * Keeps playRetryRunner from being posted twice; schedulePlayRetry sets it, and it is cleared
     * when the runner runs or by cancelRetry.
     */
    public boolean isPlayRetryQueued = false;

    public Runnable playRetryRunner = new Runnable() {
        @Override
        public void run() {
            // Cleared before play() so that play() itself can queue a new retry.
            YoutubeView.this.isPlayRetryQueued = false;
            play();
        }
    };

    /**
     * elapsedRealtime of the last actual load. At 0, the first play() passes the throttle once
     * device uptime exceeds 4 s.
     */
    public long lastPlayTime = 0;

    /**
     * Registered with the host dispatcher in start() and removed in stop().
     */
    public IPauseResumeListener pauseResumeListener = new IPauseResumeListener() {
        @Override
        public void onResume() {
            logTrace("**********on state resume");

            isSuspended = false;

            // With no player yet nothing happens here, because initialization success calls play()
            // itself.
            if (player != null) {
                // A video that already started is continued in place; otherwise it is loaded anew
                // through play(), which also applies the throttle.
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

            // Pending retries are dropped; onResume starts playback again.
            isSuspended = true;

            cancelRetry();
        }
    };

    public IYoutubeView.YoutubeErrorListener getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(IYoutubeView.YoutubeErrorListener errorListener) {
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

    /**
     * Delegates with a fixed default video id.
     */
    public YoutubeView(Context context) {
        this(context, "123");
    }

    public YoutubeView(Context context, String videoId) {
        super(context);

        this.videoId = videoId;

        createView(context);
    }

    /**
     * Clears earlier children so that only one player view is attached.
     */
    public void createView(Context context) {
        this.removeAllViews();
        this.addView(playerView = createPlayerView(context));
    }

    public YouTubePlayerView createPlayerView(Context context) {
        logTrace("createView");

        // When the context is not a YouTubeBaseActivity, the current player activity is used if
        // one exists; otherwise the given context is kept.
        if (!(context instanceof YouTubeBaseActivity)) {
            Activity playerActivity = AndroidAppContext.getInstance().getCurrentPlayer();

            if (playerActivity != null) {
                context = playerActivity;
            }
        }

        playerView = new YouTubePlayerView(context);

        // Initialization is asynchronous; its result arrives at OnInitializedListener, which
        // forwards it to this view.
        playerView.initialize(
                "YOUR_YOUTUBE_API_KEY",
                new OnInitializedListener(this));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );

        playerView.setLayoutParams(lp);

        return playerView;
    }



    /**
     * Static forwarder that passes on one initialization result and then drops its reference, so
     * it does not keep the view alive and any later callback is ignored.
     */
    public static class OnInitializedListener implements YouTubePlayer.OnInitializedListener {
        public YoutubeView youtubeView;

        public OnInitializedListener(YoutubeView ytv) {
            this.youtubeView = ytv;
        }

        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
            if (youtubeView != null) {
                youtubeView.onInitializationSuccess(provider, youTubePlayer, wasRestored);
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

    public final void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        logTrace("player onInitializationSuccess wasRestored=" + wasRestored);

        // After destroy(), the new player is released at once instead of being kept.
        if (!isTerminated) {
            player = youTubePlayer;
            isInitialized = true;

            // For a restored player the style and listeners are not set again, and play() is not
            // called here.
            if (!wasRestored) {
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                player.setPlayerStateChangeListener(new PlayerStateChangeListener());
                player.setPlaybackEventListener(playbackListener);

                play();
            }
        } else {
            youTubePlayer.release();
        }
    }

    /**
     * Maps each initialization failure to a user message, and unknown values fall back to a text
     * with the enum name. showError then hides the view. No retry is scheduled for these failures.
     */
    public final void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        String msg;

        switch(result) {
            case CLIENT_LIBRARY_UPDATE_REQUIRED:
                msg = "Player is out of date (library upgrade required)";
                break;
            case DEVELOPER_KEY_INVALID:
                msg = "Player is out of date (key is not valid)";
                break;
            case ERROR_CONNECTING_TO_SERVICE:
                msg = "Error connecting to YouTube service, try to restart device and/or reinstall YouTube";
                break;
            case INVALID_APPLICATION_SIGNATURE:
                msg = "Player is out of date (app signature is not valid)";
                break;
            case NETWORK_ERROR:
                msg = "Network error";
                break;
            case SERVICE_DISABLED:
                msg = "YouTube is disabled on device";
                break;
            case SERVICE_INVALID:
                msg = "YouTube version is not valid, please upgrade";
                break;
            case SERVICE_MISSING:
                msg = "YouTube app on device is not installed or out of date, please install";
                break;
            case SERVICE_VERSION_UPDATE_REQUIRED:
                msg = "YouTube app on device is out of date, please upgrade";
                break;
            default:
                msg = "YouTube internal error (" + result.name() + ")";
                break;
        }

        showError(msg);
        isError = true;
    }

    /**
     * Inner class, so it reads and writes this view's flags and calls play() directly.
     */
    public class PlayerStateChangeListener implements YouTubePlayer.PlayerStateChangeListener {
        @Override
        public void onLoading() {
            logTrace("----loading");
        }

        @Override
        public void onLoaded(String s) {
            logTrace("----loaded " + s);
        }

        @Override
        public void onAdStarted() {
        }

        @Override
        public void onVideoStarted() {
            YoutubeView.this.isPlayStarted = true;
            logTrace("----started");
        }

        @Override
        public void onVideoEnded() {
            logTrace("----ended");

            // Restarts only when the whole video or playlist has finished (no next item) while the
            // view is running, not suspended and free of errors. Clearing isPlayStarted makes a
            // later resume reload instead of just continuing.
            if (player != null && !player.hasNext() && !isStopped && !hasError() && !isSuspended) {
                YoutubeView.this.isPlayStarted = false;

                logTrace("video or playlist ended, restarting");

                play();
            }
        }

        /**
         * Every error hides the view. Only reasons classed as network ones arm a retry after
         * RETRY_DELAY; the others stay shown until play() or onResume calls hideError.
         */
        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {
            isError = true;

            String msg = getErrorText(errorReason);

            showError(msg);

            isNetError = isNetworkError(errorReason);

            if (isNetError) {
                schedulePlayRetry(RETRY_DELAY);
            }
        }

        /**
         * Reasons not listed here fall to the default text, which promises a retry, matching
         * isNetworkError treating them as network errors.
         */
        public final String getErrorText(YouTubePlayer.ErrorReason errorReason) {
            switch (errorReason) {
                case BLOCKED_FOR_APP:
                    return "Blocked";
                case EMBEDDING_DISABLED:
                    return "Embedding is disabled for the movie";
                case NOT_PLAYABLE:
                    return "Content is not playable";
                case UNAUTHORIZED_OVERLAY:
                    return "Some content is above YouTube, ensure is on top and inside screen";
                case PLAYER_VIEW_TOO_SMALL:
                    return "Widget size is too small for YouTube";
                case EMPTY_PLAYLIST:
                    return "Playlist is empty";
                case AUTOPLAY_DISABLED:
                    return "Autoplay is disabled";
                case USER_DECLINED_RESTRICTED_CONTENT:
                    return "The owner is restricted this content";
                case USER_DECLINED_HIGH_BANDWIDTH:
                    return "The owner is restricted bandwidth for this content";
                default:
                    return "Network or service error, will retry later";
            }
        }

        /**
         * The listed content, policy and size reasons are permanent; every other reason counts as
         * network. For example, NETWORK_ERROR returns true, so onError retries 15 s later.
         */
        public final boolean isNetworkError(YouTubePlayer.ErrorReason reason) {
            boolean isNetwork = true;

            switch (reason) {
                case UNAUTHORIZED_OVERLAY:
                case NOT_PLAYABLE:
                case BLOCKED_FOR_APP:
                case EMBEDDING_DISABLED:
                case PLAYER_VIEW_TOO_SMALL:
                case EMPTY_PLAYLIST:
                case AUTOPLAY_DISABLED:
                case USER_DECLINED_RESTRICTED_CONTENT:
                case USER_DECLINED_HIGH_BANDWIDTH:
                    isNetwork = false;
                    break;
                default:
                    isNetwork = true;
                    break;
            }

            return isNetwork;
        }
    }

    /**
     * Posts playRetryRunner on this view after timeout ms. It does nothing while stopped or
     * suspended or when a retry is already queued, so at most one is pending.
     */
    public final void schedulePlayRetry(int timeout) {
        if (isStopped || isSuspended) {
            logTrace("schedulePlayRetry - stopped or suspended, skip");
            return;
        }

        if (!isPlayRetryQueued) {
            logTrace("schedulePlayRetry");

            isPlayRetryQueued = true;

            postDelayed(playRetryRunner, timeout);
        } else {
            logTrace("schedulePlayRetry - already queued, skip");
        }
    }

    public boolean hasError() {
        return isError || isNetError;
    }

    /**
     * Hides the whole view with GONE and hands the message to the listener; hideError later sends
     * null to clear it.
     */
    public final void showError(String msg) {
        if (errorListener != null) {
            errorListener.onShowError(msg);
        }

        setVisibility(GONE);

        logTrace("SHWERR " + msg);
    }

    /**
     * Reverses showError: it makes the view visible, sends null to the listener, and resets both
     * error flags.
     */
    public final void hideError() {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }

        if (errorListener != null) {
            errorListener.onShowError(null);
        }

        isError = false;
        isNetError = false;
        logTrace("HIDERR ");
    }

    /**
     * Loads the video after clearing shown errors; ids starting with "PL" are loaded as playlists.
     * Loads are throttled: with a load at 10000 ms, a call at 12000 gives 2000 ≤ 4000, so a retry
     * is queued instead. That retry runs at 16000, gives 6000 > 4000, and loads.
     */
    public final void play() {
        // Returns before hideError, so a stopped or suspended view keeps its error display.
        if (isStopped || isSuspended) {
            return;
        }

        logTrace("play()");

        hideError();

        if (SystemClock.elapsedRealtime() - lastPlayTime > PLAY_GUARD__DELAY) {
            lastPlayTime = SystemClock.elapsedRealtime();

            if (!this.videoId.startsWith("PL")) {
                player.loadVideo(this.videoId);
            } else {
                player.loadPlaylist(this.videoId);
            }
        } else {
            logTrace("!!play re-invoked in less than " + PLAY_GUARD__DELAY + " sec, scheduling re-invoke");
            schedulePlayRetry(PLAY_GUARD__DELAY);
        }
    }

    /**
     * removeCallbacks does nothing when no runner is queued, so this may be called at any time.
     */
    public final void cancelRetry() {
        removeCallbacks(playRetryRunner);
        isPlayRetryQueued = false;
    }

    /**
     * Acts only while stopped, so repeated calls do not register the listener twice. The initial
     * suspension state is read from the dispatcher when the context is one.
     */
    public void start() {
        if (isStopped) {
            logTrace("YouTubeView start");

            if (getContext() instanceof IPlayStateDispatcher) {
                IPlayStateDispatcher psd = (IPlayStateDispatcher) getContext();

                isSuspended = psd.isPaused();

                psd.addPauseResumeListener(pauseResumeListener);
            }

            isStopped = false;

            // When the player is not ready yet, initialization success calls play() later, and by
            // then isStopped is already false.
            if (player != null && !player.isPlaying()) {
                play();
            }
        }
    }

    /**
     * Pauses and keeps the player, so a later start() can play again without reinitializing.
     */
    public void stop() {
        if (!isStopped) {
            isStopped = true;

            logTrace("YouTubeView stop");

            cancelRetry();

            if (getContext() instanceof IPlayStateDispatcher) {
                IPlayStateDispatcher psd = (IPlayStateDispatcher) getContext();

                psd.removePauseResumeListener(pauseResumeListener);
            }

            if (player != null) {
                player.pause();
            }
        }
    }

    /**
     * May be called in any state: it stops first if running, then releases the player and drops
     * callbacks and listeners. isTerminated is set even when no player view exists.
     */
    public void destroy() {
        logTrace("YouTubeView destroy");

        if (!isStopped) {
            stop();
        }

        if (playerView != null) {
            removeView(playerView);

            if (player != null) {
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

    public YoutubeViewBridge getYouTubeViewBridge() {
        return viewBridge;
    }

    /**
     * Forwards the IYoutubeView lifecycle calls and the video id to the wrapped view.
     */
    public static class YoutubeViewBridge extends RegionViewBridge implements IYoutubeView {
        public YoutubeView view;

        public YoutubeViewBridge(YoutubeView view) {
            super(view);

            this.view = view;
        }

        @Override
        public void setErrorListener(IYoutubeView.YoutubeErrorListener listner) {
            view.setErrorListener(listner);
        }

        @Override
        public void start() {
            view.start();
        }

        @Override
        public void stop() {
            view.stop();
        }

        @Override
        public void destroy() {
            view.destroy();
        }

        @Override
        public String videoId() {
            return view.getVideoId();
        }

        @Override
        public void setBackground(IFillData fill, IStrokeData stroke) {
            super.setBackground(fill, stroke);

            // With a stroke, the view gets 1 px padding on each side.
            if (stroke != null) {
                view.setPadding(1, 1, 1, 1);
            }
        }

        @Override
        public boolean isOverlay() {
            return true;
        }
    }

    /**
     * Messages are tagged with the runtime class's simple name.
     */
    public void logTrace(String msg) {
        AppContext.logger().trace(this.getClass().getSimpleName(), msg);
    }
}

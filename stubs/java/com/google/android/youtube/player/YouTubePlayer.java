// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which Maven does not serve.
package com.google.android.youtube.player;

/**
 * The player handed out on successful initialization. This stand-in never initializes one.
 */
public interface YouTubePlayer {

    enum PlayerStyle {
        DEFAULT,
        MINIMAL,
        CHROMELESS
    }

    enum ErrorReason {
        EMBEDDING_DISABLED,
        BLOCKED_FOR_APP,
        NOT_PLAYABLE,
        NETWORK_ERROR,
        UNAUTHORIZED_OVERLAY,
        PLAYER_VIEW_TOO_SMALL,
        PLAYER_VIEW_NOT_VISIBLE,
        EMPTY_PLAYLIST,
        AUTOPLAY_DISABLED,
        USER_DECLINED_RESTRICTED_CONTENT,
        USER_DECLINED_HIGH_BANDWIDTH,
        UNEXPECTED_SERVICE_DISCONNECTION,
        INTERNAL_ERROR,
        UNKNOWN
    }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    /**
     * Only part of the library's YouTubePlayer interface: the real one also has calls such as
     * cueVideo, seekToMillis and setFullscreen, and more listener types, which code built against
     * this stub can't reach.
     */
    void release();

    void loadVideo(String videoId);

    void loadPlaylist(String playlistId);

    void play();

    void pause();

    boolean isPlaying();

    boolean hasNext();

    void setPlayerStyle(PlayerStyle style);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);
}

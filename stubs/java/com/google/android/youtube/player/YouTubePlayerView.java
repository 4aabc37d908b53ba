// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which Maven does not serve.
package com.google.android.youtube.player;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view that hosts a player. The real one binds to the YouTube app's player service; that
 * service is not here, so initialization always fails with SERVICE_MISSING (reported on the main
 * thread, as the real view does).
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        super(context);
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.SERVICE_MISSING);
            }
        });
    }
}

// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which Maven does not serve.
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * The activity a YouTubePlayerView must live in.
 */
public class YouTubeBaseActivity extends Activity {
}

/*
 * Plays one video file through an Android MediaPlayer drawn on the view's surface. setVideoPath or
 * surfaceCreated calls openVideo, which makes at most one player at a time, wires its callbacks
 * and prepares it asynchronously. start plays at once when prepared, or otherwise marks a start
 * for the prepared callback. After playback starts, delayed position checks decide when
 * onCoverRemoveListener is told the first frames show. A static counter shared by every instance
 * counts open players until release, and waitForRelease blocks on it.
 */
package com.evbetia.player.platform.impl.ui.view.video.mediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.evbetia.player.platform.impl.ui.view.video.BaseVideoPayerView;

/**
 * Plays a video through Android's MediaPlayer on a SurfaceView; the fallback when ExoPlayer is not
 * used. Every MediaPlayer made here is counted until released, so a restart can wait for the
 * decoders to be free.
 */
public class VideoPlayerView extends BaseVideoPayerView {

    /**
     * Guards activePlayers and is the monitor that waitForRelease waits on; release notifies it.
     */
    private static final Object releaseLock = new Object();
    private static int activePlayers = 0;

    /**
     * Waits up to timeoutMs until no MediaPlayer of these views is left; true when none is.
     */
    public static boolean waitForRelease(long timeoutMs) throws InterruptedException {
        // The deadline is fixed before waiting, so wakeups don't extend it. Example: timeout 500
        // with two players; one released at 200 ms wakes the wait, one player is left, so it waits
        // again for the remaining 300.
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (releaseLock) {
            while (activePlayers > 0) {
                long left = end - System.currentTimeMillis();
                // Returning here matters, because wait(0) would block with no timeout.
                if (left <= 0) {
                    return false;
                }
                releaseLock.wait(left);
            }
            return true;
        }
    }

    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private String path;
    /**
     * Set only by the current player's prepared callback and cleared by openVideo and release, so
     * while it is true mediaPlayer is non-null.
     */
    private boolean prepared = false;
    /**
     * A start asked for before preparation finished; the prepared callback consumes it, and pause
     * and release cancel it.
     */
    private boolean startWhenPrepared = false;
    private boolean looping = false;
    /**
     * -1 means no volume was set, so a new player keeps its own default.
     */
    private float volume = -1;
    private int monitorCount = 1;

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceHolder = holder;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(holder);
            } else {
                // A path set before the surface existed gets its player here; openVideo does
                // nothing without a path.
                openVideo();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceHolder = null;
            if (mediaPlayer != null) {
                // Detaches the player from the surface that is going away.
                mediaPlayer.setDisplay(null);
            }
        }
    };

    public VideoPlayerView(Context context) {
        super(context);
        getHolder().addCallback(surfaceCallback);
    }

    @Override
    public void setVideoPath(String path) {
        this.path = path;
        logName = path != null ? new java.io.File(path).getName() : null;
        // Does nothing while a player exists, so a new path only opens after stopPlayback has
        // released the old player.
        openVideo();
        requestLayout();
        invalidate();
    }

    private void openVideo() {
        if (path == null || mediaPlayer != null) {
            return;
        }
        logTrace("openVideo");
        MediaPlayer mp = new MediaPlayer();
        synchronized (releaseLock) {
            activePlayers++;
        }
        mediaPlayer = mp;
        prepared = false;
        mp.setOnPreparedListener(player -> {
            // Callbacks from a player that was released and replaced are ignored.
            if (player != mediaPlayer) {
                return;
            }
            prepared = true;
            mVideoWidth = player.getVideoWidth();
            mVideoHeight = player.getVideoHeight();
            // The new video size changes what onMeasure computes.
            requestLayout();
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(player);
            }
            if (startWhenPrepared) {
                startWhenPrepared = false;
                startPlayer();
            }
        });
        mp.setOnVideoSizeChangedListener((player, width, height) -> {
            mVideoWidth = width;
            mVideoHeight = height;
            requestLayout();
        });
        mp.setOnCompletionListener(player -> {
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(player);
            }
        });
        mp.setOnErrorListener((player, what, extra) -> {
            logger.error(this, "media player error " + what + "/" + extra + " " + logName);
            // Returning false lets MediaPlayer go on to call the completion listener, as its error
            // contract states.
            return mOnErrorListener != null && mOnErrorListener.onError(player, what, extra);
        });
        try {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(path);
            if (surfaceHolder != null) {
                mp.setDisplay(surfaceHolder);
            }
            mp.setScreenOnWhilePlaying(true);
            mp.setLooping(looping);
            if (volume >= 0) {
                mp.setVolume(volume, volume);
            }
            mp.prepareAsync();
        } catch (Exception e) {
            // The player stays assigned and counted here, so openVideo makes no other player until
            // release.
            logger.error(this, "can't open video " + path, e);
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    private void release() {
        MediaPlayer mp = mediaPlayer;
        // The fields are cleared first, so callbacks and pending checks see no player.
        mediaPlayer = null;
        prepared = false;
        startWhenPrepared = false;
        if (mp != null) {
            try {
                mp.reset();
                mp.release();
            } finally {
                // In finally, so the count drops and waiters wake even if reset or release throws.
                synchronized (releaseLock) {
                    activePlayers--;
                    releaseLock.notifyAll();
                }
            }
        }
    }

    @Override
    public void setLooping(boolean looping) {
        this.looping = looping;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    @Override
    public void setMonitorParams(boolean videoTransitionCompAuto, int videoTransitionCompDelay, int videoTransitionCompCount) {
        posMonitorDelay = videoTransitionCompDelay;
        // At least one check always runs; a count of 0 becomes 1.
        monitorCount = Math.max(1, videoTransitionCompCount);
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void start() {
        logTrace("start");
        setVisibility(VISIBLE);
        if (prepared) {
            startPlayer();
        } else {
            startWhenPrepared = true;
            // Opens a player if none exists yet; a player that is already preparing picks up
            // startWhenPrepared when ready.
            openVideo();
        }
    }

    private void startPlayer() {
        mediaPlayer.start();
        monitorFirstFrames(monitorCount);
    }

    /**
     * The cover goes once the position has moved on, or after the last check.
     */
    private void monitorFirstFrames(final int checksLeft) {
        postDelayed(() -> {
            MediaPlayer mp = mediaPlayer;
            // Checking stops once the player has been released.
            if (mp == null) {
                return;
            }
            // Example: count 3 and delay 100. The checks at 100 and 200 ms find position 0 and
            // reschedule, and the check at 300 ms removes the cover whatever the position. A
            // position above 0 ends the checks early, and the delay is never under 10 ms.
            if (checksLeft > 1 && mp.getCurrentPosition() <= 0) {
                monitorFirstFrames(checksLeft - 1);
            } else if (onCoverRemoveListener != null) {
                onCoverRemoveListener.onCoverRemove(this);
            }
        }, Math.max(posMonitorDelay, 10));
    }

    @Override
    public void pause() {
        logTrace("pause");
        // Cancels a start that is still waiting on preparation.
        startWhenPrepared = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void rewind() {
        logTrace("rewind");
        // Does nothing until prepared.
        if (prepared) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        }
    }

    @Override
    public void stopPlayback() {
        logTrace("stopPlayback");
        // stop is called only on a prepared player, but release runs either way.
        if (mediaPlayer != null && prepared) {
            mediaPlayer.stop();
        }
        release();
        // With no path, a later surfaceCreated or start can't reopen the video.
        path = null;
    }

    @Override
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * 0 when not playing.
     */
    @Override
    public int getTimeLeftMilliseconds() {
        if (prepared && mediaPlayer.isPlaying()) {
            // Example: duration 10000 and position 3500 give 6500.
            return mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition();
        }
        return 0;
    }
}

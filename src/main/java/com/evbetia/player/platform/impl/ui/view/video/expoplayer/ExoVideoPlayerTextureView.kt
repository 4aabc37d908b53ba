/*
 * Plays a video through a media3 ExoPlayer that draws into this texture view. Player state changes
 * are passed on to the base class's MediaPlayer-style prepared, completion and error listeners,
 * each with mediaPlayerHack as its argument. The expected order is setVideoPath, which sets the
 * media and starts preparing, then STATE_READY, which reports prepared and sizes the view, then
 * start, which plays after a delay, then pause or stopPlayback. The startRequests and released
 * fields are shared between those calls and the delayed start task.
 */
package com.evbetia.player.platform.impl.ui.view.video.expoplayer

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.evbetia.player.platform.impl.ui.view.video.BaseVideoPlayerTextureView
import java.io.File

class ExoVideoPlayerTextureView(private val context: Context) : BaseVideoPlayerTextureView(context) {
    private val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build()

    // Stand-in instance handed to the MediaPlayer-based listeners
    private val mediaPlayerHack = MediaPlayer()
    /**
     * Set by setLooping, which also maps it onto the player's repeat mode.
     */
    private var isLooping = false
    private var paused = false
    /**
     * Set by stopPlayback so that a pending start task never calls play on a released player.
     */
    private var released = false
    // Counts start and pause calls, so a delayed start task sees a later pause
    private var startRequests = 0

    @OptIn(UnstableApi::class)
    private fun applyVideoSize() {
        // When there is no video format yet, the width and height fall back to 0, and no layout
        // pass is requested until both are known.
        mVideoWidth = exoPlayer.videoFormat?.width ?: 0
        mVideoHeight = exoPlayer.videoFormat?.height ?: 0
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            requestLayout()
        }
    }

    override fun setZOrderOnTop(zOrderOnTop: Boolean) {
    }

    override fun setZOrderMediaOverlay(zOrderMediaOverlay: Boolean) {
    }

    private var mUri: Uri? = null

    init {
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                logTrace("onPlaybackStateChanged $playbackState")
                when (playbackState) {
                    // STATE_READY can be reached more than once, for example after a seek, so
                    // onPrepared may be called again.
                    Player.STATE_READY -> {
                        mOnPreparedListener?.onPrepared(mediaPlayerHack)
                        applyVideoSize()
                    }
                    Player.STATE_ENDED -> {
                        mOnCompletionListener?.onCompletion(mediaPlayerHack)
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                logger.error(this, "onPlayerError ${error.errorCode}", error)
                mOnErrorListener?.onError(mediaPlayerHack, error.errorCode, 0)
            }
        })
    }

    override fun setVideoPath(absolutePath: String) {
        mUri = Uri.parse(absolutePath)
        if (mUri != null) {
            // A path such as "/sdcard/media/clip.mp4" gives the log name "clip.mp4". If the URI
            // has no path, the log name becomes null.
            logName = mUri?.path?.let {
                File(it).name
            }
        }
        exoPlayer.setMediaItem(MediaItem.fromUri(absolutePath))
        openVideo()
        requestLayout()
        invalidate()
    }

    private fun openVideo() {
        if (isTrace) logTrace("openVideo")
        exoPlayer.setVideoTextureView(this)
        // prepare loads the media in the background, and readiness comes back later through
        // onPlaybackStateChanged.
        exoPlayer.prepare()
        setWillNotDraw(false)
    }

    override fun setLooping(looping: Boolean) {
        isLooping = looping
        exoPlayer.repeatMode = if (looping) {
            Player.REPEAT_MODE_ALL
        } else {
            Player.REPEAT_MODE_OFF
        }
    }

    override fun setMonitorParams(videoTransitionCompAuto: Boolean, videoTransitionCompDelay: Int, videoTransitionCompCount: Int) {
        // Only the delay is used, as the wait before play in start. The automatic flag and the
        // count are not used.
        posMonitorDelay = videoTransitionCompDelay
    }

    override fun setVolume(volume: Float) {
        exoPlayer.volume = volume
    }

    override fun stopPlayback() {
        logTrace("stopPlayback")
        // This is set before the player is released, so a start task posted earlier returns
        // without calling play.
        released = true
        exoPlayer.stop()
        exoPlayer.release()
        mediaPlayerHack.release()
    }

    override fun pause() {
        logTrace("pause")
        // Any pending start task is cancelled, because its captured number no longer matches.
        startRequests++
        exoPlayer.pause()
        paused = true
    }

    override fun start() {
        logTrace("start")
        visibility = VISIBLE
        // Playback begins posMonitorDelay ms later, as set by setMonitorParams, unless the view is
        // paused or released before. The cover is removed only when play() runs.
        val request = ++startRequests
        postDelayed({
            if (released || request != startRequests) return@postDelayed
            logTrace("start play")
            exoPlayer.play()
            onCoverRemoveListener?.onCoverRemove(this)
            paused = false
        }, posMonitorDelay.toLong())
    }

    override fun rewind() {
        if (isTrace) logTrace("rewind")
        // Seeks to 0 and plays at once, with no delay and without checking or clearing the paused
        // flag.
        exoPlayer.seekTo(0L)
        exoPlayer.play()
    }

    override fun getTimeLeftMilliseconds(): Int {
        // For example, a duration of 30000 ms at position 12500 gives 17500. A paused or stopped
        // player reports 0.
        return if (exoPlayer.isPlaying) {
            val duration = exoPlayer.duration
            val currentPosition = exoPlayer.currentPosition
            logTrace("leftDuration: $duration - $currentPosition")
            (duration - currentPosition).toInt()
        } else {
            0
        }
    }

    override fun getCurrentPosition(): Int {
        return exoPlayer.currentPosition.toInt()
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        exoPlayer.setVideoSurface(Surface(surface))
        TODO("Not yet implemented")
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        TODO("Not yet implemented")
    }

    private var coverSrcRect = Rect()
    private var coverDstRect = Rect()
    private var coverPaint = Paint()
}

/*
 * Wraps an ExoPlayer in the base video view and turns its state changes into the MediaPlayer-style
 * prepared, completion and error callbacks. setVideoPath sets the media item, then openVideo
 * attaches this view as the player's surface and prepares it. When the player reaches READY,
 * onPrepared fires and the surface is sized to the video format. start waits posMonitorDelay
 * before playing, and startRequests lets a later pause or start cancel a pending play.
 * stopPlayback releases both players, and while paused, onDraw paints the cover bitmap or the
 * transition drawable.
 */
package com.evbetia.player.platform.impl.ui.view.video.expoplayer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaPlayer
import android.net.Uri
import android.view.SurfaceHolder
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.evbetia.player.platform.impl.ui.view.video.BaseVideoPayerView
import java.io.File

class ExoVideoPlayerView(private val context: Context) : BaseVideoPayerView(context) {

    /**
     * Parsed form of the last path given to setVideoPath.
     */
    var mUri: Uri? = null

    private var isLooping: Boolean = false
    /**
     * One player for the whole life of the view; stopPlayback releases it.
     */
    val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build()

    // Placeholder instance handed to the MediaPlayer-style listeners
    val mediaPlayerHack: MediaPlayer = MediaPlayer()
    var paused = false
    /**
     * Set only by stopPlayback, so a delayed start that runs after release returns without
     * playing.
     */
    private var released = false
    // Counts start and pause calls, so a delayed start task sees a later pause
    private var startRequests = 0

    private val mShSurfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            // Turns drawing back on when the surface appears, so onDraw can paint the cover over
            // it.
            setWillNotDraw(false)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // The callback removes itself, so a surface created again later does not reach this
            // callback.
            holder.removeCallback(this)
            holder.surface.release()
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    }

    init {
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                logTrace("onPlaybackStateChanged $playbackState")
                // READY can be reached more than once, for example after a seek or after
                // buffering, so onPrepared and applyVideoSize may run repeatedly.
                when (playbackState) {
                    ExoPlayer.STATE_ENDED -> {
                        mOnCompletionListener?.onCompletion(mediaPlayerHack)
                    }
                    ExoPlayer.STATE_READY -> {
                        mOnPreparedListener?.onPrepared(mediaPlayerHack)
                        applyVideoSize()
                    }
                    else -> {}
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                logger.error(this, "onPlayerError ${error.errorCode}", error)
                // The player's error code is passed as the what value, and extra is always 0.
                mOnErrorListener?.onError(mediaPlayerHack, error.errorCode, 0)
            }
        })

        holder.addCallback(mShSurfaceCallback)
    }

    @OptIn(UnstableApi::class)
    fun applyVideoSize() {
        // Both sizes fall back to 0 while there is no video format; in that case the holder keeps
        // its size. A 1920x1080 format fixes the surface at 1920x1080.
        mVideoWidth = exoPlayer.videoFormat?.width ?: 0
        mVideoHeight = exoPlayer.videoFormat?.height ?: 0

        if (mVideoWidth != 0 && mVideoHeight != 0) {
            holder.setFixedSize(mVideoWidth, mVideoHeight)
            requestLayout()
        }
    }

    override fun setVideoPath(absolutePath: String) {
        val uri = Uri.parse(absolutePath)
        mUri = uri
        if (uri != null) {
            logName = uri.path?.let { File(it).name }
        }
        // The media item is built from the raw path string, not from the parsed uri.
        exoPlayer.setMediaItem(MediaItem.fromUri(absolutePath))
        openVideo()
        requestLayout()
        invalidate()
    }

    fun openVideo() {
        if (isTrace()) {
            logTrace("openVideo")
        }
        exoPlayer.setVideoSurfaceView(this)
        exoPlayer.prepare()
        setWillNotDraw(false)
    }

    override fun setLooping(looping: Boolean) {
        this.isLooping = looping
        // REPEAT_MODE_ALL repeats the whole item list, which here is the single item.
        exoPlayer.repeatMode = if (looping) ExoPlayer.REPEAT_MODE_ALL else ExoPlayer.REPEAT_MODE_OFF
    }

    override fun setMonitorParams(
        videoTransitionCompAuto: Boolean,
        videoTransitionCompDelay: Int,
        videoTransitionCompCount: Int
    ) {
        // Only the delay is stored; it sets how long start waits before calling play.
        this.posMonitorDelay = videoTransitionCompDelay
    }

    override fun setVolume(volume: Float) {
        exoPlayer.volume = volume
    }

    override fun stopPlayback() {
        logTrace("stopPlayback")
        // Set before the release, so any start still pending sees it and skips play.
        released = true
        exoPlayer.stop()
        exoPlayer.release()
        mediaPlayerHack.release()
    }

    override fun pause() {
        logTrace("pause")
        // Moves the counter past any pending start. For example, start takes request 1 and pause
        // bumps the counter to 2, so when the task runs, 1 does not equal 2 and it returns.
        startRequests++
        exoPlayer.pause()
        paused = true
    }

    override fun start() {
        logTrace("start")
        visibility = VISIBLE
        // Playback begins posMonitorDelay ms later, unless the view is paused or released before.
        // paused stays unchanged until then, so a view paused earlier keeps drawing its cover
        // until the delayed task runs.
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
        if (isTrace()) {
            logTrace("rewind")
        }
        exoPlayer.seekTo(0L)
        exoPlayer.play()
    }

    override fun getTimeLeftMilliseconds(): Int {
        // Returns 0 whenever the player is not actually playing, which includes paused and
        // buffering.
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

    var coverPaint = Paint()
    var coverDstRect = Rect()
    var coverSrcRect = Rect()

    override fun onDraw(canvas: Canvas) {
        // The cover is stretched from its full bitmap size to the view's width and height. Without
        // a usable bitmap, the transition drawable is drawn instead, and nothing is drawn while
        // playing.
        if (coverBitmap?.isRecycled == false && paused) {
            coverSrcRect.set(0, 0, coverBitmap!!.width, coverBitmap!!.height)
            coverDstRect.set(0, 0, width, height)
            coverPaint.apply {
                isFilterBitmap = true
                isDither = true
                isAntiAlias = true
            }
            canvas.drawBitmap(coverBitmap!!, coverSrcRect, coverDstRect, coverPaint)
        } else if (paused) {
            transitionDrawable?.draw(canvas)
        }
    }
}

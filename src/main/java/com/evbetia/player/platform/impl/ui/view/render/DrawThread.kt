/*
 * Runs a render loop on its own thread: it waits until a surface size is flagged, then
 * reinitialises the renderer on each size change and renders one frame per pass. Each frame is
 * driven by calling a Choreographer.FrameCallback directly with System.nanoTime, locking a canvas
 * from the provider, handing it to the renderer and posting it back. The volatile flags let other
 * threads report a resize or stop the loop.
 */
package com.evbetia.player.platform.impl.ui.view.render

import android.graphics.Canvas
import android.view.Choreographer
import com.evbetia.player.util.TimeStatCounter

class DrawThread(
        private val canvasCallback: ICanvasProvider,
        private val renderer: ICanvasRenderer,
        var surfaceWidth: Int,
        var surfaceHeight: Int
) : Thread() {

    /**
     * Set by other threads after updating surfaceWidth and surfaceHeight; starts true so the first
     * pass initialises the renderer.
     */
    @Volatile
    var sizeChanged = true

    @Volatile
    var finished = false


    private var animationStartTime: Long = 0
    private var animationTime: Long = 0
    private val drawStatsCounter = TimeStatCounter()

    private var frameCallback: Choreographer.FrameCallback = Choreographer.FrameCallback { frameTimeNanos ->
        if (!finished) {
            if (animationStartTime == 0L) {
                animationStartTime = frameTimeNanos
            }
            animationTime = frameTimeNanos

            // A null canvas means nothing can be drawn yet, so the thread waits 30 ms and tries
            // again on the next pass.
            val canvas = canvasCallback.lockCanvas()
            if (canvas != null) {
                // Draw now.
                try {
                    // A failing render stops the loop, yet the finally block still posts the
                    // canvas back.
                    onRender(canvas, animationTime)
                } catch (e: Exception) {
                    e.printStackTrace()
                    finished = true
                } finally {
                    canvasCallback.unlockCanvasAndPost(canvas)
                }
            } else {
                // Nothing to draw.
                try {
                    sleep(30)
                } catch (e: Exception) {
                    finished = true
                }
            }

            // Short pause after every frame.
            try {
                // With negligible render time this caps the loop at about 200 frames per second.
                sleep(5)
            } catch (e: InterruptedException) {
                finished = true
            }
        }
    }

    private fun onRender(canvas: Canvas, animationTime: Long) {
        // Times only the renderer's work, not locking or posting the canvas.
        drawStatsCounter.start()

        renderer.setCanvas(canvas)
        renderer.onDrawFrame(animationTime)
        // The canvas is detached before it is posted, so the renderer holds it only while drawing.
        renderer.setCanvas(null)

        drawStatsCounter.end()
    }

    /**
     * The flag is needed as well, since a caught InterruptedException clears the interrupt status.
     */
    fun isFinished() = isInterrupted || finished

    override fun run() {
        // Prevent rendering while size is not changed.
        while (!sizeChanged) {
            try {
                sleep(30)
            } catch (e: InterruptedException) {
                finished = true
                return
            }
        }

        while (!isFinished()) {
            // Size of the surface has been changed. Update renderer.
            if (sizeChanged) {
                // Cleared before the size is read, so a change that arrives meanwhile is kept.
                sizeChanged = false
                val width = surfaceWidth
                val height = surfaceHeight

                // Previous resources are released before reinitialising; on the first pass destroy
                // runs before any initialize, so the renderer must accept that.
                renderer.destroy()
                renderer.initialize(width, height)
            }

            frameCallback.doFrame(System.nanoTime())
        }

        renderer.destroy()
    }

    fun quit() {
        finished = true
        // Interrupting wakes the thread out of any sleep so it exits promptly.
        interrupt()
    }
}

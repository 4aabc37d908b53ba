/*
 * Draws an ICanvasRenderer into a translucent SurfaceView from a dedicated DrawThread. The holder
 * callback starts the thread when the surface is created, publishes the size and raises
 * sizeChanged when it changes, and stops the thread when the surface is destroyed. The thread
 * waits for the first size and re-initializes the renderer whenever sizeChanged is raised.
 * Otherwise it renders frames back to back into locked canvases, with a short sleep between them.
 * sizeChanged, surfaceWidth and surfaceHeight are the state shared between the UI thread and the
 * draw thread.
 */
package com.evbetia.player.ui.component.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evbetia.player.util.TimeStatCounter;

public class SurfaceRenderView extends SurfaceView implements IRendererView {

    static final String TAG = "SurfaceRenderView";

    ICanvasRenderer renderer;
    Thread logThread;
    DrawThread looperThread;

    volatile int surfaceWidth;
    volatile int surfaceHeight;
    volatile boolean sizeChanged = false;

    TimeStatCounter drawStatsCounter = new TimeStatCounter();
    long animationStartTime = 0;
    long animationTime = 0;

    public SurfaceRenderView(Context context, ICanvasRenderer renderer) {
        super(context);

        this.renderer = renderer;

        setWillNotDraw(true);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                destroyLogThread();
                destroyFrameThread();
                // Cleared so that the next DrawThread waits for a fresh surfaceChanged instead of
                // acting on a stale flag.
                sizeChanged = false;
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                createFrameThread();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // The width and height are written before the volatile flag, so a draw thread that
                // sees the flag also sees the new size.
                surfaceWidth = width;
                surfaceHeight = height;
                sizeChanged = true;
            }
        });
    }

    /**
     * Hands the canvas to the renderer only for the duration of one onDrawFrame. If onDrawFrame
     * throws, setCanvas(null) and drawStatsCounter.end are skipped and the exception reaches
     * doFrame.
     */
    private void onRender(Canvas canvas, long frameTime) throws Exception {
        drawStatsCounter.start();
        renderer.setCanvas(canvas);
        renderer.onDrawFrame(frameTime);
        renderer.setCanvas(null);
        drawStatsCounter.end();
    }

    /**
     * Any previous thread is stopped first, which also destroys the renderer, so at most one
     * DrawThread draws into the holder.
     */
    private void createFrameThread() {
        destroyFrameThread();
        looperThread = new DrawThread();
        looperThread.start();
    }

    /**
     * quit followed by join blocks until the thread has left its loop, so the renderer is not
     * destroyed here while a frame is still drawing. destroy also runs at the end of run and again
     * in terminate, so it is called more than once per shutdown.
     */
    private void destroyFrameThread() {
        if (looperThread != null) {
            looperThread.quit();
            try {
                looperThread.join();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            looperThread = null;
        }

        if (renderer != null) {
            renderer.destroy();
        }
    }

    private void destroyLogThread() {
        if (logThread != null) {
            logThread.interrupt();
            logThread = null;
        }
    }

    @Override
    public IRenderer getRenderer() {
        return renderer;
    }

    @Override
    public void terminate() {
        destroyFrameThread();
        if (renderer != null) {
            renderer.destroy();
        }
    }

    public void resume() {
        if (renderer != null) {
            renderer.resume();
        }
    }

    public void pause() {
        if (renderer != null) {
            renderer.pause();
        }
    }

    class DrawThread extends Thread {

        volatile boolean finished = false;
        int cnt = 1;

        public DrawThread() {}

        /**
         * The interrupt status counts as finished, so an interrupt that arrives outside a sleep
         * still ends the loop.
         */
        public boolean isFinished() {
            return isInterrupted() || finished;
        }

        /**
         * run calls this directly with System.nanoTime(); it is never posted to a Choreographer.
         */
        Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                if (finished) return;

                // Zero means not yet started; the first frame's time is then kept for the life of
                // the view.
                if (animationStartTime == 0) {
                    animationStartTime = frameTimeNanos;
                }

                animationTime = frameTimeNanos;

                // lockCanvas returns null when no surface is ready, and the thread then backs off
                // for 30 ms.
                Canvas canvas = getHolder().lockCanvas();
                if (canvas != null) {
                    try {
                        onRender(canvas, animationTime);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        finished = true;
                    } finally {
                    // Runs even when rendering failed, so the canvas is always unlocked and
                    // posted.
                    getHolder().unlockCanvasAndPost(canvas);
                }
                } else {
                    try {
                        Thread.sleep(30);
                    } catch (Exception e) {
                        finished = true;
                    }
                }

                try {
                    // Short pause between frames; an interrupt from quit during this sleep ends
                    // the loop.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    finished = true;
                }
            }
        };

        @Override
        public void run() {
            // Waits for the first surfaceChanged, so the renderer is never initialized without a
            // size.
            while (!sizeChanged) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    finished = true;
                    return;
                }
            }

            while (!isFinished()) {
                // At each new size the renderer is destroyed and initialized again on this thread
                // before the next frame.
                if (sizeChanged) {
                    sizeChanged = false;
                    int width = surfaceWidth;
                    int height = surfaceHeight;
                    renderer.destroy();
                    renderer.initialize(width, height);
                }

                frameCallback.doFrame(System.nanoTime());
            }
            renderer.destroy();
        }

        /**
         * Setting the flag and then interrupting wakes any sleep, so the join in
         * destroyFrameThread returns promptly.
         */
        public void quit() {
            finished = true;
            interrupt();
        }
    }
}

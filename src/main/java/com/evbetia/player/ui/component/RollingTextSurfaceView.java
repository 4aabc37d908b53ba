/*
 * Scrolls one line of text from right to left across a SurfaceView using a separate drawing
 * thread, and measures how long each frame takes. start() sets the started flag and launches a
 * DrawThread, which waits for the surface to become valid. It then repeatedly locks the canvas,
 * moves the text left by elapsed time times speed, redraws it and posts the frame. The layout
 * listener relaunches the thread when the view is started, no thread is running and the layout has
 * a usable size; stop(), reset() and setContent() terminate the thread. About once per second the
 * thread publishes timing statistics through two swapped FrameStat objects, which a debug TextView
 * added by resume() displays.
 */
package com.evbetia.player.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evbetia.player.app.conf.IConfManager;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextFormatData;

import java.io.NotActiveException;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public class RollingTextSurfaceView extends SurfaceView implements IRollingTextView {

    public interface OnCycleEndListener {

        void onCycleEnd(IRollingTextView view);
    }

    /**
     * Timing summary for one window of roughly a second. Delays are in nanoseconds, averaged and
     * maximum per frame, for drawing, canvas lock, unlock-and-post and the whole loop; fps is the
     * window's frame rate and fpsMin is the lowest per-frame rate.
     */
    static class FrameStat {

        float drawAvg;

        float lockAvg;

        float unlockAvg;

        float frameAvg;

        float drawMax;

        float lockMax;

        float unlockMax;

        float frameMax;

        float fps;

        float fpsMin;
    }

    /**
     * Background thread that owns the scroll position and all paints; it runs until terminate()
     * sets isTerminated or until drawing fails.
     */
    class DrawThread extends Thread {

        AtomicBoolean isTerminated = new AtomicBoolean(false);

        Paint paint = new Paint();

        Paint debugPaint = new Paint();

        Paint clearPaint = new Paint();

        Paint copyPaint = new Paint();

        Rect drawRect = new Rect();

        /**
         * Starts far below any negative text width, so the wrap check on the first frame moves the
         * text to the right edge of the canvas.
         */
        float lastPos = Integer.MIN_VALUE;

        Bitmap drawBuffer = null;

        Canvas drawBufferCanvas = null;

        DebugUpdater debugUpdater = new DebugUpdater();

        /**
         * The text color is forced fully opaque by OR-ing in an alpha of 0xFF, so a configured
         * 0x00FF0000 draws as 0xFFFF0000.
         */
        public DrawThread() {
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            paint.setColor(Color.RED);
            paint.setColor(0xFF000000 | format.getTextFormat().textColor);
            paint.setAntiAlias(true);
            paint.setTextSize(32);

            debugPaint.setColor(Color.BLUE);
            debugPaint.setTextSize(22);
            debugPaint.setTypeface(Typeface.MONOSPACE);

            setPriority(Thread.MAX_PRIORITY);

        }

        @Override
        public void run() {
            // wait until the surface becomes valid
            while (!isTerminated.get() && !getHolder().getSurface().isValid()) {
                // Polls about every 10 ms; an interrupt during the sleep marks the thread
                // terminated, which ends both this wait and the frame loop.
                sleepDelay(10);
            }
            // cleanUp runs even when runDraw ends through an error.
            try {
                runDraw();
            } finally {
                cleanUp();
            }
        }

        /**
         * SRC mode replaces the previous frame's pixels with transparent ones rather than blending
         * over them; the whole content is then drawn with its left edge at lastPos and its
         * baseline at y = 100.
         */
        private void doDraw(Canvas canvas) {

            canvas.drawColor(0, PorterDuff.Mode.SRC); // transparent

            canvas.drawText(content, 0, content.length(), lastPos, 100, paint);
        }

        /**
         * Each pass locks the canvas, advances the position, draws and posts, then adds the pass's
         * lock, draw, unlock and total delays into the current window's totals and maxima.
         */
        private void runDraw() {


            long lastDrawTime = 0;
            long frameDelay = 0;

            long lockDelay;
            long lockDelayTotal = 0;
            long lockDelayMax = 0;
            long unlockDelay = 0;
            long unlockDelayTotal = 0;
            long unlockDelayMax = 0;
            long drawDelay;
            long drawDelayTotal = 0;
            long drawDelayMax = 0;
            long frameDelayTotal = 0;
            long frameDelayMax = 0;
            float fpsMin = Integer.MAX_VALUE;

            int frameCounter = 0;
            long framesStartTime = 0;
            long drawBeginTime = 0;

            DecimalFormat df = new DecimalFormat("#.###");

            while (!isTerminated.get()) {

                // Measured from the previous pass's start to this one, so it covers the whole
                // previous frame, including posting and bookkeeping.
                frameDelay = System.nanoTime() - drawBeginTime;
                drawBeginTime = System.nanoTime();

                try {
                    // A surface that is no longer valid is turned into an exception, so the catch
                    // below logs it and leaves the loop.
                    if (!getHolder().getSurface().isValid()) {
                        throw new NotActiveException("surface not ready");
                    }
                    Canvas canvas = null;
                    try {
                        lockDelay = System.nanoTime();
                        canvas = getHolder().lockCanvas();
                        lockDelay = System.nanoTime() - lockDelay;
                        // move position

                        if (lastDrawTime > 0) {
                            // The position falls by elapsed nanoseconds times pixels per second
                            // divided by 1e9: at 30 px/s a gap of 16,666,667 ns moves it 0.5 px.
                            // The first frame has no previous time and does not move.
                            long timeDiff = System.nanoTime() - lastDrawTime;
                            lastPos -= (timeDiff * speedPixelPerSec / 1000000000F);
                        }

                        lastDrawTime = System.nanoTime();
                        // Once the text's tail has passed the left edge, it restarts at the
                        // right edge.
                        if (lastPos < -paint.measureText(content, 0, content.length())) {
                            // Example: with 200 px of text, the wrap happens once lastPos is below
                            // -200, and the text restarts just off-screen at x = canvas width,
                            // e.g. 1920.
                            lastPos = canvas.getWidth();
                        }

                        // do draw
                        drawDelay = System.nanoTime();
                        doDraw(canvas);
                        drawDelay = System.nanoTime() - drawDelay;
                    } finally {
                        // Unlocking in finally posts the frame even when drawing throws, so the
                        // surface is not left locked; the null check covers a failed lockCanvas.
                        if (canvas != null) {
                            unlockDelay = System.nanoTime();
                            getHolder().unlockCanvasAndPost(canvas);
                            unlockDelay = System.nanoTime() - unlockDelay;
                        }
                    }
                } catch (Throwable e) {
                    // Any failure, including an invalid surface, ends the loop and with it the
                    // thread; run() then calls cleanUp.
                    log.error("canvas update error ", e);
                    break;
                }
                frameCounter++;

                lockDelayMax = Math.max(lockDelayMax, lockDelay);
                unlockDelayMax = Math.max(unlockDelayMax, unlockDelay);
                drawDelayMax = Math.max(drawDelayMax, drawDelay);
                frameDelayMax = Math.max(frameDelayMax, frameDelay);
                // Per-frame rate from this frame's delay: 16,666,667 ns gives 60 fps. Only the
                // lowest value in the window is kept.
                fpsMin = Math.min(1000000000F / frameDelay, fpsMin);
                frameDelayTotal += frameDelay;
                drawDelayTotal += drawDelay;
                unlockDelayTotal += unlockDelay;
                lockDelayTotal += lockDelay;
                // Once more than a second has passed since the window began, averages are taken
                // over the frames counted and all window counters restart. For example, 60 frames
                // over 1.0e9 ns give an fps of 60.
                if (System.nanoTime() - framesStartTime > 1000000000) {
                    float fpsT = (1000000000F * frameCounter / (System.nanoTime() - framesStartTime));
                    long drawAvg = drawDelayTotal / frameCounter;
                    long lockAvg = lockDelayTotal / frameCounter;
                    long postAvg = unlockDelayTotal / frameCounter;
                    long frameAvg = frameDelayTotal / frameCounter;

                    // fill the spare stat object, then swap it with the one read by the UI thread
                    spareFrameStat.drawAvg = drawAvg;
                    spareFrameStat.drawMax = drawDelayMax;
                    spareFrameStat.lockAvg = lockAvg;
                    spareFrameStat.lockMax = lockDelayMax;
                    spareFrameStat.unlockAvg = postAvg;
                    spareFrameStat.unlockMax = unlockDelayMax;
                    spareFrameStat.frameAvg = frameAvg;
                    spareFrameStat.frameMax = frameDelayMax;
                    spareFrameStat.fps = fpsT;
                    spareFrameStat.fpsMin = fpsMin;
                    // Only this thread writes spareFrameStat. The volatile write of frameStat
                    // makes its filled fields visible to the UI thread.
                    FrameStat t = frameStat;
                    frameStat = spareFrameStat;
                    spareFrameStat = t;
                    // Statistics reach the screen only after resume() has created debugView; the
                    // update runs on the UI thread through post.
                    if (debugView != null) {
                        debugView.post(debugUpdater);
                    }

                    frameCounter = 0;
                    framesStartTime = System.nanoTime();
                    lockDelayMax = 0;
                    lockDelayTotal = 0;
                    unlockDelayMax = 0;
                    unlockDelayTotal = 0;
                    drawDelayMax = 0;
                    drawDelayTotal = 0;
                    frameDelayTotal = 0;
                    frameDelayMax = 0;
                    fpsMin = Integer.MAX_VALUE;
                }

            }

        }

        /**
         * Recycles the off-screen bitmap if one was set.
         */
        private void cleanUp() {
            if (drawBuffer != null) {
                drawBuffer.recycle();
            }
        }

        private void sleepDelay(long ms) {
            if (!isTerminated.get()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    isTerminated.set(true);
                }
            }
        }

        /**
         * Setting the flag stops the frame loop after its current pass, and the interrupt wakes
         * the thread from the surface-wait sleep. The call returns without waiting for the thread
         * to finish.
         */
        public void terminate() {
            isTerminated.set(true);
            interrupt();
        }

        /**
         * Runs on the UI thread. It reads frameStat once, so every number comes from one published
         * snapshot. Nanoseconds are converted to milliseconds with up to three decimals and padded
         * to six characters, giving max/avg per phase plus fps/minimum fps.
         */
        private class DebugUpdater implements Runnable {

            static final int pad = 6;

            final DecimalFormat df = new DecimalFormat("#.###");

            @Override
            public void run() {
                FrameStat stat = frameStat;
                String str = "draw:   " + StringUtils.rightPad(df.format(stat.drawMax / 1000000D), pad) + "/"
                        + StringUtils.rightPad(df.format(stat.drawAvg / 1000000D), pad)
                        + "\nlock:   " + StringUtils.rightPad(df.format(stat.lockMax / 1000000D), pad) + "/"
                        + StringUtils.rightPad(df.format(stat.lockAvg / 1000000D), pad)
                        + "\nunlock: " + StringUtils.rightPad(df.format(stat.unlockMax / 1000000D), pad) + "/"
                        + StringUtils.rightPad(df.format(stat.unlockAvg / 1000000D), pad)
                        + "\ntotal:  " + StringUtils.rightPad(df.format(stat.frameMax / 1000000D), pad) + "/"
                        + StringUtils.rightPad(df.format(stat.frameAvg / 1000000D), pad)
                        + "   sum:" + StringUtils.rightPad(df.format((stat.drawAvg + stat.lockAvg + stat.unlockAvg) / 1000000D
                        ), pad)
                        + " " + StringUtils.rightPad("  fps:" + df.format(stat.fps), pad) + "/" + StringUtils.rightPad(df.format(stat.fpsMin)
                        , pad);
                debugView.setText(str);
            }
        }
    }

    ObjectLogger log;

    /**
     * Text drawn on each frame; it is replaced only through setContent, which first stops any
     * running thread.
     */
    CharSequence content = "";

    /**
     * Stays 0 for a non-positive configured speed, and then startAnimation never launches a
     * thread.
     */
    float speedPixelPerSec = 0;

    int width;

    int height;

    RollingTextFormatData format;

    /**
     * True from launching a DrawThread until stopAnimation.
     */
    boolean isAnimationStarted = false;

    DrawThread drawThread;

    /**
     * Launches the draw thread when the view is started, no thread is running and the new layout
     * has positive width and height.
     */
    OnLayoutChangeListener layoutListener = new OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (isStarted && !isAnimationStarted && (right - left > 0) && (bottom - top > 0)) {
                startAnimation();
            }
        }
    };

    /**
     * The requested state, set by start() and cleared by stop(), independent of whether a thread
     * is running.
     */
    private boolean isStarted;

    RollingTextSurfaceView.OnCycleEndListener onCycleEndListener = null;

    IConfManager confManager;

    /**
     * Snapshot read by DebugUpdater; volatile so that the reference swap made by the draw thread
     * is seen by the UI thread.
     */
    volatile FrameStat frameStat = new FrameStat();

    /**
     * Written only by the draw thread, then swapped with frameStat.
     */
    FrameStat spareFrameStat = new FrameStat();

    TextView debugView;

    /**
     * The speed is computed once from format.speed. With a floating-point speed of 10, 10 / (10 +
     * 100/10) * 60 gives 30 px/s. A top z-order and an RGBA_8888 surface let the transparent clear
     * in doDraw show what lies beneath.
     */
    public RollingTextSurfaceView(Context context, IConfManager confManager, int width, int height, RollingTextFormatData format) {
        super(context);
        this.confManager = confManager;
        this.log = new ObjectLogger(confManager.getLogger(), this);
        this.width = width;
        this.height = height;
        this.format = format;
        if (format.speed > 0) {
            // convert the configured speed into pixels per second
            speedPixelPerSec = format.speed / (10 + 100 / format.speed) * 60;
        }
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        addOnLayoutChangeListener(layoutListener);
    }

    @Override
    public void setContent(CharSequence formatedContent) {
        // Stops the running thread before swapping the text, so the caller must call start() again
        // to scroll the new content.
        reset();
        this.content = formatedContent;
    }

    @Override
    public void reset() {
        stop();
    }

    @Override
    public void pause() {
    }

    /**
     * Adds a debug TextView 120 px tall to this view's grandparent and places it 130 px above the
     * parent. This requires the view to be attached with a ViewGroup grandparent. Each call adds
     * another TextView and replaces the debugView reference.
     */
    @Override
    public void resume() {
        ViewGroup grandParent = (ViewGroup) this.getParent().getParent();
        debugView = new TextView(getContext());
        debugView.setText("test test");
        debugView.setTextColor(Color.BLUE);
        debugView.setTextSize(22);
        debugView.setTypeface(Typeface.MONOSPACE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120);
        debugView.setBackgroundColor(Color.WHITE);
        debugView.setVisibility(View.VISIBLE);

        debugView.setX(((View) getParent()).getX());
        debugView.setY(((View) getParent()).getY() - 130);
        grandParent.addView(debugView, lp);
    }

    /**
     * A second start() while already started does nothing.
     */
    public void start() {
        if (!isStarted) {
            isStarted = true;
            startAnimation();
        }
    }

    /**
     * Clears the started flag and terminates the thread; a second stop() does nothing.
     */
    public void stop() {
        if (isStarted) {
            isStarted = false;
            stopAnimation();
        }
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    public void setOnCycleEndListener(RollingTextSurfaceView.OnCycleEndListener listener) {
        this.onCycleEndListener = listener;
    }

    /**
     * Requires a positive speed and no running thread. Any leftover thread is terminated before a
     * new one starts with a fresh position.
     */
    private void startAnimation() {
        if ((speedPixelPerSec > 0) && !isAnimationStarted) {
            stopAnimation();
            isAnimationStarted = true;
            drawThread = new DrawThread();
            drawThread.start();
        }
    }

    /**
     * The reference is dropped right after signalling, so the old thread may still finish its
     * current frame while a new one starts.
     */
    private void stopAnimation() {
        isAnimationStarted = false;
        if (drawThread != null) {
            drawThread.terminate();
            drawThread = null;
        }
    }

    @Override
    public boolean isAnimationStarted() {
        return isAnimationStarted;
    }

    @Override
    public void setOnCycleEndListener(IRollingTextView.OnCycleEndListener onCycleEndListener) {
    }

    @Override
    public View getView() {
        return this;
    }
}

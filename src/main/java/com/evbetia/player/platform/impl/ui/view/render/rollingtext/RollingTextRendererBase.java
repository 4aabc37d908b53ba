/*
 * Scrolls a text string across a view as a marquee. The text is laid out once into a StaticLayout
 * and cut into fixed-size slices by a SlicePipeline. On each frame an offset moves by a speed
 * derived from the configured value. Subclasses implement drawFrame and drawSlice; updateOffset
 * and drawSlices give them offset stepping and visible-slice iteration. A background switcher
 * thread waits on a monitor, and when drawSlices notifies it, it either rotates the pipeline's
 * slices or applies a pending text update. initLock orders initialization and updates against
 * drawing, and updateLock orders text updates. Callers construct, call initialize(width, height)
 * and resume, then call onDrawFrame per frame, and finally destroy.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext;

import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Process;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.evbetia.player.platform.impl.ui.view.render.IRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.SlicePipeline;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.TextSlice;
import com.evbetia.player.platform.impl.ui.view.render.util.TimeDeltaAverage;
import com.evbetia.player.util.CircularArray;
import com.evbetia.player.util.LongStatCounter;
import com.evbetia.player.util.TimeStatCounter;

import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("WeakerAccess")
public abstract class RollingTextRendererBase implements IRenderer.ITextRenderer {
    public static final boolean isTrace = false;

    /**
     * Owns one worker thread whose loop sleeps on switchSync and runs switchPipelineSlices once
     * per wake. The switch runs while switchSync is held, so invokePipelineSwitch blocks its
     * caller until the worker is back inside wait().
     */
    public class SliceSwitcherThread implements Runnable {
        public Object switchSync = new Object();
        public Thread switcherThread = new Thread(this, "RollingTextSliceSwitcher");
        public TimeStatCounter.TimeStatsData stats;
        public TimeStatCounter switchStat;
        /**
         * Set by stop() or by an interrupt during wait; checked before and after every wait so the
         * loop can exit.
         */
        public boolean stopped = false;

        @Override
        public void run() {
            try {
                // Android background priority applies to the Linux thread, while start()
                // separately sets the Java priority; the init hook runs once before the first
                // wait.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                onSwitcherThreadInit();
                for (;;) {
                    if (stopped) {
                        break;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    synchronized (switchSync) {
                        try {
                            // wait releases switchSync until a notify arrives, so stop flags are
                            // re-checked right after waking.
                            switchSync.wait();
                            if (stopped || Thread.currentThread().isInterrupted()) {
                                break;
                            }
                            // Before the first initialize there is no pipeline, so a wake-up is
                            // ignored and the thread goes back to waiting.
                            if (RollingTextRendererBase.this.slicePipeline == null) {
                                continue;
                            }
                            RollingTextRendererBase.this.switchPipelineSlices(switchedSlices);
                        } catch (InterruptedException e) {
                            // An interrupt while waiting is treated the same as stop(), which
                            // makes isFinished report true.
                            stopped = true;
                            break;
                        }
                    }
                }
                // Only reached when the loop breaks; an exception from a switch skips this hook
                // and is printed by the outer catch.
                onSwitcherThreadExit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public void invokePipelineSwitch() {
            synchronized (switchSync) {
                switchSync.notify();
            }
        }

        /**
         * Taking and releasing switchSync returns only when the worker is not in the middle of a
         * switch, because switches run under this monitor.
         */
        public void waitForIdle() {
            synchronized (switchSync) {

            }
        }

        public void start() {
            // Java priority 3 is below the default of 5.
            switcherThread.setPriority(3);
            switcherThread.start();
        }

        /**
         * Flag, interrupt and notify are all issued under the monitor, so a waiting worker exits
         * through the InterruptedException path or through the flag check after waking.
         */
        public void stop() {
            synchronized (switchSync) {
                stopped = true;
                switcherThread.interrupt();
                switchSync.notify();
            }
        }

        public void join() {
            try {
                switcherThread.join();
            } catch (InterruptedException e) {
                // If the caller is interrupted while joining, the interrupt is passed on to the
                // switcher thread rather than rethrown.
                switcherThread.interrupt();
            }
        }

        /**
         * initialize uses this to decide whether a new switcher thread must be created.
         */
        public boolean isFinished() {
            synchronized (switchSync) {
                return stopped;
            }
        }
    }

    /**
     * Replaced directly by updateText before initialization, or by performUpdate afterwards;
     * renderer_initialize lays out whatever is stored here.
     */
    public CharSequence text;
    public final float targetViewWidth;
    public final float targetViewHeight;
    public final boolean isHorizontal;
    public final boolean isPositiveDirection;
    public final float speed;
    public TextPaint textPaint;
    public Layout totalLayout;
    /**
     * Volatile because the draw thread, the switcher thread and updateText callers all read it
     * without holding a lock.
     */
    public volatile boolean initialized = false;
    public volatile boolean paused = true;

    public Paint markPaint;

    public final int DEFAULT_SLICE_SIZE = 512;
    public int pixelWidth;
    public int pixelHeight;
    /**
     * Ratio of pixel size to target view size, set per axis in renderer_initialize and applied to
     * text height and speed.
     */
    public PointF scale = new PointF(1, 1);

    /**
     * Signed: negative for right-to-left or bottom-to-top motion, so adding it to renderOffset
     * moves the content the right way.
     */
    public float speedPixelPerSec;
    /**
     * Position of the head slice along the scroll axis, in pixels.
     */
    public float renderOffset;
    public SlicePipeline slicePipeline;
    public SliceSwitcherThread sliceSwitcherThread;
    /**
     * Index of the head slice when it was last seen; a change means the pipeline rotated and
     * renderOffset must shift by one slice.
     */
    public int lastRenderIdx;
    /**
     * Head index for which the switcher was last notified; -1 means none yet, which limits
     * notification to once per head slice.
     */
    public int lastNofifyIdx;
    public CircularArray<TextSlice> renderingSlices;
    public int renderingSliceCount;
    /**
     * Viewport length along the scroll axis: width when horizontal, height when vertical.
     */
    public int maxRenderOffset;
    public float totalTextHeight;
    public int sliceHeight;
    public int sliceWidth;
    public TimeDeltaAverage frameAverage = new TimeDeltaAverage(120);
    public float drawOffsetX = 0;
    public float drawOffsetY = 0;

    /**
     * True from the moment a cycle ends with an update pending until performUpdate finishes;
     * meanwhile updateOffset returns false.
     */
    public volatile boolean isPendingUpdateCycleRestart = false;
    public volatile boolean isPendingUpdate = false;
    public ReentrantLock initLock = new ReentrantLock(false);
    public ReentrantLock updateLock = new ReentrantLock(false);
    public volatile CharSequence pendingUpdateText;
    public boolean drawDebugSliceMark = false;

    public TimeStatCounter totalCounter;
    public TimeStatCounter createCounter;
    public TimeStatCounter measureCounter;
    public TimeStatCounter drawCounter;
    public TimeStatCounter drawLockStat = new TimeStatCounter();
    /**
     * Counts frames skipped because initLock was busy.
     */
    public LongStatCounter drawLockFailStat = new LongStatCounter();

    public RollingTextRendererBase(CharSequence text, float targetViewWidth, float targetViewHeight, boolean isHorizontal, boolean isPositiveDirection, float speed) {
        this.targetViewWidth = targetViewWidth;
        this.targetViewHeight = targetViewHeight;
        this.text = text;

        this.isHorizontal = isHorizontal;
        this.isPositiveDirection = isPositiveDirection;
        this.speed = speed;

        // Only the paint is set up here; layout and slices are built later in initialize, once
        // pixel dimensions are known.
        textPaint = new TextPaint();
        textPaint.setSubpixelText(true);
        textPaint.setHinting(TextPaint.HINTING_ON);
        textPaint.setLinearText(true);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(28);
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public void initialize(int width, int height) {
        // Cleared before locking so onDrawFrame stops drawing while slices are rebuilt.
        initialized = false;

        boolean initLocked = false;
        try {
            initLock.lockInterruptibly();
            initLocked = true;
            // performUpdate already holds initLock and updateLock when it calls here, and
            // ReentrantLock lets the same thread take them again.
            updateLock.lockInterruptibly();
        } catch (InterruptedException e) {
            // Only initLock can be held here, so it is the only lock released when interrupted.
            if (initLocked) initLock.unlock();
            return;
        }

        pixelWidth = width;
        pixelHeight = height;

        // A restart request left over from the previous cycle is dropped because the pipeline
        // restarts from the beginning.
        isPendingUpdateCycleRestart = false;
        try {
            renderer_initialize(width, height);
        } finally {
            initLock.unlock();
            updateLock.unlock();
        }
    }

    private void renderer_initialize(int width, int height) {
        pixelWidth = width;
        pixelHeight = height;

        Layout layout;
        lastRenderIdx = 0;
        lastNofifyIdx = -1;
        drawOffsetX = 0;
        drawOffsetY = 0;
        scale.x = width / targetViewWidth;
        scale.y = height / targetViewHeight;

        SystemClock.elapsedRealtime();

        // Worked example: speed 50 gives 50 / (10 + 2) = 4.17, times 60 = 250 px/s before scaling.
        // Speed 0 yields 100/0 = Infinity and 0/Infinity = 0, so the text stays still.
        speedPixelPerSec = speed / (10.0f + (100.0f / speed));
        speedPixelPerSec *= 60;

        // Example: speed 1000 gives 1000 / 10.1 × 60 ≈ 5940, which is capped to 1024.
        if (speedPixelPerSec > 1024) {
            speedPixelPerSec = 1024;
        }

        float textOffset;
        frameAverage.clear();
        int sliceSize;
        if (isHorizontal) {
            // A still text (speed 0) starts at offset 0; otherwise it starts at the right edge and
            // enters from there.
            if (!isPositiveDirection) {
                // right to left
                textOffset = speedPixelPerSec != 0 ? width : 0;
                // so that speedPixelPerSec is negative
                speedPixelPerSec = -speedPixelPerSec * scale.x;
            } else {
                // left to right
                textOffset = 0;
                speedPixelPerSec *= scale.x;
            }

            // Slices are laid out along the width, so visibility checks compare offsets against
            // the view width.
            maxRenderOffset = width;

            // assume that content is single-line
            layout = new StaticLayout(text, textPaint, Integer.MAX_VALUE >> 1, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
            // The half of Integer.MAX_VALUE layout width keeps the text on one line.
            totalLayout = layout;
            SystemClock.elapsedRealtime();

            totalTextHeight = scale.y * layout.getHeight();
            // Centers the single text line vertically; for example, a height of 100 and a text
            // height of 40 give an offset of 30.
            drawOffsetY = Math.round((height - totalTextHeight) / 2f);

            // A slice is never taller than the view, while its width comes from the measured
            // first-line width.
            sliceHeight = Math.min(height, (int) Math.ceil(totalTextHeight));
            sliceSize = calcSliceSize((int) Math.ceil(layout.getLineWidth(0)));
            sliceWidth = sliceSize;
        } else {
            if (!isPositiveDirection) {
                // bottom to top
                textOffset = speedPixelPerSec != 0 ? height : 0;
                // so that speedPixelPerSec is negative
                speedPixelPerSec = -speedPixelPerSec * scale.y;
            } else {
                // top to bottom
                textOffset = 0;
                speedPixelPerSec *= scale.y;
            }

            maxRenderOffset = height;

            // Wraps at the view width in unscaled units, so the text fills the pixel width once
            // scaled.
            layout = new StaticLayout(text, textPaint, (int)Math.floor(width / scale.x), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
            totalLayout = layout;
            SystemClock.elapsedRealtime();

            totalTextHeight = scale.y * layout.getHeight();
            // In vertical mode slices cut the total height, while each slice spans the full pixel
            // width.
            sliceHeight = sliceSize = calcSliceSize((int) Math.ceil(totalTextHeight));
            sliceWidth = width;
        }

        renderOffset = textOffset;

        if (slicePipeline == null) {
            // The pipeline is created once and reused by later re-initializations; its preparation
            // callback goes on to the subclass hook.
            slicePipeline = new SlicePipeline(isHorizontal, isPositiveDirection) {
                @Override
                public void onPrepareSlice(SlicePipeline.SwitchedSlices switchedSlices) {
                    RollingTextRendererBase.this.prepareSliceOnSwitch(switchedSlices);
                }
            };
        }
        slicePipeline.init(layout, textPaint, sliceSize, scale, width, height);
        // Slices must exist before the rendering view and slice count are read below.
        slicePipeline.generateInitialSlices();

        renderingSlices = slicePipeline.getRenderingSlices();
        renderingSliceCount = renderingSlices.size();

        // A live switcher thread is kept across re-initializations; a new one starts only if none
        // exists or the previous one was stopped.
        if (sliceSwitcherThread == null || sliceSwitcherThread.isFinished()) {
            sliceSwitcherThread = new SliceSwitcherThread();
            sliceSwitcherThread.start();
        }

        // The subclass hook runs before the flag is set, so drawing starts only after the subclass
        // has finished setting up.
        onInitialize();
        initialized = true;
    }

    /*
        slice size grows from 32 by a factor of 4 until it covers the given size, capped at 512
     */
    public final int calcSliceSize(int pixelSize) {
        // Examples: 100 gives 32, then 128, stopping at 128; 200 gives 32, 128, 512; 300 goes
        // straight to 512; 0 or a negative size returns 32.
        if (pixelSize > 256) {
            return 512;
        }
        int sliceSize;
        for (sliceSize = 32; sliceSize < pixelSize; sliceSize <<= 2) {}
        return sliceSize;
    }

    public void prepareSliceOnSwitch(SlicePipeline.SwitchedSlices switchedSlices) {
        onPrepareSlice(switchedSlices);
    }

    /*
        called every time slices get switched, from the slice switcher thread
     */
    public abstract void onPrepareSlice(SlicePipeline.SwitchedSlices switchedSlices);

    /**
     * Runs on the switcher thread while it holds switchSync.
     */
    public final void switchPipelineSlices(SlicePipeline.SwitchedSlices switchedSlices) {
        /*
            if updating and it's time to switch update,
            otherwise switching slices are enough
        */
        if (isPendingUpdate && isPendingUpdateCycleRestart) {
            // A pending update rebuilds the whole pipeline through initialize instead of rotating
            // one slice.
            performUpdate();
        } else {
            slicePipeline.switchPipelineSlice(switchedSlices);
        }
    }

    /**
     * Scratch object shared by the switcher thread and by restartCycle on the draw thread.
     */
    public SlicePipeline.SwitchedSlices switchedSlices = new SlicePipeline.SwitchedSlices();
    /*
        restart slices pipeline cycle
     */
    public final void restartCycle() throws Exception {
        // Sets the same start edges as renderer_initialize, but without the speed-0 case.
        int textOffset;
        if (isHorizontal) {
            if (!isPositiveDirection) {
                // right to left
                textOffset = pixelWidth;
            } else {
                textOffset = 0;
            }
        } else {
            if (!isPositiveDirection) {
                // bottom to top
                textOffset = pixelHeight;
            } else {
                textOffset = 0;
            }
        }

        renderOffset = textOffset;
        lastRenderIdx = 0;
        lastNofifyIdx = -1;

        // With an update pending, the flag stops updateOffset from moving the text, and the woken
        // switcher sees both flags and calls performUpdate.
        if (isPendingUpdate) {
            /*
                    if updating, set updating cycle and switching slice is handled by switch thread
                and cycle is restarted after it
             */
            isPendingUpdateCycleRestart = true;
            sliceSwitcherThread.invokePipelineSwitch();
        } else {
            /*
                rewind pipeline and skip content slices by current
             */
            slicePipeline.getPipelineSlices(renderingSlices);
            // Rotates the pipeline one slice at a time, re-reading the rendering view after each
            // switch, until the head slice is the first content slice.
            while (!renderingSlices.get(0).isFirstContent()) {
                slicePipeline.switchPipelineSlice(switchedSlices);
                slicePipeline.getPipelineSlices(renderingSlices);
            }
            onResetOnCycleRestart();
        }
    }

    /*
        called when the slices pipeline restarts from the very first content
     */
    public void onResetOnCycleRestart() throws Exception {
    }

    public void performUpdate() {
        // Locks are taken in the same order as in initialize, which re-acquires them on this
        // thread. The blocking lock makes onDrawFrame's tryLock fail, so frames are skipped while
        // the rebuild runs.
        initLock.lock();
        updateLock.lock();
        if (initialized) {
            isPendingUpdate = false;
            // A null pending text is laid out as an empty string.
            if (pendingUpdateText == null) pendingUpdateText = "";

            // Re-initialization also runs for unchanged text: it restarts the pipeline from the
            // first content, and the GL renderer redoes its textures on its own thread.
            text = pendingUpdateText;
            initialize(pixelWidth, pixelHeight);
            onUpdatePerformed();
        } else {
            // Before initialization the text is only stored and is picked up by the next
            // initialize.
            text = pendingUpdateText;
        }

        // Clearing both flags lets updateOffset move the text again.
        isPendingUpdateCycleRestart = false;
        isPendingUpdate = false;
        updateLock.unlock();
        initLock.unlock();
    }

    /*
        called after the text has been updated and the renderer re-initialized
     */
    public void onUpdatePerformed() {}

    public void onSwitcherThreadExit() {}

    public void onSwitcherThreadInit() {}

    public abstract void onDestroy();

    public abstract void onInitialize();

    /*
        return true if slices are ready to draw
     */
    public boolean updateOffset(long elapsedNanos) {
        // Returns false without moving when uninitialized, paused or waiting for an update
        // restart.
        if (!initialized || paused || isPendingUpdateCycleRestart) return false;

        long deltaNanosTime = frameAverage.getFrameDelta(elapsedNanos);
        // A negative frame delta from frameAverage means this frame does not draw.
        if (deltaNanosTime < 0 ) return false;

        slicePipeline.getPipelineSlices(renderingSlices);

        // After a rotation, slice 1 becomes slice 0, so the offset moves by one slice to keep the
        // content in place. Example: right-to-left with size 512, an offset of -530 becomes -18.
        if (renderingSlices.get(0).getSliceIndex() != lastRenderIdx) {
            /*
                    fault-tolerance algo for unexpected slice transition.
                    just adjust offset every time slices sequence got updated
                    also detect the very beginning of rendering
             */
            int sliceSize = slicePipeline.getSlicePixelSize();
            if (!isPositiveDirection) {
                if (renderOffset + sliceSize > 0) {
                    Log.d(getClass().getSimpleName(), "unexpected positive offset", new Exception("unexpected positive offset" + (renderOffset + sliceSize)));
                }
                renderOffset += sliceSize;
            } else {
                if (renderOffset < 0) {
                    Log.d(getClass().getSimpleName(), "unexpected negative offset", new Exception("unexpected negative offset" + (renderOffset)));
                }
                renderOffset -= sliceSize;
            }
            lastRenderIdx = renderingSlices.get(0).getSliceIndex();
        }

        // Example: -250 px/s over a 16,666,667 ns frame moves the text about -4.17 px.
        float offset = speedPixelPerSec * deltaNanosTime / 1_000_000_000f;
        renderOffset += offset;

        int sliceSize = slicePipeline.getSlicePixelSize();
        boolean allSlicesPrepared = true;
        // Slice i covers renderOffset + i·size to renderOffset + (i+1)·size. Slices wholly left of
        // 0 are skipped, and the loop stops after the first prepared slice that reaches past the
        // right edge.
        if (!isPositiveDirection) {
            // cancel painting full offscreen to left text slices
            // and check that every slice is prepared to render settings
            for (int i = 0; i < renderingSlices.size(); i++) {
                if (renderOffset + sliceSize * (i + 1) <= 0) continue;
                if (!renderingSlices.get(i).isPrepared()) {
                    allSlicesPrepared = false;
                    break;
                } else {
                    if (renderOffset + i * sliceSize >= maxRenderOffset) break;
                }
            }
        } else {
            // cancel painting full off-screen to right text slices
            // and check that every slice is prepared to render settings
            for (int i = 0; i < renderingSlices.size(); i++) {
                if (renderOffset - sliceSize * (i + 1) >= maxRenderOffset) continue;
                if (!renderingSlices.get(i).isPrepared()) {
                    allSlicesPrepared = false;
                    break;
                } else {
                    if (renderOffset - i * sliceSize <= 0) break;
                }
            }
        }
        if (allSlicesPrepared) {
            if (isHorizontal) drawOffsetX = renderOffset;
            else drawOffsetY = renderOffset;
            return true;
        }

        // The step is undone so the text does not move past slices that are not yet rendered; the
        // frame is tried again next time.
        renderOffset -= offset;
        return false;
    }

    @Override
    public void onDrawFrame(long elapsedNanos) throws Exception {
        // tryLock keeps the render thread from ever blocking on initialize or performUpdate; the
        // frame is dropped instead.
        if (!initLock.tryLock()) {
            /*
                resource is locked and busy, skip drawing this frame
             */
            drawLockFailStat.add(1);
            return;
        }
        try {
            if (initialized == false) return;
            drawFrame(elapsedNanos);
        } finally {
            initLock.unlock();
        }
    }

    public abstract void drawFrame(long elapsedNanos) throws Exception;

    /**
     * Uses the same visibility bounds as updateOffset, but with strict comparisons, so slices
     * touching an edge are still drawn. The sign of offsetIdx tells drawSlice which way slices are
     * laid out.
     */
    public void drawSlices() throws Exception {
        /*
            draw slices and check drawn slice properties - if it's last content slice
         */
        int sliceSize = slicePipeline.getSlicePixelSize();

        if (!isPositiveDirection) {
            // cancel painting full offscreen to left text slices
            for (int i = 0; i < renderingSlices.size(); i++) {
                if (renderOffset + sliceSize * (i + 1) < 0) continue;

                TextSlice slice = renderingSlices.get(i);
                if (slice.isPrepared()) drawSlice(slice, i, sliceSize);

                if (renderOffset + i * sliceSize > maxRenderOffset) break;
            }
        } else {
            // cancel painting full off-screen to right text slices
            for (int i = 0; i < renderingSlices.size(); i++) {
                if (renderOffset - sliceSize * (i + 1) > maxRenderOffset) continue;

                TextSlice slice = renderingSlices.get(i);
                if (slice.isPrepared()) drawSlice(slice, -i, sliceSize);

                if (renderOffset - i * sliceSize < 0) break;
            }
        }

        // Decisions about switching and restarting depend only on the head slice.
        TextSlice slice = renderingSlices.get(0);
        if (slice.isLastContent() == false) {
            /*
                notify slices switcher thread once for slices switch
             */
            if (lastRenderIdx != lastNofifyIdx) {
                // The switcher is notified once the head slice has fully left the view. Example:
                // size 512, right-to-left, when renderOffset drops below -512.
                if ((!isPositiveDirection && renderOffset < -sliceSize) ||
                        (isPositiveDirection && renderOffset > maxRenderOffset + sliceSize)) {
                    lastNofifyIdx = lastRenderIdx;
                    sliceSwitcherThread.invokePipelineSwitch();
                }
            }
        } else {
            if (!isPositiveDirection) {
                // Example: a content boundary of 300 restarts the cycle once renderOffset goes
                // below -300.
                if (slice.getContentPixelBoundary() < -renderOffset) {
                    restartCycle();
                }
            } else {
                if (renderOffset-sliceSize + slice.getContentPixelBoundary() > maxRenderOffset) {
                    restartCycle();
                }
            }
        }
    }

    public abstract void drawSlice(TextSlice slice, int offsetIdx, int sliceSize) throws Exception;

    @Override
    public void updateText(CharSequence newText) {
        // After initialization the text is only queued; it takes effect when the cycle ends and
        // restartCycle wakes the switcher, which runs performUpdate.
        updateLock.lock();
        if (initialized) {
            pendingUpdateText = newText;
            isPendingUpdate = true;
        } else {
            text = newText;
        }
        updateLock.unlock();
    }

    @Override
    public void destroy() {
        // The pipeline and switcher are stopped once before taking initLock and again while
        // holding it. The second pass also covers any set up by an initialize that held the lock
        // in between. The thread reference is dropped without a join.
        initialized = false;

        if (slicePipeline != null) slicePipeline.setTerminated();
        if (sliceSwitcherThread != null) sliceSwitcherThread.stop();
        initLock.lock();
        if (slicePipeline != null) slicePipeline.setTerminated();

        if (sliceSwitcherThread != null) {
            sliceSwitcherThread.stop();
            sliceSwitcherThread = null;
        }
        onDestroy();
        initLock.unlock();
    }

}

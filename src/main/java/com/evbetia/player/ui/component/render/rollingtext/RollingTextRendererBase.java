/*
 * Scrolls a text across a view by cutting its layout into fixed-size slices from a SlicePipeline
 * and moving a render offset by elapsed time and speed. initialize holds initLock and updateLock
 * while it builds a StaticLayout and computes scale, signed speed, slice size and draw offsets. It
 * then sets up the pipeline and starts a background switcher thread. updateOffset advances the
 * offset only when every visible slice is prepared, and drawSlices draws those slices and either
 * wakes the switcher for the next slice or restarts the cycle after the last content. Text given
 * to updateText while initialized is applied by the switcher at a cycle restart through
 * performUpdate, which re-runs initialize.
 */
package com.evbetia.player.ui.component.render.rollingtext;

import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Process;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.evbetia.player.ui.component.render.IRenderer;
import com.evbetia.player.ui.component.render.rollingtext.slice.SlicePipeline;
import com.evbetia.player.ui.component.render.rollingtext.slice.TextSlice;
import com.evbetia.player.ui.component.render.util.TimeDeltaAverage;
import com.evbetia.player.util.CircularArray;
import com.evbetia.player.util.LongStatCounter;
import com.evbetia.player.util.TimeStatCounter;

import java.util.concurrent.locks.ReentrantLock;

public abstract class RollingTextRendererBase implements IRenderer {
	static final boolean isTrace = false;



	/**
	 * Read without locks by the draw and update paths; initialize and destroy clear it first so
	 * onDrawFrame and updateOffset stop touching slices that are being rebuilt.
	 */
	volatile boolean initialized = false;
	/**
	 * Starts true, so updateOffset does not move the text until resume is called.
	 */
	volatile boolean paused = true;
	/**
	 * Ratio of pixel size to target size per axis, set in initialize and handed to the pipeline;
	 * for example, 1920 pixels over a target width of 960 gives 2.0.
	 */
	PointF scale = new PointF(1.0f, 1.0f);


	final float targetViewWidth;
	final float targetViewHeight;
	CharSequence text;

	final boolean isHorizontal;
	final boolean isPositiveDirection;
	/**
	 * Raw configured speed; initialize turns it into the signed, scaled speedPixelPerSec.
	 */
	final float speed;

	int pixelWidth;
	int pixelHeight;



	TextPaint textPaint;
	Layout totalLayout;
	float totalTextHeight;

	final int DEFAULT_SLICE_SIZE = 512;
	SlicePipeline slicePipeline;
	int sliceWidth;
	int sliceHeight;
	SliceSwitcherThread sliceSwitcherThread;


	/**
	 * Extent of the viewport along the scroll axis (pixelWidth or pixelHeight), used as the far
	 * visibility bound for slices.
	 */
	int maxRenderOffset;

	/**
	 * Position of slice 0 along the scroll axis in pixels; updateOffset shifts it back by one
	 * slice size each time the pipeline advances, so the visible content does not jump.
	 */
	float renderOffset;
	/**
	 * Signed: negative when scrolling in the non-positive direction, and already multiplied by the
	 * axis scale.
	 */
	float speedPixelPerSec;

	TimeDeltaAverage frameAverage = new TimeDeltaAverage(120);

	int renderingSliceCount;
	CircularArray<TextSlice> renderingSlices;
	/**
	 * lastRenderIdx is the slice index of the leading slice at the last rebase; lastNofifyIdx
	 * records which of those has already requested a switch (-1 for none), so each leading slice
	 * wakes the switcher at most once.
	 */
	int lastRenderIdx;
	int lastNofifyIdx;

	float drawOffsetX = 0;
	float drawOffsetY = 0;

	/**
	 * Text waiting to be applied; together with the two flags below it, this is read by the draw
	 * and switcher threads.
	 */
	volatile CharSequence pendingUpdateText;
	private volatile boolean isPendingUpdateCycleRestart = false;
	volatile boolean isPendingUpdate = false;

	/**
	 * initLock guards the slices against rebuild while drawing, and updateLock guards text and the
	 * pending-update fields; every path that takes both takes initLock first.
	 */
	ReentrantLock initLock = new ReentrantLock(false);
	ReentrantLock updateLock = new ReentrantLock(false);

	/**
	 * One shared object that the pipeline fills on each switch, used by both the switcher thread
	 * and restartCycle.
	 */
	SlicePipeline.SwitchedSlices switchedSlices;



	/**
	 * Only stores the settings and a 28-size anti-aliased paint; no layout or slices exist until
	 * initialize runs.
	 */
	public RollingTextRendererBase(CharSequence text, float width, float height, boolean isHorizontal, boolean isPositive, float speed) {
		if (drawDebugSliceMark) {
			markPaint = new Paint();
		}
		drawLockStat = new TimeStatCounter();
		drawLockFailStat = new LongStatCounter();
		switchedSlices = new SlicePipeline.SwitchedSlices();

		this.targetViewWidth = width;
		this.targetViewHeight = height;
		this.text = text;
		this.isHorizontal = isHorizontal;
		this.isPositiveDirection = isPositive;
		this.speed = speed;

		textPaint = new TextPaint();
		textPaint.setSubpixelText(true);
		textPaint.setHinting(Paint.HINTING_ON);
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
	public void initialize(int viewWidthPixels, int viewHeightPixels) {

		// interrupt waiting drawFrame thread to avoid dead lock upon initialize
		initialized = false;
		// Locks are taken in the same order as in performUpdate; both are reentrant, so a call
		// from performUpdate does not block itself.
		try {
			initLock.lockInterruptibly();
			updateLock.lockInterruptibly();
		}catch (InterruptedException e){
			return;
		}

		// Update view size under all locks
		pixelWidth = viewWidthPixels;
		pixelHeight = viewHeightPixels;
		// Clearing this lets updateOffset move the text again after a rebuild.
		isPendingUpdateCycleRestart = false;

		try {
			// basics
			pixelWidth = viewWidthPixels;
			pixelHeight = viewHeightPixels;
			lastRenderIdx = 0;
			lastNofifyIdx = -1;
			drawOffsetX = 0;
			drawOffsetY = 0;

			// scale and direction
			scale.x = (float) pixelWidth / targetViewWidth;
			scale.y = (float) pixelHeight / targetViewHeight;
			long startTimestamp = System.currentTimeMillis();

			// managing speed
			// to have correct visual representation ticker speed is adjusted in order
			// to be able to see 1 chars movement even very slow
			speedPixelPerSec = speed / (10f + (100f / speed)) * 60;
			if (speedPixelPerSec > 1024f)
				speedPixelPerSec = 1024f;

			frameAverage.clear();

			// then slice size
			int sliceSize;

			// managing calcDimensions and rendering offset for horizontal and vertical mode
			if (isHorizontal) {
				if (isPositiveDirection == false) {
					// Text moving in the non-positive direction starts at the far edge and enters
					// from it; with zero speed it stays at 0 so that it is visible at once.
					renderOffset = speedPixelPerSec != 0 ? pixelWidth : 0;
					speedPixelPerSec = -speedPixelPerSec * scale.x;
				} else {
					renderOffset = 0;
					speedPixelPerSec = speedPixelPerSec * scale.x;
				}
				maxRenderOffset = pixelWidth;

				// NOTE: using desired width based on widest possible for single line
				// to avoid text stretch over configured width
				totalLayout = new StaticLayout(text, textPaint, Integer.MAX_VALUE >> 1, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
				startTimestamp = System.currentTimeMillis();
				totalTextHeight = totalLayout.getHeight() * scale.y;

				// Centers the text vertically: pixelHeight 100 and a text height of 40 give
				// round(60)/2 = 30; Math.round returns an integer, so odd values are floored after
				// halving.
				drawOffsetY = Math.round(pixelHeight - totalTextHeight) / 2;
				sliceHeight = Math.min(pixelHeight, (int)Math.ceil(totalTextHeight)); // use total text height, to avoid clipping if it less than screen height
				sliceSize = calcSliceSize((int)Math.ceil(totalLayout.getLineWidth(0)));
				sliceWidth = sliceSize;
			} else {
				if (isPositiveDirection == false) {
					renderOffset = speedPixelPerSec != 0 ? pixelHeight : 0;
					speedPixelPerSec = -speedPixelPerSec * scale.y;
				} else {
					renderOffset = 0;
					speedPixelPerSec = speedPixelPerSec * scale.y;
				}
				maxRenderOffset = pixelHeight;

				// Layout width is the view width in unscaled units, so lines wrap at the view
				// width once drawn with scale.x.
				totalLayout = new StaticLayout(text, textPaint, (int)Math.floor(pixelWidth / scale.x), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
				startTimestamp = System.currentTimeMillis();
				totalTextHeight = totalLayout.getHeight() * scale.y;
				// all content in view is loaded inside slice, so it's 100% width square
				sliceSize = calcSliceSize((int)Math.ceil(totalTextHeight));
				sliceHeight = sliceSize;
				sliceWidth = pixelWidth;
			}

			// Built once and reused across re-initializations; its prepare hook forwards to
			// prepareSliceOnSwitch on whatever thread runs the switch.
			if(slicePipeline == null){
				slicePipeline = new SlicePipeline(isHorizontal, isPositiveDirection){
					@Override
					protected void onPrepareSlice(SlicePipeline.SwitchedSlices switchedSlices) {
						prepareSliceOnSwitch(switchedSlices);
					}
				};
			}

			// setup slice build pipeline with given slice size
			slicePipeline.init(totalLayout,
					textPaint,
					sliceSize,
					scale,
					pixelWidth,
					pixelHeight);
			slicePipeline.generateInitialSlices();
			renderingSlices = slicePipeline.getRenderingSlices();
			// Count is cached after the initial slices are generated.
			renderingSliceCount = renderingSlices.size();

			// A running switcher is kept; a new one is started only after stop has marked the old
			// one finished.
			if(sliceSwitcherThread == null || sliceSwitcherThread.isFinished()) {
				sliceSwitcherThread = new SliceSwitcherThread();
				sliceSwitcherThread.start();
			}

			// Runs while both locks are still held and before initialized is set, so no frame
			// draws during it.
			onInitialize();
			// Finally mark rendered as initialized
			initialized = true;
		}
		finally{
			initLock.unlock();
			updateLock.unlock();
		}
	}

	/**
	 * Maps width to 32, 128 or 512 (each shift by 2 multiplies by 4): width 20 gives 32, 100 gives
	 * 128, and 200 or anything above 256 gives 512. Zero or negative widths give 32.
	 */
	private int calcSliceSize(int textWidth){
		int sliceSize;
		if(textWidth > 256){
			sliceSize = 512;
		}else{
			sliceSize = 32;
			while (sliceSize < textWidth){
				sliceSize = sliceSize << 2;
			}
		}
		return sliceSize;
	}

	@Override
	public void destroy() {
		// Cleared before anything else so that drawing and offset updates stop before buffers are
		// released.
		initialized = false;

		// deny acquisition of new slices
		if(slicePipeline != null) {
			slicePipeline.setTerminated();
		}

		// stop the switcher first: it may hold switchSync while waiting for initLock in performUpdate
		if(sliceSwitcherThread!=null){
			sliceSwitcherThread.stop();
		}
		// lock against current slices being in draw
		initLock.lock();
		if(slicePipeline != null) {
			// release all buffers
			slicePipeline.setTerminated();
		}
		// stop switcher
		if(sliceSwitcherThread!=null){
			sliceSwitcherThread.stop();
			// Dropped so that a later initialize starts a fresh switcher thread.
			sliceSwitcherThread = null;
		}
		onDestroy();
		initLock.unlock();
	}

	/**
	 * While initialized, new text only becomes pending and is applied at the next cycle restart.
	 * Otherwise it replaces text directly and is used by the next initialize.
	 */
	public void updateText(CharSequence newText) {
		updateLock.lock();
		if (initialized) {
			pendingUpdateText = newText;
			isPendingUpdate = true;
		} else {
			text = newText;
		}
		updateLock.unlock();
	}

	/**
	 * Wraps one background thread that waits on switchSync; each wakeup performs either one
	 * pipeline switch or a pending update.
	 */
	class SliceSwitcherThread implements Runnable {
		TimeStatCounter.TimeStatsData stats;
		TimeStatCounter switchStat;
		Object switchSync = new Object();
		Thread switcherThread;
		/**
		 * Written and read under switchSync in stop and isFinished.
		 */
		boolean stopped = false;

		public SliceSwitcherThread() {
			switcherThread = new Thread(this, "RollingTextSliceSwitcher");

		}

		@Override
		public void run() {
			try {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				onSwitcherThreadInit();
				while (!stopped && !Thread.currentThread().isInterrupted()) {
					synchronized (switchSync) {
						try {
							// Waiting releases switchSync; invokePipelineSwitch or stop wakes it.
							switchSync.wait();
							if (stopped)
								break;
							if (Thread.currentThread().isInterrupted()) {
								break;
							}
						} catch (InterruptedException e) {
							stopped = true;
							break;
						}
						// The switch runs while switchSync is held, so invokePipelineSwitch,
						// waitForIdle and stop block their callers, including the draw thread,
						// until it finishes.
						if (slicePipeline != null) {
							switchPipelineSlices(switchedSlices);
						}
					}
				}
				onSwitcherThreadExit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void invokePipelineSwitch() {
			synchronized (switchSync) {
				switchSync.notify();
			}
		}
		/**
		 * Returns only once no switch is running, because a switch holds switchSync while the
		 * thread releases it when waiting.
		 */
		public void waitForIdle() {
			synchronized (switchSync) {
			}
		}

		public void start() {

			// Priority 3 is below Thread.NORM_PRIORITY (5).
			switcherThread.setPriority(3);
			switcherThread.start();
		}
		/**
		 * Sets the flag, interrupts the thread and notifies it, so it leaves wait either way; it
		 * does not join the thread.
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
				switcherThread.interrupt();
			}
		}
		public boolean isFinished() {
			synchronized (switchSync) {
				return stopped;
			}
		}
	}


	protected void onSwitcherThreadInit() {

	}

	protected void onSwitcherThreadExit() {
	}


	/**
	 * Called from the pipeline's onPrepareSlice hook during a switch.
	 */
	protected void prepareSliceOnSwitch(SlicePipeline.SwitchedSlices switchedSlices) {
		onPrepareSlice(switchedSlices);
	}

	/**
	 * When restartCycle has flagged a pending update, the text is rebuilt instead of advancing the
	 * pipeline.
	 */
	private void switchPipelineSlices(SlicePipeline.SwitchedSlices switchedSlices) {
		// if update is pending, do nothing, if current cycle is restarted
		if (isPendingUpdate && isPendingUpdateCycleRestart) {
			// when waiting for end of cycle to restart
			performUpdate();
		} else {
			slicePipeline.switchPipelineSlice(switchedSlices);
		}
	}

	/**
	 * Resets the offset to the start edge. With an update pending, it raises the restart flag,
	 * which freezes updateOffset until performUpdate clears it, and leaves the rebuild to the
	 * switcher.
	 */
	private void restartCycle() throws Exception {
		if(isHorizontal){
			renderOffset = isPositiveDirection ? 0 : pixelWidth;
		} else {
			renderOffset = isPositiveDirection ? 0 : pixelHeight;
		}

		lastRenderIdx = 0;
		lastNofifyIdx = -1;
		if (isPendingUpdate) {
			isPendingUpdateCycleRestart = true;
			sliceSwitcherThread.invokePipelineSwitch();
		}
		else {
			slicePipeline.getPipelineSlices(renderingSlices);

			// Without an update, the pipeline is rotated on the calling thread until slice 0 holds
			// the start of the content again.
			while(!renderingSlices.get(0).isFirstContent()){
				slicePipeline.switchPipelineSlice(switchedSlices);
				slicePipeline.getPipelineSlices(renderingSlices);
			}
			onResetOnCycleRestart();
		}
	}

	protected void onUpdatePerformed(){

	}

	protected void onResetOnCycleRestart() throws Exception{

	}

	// Must be called in ticker slice generator thread
	protected void performUpdate() {
		initLock.lock();
		updateLock.lock();
		if (initialized) {
			isPendingUpdate = false;
			// A null pending text is treated as empty text; equal text re-initializes the slices too.
			if(pendingUpdateText == null){
				pendingUpdateText = "";
			}
			text = pendingUpdateText;
			// Called while both locks are held; both locks are reentrant, so initialize can
			// take them again on this thread.
			initialize(pixelWidth, pixelHeight);
			onUpdatePerformed();
		} else {
			text = pendingUpdateText;
		}
		// Cleared on both branches so that updateOffset resumes even when not initialized.
		isPendingUpdateCycleRestart = false;
		isPendingUpdate = false;
		updateLock.unlock();
		initLock.unlock();
	}


	/**
	 * Returns true only after moving drawOffsetX or drawOffsetY. It returns false when not
	 * initialized, paused, waiting on a restart, given a negative delta, or when a visible slice
	 * is not yet prepared.
	 */
	protected boolean updateOffset(long frameTime) {
		if(initialized && !paused && !isPendingUpdateCycleRestart){

			// elapsed frame time
			long dt = frameAverage.getFrameDelta(frameTime);
			if (dt < 0)
				return false;

			// process switch to next slice if rendered slice is changed
			// ---
			slicePipeline.getPipelineSlices(renderingSlices);
			TextSlice currentSlice = renderingSlices.get(0);
			int renderedSliceIdx = currentSlice.getSliceIndex();
			int pixelSize;
			// The leading slice changed, so the pipeline advanced; the offset is rebased by one
			// slice. Example in the positive direction: an offset of 600 with a slice size of 512
			// becomes 88.
			if (renderedSliceIdx != lastRenderIdx) {
				pixelSize = slicePipeline.getSlicePixelSize();
				if (isPositiveDirection == false) {
					if (renderOffset + pixelSize > 0) {
						Log.d(this.getClass().getSimpleName(), "unexpected positive offset", new Exception("unexpected positive offset" + (renderOffset + pixelSize)));
					}
					renderOffset += pixelSize;
				} else {
					if (renderOffset < 0) {
						Log.d(this.getClass().getSimpleName(), "unexpected negative offset", new Exception("unexpected negative offset" + renderOffset));
					}
					renderOffset -= pixelSize;
				}

				// start again from index that was rendered
				lastRenderIdx = renderingSlices.get(0).getSliceIndex();
			}

			// ---
			// process slice switching
			// ---

			// move slices according elapsed time and speed
			float frameSpeed = speedPixelPerSec * dt / 1e9f;
			renderOffset += frameSpeed;

			boolean readyToDraw = true;
			pixelSize = slicePipeline.getSlicePixelSize();
			// Slice i spans renderOffset+i*pixelSize to renderOffset+(i+1)*pixelSize; the loop
			// stops at the first slice that starts past maxRenderOffset. The positive branch
			// mirrors this toward 0.
			if (isPositiveDirection == false) {
				for (int i = 0; i < renderingSlices.size(); i++) {
					if (renderOffset + (i + 1) * pixelSize > 0) {
						// only visible slices must be prepared
						TextSlice slice = renderingSlices.get(i);
						if (!slice.isPrepared()) {
							readyToDraw = false;
							break;
						}
						if (renderOffset + pixelSize * i >= maxRenderOffset) {
							break;
						}
					}
				}
			} else {
				for (int i = 0; i < renderingSlices.size(); i++) {
					if (renderOffset - (i + 1) * pixelSize < maxRenderOffset) {
						// only visible slices must be prepared
						TextSlice slice = renderingSlices.get(i);
						if (!slice.isPrepared()) {
							readyToDraw = false;
							break;
						}
						if (renderOffset - pixelSize * i <= 0) {
							break;
						}
					}
				}
			}

			if (readyToDraw == false) {
				// slice required by dimensions is not ready, wait
				// rollback movement
				renderOffset -= frameSpeed;
				return false;
			} else {
				if (isHorizontal) {
					drawOffsetX = renderOffset;
				} else {
					drawOffsetY = renderOffset;
				}
				return true;
			}
		}
		return false;
	}

	// ---
	// Drawing
	// ---

	TimeStatCounter drawCounter;

	TimeStatCounter createCounter;
	TimeStatCounter measureCounter;
	TimeStatCounter totalCounter;

	TimeStatCounter drawLockStat;
	LongStatCounter drawLockFailStat;

	Paint markPaint;
	boolean drawDebugSliceMark = false;



	@Override
	public void onDrawFrame(final long frameNanoTime) throws Exception {

		// do not block drawing: if lock owns by sliceBuild thread, failed to lock but do not block
		final boolean locked = initLock.tryLock();

		// just skip this frame
		if(!locked){
			drawLockFailStat.add(1);
			return;
		}
		try {

			// Returning inside try still runs the finally block, so the lock is released.
			if (!initialized) {
				return;
			}
			drawFrame(frameNanoTime);
		}
		finally {
			initLock.unlock();
		}
	}

	protected abstract void drawFrame(long frameNanoTime) throws Exception;

	/**
	 * Uses the same visibility ranges as updateOffset, but an unprepared slice is skipped instead
	 * of stopping the frame; the index is i or -i according to direction.
	 */
	protected void drawSlices() throws Exception {

		int pixelSize = slicePipeline.getSlicePixelSize();
		if (isPositiveDirection == false) {
			for(int i=0; i<renderingSlices.size();i++) {
				if(!(renderOffset + (i+1)*pixelSize < 0)){
					TextSlice slice = renderingSlices.get(i);
					if(slice.isPrepared()){
						drawSlice(slice, i, pixelSize);
					}
					if (renderOffset + pixelSize * i > maxRenderOffset) {
						break;
					}
				}
			}
		} else {
			for(int i=0; i<renderingSlices.size();i++) {
				if(!(renderOffset - (i+1)*pixelSize > maxRenderOffset)){
					TextSlice slice = renderingSlices.get(i);
					if(slice.isPrepared()){
						drawSlice(slice, -i, pixelSize);
					}
					if( renderOffset - pixelSize * i < 0){
						break;
					}
				}
			}
		}
		// request next
		TextSlice topSlice = renderingSlices.get(0);
		if (!topSlice.isLastContent()) {
			if (lastRenderIdx != lastNofifyIdx) {
				// Example in the negative direction: with pixelSize 512, an offset of -520 means
				// slice 0 is fully past the edge, so the switcher is woken once for this
				// lastRenderIdx.
				if((isPositiveDirection == false && renderOffset < -pixelSize) ||
					(isPositiveDirection == true && renderOffset > maxRenderOffset + pixelSize)) {
					lastNofifyIdx = lastRenderIdx;
					sliceSwitcherThread.invokePipelineSwitch();
				}
			}
		} else {
			// The cycle restarts once the end of the last content, found through
			// getContentPixelBoundary, has passed out of the view.
			boolean restartCycle = (isPositiveDirection == false &&
					topSlice.getContentPixelBoundary() < -renderOffset) ||
					(isPositiveDirection == true && renderOffset
							- pixelSize + topSlice.getContentPixelBoundary() > maxRenderOffset );
			if (restartCycle) {
				restartCycle();
			}
		}
	}

	protected abstract void drawSlice(TextSlice slice, int index, int pixelSize) throws Exception;

	protected abstract void onPrepareSlice(SlicePipeline.SwitchedSlices switchedSlices);
	protected abstract void onInitialize();
	protected abstract void onDestroy();

}

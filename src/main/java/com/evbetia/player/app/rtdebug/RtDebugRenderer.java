/*
 * Draws a debug overlay each frame: a 46-pixel header band with a play-clock indicator and labels,
 * redrawn only when the clock's whole second changes, and below it the latest actions with their
 * clock timestamps. Everything is painted into an offscreen ARGB bitmap created by initialize,
 * which onDrawFrame then copies onto the canvas given to setCanvas. setAction records actions
 * under the lock on the actions list and sets actionsChanged. The frame loop copies both lists
 * under the same lock before redrawing.
 */
package com.evbetia.player.app.rtdebug;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.evbetia.player.app.RtDebugHandler;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.PlaySyncRtDebugData;
import com.evbetia.player.platform.impl.ui.view.render.ICanvasRenderer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;

public class RtDebugRenderer implements ICanvasRenderer, RtDebugHandler {
    final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    final Paint blinkPaint = new Paint();
    final Paint fillPaint = new Paint();
    final Paint textPaint = new Paint();
    final FastDateFormat timeFormat;
    long lastDisplaySec;
    Canvas frameCanvas;
    Bitmap drawBitmap;
    Canvas drawCanvas;
    IAppContext appContext;
    int width;
    int height;
    final LinkedList<String> actions;
    final LinkedList<Long> actionTimes;
    boolean actionsChanged;

    public RtDebugRenderer(IAppContext appContext) {
        this.textPaint.setSubpixelText(true);
        this.textPaint.setHinting(Paint.HINTING_ON);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextSize(28);
        this.textPaint.setColor(Color.LTGRAY);
        this.blinkPaint.setAntiAlias(true);
        this.fillPaint.setColor(Color.TRANSPARENT);
        // CLEAR mode makes rectangle fills erase pixels to transparent rather than paint over
        // them, which is how regions are wiped before redrawing.
        this.fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.timeFormat = FastDateFormat.getInstance("HH:mm:ss.SSS");
        // Any non-negative clock time yields a second different from -1, so the first frame draws
        // the header.
        this.lastDisplaySec = -1;
        this.actions = new LinkedList<>();
        this.actionTimes = new LinkedList<>();
        this.actionsChanged = false;
        this.appContext = appContext;
    }

    public void initialize(int width, int height) {
        // Any earlier bitmap is recycled first. Setting actionsChanged makes the next frame redraw
        // the action list onto the new blank bitmap.
        this.destroy();
        this.width = width;
        this.height = height;
        this.drawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.drawCanvas = new Canvas(this.drawBitmap);
        synchronized(this.actions) {
            this.actionsChanged = true;
        }
    }

    public void destroy() {
        if (this.drawBitmap != null) {
            this.drawBitmap.recycle();
            this.drawBitmap = null;
        }

    }

    /**
     * initialize and setCanvas must run first; drawCanvas, drawBitmap and frameCanvas are used
     * here without null checks.
     */
    public void onDrawFrame(long frameTime) throws Exception {
        long realTime = System.currentTimeMillis();
        // Both times come from the play clock, while realTime keeps wall-clock time to compare
        // against it.
        long renderClockTime = this.getClockTime();
        long currentSec = renderClockTime / 1000L;
        String line;
        if (currentSec != this.lastDisplaySec) {
            this.lastDisplaySec = currentSec;
            this.drawCanvas.drawRect(0.0F, 0.0F, this.width, 46.0F, this.fillPaint);
            PlaySyncRtDebugData data = PlaySyncRtDebugData.getDebugRenderData(renderClockTime, realTime, this.appContext.getPlayClock());
            if (this.appContext.getPlayClock().isEnabled()) {
                // The indicator blinks, using the data's color on even seconds and transparent on
                // odd ones, so second 7 hides it.
                if (currentSec % 2L == 0L) {
                    this.blinkPaint.setColor(data.indicatorColor);
                } else {
                    this.blinkPaint.setColor(Color.TRANSPARENT);
                }

                this.drawCanvas.drawCircle(24.0F, 24.0F, 18.0F, this.blinkPaint);
                this.textPaint.setTextSize(18.0F);
                this.drawCanvas.drawText(data.clockLabel, 48.0F, 22.0F, this.textPaint);
                this.textPaint.setTextSize(14.0F);
                this.drawCanvas.drawText(data.detailText, 48.0F, 40.0F, this.textPaint);
            } else {
                // Opaque red, shown while the play clock is disabled.
                this.blinkPaint.setColor(Color.RED);
                this.drawCanvas.drawCircle(24.0F, 24.0F, 18.0F, this.blinkPaint);
                this.textPaint.setTextSize(18.0F);
                this.drawCanvas.drawText(data.clockLabel, 48.0F, 22.0F, this.textPaint);
            }
        }

        List<String> actionsSnapshot = null;
        List<Long> actionTimesSnapshot = null;
        // Only copies are made under the lock, so text drawing happens outside it and setAction is
        // not blocked while rendering.
        synchronized(this.actions) {
            if (this.actionsChanged) {
                actionsSnapshot = new ArrayList<>(this.actions);
                actionTimesSnapshot = new ArrayList<>(this.actionTimes);
                this.actionsChanged = false;
            }
        }

        if (actionsSnapshot != null) {
            this.drawCanvas.drawRect(0.0F, 46.0F, this.width, this.height, this.fillPaint);
            this.textPaint.setTextSize(10.0F);
            int rows = actionsSnapshot.size();

            // The newest entry is drawn at row 3 and each older one a row lower, at y = 18 + row *
            // 12; the newest therefore sits at y 54, just below the 46-pixel header.
            for(int i = rows - 1; i >= 0; --i) {
                line = this.timeFormat.format(actionTimesSnapshot.get(i)) + " " + actionsSnapshot.get(i);
                this.drawLogText(line, rows - i + 2, 18, 12);
            }
        }

        // Drawing transparent in SRC mode wipes the frame canvas fully before the bitmap is
        // copied.
        this.frameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        this.frameCanvas.scale(1.00001F, 1.00001F);
        this.frameCanvas.drawBitmap(this.drawBitmap, 0.0F, 0.0F, this.bitmapPaint);
    }

    public void setAction(String action) {
        long time = this.getClockTime();
        synchronized(this.actions) {
            this.actions.add(action);
            this.actionTimes.add(time);

            // Both lists grow in step and are trimmed to their 40 newest entries, so each index
            // pairs an action with its own time.
            while(this.actions.size() > 40) {
                this.actions.removeFirst();
            }

            while(this.actionTimes.size() > 40) {
                this.actionTimes.removeFirst();
            }

            this.actionsChanged = true;
        }

        // The debug log gets the same play-clock timestamp that the overlay shows for this action.
        AppContext.logger().debug(this, this.timeFormat.format(time) + " " + action);
    }

    private void drawLogText(String logLine, int row, int offset, int size) {
        this.drawCanvas.drawText(logLine, 10.0F, offset + row * size, this.textPaint);
    }

    public void setCanvas(Canvas canvas) {
        this.frameCanvas = canvas;
    }

    /**
     * The header second and every action timestamp come from the play clock, not wall time.
     */
    private long getClockTime() {
        return this.appContext.getPlayClock().getTime();
    }

    public void pause() {
    }

    public void resume() {
    }
}

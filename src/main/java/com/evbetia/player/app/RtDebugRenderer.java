/*
 * Draws a real-time debug overlay with a header showing play clock status and a list of the most
 * recent actions reported through setAction. Drawing goes into an offscreen bitmap made by
 * initialize, which must run before onDrawFrame. Each frame then copies that bitmap onto the
 * canvas given to setCanvas. The header is repainted once per play-clock second, and the list only
 * after setAction or initialize marks it changed. A lock on the action list guards the entries and
 * the flag they share.
 */
package com.evbetia.player.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.PlaySyncRtDebugData;
import com.evbetia.player.platform.impl.ui.view.render.ICanvasRenderer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Real Time debugging frame renderer
 */
public class RtDebugRenderer implements ICanvasRenderer, RtDebugHandler {

    final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    final Paint blinkPaint = new Paint();
    final Paint fillPaint = new Paint();
    final Paint textPaint = new Paint();

    Canvas frameCanvas, drawCanvas;
    Bitmap drawBitmap;
    int width, height;
    IAppContext appContext;

    /**
     * Create renderer for the AppContext
     * @param appContext - AppContext to use
     */
    public RtDebugRenderer(IAppContext appContext) {
        textPaint.setSubpixelText(true);
        textPaint.setHinting(Paint.HINTING_ON);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(28);
        textPaint.setColor(Color.LTGRAY);

        blinkPaint.setAntiAlias(true);

        fillPaint.setColor(Color.TRANSPARENT);
        // CLEAR mode makes rectangles drawn with this paint erase pixels to transparent instead of
        // painting over them; onDrawFrame uses it to wipe the header band and the log area.
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        this.appContext = appContext;
    }

    @Override
    public void initialize(int width, int height) {
        // Recycles any bitmap from an earlier call before allocating one at the new size.
        destroy();

        this.width = width;
        this.height = height;

        drawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(drawBitmap);

        synchronized (actions) {
            // Forces the log to be redrawn into the new, empty bitmap on the next frame.
            actionsChanged = true;
        }
    }

    @Override
    public void destroy() {
        if (drawBitmap != null) {
            drawBitmap.recycle();
            drawBitmap = null;
        }
    }

    @Override
    public void setCanvas(Canvas canvas) {
        frameCanvas = canvas;
    }

    final FastDateFormat timeFormat = FastDateFormat.getInstance("HH:mm:ss.SSS");

    /**
     * 1 time per second repaint current clock data
     */
    long lastDisplaySec = -1;

    @Override
    public void onDrawFrame(long frameTime) throws Exception {

        long realTime = System.currentTimeMillis();
        long renderClockTime = getClockTime();
        long renderSec = renderClockTime / 1000;

        // Starting from -1, the first frame with a non-negative clock time always paints the
        // header. After that it repaints only when the whole second changes.
        if (renderSec != lastDisplaySec) {
            lastDisplaySec = renderSec;

            drawCanvas.drawRect(0, 0, width, 46, fillPaint);

            PlaySyncRtDebugData rtData = PlaySyncRtDebugData.getDebugRenderData(renderClockTime, realTime, appContext.getPlayClock());
            if (appContext.getPlayClock().isEnabled()) {
                // Blinks the indicator: even seconds such as 100 use the data's indicator colour,
                // while odd ones such as 101 draw a transparent circle, leaving the cleared band
                // empty there.
                if ((renderSec % 2) == 0) {
                    blinkPaint.setColor(rtData.indicatorColor);
                } else {
                    blinkPaint.setColor(Color.TRANSPARENT);
                }

                drawCanvas.drawCircle(24, 24, 18, blinkPaint);

                textPaint.setTextSize(18);
                drawCanvas.drawText(rtData.clockLabel, 48, 22, textPaint);

                textPaint.setTextSize(14);
                drawCanvas.drawText(rtData.detailText, 48, 40, textPaint);
            } else {
                blinkPaint.setColor(Color.RED);// always RED
                drawCanvas.drawCircle(24, 24, 18, blinkPaint);

                textPaint.setTextSize(18);
                drawCanvas.drawText(rtData.clockLabel, 48, 22, textPaint);
            }
        }

        List<String> actionsTmp = null;
        List<Long> actionTimesTmp = null;
        // Copies both lists under the lock so drawing does not block setAction. A null copy means
        // nothing changed, and the previous log stays in the bitmap.
        synchronized (actions) {
            if (actionsChanged) {
                actionsTmp = new ArrayList<String>(actions);
                actionTimesTmp = new ArrayList<Long>(actionTimes);
                actionsChanged = false;
            }
        }

        if (actionsTmp != null) {
            drawCanvas.drawRect(0, 46, width, height, fillPaint);

            textPaint.setTextSize(10);

            int cnt = actionsTmp.size();
            // Newest entry first: the last index gets row 3, drawn at y = 18 + 3 * 12 = 54. With
            // the full 40 entries, the oldest lands on row 42, at y = 522.
            for (int i = cnt - 1; i >= 0; i--) {
                String line = timeFormat.format(actionTimesTmp.get(i)) + " " + actionsTmp.get(i);
                drawLogText(line, (cnt - i) + 2, 18, 12);
            }
        }

        // SRC mode replaces the frame's pixels with transparent before the bitmap is drawn, so
        // nothing from the earlier frame shows through.
        frameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        frameCanvas.scale(1.00001f, 1.00001f);
        frameCanvas.drawBitmap(drawBitmap, 0, 0, bitmapPaint);
    }

    /**
     * Action log
     */
    final LinkedList<String> actions = new LinkedList<String>();
    final LinkedList<Long> actionTimes = new LinkedList<Long>();
    boolean actionsChanged = false;

    @Override
    public void setAction(String action) {
        long time = getClockTime();
        synchronized (actions) {
            actions.add(action);
            actionTimes.add(time);

            // Both lists grow by one and are trimmed to the same cap of 40, keeping their indexes
            // paired for onDrawFrame.
            while (actions.size() > 40) {
                actions.removeFirst();
            }

            while (actionTimes.size() > 40) {
                actionTimes.removeFirst();
            }

            actionsChanged = true;
        }
        // Logged after the lock is released, with the same clock time that was stored.
        AppContext.logger().debug(this, timeFormat.format(time)+" "+action);
    }

    private void drawLogText(String logLine, int row, int offset, int size) {
        drawCanvas.drawText(logLine, 10, offset + row * size, textPaint);
    }


    /**
     * Uses the play clock rather than wall time, so log times and the once-per-second header
     * follow that clock.
     */
    private long getClockTime() {
        return appContext.getPlayClock().getTime();
    }

    @Override
    public void pause() {}

    @Override
    public void resume() {}
}

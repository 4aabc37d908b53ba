/*
 * Keeps a running average of the time between successive frame timestamps over the most recent
 * frames. At most the capacity given to the constructor is held, in a circular buffer alongside a
 * running total.
 */
package com.evbetia.player.platform.impl.ui.view.render.util;

import com.evbetia.player.util.LongCircularArray;

public class TimeDeltaAverage {
    public long frameDeltasTotal;
    public long lastFrameTime;
    public final int framesAvCapacitiy;
    public LongCircularArray frameDeltas;

    {
        frameDeltasTotal = 0;
        lastFrameTime = 0;
    }

    public TimeDeltaAverage(int anim_frame_av_capacity) {
        framesAvCapacitiy = anim_frame_av_capacity;
        frameDeltas = new LongCircularArray(anim_frame_av_capacity);
    }

    /**
     * Returns the mean of the buffered deltas, or -1 when the gap exceeds 160,000,000 ns; that gap
     * is not stored, but lastFrameTime still moves forward. With capacity 3 and deltas of 16M, 18M
     * and 17M the mean is 17M. A fourth delta of 20M evicts 16M, giving 55M / 3 = 18,333,333 by
     * integer division.
     */
    public long getFrameDelta(long frameStart) {
        // nanoseconds; the first frame assumes a ~60 fps delta
        long frameDelta = 16000000l;

        if (lastFrameTime != 0) {
            frameDelta = frameStart - lastFrameTime;
        }
        lastFrameTime = frameStart;

        //skip frame jank: deltas longer than ten frames are not averaged
        if (frameDelta > 10*16000000) {
            return -1;
        }

        if (frameDeltas.size() == framesAvCapacitiy) {
            frameDeltasTotal -= frameDeltas.popFirst();
        }
        frameDeltas.addLast(frameDelta);
        frameDeltasTotal += frameDelta;

        return frameDeltasTotal / frameDeltas.size();
    }
    /**
     * Empties the buffer and zeroes lastFrameTime, so the next getFrameDelta call is treated as
     * the first frame.
     */
    public void clear() {
        while (frameDeltas.size() > 0) {
            frameDeltas.popLast();
        }
        frameDeltasTotal = 0;
        lastFrameTime = 0;
    }

}

/*
 * Turns successive nanosecond frame timestamps into a moving average of frame deltas over the last
 * maxAvCount frames. The first call after construction or clear() assumes a 16 ms delta.
 */
package com.evbetia.player.ui.component.render.util;

import com.evbetia.player.util.LongCircularArray;

public class TimeDeltaAverage {
    long frameDeltasTotal = 0;
    long lastFrameTime = 0;
    final int framesAvCapacitiy;
    LongCircularArray frameDeltas;

    public TimeDeltaAverage(int maxAvCount) {
        framesAvCapacitiy = maxAvCount;
        frameDeltas = new LongCircularArray(framesAvCapacitiy);
    }

    public long getFrameDelta(long frameTimeNano) {
        long frameDelta;

        if (lastFrameTime != 0) {
            frameDelta = frameTimeNano - lastFrameTime;
        } else {
            frameDelta = 16000000; // 16ms
        }

        lastFrameTime = frameTimeNano;

        // A delta over 160 ms returns -1 and is left out of the average. lastFrameTime has already
        // been updated, so the next delta is measured from this frame.
        if (frameDelta > 160000000) {
            return -1;
        } else {
            if (frameDeltas.size() == framesAvCapacitiy) {
                frameDeltasTotal -= frameDeltas.popFirst();
            }
            frameDeltas.addLast(frameDelta);
            frameDeltasTotal += frameDelta;

            // Takes the integer mean of the window. With capacity 3 and deltas of 16, 17 and 18 ms
            // the result is 17 ms; a following 20 ms evicts 16 and gives 55/3 = 18 ms.
            frameDelta = frameDeltasTotal / frameDeltas.size();
        }

        return frameDelta;
    }

    public void clear() {
        while (frameDeltas.size() > 0) {
            frameDeltas.popLast();
        }
        frameDeltasTotal = 0;
        lastFrameTime = 0;
    }

}

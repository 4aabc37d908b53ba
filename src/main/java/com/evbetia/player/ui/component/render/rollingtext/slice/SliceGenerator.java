/*
 * Wraps one of four direction-specific slice generators, chosen once in the constructor from the
 * horizontal and positive-direction flags, and forwards init, generate and setTerminated to it
 * unchanged, so callers hold a single type whatever the scroll direction.
 */
package com.evbetia.player.ui.component.render.rollingtext.slice;

import android.graphics.PointF;
import android.text.Layout;
import android.text.TextPaint;

public class SliceGenerator implements ISliceGenerator {
    boolean isHorizontal;
    boolean isPositiveDirection;

    /**
     * Fixed at construction: horizontal negative uses the HN generator, horizontal positive HP,
     * vertical negative VN and vertical positive VP.
     */
    ISliceGenerator sliceGenerator;

    public SliceGenerator(boolean isHorizontal, boolean isPositiveDirection) {
        this.isHorizontal = isHorizontal;
        this.isPositiveDirection = isPositiveDirection;
        if (isHorizontal) {
            if (!isPositiveDirection) {
                sliceGenerator = new SliceGeneratorHN();
            } else {
                sliceGenerator = new SliceGeneratorHP();
            }
        } else {
            if (!isPositiveDirection) {
                sliceGenerator = new SliceGeneratorVN();
            } else {
                sliceGenerator = new SliceGeneratorVP();
            }
        }
    }

    /**
     * Must run before generate, since the wrapped generator takes its layout, sizes and scale from
     * this call.
     */
    @Override
    public void init(Layout totalLayout, int slicePixelSize, PointF scale, TextPaint textPaint) {
        sliceGenerator.init(totalLayout, slicePixelSize, scale, textPaint);
    }

    @Override
    public void generate(TextSlice slice, int startPos, float startOffset) {
        sliceGenerator.generate(slice, startPos, startOffset);
    }

    public ISliceGenerator getSliceGenerator() {
        return sliceGenerator;
    }

    public boolean isHorizontal() {
        return isHorizontal;
    }

    public boolean isPositiveDirection() {
        return isPositiveDirection;
    }

    @Override
    public void setTerminated() {
        sliceGenerator.setTerminated();
    }
}

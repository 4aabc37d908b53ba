package com.evbetia.player.platform.impl.text;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets the text size in pixels; unlike AbsoluteSizeSpan the size may be fractional.
 */
public class FontSizeSpan extends MetricAffectingSpan {

    public final float size;

    public FontSizeSpan(float size) {
        this.size = size;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTextSize(size);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTextSize(size);
    }
}

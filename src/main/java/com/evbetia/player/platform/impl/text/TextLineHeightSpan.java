package com.evbetia.player.platform.impl.text;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;

import androidx.annotation.FloatRange;
import androidx.annotation.Px;

import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Line height span that remembers the metrics chosen for the current line per paint, so a line's height
 * grows to fit the tallest span placed on it.
 */
public class TextLineHeightSpan implements LineHeightSpan.WithDensity {

    /**
     * Shared by all spans. Weak keys let an entry go once its paint is no longer referenced.
     */
    public static final Map<TextPaint, MetricData> lastMetricData = new WeakHashMap<>();

    public static class MetricData {
        public int ascent;
        public int descent;
        /**
         * -1 marks that no line has been recorded for this paint yet.
         */
        public int lineV = -1;
    }

    public final float fontSize;
    public final float lineHeight;
    public final int start;
    public final int end;

    public TextLineHeightSpan(@FloatRange(from = 1.0f) @Px float fontSize,
                                @FloatRange(from = 0.1f) float lineHeight,
                                int start, int end) {
        this.fontSize = fontSize;
        this.lineHeight = lineHeight;
        this.start = start;
        this.end = end;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanStartVertical,
                             int lineVertical, Paint.FontMetricsInt fm, TextPaint paint) {

        // Skips empty metrics and lines whose range lies wholly outside this span's start to end.
        if (fm.descent - fm.ascent <= 0 || start > this.end || end < this.start) {
            return;
        }

        // hack for paint metric calculation when lines have different font sizes
        MetricData metricData = lastMetricData.get(paint);
        if (metricData == null) {
            metricData = new MetricData();
            lastMetricData.put(paint, metricData);
        }

        // Changes the size on the caller's paint, not on a copy.
        paint.setTextSize(fontSize);
        Paint.FontMetrics paintMetrics = paint.getFontMetrics();

        float textHeight = (paintMetrics.descent - paintMetrics.ascent);
        float extraPixels = this.lineHeight - textHeight;
        if (textHeight > 0) {
            // Centers the extra space, e.g. ascent -20, descent 5, lineHeight 30 gives ascent -22
            // and descent 8.
            int ascent = (int) Math.ceil(paintMetrics.ascent - (extraPixels / 2.0f));
            int descent = (int) Math.floor(ascent + this.lineHeight);

            // A new line top, or line metrics not left by the previous span on this line (a new
            // layout), resets the metrics. On the same line, the taller extent of both spans is kept.
            if (metricData.lineV != lineVertical || fm.ascent != metricData.ascent || fm.descent != metricData.descent) {
                fm.ascent = ascent;
                fm.descent = descent;
            } else {
                fm.ascent = Math.min(ascent, metricData.ascent);
                fm.descent = Math.max(descent, metricData.descent);
            }
            metricData.ascent = fm.ascent;
            metricData.descent = fm.descent;
            metricData.lineV = lineVertical;
        }
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanStartVertical,
                             int lineVertical, Paint.FontMetricsInt fm) {
        // Only the density-aware overload is supported.
        throw new NotImplementedException("plain line height is not implemented");
    }
}

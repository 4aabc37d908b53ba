/*
 * Prepares horizontal text for slicing by splitting it into render blocks and keeping the
 * measurements the left- and right-scrolling generators share. init records the layout, scale and
 * slice length, then makes one block per render-block span of spanned text, or a single block for
 * the whole text otherwise. Block layouts are built later, by the subclass generate methods.
 * Blocks come from a pool that only grows, so repeated init calls reuse block objects.
 */
package com.evbetia.player.ui.component.render.rollingtext.slice;

import android.graphics.PointF;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextPaint;

import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.util.TimeStatCounter;

import java.util.ArrayList;

public abstract class SliceGeneratorH implements ISliceGenerator {
    static final String TAG = "SliceGeneratorHN";

    static boolean isTrace = false;

    static class SliceStats {
        TimeStatCounter generateTime = new TimeStatCounter();
    }

    /**
     * Volatile so a flag set on one thread is seen by a generate running on another; init clears
     * it so the generator can be reused.
     */
    volatile boolean terminated = false;
    CharSequence text;
    TextPaint textPaint;
    Layout totalLayout;
    int totalBaseline;
    int slicePixelSize;
    float sliceSize;
    PointF scale;
    ArrayList<TextRenderBlock> renderBlocks = new ArrayList<>();
    /**
     * Pool of every block created so far; renderBlocks holds the first entries of it that belong
     * to the current text.
     */
    ArrayList<TextRenderBlock> allocatedBlocks = new ArrayList<>();

    SliceStats sliceStats;

    {
        sliceStats = isTrace ? new SliceStats() : null;
    }

    @Override
    public void init(Layout totalLayout, int slicePixelSize, PointF scale, TextPaint textPaint) {
        terminated = false;
        this.text = totalLayout.getText();
        this.scale = scale;
        this.slicePixelSize = slicePixelSize;
        // Slice length in unscaled text units, the units block widths and offsets use: 200 pixels
        // at scale.x 2 gives 100.
        this.sliceSize = slicePixelSize / scale.x;
        this.textPaint = textPaint;
        this.totalLayout = totalLayout;
        totalBaseline = totalLayout.getLineBaseline(0);
        TextFormatData.RenderBlockSpan spans[] = null;
        if (text instanceof Spannable) {
            Spannable spannable = (Spannable) text;
            spans = spannable.getSpans(0, spannable.length(), TextFormatData.RenderBlockSpan.class);
        }
        if (spans != null && spans.length > 0) {
            allocateBlocks(spans.length);
            for (int i = 0; i < renderBlocks.size(); i++) {
                TextFormatData.RenderBlockSpan span = spans[i];
                TextRenderBlock renderBlock = renderBlocks.get(i);
                renderBlock.setText(span.getText(), textPaint);
            }
        } else {
            allocateBlocks(1);
            TextRenderBlock renderBlock = renderBlocks.get(0);
            renderBlock.setText(text, textPaint);
        }
    }

    /**
     * Grows the pool to at least count blocks, clears the first count and numbers them 0 to
     * count-1; with a pool of 5 and count 3, blocks 0 to 2 are reused and 3 and 4 stay idle.
     */
    private void allocateBlocks(int count) {
        if (allocatedBlocks.size() < count) {
            for (int i = allocatedBlocks.size(); i < count; i++) {
                allocatedBlocks.add(new TextRenderBlock());
            }
        }
        for (int i = 0; i < count; i++) {
            allocatedBlocks.get(i).clear();
        }
        renderBlocks.clear();
        for (int i = 0; i < count; i++) {
            TextRenderBlock renderBlock = allocatedBlocks.get(i);
            renderBlock.setBlockIndex(i);
            renderBlocks.add(renderBlock);
        }
    }
}

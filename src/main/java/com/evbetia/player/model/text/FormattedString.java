/*
 * Declares a character sequence that carries styling over ranges given as start and end offsets,
 * and splits into render blocks, each pairing a piece of text with its offsets.
 */
package com.evbetia.player.model.text;

import com.evbetia.player.model.widget.base.font.FontManager;

public interface FormattedString extends CharSequence {

    FormatRenderBlock[] getRenderBlocks();

    FormatRenderBlock createRenderBlock(CharSequence blockText, int start, int end);

    void setTextStyle(boolean bold, boolean italic, int start, int end);

    void setTextColor(int color, int start, int end);

    void setTextColor(int color, float alpha, int start, int end);

    void setUnderline(int start, int end);

    void setAlign(String align, boolean paragraph, int start, int end);

    void setFontSize(int size, int start, int end);

    /**
     * Takes the font manager as an argument, so the family is resolved together with the bold and
     * italic flags.
     */
    void setFontFamily(String fontFamily, boolean bold, boolean italic, FontManager fontManager, int start, int end);

    /**
     * Plain holder of a text piece with its offsets; set overwrites all three fields so one
     * instance can be refilled instead of built anew.
     */
    class FormatRenderBlock {
        CharSequence blockText;
        int start = 0;
        int end = 0;

        public FormatRenderBlock(CharSequence blockText, int start, int end) {
            this.start = start;
            this.end = end;
            this.blockText = blockText;
        }

        public void set(CharSequence blockText, int start, int end) {
            this.start = start;
            this.end = end;
            this.blockText = blockText;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public CharSequence getText() {
            return blockText;
        }
    }
}

/*
 * Describes a character sequence that carries styles over offset ranges: weight, alignment,
 * underline, size, font family and color. It also exposes the render blocks that split the text
 * for drawing, and a layout version number.
 */
package com.evbetia.player.model.text;

import com.evbetia.player.model.widget.base.font.FontManager;

public interface IFormattedString extends CharSequence {
	FormatRenderBlock createRenderBlock(CharSequence text, int start, int end);

	void setTextStyle(boolean bold, boolean italic, int start, int end);
	
	void setAlign(String align, boolean rtl, int start, int end);

	void setUnderline(int start, int end);

	void setFontSize(float fontSize, int start, int end);

	void setFontFamily(String family, boolean bold, boolean italic, FontManager fontManager, int start, int end);

	void setTextColor(int color, int start, int end);

	void setTextColor(int color, float opacity, int start, int end);

	int getLayoutVersion();

	FormatRenderBlock[] getRenderBlocks();

	public static class FormatRenderBlock {

		int start;
		CharSequence blockText;
		int end;

		public FormatRenderBlock(CharSequence text, int start, int end) {	
			super();
			this.start = start;
			this.end = end;
			this.blockText = text;
		}

		/**
		 * Replaces all three fields, so one block object can be reused for another slice instead
		 * of allocating a new block.
		 */
		public void set(CharSequence text, int start, int end) {
			this.blockText = text;
			this.start = start;
			this.end = end;
		}

		/**
		 * @return the start
		 */
		public int getStart() {
			return start;
		}

		/**
		 * @return the end
		 */
		public int getEnd() {
			return end;
		}
		
		public CharSequence getText() {
			return blockText;
		}
	}
}

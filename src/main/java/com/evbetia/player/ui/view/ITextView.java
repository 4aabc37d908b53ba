/*
 * Declares the text display contract: colour, size, alignment, line spacing, font formatting,
 * padding, content and background, plus an options holder used when a text display is created.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.font.FontManager;

public interface ITextView extends IView {
	
	enum TextAlignment {
		
		LEFT,
		CENTER,
		RIGHT,
		JUSTIFY,
		
	}
	
	void setTextColor(int color);
	float getTextSize();
	void setTextSize(float textSize, ScaleTransform mapper);
	void setSingleLine(boolean singleLine);
    void setTextAlign(TextAlignment textAlign);

	void setLineSpacing(float value);
	void setLineSpacingExtra(float lineSpacingExtra);

	/**
	 * The three flags are passed through as given: one chooses the alternate font rendering, one
	 * clears the padding, and one selects proportional spacing.
	 */
	void setTextFormat(FontManager provider, TextFormatData format,
                       boolean useAlternateFontRendering,
                       boolean clearPadding,
                       boolean proportionalSpacing);
	void setTextSize(float size);
	void setPadding(float left, float top, float right, float bottom);

	/**
	 * Scales left and right with sx and top and bottom with sy, then delegates to the
	 * four-argument setPadding; a null transform, or one whose hasScale is false, passes the raw
	 * values through unchanged.
	 */
	default void setPadding(float left, float top, float right, float bottom, ScaleTransform transform) {
		
		if (transform != null && transform.hasScale()) {
			
			setPadding(transform.sx(left),
					transform.sy(top),
					transform.sx(right),
					transform.sy(bottom));
			
		} else {
			
			setPadding(left, top, right, bottom);
			
		}
		
	}
	
    void setContent(CharSequence content);
    void setBackgroundColor(int color);

    public static class TextViewOptions {
    	
    	public int textLayoutVersion;
    	public ScaleTransform layoutScale;
    	public boolean suppressPadding;
    	
    	public TextViewOptions(boolean suppressPadding, int textLayoutVersion, ScaleTransform layoutScale) {
			super();
			this.suppressPadding = suppressPadding;
			this.textLayoutVersion = textLayoutVersion;
			this.layoutScale = layoutScale;
			// A null scale is replaced by a uniform 1.0 scale, so layoutScale is not null right
			// after construction.
			if (layoutScale == null){
				this.layoutScale = new ScaleTransform.UniformScaleTransform(1.0f);
			}
		}


	}

}

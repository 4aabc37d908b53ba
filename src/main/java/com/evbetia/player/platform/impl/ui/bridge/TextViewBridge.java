/*
 * Adapts an Android TextView to the text-view interface, using the shared options for two things:
 * the text layout version and the layout scale. The version picks how content is preprocessed and
 * which default paddings apply, and the scale converts sizes, paddings and line spacing into
 * pixels. setTextFormat applies a whole format in one pass: size and line spacing, typeface with
 * faked italic or bold when the font lacks them, gravity from string alignments, padding, color
 * and the line break strategy.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.text.LineBreaker;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.platform.impl.text.FormattedTextImpl;
import com.evbetia.player.ui.graphics.Color;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;

class TextViewBridge extends ViewBridge implements ITextView {

	public final TextView textView;
	public final TextViewOptions options;

	public TextViewBridge(TextView view, TextViewOptions options) {
		super(view);
		this.textView = view;
		this.options = options;
	}

	@Override
	public void setContent(CharSequence content) {
		// Text is rewritten by the preprocessor for the configured layout version before the view
		// sees it.
		content = FormattedTextImpl.preprocessText(content, options.textLayoutVersion);
		textView.setText(content);
	}

	@Override
	public void setTextSize(float size) {
		// The one-argument TextView overload treats the size as scaled pixels, unlike the
		// pixel-based overloads below.
		textView.setTextSize(size);
	}

	@Override
	public void setTextSize(float size, ScaleTransform scale) {
		// Without a scale, or with one that has no scale, the size is used as raw pixels;
		// otherwise it goes through scale.sy first.
		if (scale != null && scale.hasScale()) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sy(size));
		} else {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	@Override
	public float getTextSize() {
		return textView.getTextSize();
	}

	@Override
	public void setTextColor(int color) {
		textView.setTextColor(color);
	}

	@Override
	public void setTextAlign(TextAlignment alignment) {
		textView.setGravity(textAlignToGravity(alignment));
	}

	/**
	 * Null and unlisted values give NO_GRAVITY, and JUSTIFY is shown as centered text.
	 */
	public static int textAlignToGravity(TextAlignment alignment) {
		if (IView.Alignment.CENTER.equals(alignment))
			return Gravity.CENTER;
		if (alignment == null)
			return Gravity.NO_GRAVITY;
		switch (alignment) {
		case LEFT:
			return Gravity.LEFT;
		case RIGHT:
			return Gravity.RIGHT;
		case CENTER:
		case JUSTIFY:
			return Gravity.CENTER;
		}
		return Gravity.NO_GRAVITY;
	}

	@SuppressLint("NewApi")
	@Override
	public void setTextFormat(FontManager fontManager, TextFormatData format,
			boolean excludePadding, boolean clearPadding, boolean proportionalSpacing) {
		if (format.hasFontSize()) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, format.getFontSize());
			// A multiplier of 0 makes the line height equal the extra alone, so a 20 px font gets
			// a fixed 24 px line; any other case restores the default spacing.
			if (excludePadding && proportionalSpacing) {
				textView.setLineSpacing(format.getFontSize() * 1.2f, 0f);
			} else
				textView.setLineSpacing(0, 1f); // default line spacing
		}

		// A format without a font family falls back to "Arial".
		String fontFamily = format.fontFamily != null ? format.fontFamily : "Arial";
		Typeface typeface = FormattedTextImpl.createTypeface(fontFamily, format.isItalic(),
				format.isBold(), fontManager);
		if (typeface != null) {
			textView.setTypeface(typeface);
		}
		// When the resolved typeface lacks the italic or bold style, the paint fakes it with a
		// skew or synthetic bold. Neither flag is cleared here, so they stay on the paint for
		// later calls.
		if (format.isItalic() && (typeface == null || (typeface.getStyle() & Typeface.ITALIC) == 0)) {
			textView.getPaint().setTextSkewX(-0.25f);
		}
		if (format.isBold() && (typeface == null || (typeface.getStyle() & Typeface.BOLD) == 0)) {
			textView.getPaint().setFakeBoldText(true);
		}
		// Null or "left" gives LEFT, and an unknown value gives no horizontal gravity. Vertically,
		// null or "middle" centers, so "center" with "top" yields CENTER_HORIZONTAL | TOP.
		int textAlign = Gravity.NO_GRAVITY;
		if (format.textAlign == null || format.textAlign.equals("left"))
			textAlign = Gravity.LEFT;
		else if (format.textAlign.equals("center"))
			textAlign = Gravity.CENTER_HORIZONTAL;
		else if (format.textAlign.equals("right"))
			textAlign = Gravity.RIGHT;
		int verticalAlign = Gravity.NO_GRAVITY;
		if (format.verticalAlign == null || format.verticalAlign.equals("middle"))
			verticalAlign = Gravity.CENTER_VERTICAL;
		else if (format.verticalAlign.equals("top"))
			verticalAlign = Gravity.TOP;
		else if (format.verticalAlign.equals("bottom"))
			verticalAlign = Gravity.BOTTOM;
		int gravity = textAlign | verticalAlign;
		textView.setGravity(gravity);
		
		// This only switches font padding off and never turns it back on.
		if (excludePadding) {
			textView.setIncludeFontPadding(false);
		}
		// Paddings are in layout units scaled by options.layoutScale. Version 4 and above uses
		// 8/6/8/5 (left, top, right, bottom) and older versions use 8/5/8/5. With clearPadding,
		// version 4 and above gets no padding, older versions keep 4 on each side, and font
		// padding is disabled as well.
		if (!clearPadding) {
			if (options.textLayoutVersion >= 4) {
				setTextViewPadding(8f, 6f, 8f, 5f, options.layoutScale);
			} else {
				setTextViewPadding(8f, 5f, 8f, 5f, options.layoutScale);
			}
		} else {
			if (options.textLayoutVersion >= 4) {
				setTextViewPadding(0f, 0f, 0f, 0f, options.layoutScale);
			} else {
				setTextViewPadding(4f, 0f, 4f, 0f, options.layoutScale);
			}
			textView.setIncludeFontPadding(false);
		}
		if (format.textColor != null) {
			int color = Color.getColor(format.textColor, 1f);
			textView.setTextColor(color);
		}
		// The break strategy is reset on every format call, whatever was set before.
		setSimpleBreakStrategy();
	}

	@SuppressLint("WrongConstant")
	public final void setSimpleBreakStrategy() {
		textView.setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE);
	}

	@Override
	public void setSingleLine(boolean isSingleLine) {
		textView.setSingleLine(isSingleLine);
	}

	@Override
	public void setPadding(float paddingLeft, float paddingTop, float paddingRight, float paddingBottom) {
		// Paddings given without a scale use the layout scale from the options.
		setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom, options.layoutScale);
	}

	@Override
	public void setPadding(float paddingLeft, float paddingTop, float paddingRight,
			float paddingBottom, ScaleTransform scale) {
		setTextViewPadding(paddingLeft, paddingTop, paddingRight, paddingBottom, scale);
	}
	
	public final void setTextViewPadding(float paddingLeft, float paddingTop, float paddingRight,
			float paddingBottom, ScaleTransform scale) {
		// Horizontal values pass through sxRound and vertical ones through syRound, giving the
		// whole pixels that TextView.setPadding needs.
		textView.setPadding(scale.sxRound(paddingLeft), scale.syRound(paddingTop),
				scale.sxRound(paddingRight), scale.syRound(paddingBottom));
	}

	@SuppressLint("NewApi")
	@Override
	public void setLineSpacing(float lineSpacing) {
		// The current extra is kept and only the multiplier is replaced.
		textView.setLineSpacing(textView.getLineSpacingExtra(), lineSpacing);
	}

	@Override
	public void setLineSpacingExtra(float lineSpacingExtra) {
		// The current multiplier is kept, but a 0 multiplier, as left by setTextFormat's fixed
		// spacing, becomes 1.2. The extra is converted through the layout scale's vertical factor
		// when that scale has a scale.
		float lineSpacingMultiplier = textView.getLineSpacingMultiplier();
		if (lineSpacingMultiplier == 0) {
			lineSpacingMultiplier = 1.2f;
		}
		if (options.layoutScale.hasScale()) {
			lineSpacingExtra = options.layoutScale.sy(lineSpacingExtra);
		}
		textView.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
	}

	@Override
	public void setBackgroundColor(int color) {
		textView.setBackgroundColor(color);
	}

}

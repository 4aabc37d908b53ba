package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.text.IFormattedString;
import com.evbetia.player.model.widget.base.font.FontManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gson-mapped text format of a widget or of a part of its text. Unset values are null; the font
 * size is kept in model units and scaled to the display on read.
 */
public class TextFormatData implements Cloneable {

    /**
     * Formats a text (for example marks urls, users and hashtags of a social message).
     */
    public interface IContentFormatter {
        CharSequence apply(CharSequence text, TextFormatData format, FontManager fontManager);
    }

    @Expose
    public Float fontSize;
    @Expose
    public String verticalAlign;
    @Expose
    public String textDirection;
    @Expose
    public Integer textColor;
    @Expose
    public String textAlign;
    @Expose
    public String textDecoration;
    @Expose
    public String fontFamily;
    @Expose
    public String fontStyle;
    @Expose
    public String fontWeight;

    private transient ScaleTransform scale;

    /**
     * Sets the scale on each of the formats that is not null.
     */
    public static void setScale(ScaleTransform scale, TextFormatData... formats) {
        for (TextFormatData format : formats) {
            if (format != null) {
                format.setScale(scale);
            }
        }
    }

    public void setScale(ScaleTransform scale) {
        this.scale = scale;
    }

    /**
     * A copy with the same values and scale, to change without touching this format.
     */
    @Override
    public TextFormatData clone() {
        try {
            return (TextFormatData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isEmpty() {
        return fontSize == null && verticalAlign == null && textDirection == null && textColor == null
                && textAlign == null && textDecoration == null && fontFamily == null && fontStyle == null
                && fontWeight == null;
    }

    public void clear() {
        fontSize = null;
        verticalAlign = null;
        textDirection = null;
        textColor = null;
        textAlign = null;
        textDecoration = null;
        fontFamily = null;
        fontStyle = null;
        fontWeight = null;
    }

    public boolean hasFontSize() {
        return fontSize != null;
    }

    /**
     * The size in display pixels, or null when unset.
     */
    public Float getFontSize() {
        if (fontSize == null) {
            return null;
        }
        return scale != null ? scale.sy(fontSize) : fontSize;
    }

    /**
     * @param fontSize size in model units
     */
    public void setUnscaledFontSize(Float fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isBold() {
        return "bold".equalsIgnoreCase(fontWeight);
    }

    public boolean isItalic() {
        return "italic".equalsIgnoreCase(fontStyle);
    }

    public boolean isRtl() {
        return "rtl".equalsIgnoreCase(textDirection);
    }

    /**
     * Formats the content from start to its end; with alignment also its text alignment.
     */
    public void format(IFormattedString content, int start, FontManager fontManager, boolean alignment) {
        int end = content.length();
        format(content, start, end, this, fontManager);
        if (alignment) {
            formatAlignment(content, start);
        }
    }

    public void formatAlignment(IFormattedString content, int start) {
        if (textAlign != null) {
            content.setAlign(textAlign, isRtl(), start, content.length());
        }
    }

    /**
     * Formats every match of the pattern's first group in orig with this format; values this
     * format does not set come from base.
     */
    public void applyFormat(Pattern pattern, IFormattedString content, String orig, TextFormatData base, FontManager fontManager) {
        Matcher matcher = pattern.matcher(orig);
        while (matcher.find()) {
            format(content, matcher.start(1), matcher.end(1), base, fontManager);
        }
    }

    private void format(IFormattedString content, int start, int end, TextFormatData base, FontManager fontManager) {
        if (start >= end) {
            return;
        }
        if (base == null) {
            base = this;
        }
        Float size = hasFontSize() ? getFontSize() : base.getFontSize();
        if (size != null) {
            content.setFontSize(size, start, end);
        }
        Integer color = textColor != null ? textColor : base.textColor;
        if (color != null) {
            content.setTextColor(color, start, end);
        }
        boolean bold = fontWeight != null ? isBold() : base.isBold();
        boolean italic = fontStyle != null ? isItalic() : base.isItalic();
        String family = fontFamily != null ? fontFamily : base.fontFamily;
        if (family != null) {
            content.setFontFamily(family, bold, italic, fontManager, start, end);
        } else if (bold || italic) {
            content.setTextStyle(bold, italic, start, end);
        }
        String decoration = textDecoration != null ? textDecoration : base.textDecoration;
        if ("underline".equals(decoration)) {
            content.setUnderline(start, end);
        }
    }
}

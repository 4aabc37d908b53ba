/*
 * Builds FormattedTextImpl texts and strings; the overloads without a layout version pass
 * DEFAULT_LAYOUT_VERSION, and htmlToText turns HTML into plain text.
 */
package com.evbetia.player.platform.impl.text;

import android.text.Html;

import com.evbetia.player.model.text.IFormattedString;
import com.evbetia.player.model.text.IFormattedText;

/**
 * Makes Android formatted texts. The int arguments are the text layout version; without one, 0
 * (text taken as it is).
 */
public class FormattedTextFactory implements IFormattedText.TextFactory {

    public static final int DEFAULT_LAYOUT_VERSION = 0;

    @Override
    public IFormattedText create(int layoutVersion) {
        return new FormattedTextImpl(layoutVersion);
    }

    @Override
    public IFormattedText create(CharSequence text, int layoutVersion) {
        return new FormattedTextImpl(text, layoutVersion);
    }

    @Override
    public IFormattedText create(CharSequence text) {
        return new FormattedTextImpl(text, DEFAULT_LAYOUT_VERSION);
    }

    @Override
    public IFormattedString createString(CharSequence text, int layoutVersion) {
        // The string variant is the nested FormattedStringImpl, with the same layout version rule.
        return new FormattedTextImpl.FormattedStringImpl(text, layoutVersion);
    }

    @Override
    public IFormattedString createString(CharSequence text) {
        return new FormattedTextImpl.FormattedStringImpl(text, DEFAULT_LAYOUT_VERSION);
    }

    @Override
    public String htmlToText(String html) {
        // Legacy mode separates block elements such as paragraphs with blank lines; a null input
        // gives null instead of throwing.
        return html != null ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString() : null;
    }
}

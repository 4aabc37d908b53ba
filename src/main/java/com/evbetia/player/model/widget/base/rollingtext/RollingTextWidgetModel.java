/*
 * Turns a list of title/text entries into one formatted text for a rolling ticker. init fixes the
 * format's scale to the model scale. prepareContent then joins the entries, flattens line breaks
 * and formats the text. The font manager is used only when the root's player exists and font
 * support is on. The result is published through a volatile field for the renderer to read.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.font.FontManager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Widget that rolls its entries as one formatted line (or column) of text.
 *
 * @param <T> the widget model's own type
 */
public abstract class RollingTextWidgetModel<T extends RollingTextWidgetModel<T>> extends WidgetModel<T> {

    /**
     * Five spaces between entries; two spaces between an entry's title and its text.
     */
    static final String ENTRY_SEPARATOR = "     ";
    static final String TITLE_SEPARATOR = "  ";

    @Expose
    public RollingTextFormatData rollingTextFormat = new RollingTextFormatData();
    @Expose
    public ContentInsets contentInsets;

    private volatile CharSequence formattedContent = "";

    @Override
    public void init(int order) {
        super.init(order);
        // A null mapped from the creative's data replaces the default instance, so one is created
        // again.
        if (rollingTextFormat == null) {
            rollingTextFormat = new RollingTextFormatData();
        }
        // Text sizes follow the model's scale from here on; a format replaced later is not
        // rescaled.
        rollingTextFormat.getTextFormat().setScale(getModelScale());
    }

    public RollingTextFormatData getRollingTextFormat() {
        return rollingTextFormat;
    }

    public ContentInsets getContentInsets() {
        return contentInsets;
    }

    /**
     * The entries as one text, formatted with the rolling text's format; never null.
     */
    public CharSequence getFormattedContent() {
        return formattedContent;
    }

    public void prepareContent(List<TextEntryData> entries) {
        prepareContent(entries, false);
    }

    /**
     * Joins title and text of each entry, entries apart, and formats the result.
     *
     * @param isHtml whether titles and texts are HTML to be reduced to plain text
     */
    public void prepareContent(List<TextEntryData> entries, boolean isHtml) {
        StringBuilder sb = new StringBuilder();
        if (entries != null) {
            for (TextEntryData entry : entries) {
                String title = isHtml ? htmlToText(entry.title) : entry.title;
                String text = isHtml ? htmlToText(entry.text) : entry.text;
                // Entries with neither title nor text are skipped, so no doubled separators
                // appear.
                if (StringUtils.isBlank(title) && StringUtils.isBlank(text)) {
                    continue;
                }
                // The entry separator goes only between entries, never before the first.
                if (sb.length() > 0) {
                    sb.append(ENTRY_SEPARATOR);
                }
                if (!StringUtils.isBlank(title)) {
                    sb.append(title.trim());
                    // A title alone gets no trailing separator. For example, title "News" with
                    // text " Hi " followed by an entry with only text "Bye" gives "News  Hi
                    // Bye".
                    if (!StringUtils.isBlank(text)) {
                        sb.append(TITLE_SEPARATOR);
                    }
                }
                if (!StringUtils.isBlank(text)) {
                    sb.append(text.trim());
                }
            }
        }
        // CRLF becomes one space: "a\r\nb" turns into "a\r b", then "a b". A lone "\r" is dropped.
        String content = sb.toString().replace('\n', ' ').replace("\r", "");
        IFormattedText formatted = IFormattedText.FACTORY.create(content);
        TextFormatData format = getRollingTextFormat().getTextFormat();
        format.format(formatted, 0, getFontManager(), false);
        // Assigned only after formatting, so readers never get a text whose format is still being
        // applied.
        formattedContent = formatted;
    }

    private static String htmlToText(String html) {
        return html != null ? IFormattedText.FACTORY.htmlToText(html) : null;
    }

    private FontManager getFontManager() {
        RootWidgetModel root = getRoot();
        // Null when there is no root or player, or the root has font support off.
        return root != null && root.getPlayer() != null && root.isFontSupportEnabled() ? root.getPlayer().getFontManager() : null;
    }
}

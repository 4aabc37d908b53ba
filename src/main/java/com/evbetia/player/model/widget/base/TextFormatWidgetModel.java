package com.evbetia.player.model.widget.base;

/**
 * Widget that shows text in one text format.
 *
 * @param <T> the widget model's own type
 */
public abstract class TextFormatWidgetModel<T extends TextFormatWidgetModel<T>> extends WidgetModel<T> {

    /**
     * The widget's text format, never null.
     */
    public abstract TextFormatData getTextFormat();
}

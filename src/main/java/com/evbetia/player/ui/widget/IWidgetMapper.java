package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.base.WidgetModel;

/**
 * Maps a widget model class to the class of the widget that presents it.
 */
public interface IWidgetMapper {

    /**
     * Returns null when no widget is registered for the model class.
     */
    Class<? extends IWidget<?>> getWidgetClass(Class<? extends WidgetModel<?>> widgetModelClass);
}

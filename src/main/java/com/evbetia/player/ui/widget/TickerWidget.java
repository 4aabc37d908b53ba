package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.TickerWidgetModel;
import com.evbetia.player.ui.widget.base.RollingTextWidgetBase;

/**
 * Rolls the ticker's title and text entries.
 */
public class TickerWidget extends RollingTextWidgetBase<TickerWidgetModel> {
}

package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.yammer.YammerScrollWidgetModel;
import com.evbetia.player.ui.widget.base.RollingTextWidgetBase;

/**
 * Rolls the messages of a Yammer feed.
 */
public class YammerScrollWidget extends RollingTextWidgetBase<YammerScrollWidgetModel> {
}

package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.rss.RssScrollWidgetModel;
import com.evbetia.player.ui.widget.base.RollingTextWidgetBase;

/**
 * Rolls the entries of an RSS feed.
 */
public class RssScrollWidget extends RollingTextWidgetBase<RssScrollWidgetModel> {
}

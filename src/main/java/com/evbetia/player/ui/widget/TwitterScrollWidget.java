package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.twitter.TwitterScrollWidgetModel;
import com.evbetia.player.ui.widget.base.RollingTextWidgetBase;

/**
 * Rolls the tweets of a Twitter query.
 */
public class TwitterScrollWidget extends RollingTextWidgetBase<TwitterScrollWidgetModel> {
}

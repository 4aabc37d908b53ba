package com.evbetia.player.model.widget;

import com.evbetia.player.model.widget.base.MediaWidgetModel;

/**
 * Image widget showing one media file of the creative.
 */
public class PhotoWidgetModel extends MediaWidgetModel<PhotoWidgetModel> {
}

package com.evbetia.player.model.widget;

import com.evbetia.player.model.widget.base.BrowserWidgetModel;

/**
 * Web page widget.
 */
public class WebpageWidgetModel extends BrowserWidgetModel<WebpageWidgetModel> {
}

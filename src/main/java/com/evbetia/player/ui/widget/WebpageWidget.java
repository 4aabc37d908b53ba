package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.WebpageWidgetModel;
import com.evbetia.player.ui.widget.base.BrowserWidget;

/**
 * Shows the model's web page; Ustream models use it too.
 */
public class WebpageWidget extends BrowserWidget<WebpageWidgetModel> {
}

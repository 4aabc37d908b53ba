package com.evbetia.player.ui.widget.base;

import com.evbetia.player.ui.view.IView;

/**
 * A widget that reports touches on it as clicks.
 */
public interface IClicksReporter {

    void reportClick(IView.TouchEvent event);
}

/*
 * Reloads a poll page in a browser widget at the inherited interval, or at 60 × 1000 when that
 * interval is not positive.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.PollWidgetModel;
import com.evbetia.player.ui.widget.base.BrowserWidget;

public class PollWidget extends BrowserWidget<PollWidgetModel>
{
    private static final int DefaultPollInterval = 60 * 1000;

    @Override
    public int getReloadInterval()
    {
        // Example: an inherited interval of 0 gives 60000, while 30000 is kept as is.
        int interval = super.getReloadInterval();
        // a non-positive polling interval falls back to the default
        return interval > 0 ? interval : DefaultPollInterval;
    }
}

/*
 * A media collection whose items must be supplied directly, because building items from URLs is
 * rejected with a RuntimeException.
 */
package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.util.List;

public class FtpMediaCollection extends WebMediaCollection {
    public FtpMediaCollection(String labelPrefix, String cachePrefix, int order, int defaultDuration) {
        super(labelPrefix, cachePrefix, order, defaultDuration);
        // The iterator is set to use each item's timeline duration, such as the one FtpVideo sets
        // for mp4 files.
        super.getListIterator().setUseTimelineDurations(true);
    }

    @Override
    public synchronized void setUrls(List<CharSequence> urls) {
        throw new RuntimeException("setUrls is not supported");
    }

    @Override
    public WidgetModel<?> createMediaItem(CharSequence url) {
        throw new RuntimeException("createMediaItem(url) is not supported");
    }

}

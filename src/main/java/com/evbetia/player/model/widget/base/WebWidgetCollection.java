/*
 * Widget collection that differs from its parent only in handing its items to a
 * ListAuditableWidgetModelIterator, which is created by the constructor's initIterator call.
 */
package com.evbetia.player.model.widget.base;

public class WebWidgetCollection extends WidgetCollection {

    public WebWidgetCollection(String labelPrefix, String cachePrefix, int order, int defaultDuration) {
        super(labelPrefix, cachePrefix, order, defaultDuration);
    }

    @Override
    public void initIterator(int defaultDuration) {
        this.iterator = new ListAuditableWidgetModelIterator(defaultDuration);
    }
}

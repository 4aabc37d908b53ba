/*
 * Slideshow widget that restarts its slide sequence from the model's media widget collection on
 * each model update, then runs the base update.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WidgetCollection;
import com.evbetia.player.model.widget.rss.RssGroupWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class RssGroupWidget extends SlideshowWidgetBase<RssGroupWidgetModel> {

    public RssGroupWidget() {
        super();
    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends RssGroupWidgetModel> info) {
        // Without an update, a model or a collection, the current sequence is left as it is.
        if (info.hasUpdate()) {
            RssGroupWidgetModel model = getModel();
            WidgetCollection collection = model != null ? model.getMediaWidgets() : null;
            if (collection != null) {
                init(collection.getIterator());
            }
        }
        super.updateItemView(info);
    }
}

/*
 * Drives a group slideshow from its model: when an update reports a change, the slideshow is
 * re-initialized from the model's media widgets, and the base class then applies the update.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;
import com.evbetia.player.model.widget.base.WidgetCollection;
import com.evbetia.player.model.widget.twitter.TwitterGroupWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class TwitterGroupWidget extends SlideshowWidgetBase<TwitterGroupWidgetModel> {

    public TwitterGroupWidget() {

    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends TwitterGroupWidgetModel> update) {
        // Re-initialization is skipped when there is no change, or when the model or its media
        // collection is null; super.updateItemView runs in every case, after any init.
        if (update.hasUpdate()) {
            SocialMediaGroupWidgetModel model = getModel();
            WidgetCollection mediaWidgets = model != null ? model.getMediaWidgets() : null;
            if (mediaWidgets != null) {
                init(mediaWidgets.getIterator());
            }
        }

        super.updateItemView(update);
    }
}

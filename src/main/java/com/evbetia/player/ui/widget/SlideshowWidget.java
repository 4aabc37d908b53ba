/*
 * Slideshow widget over the model's child widgets that rebuilds its iterator on each update with
 * the model's shuffle setting and play count. Messages pass through FacebookGraph.getSafeMessage
 * before the base filter, and skipping incomplete slides follows a shared app setting.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.SlideshowWidgetModel;
import com.evbetia.player.model.widget.base.ListWidgetModelIterator;
import com.evbetia.player.model.widget.facebook.FacebookGraph;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

import java.util.Collections;

public class SlideshowWidget extends SlideshowWidgetBase<SlideshowWidgetModel> {

    public SlideshowWidget() {
        super();
    }

    @Override
    public String getSafeMessage(String msg) {
        return super.getSafeMessage(FacebookGraph.getSafeMessage(msg));
    }

    @Override
    public boolean skipIncompleteSlides() {
        return appContext.getSharedStore().isSkipSlideshowIncompleteSlides();
    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends SlideshowWidgetModel> info) {
        SlideshowWidgetModel model = getModel();
        if (model != null) {
            ListWidgetModelIterator iterator = new ListWidgetModelIterator(true);
            iterator.setShuffle(model.shuffle);
            // Shuffling reorders the model's own child list in place, so the new order stays in
            // the model and changes again on every update.
            if (iterator.isShuffle()) {
                Collections.shuffle(model.getChildren());
            }
            iterator.setItems(model.getChildren());
            init(iterator, true, model.playCount);
        }
        super.updateItemView(info);
    }
}

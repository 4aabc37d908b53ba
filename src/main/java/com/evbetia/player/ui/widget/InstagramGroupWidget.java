/*
 * Runs a slideshow over the media widgets of an Instagram group, rebuilding it from the model on
 * each update before the base update runs.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WidgetCollection;
import com.evbetia.player.model.widget.instagram.InstagramGroupWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class InstagramGroupWidget extends SlideshowWidgetBase<InstagramGroupWidgetModel>
{
    @Override
    public void updateItemView(ModelUpdateInfo<? extends InstagramGroupWidgetModel> updateInfo)
    {
        if(updateInfo.hasUpdate())
        {
            InstagramGroupWidgetModel model = getModel();
            // A null model or collection keeps the existing slideshow items.
            WidgetCollection collection = (model != null) ? model.getMediaWidgets() : null;
            if(collection != null)
            {
                init(collection.getIterator());
            }
        }
        super.updateItemView(updateInfo);
    }
}

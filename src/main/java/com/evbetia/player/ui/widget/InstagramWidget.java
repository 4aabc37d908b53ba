/*
 * Runs a slideshow over an Instagram model's media, reinitialising it from the model on each
 * update before the base update runs.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.instagram.InstagramWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class InstagramWidget extends SlideshowWidgetBase<InstagramWidgetModel>
{
    @Override
    public void updateItemView(ModelUpdateInfo<? extends InstagramWidgetModel> updateInfo)
    {
        if(updateInfo.hasUpdate())
        {
            InstagramWidgetModel model = getModel();
            // A null model or media collection keeps the existing items.
            WebMediaCollection collection = (model != null) ? model.getMedia() : null;
            if(collection != null)
            {
                init(collection.getIterator());
            }
        }
        super.updateItemView(updateInfo);
    }
}

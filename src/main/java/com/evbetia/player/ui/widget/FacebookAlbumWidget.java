/*
 * Runs a slideshow over a Facebook album's media, rebuilding it on each model update, and filters
 * messages through FacebookGraph before the base class sees them.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.facebook.FacebookAlbumWidgetModel;
import com.evbetia.player.model.widget.facebook.FacebookGraph;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class FacebookAlbumWidget extends SlideshowWidgetBase<FacebookAlbumWidgetModel>
{
    @Override
    public void updateItemView(ModelUpdateInfo<? extends FacebookAlbumWidgetModel> updateInfo)
    {
        if(updateInfo.hasUpdate())
        {
            FacebookAlbumWidgetModel model = getModel();
            // A null model or media collection leaves the current items in place.
            WebMediaCollection collection = (model != null) ? model.getMedia() : null;
            if(collection != null)
            {
                init(collection.getIterator());
            }
        }
        super.updateItemView(updateInfo);
    }

    /**
     * FacebookGraph.getSafeMessage is applied first, and the base class's filter is then applied
     * to its result.
     */
    @Override
    public String getSafeMessage(String msg)
    {
        return super.getSafeMessage(FacebookGraph.getSafeMessage(msg));
    }
}

/*
 * Runs a slideshow over the media widgets of a Facebook album group, rebuilding its item list
 * whenever the model reports an update.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;
import com.evbetia.player.model.widget.base.WidgetCollection;
import com.evbetia.player.model.widget.facebook.FacebookAlbumGroupWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class FacebookAlbumGroupWidget extends SlideshowWidgetBase<FacebookAlbumGroupWidgetModel>
{
    @Override
    public void updateItemView(ModelUpdateInfo<? extends FacebookAlbumGroupWidgetModel> updateInfo)
    {
        // Without an update, the slideshow keeps its current iterator. A null model or collection
        // also leaves it unchanged.
        if(updateInfo.hasUpdate())
        {
            SocialMediaGroupWidgetModel model = getModel();
            WidgetCollection collection = (model != null) ? model.getMediaWidgets() : null;
            if(collection != null)
            {
                init(collection.getIterator());
            }
        }
        // The base update runs on every call, after any new iterator has been installed.
        super.updateItemView(updateInfo);
    }
}

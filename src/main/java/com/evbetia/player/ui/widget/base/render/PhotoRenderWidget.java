/*
 * Photo widget that draws only once its render model has finished loading, turns a missing image
 * into a view error instead of drawing, and reports no play end.
 */
package com.evbetia.player.ui.widget.base.render;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.PhotoWidgetModel;
import com.evbetia.player.model.widget.base.render.PhotoRenderWidgetModel;
import com.evbetia.player.ui.widget.PhotoWidget;

public class PhotoRenderWidget extends PhotoWidget {

    @Override
    public void updateItemView(ModelUpdateInfo<? extends PhotoWidgetModel> updateInfo) {
        PhotoRenderWidgetModel model = (PhotoRenderWidgetModel) getModel();
        // Nothing happens until loading completes. With no media and no existing error, a null URL
        // sets an error only if a default image was expected, and a set URL sets "no media
        // loaded".
        if (model.isCompletelyLoaded()) {
            if (model.getMedia() == null) {
                if (!hasError()) {
                    if (model.getUrl() == null) {
                        if (model.hasDefaultImage()) {
                            setViewError("default image failed to load");
                            logError("default image failed to load");
                        }
                    } else {
                        setViewError("no media loaded");
                    }
                }
            } else {
                super.updateItemView(updateInfo);
            }

        }
    }

    @Override
    public void reportPlayEnd() {
    }
}

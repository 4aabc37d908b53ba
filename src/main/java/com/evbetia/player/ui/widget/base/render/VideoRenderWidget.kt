/*
 * A video widget that ignores model updates until the model is completely loaded and has media,
 * then applies them through the parent implementation.
 */
package com.evbetia.player.ui.widget.base.render

import com.evbetia.player.model.ModelUpdateInfo
import com.evbetia.player.model.widget.VideoWidgetModel
import com.evbetia.player.ui.widget.VideoWidget

class VideoRenderWidget : VideoWidget() {

    override fun updateItemView(updateInfo: ModelUpdateInfo<out VideoWidgetModel>?) {
        if (model.isCompletelyLoaded && model.media != null) {
            super.updateItemView(updateInfo)
        }
    }
}

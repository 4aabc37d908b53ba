package com.evbetia.player.ui.widget.base.render;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.ui.widget.TextWidget;

/**
 * Text widget whose text arrives as render data.
 */
public class TextRenderWidget extends TextWidget {

    /**
     * Updates that arrive before the model is completely loaded are dropped.
     */
    @Override
    public void updateItemView(ModelUpdateInfo<? extends TextWidgetModel> info) {
        if (getModel().isCompletelyLoaded()) {
            super.updateItemView(info);
        }
    }
}

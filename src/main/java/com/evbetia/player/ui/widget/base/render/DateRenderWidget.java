package com.evbetia.player.ui.widget.base.render;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.ui.widget.ClockWidget;

/**
 * Clock widget that shows the date given as render data.
 */
public class DateRenderWidget extends ClockWidget {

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

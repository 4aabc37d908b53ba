package com.evbetia.player.model.widget.base.render;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.ClockWidgetModel;
import com.evbetia.player.model.widget.base.IRenderTargetModel;

import java.util.Date;

/**
 * Clock widget that shows a date given as render data (milliseconds, such as a social item's
 * publish date) in its format instead of the current time.
 */
public class DateRenderWidgetModel extends ClockWidgetModel implements IRenderTargetModel {

    private volatile Long date;

    private volatile boolean isRenderDataSet = false;

    @Override
    public void setRenderData(Object data, String displayLabel, String cachePrefix, String id) {
        date = data instanceof Number ? ((Number) data).longValue() : null;
        isRenderDataSet = true;
        if (isInitialized()) {
            dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
        }
    }

    /**
     * Null when no date was given, so nothing is shown.
     */
    @Override
    public Date getTime() {
        Long d = date;
        return d != null ? new Date(d) : null;
    }

    @Override
    public boolean isCompletelyLoaded() {
        return isRenderDataSet && super.isCompletelyLoaded();
    }
}

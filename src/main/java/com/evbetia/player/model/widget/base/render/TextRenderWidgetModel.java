package com.evbetia.player.model.widget.base.render;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.model.widget.base.IRenderTargetModel;

/**
 * Text widget whose text arrives as render data (a social message, a user name...).
 */
public class TextRenderWidgetModel extends TextWidgetModel implements IRenderTargetModel {

    private volatile boolean isRenderDataSet = false;

    /**
     * Null data shows an empty text. Data set after init replaces the shown text at once.
     */
    @Override
    public void setRenderData(Object data, String displayLabel, String cachePrefix, String id) {
        String value = data != null ? data.toString() : "";
        setText(value);
        isRenderDataSet = true;
        if (isInitialized()) {
            setFormattedText(applyExtendedFormat(value));
            dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
        }
    }

    @Override
    public boolean isCompletelyLoaded() {
        return isRenderDataSet && super.isCompletelyLoaded();
    }
}

package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WebImage;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.ui.widget.base.ImageWidgetBase;

/**
 * Image widget of a downloaded web image. A scale type set before the image view exists is kept
 * and applied to each view the widget creates.
 */
public class WebImageWidget extends ImageWidgetBase<WebImage> {

    private ScaleAlignment scaleType;

    @Override
    public void updateItemView(ModelUpdateInfo<? extends WebImage> updateInfo) {
        super.updateItemView(updateInfo);
        if (scaleType != null) {
            super.setScaleType(scaleType);
        }
    }

    public ScaleAlignment getScaleType() {
        return scaleType;
    }

    @Override
    public void setScaleType(ScaleAlignment scale) {
        this.scaleType = scale;
        super.setScaleType(scale);
    }
}

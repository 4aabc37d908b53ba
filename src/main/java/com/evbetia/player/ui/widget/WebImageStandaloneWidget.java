/*
 * Displays a web image whose scaling follows the model's alignment and keepAspectRatio settings.
 * With a horizontal alignment set, the scale type is applied after each update. Without one,
 * scaling is decided on load success, where the view may shrink to the image's original size and
 * is aligned to the start.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.WebImageWidgetModel;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.ui.widget.base.ImageWidgetBase;

public class WebImageStandaloneWidget extends ImageWidgetBase<WebImageWidgetModel> {

    @Override
    public void updateItemView(ModelUpdateInfo<? extends WebImageWidgetModel> update) {

        super.updateItemView(update);

        WebImageWidgetModel model  = getModel();

        if (view != null && model.getScaleAlignH() != null && model.keepAspectRatio) {
            setScaleType(model.getScaleAlignH(), model.getScaleAlignV());
        }
    }

    @Override
    public void onLoadSuccess() {
        // with keepAspectRatio, shrink the view to the image's original size when the widget is larger in both dimensions
        if(getModel().getScaleAlignH() == null && getModel().keepAspectRatio) {
            if(getModel().height > view.getOriginalHeight() && getModel().width > view.getOriginalWidth()) {
                view.setDimensions((float) view.getOriginalWidth(), (float) view.getOriginalHeight());
            }
            // FIT_START is applied whether or not the view was shrunk. A 400x300 widget with a
            // 200x100 image is resized to 200x100, while the same widget with a 500x100 image
            // keeps its size.
            setScaleType(ScaleAlignment.FIT_START);
        }
    }
}

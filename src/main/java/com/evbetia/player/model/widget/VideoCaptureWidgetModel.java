package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.ui.view.InputCapture;

import org.apache.commons.lang3.StringUtils;

/**
 * Live video input shown in place of a web image whose URL is the input capture URL; what
 * follows that URL ("?1;forceId" or "/1;forceId") names the capture source.
 */
public class VideoCaptureWidgetModel extends WidgetModel<VideoCaptureWidgetModel> {

    @Expose
    String imageUrl;

    @Expose
    Boolean showDebugInfo;

    @Override
    public void init(int order) {
        super.init(order);
        if (getUpdateHandler() == null) {
            setNotifyUpdateHandler();
        }
    }

    /**
     * Whether capture status messages are shown on the widget; a null setting counts as false.
     */
    public boolean isShowDebugInfo() {
        return showDebugInfo != null && showDebugInfo;
    }

    public InputCapture.CaptureViewParams getCaptureParams() {
        String source = null;
        if (imageUrl != null && imageUrl.startsWith(WebImageWidgetModel.INPUT_CAPTURE_URL)) {
            source = StringUtils.stripStart(imageUrl.substring(WebImageWidgetModel.INPUT_CAPTURE_URL.length()), "/?");
        }
        return new InputCapture.CaptureViewParams(StringUtils.isEmpty(source) ? null : source);
    }
}

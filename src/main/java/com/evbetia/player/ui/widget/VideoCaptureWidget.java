/*
 * Embeds a platform-created capture view in the widget and ties it to the widget's start, stop,
 * destroy and scale calls. The view is created lazily on the first updateItemView. It is sized
 * from the model and the compound layout scale. A listener turns capture errors into view errors,
 * warnings into notifications and status messages into debug text. If the platform returns no
 * view, the widget shows an error instead, and later updates try again because captureView stays
 * null.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.VideoCaptureWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.ui.view.InputCaptureView;
import com.evbetia.player.ui.widget.base.IScalable;
import com.evbetia.player.ui.widget.base.IWidgetChild;
import com.evbetia.player.ui.widget.base.LayoutScale;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class VideoCaptureWidget extends WidgetBase<VideoCaptureWidgetModel> implements IScalable, IWidgetChild {
    InputCaptureView captureView;

    /**
     * Starts as the no-scale value. updateItemView replaces it with getLayoutScale() while it
     * reports not initialized, and updateScale replaces it whenever a different scale arrives.
     */
    LayoutScale layoutScale = LayoutScale.noScale();

    public VideoCaptureWidget() {

    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends VideoCaptureWidgetModel> update) {
        if (layoutScale.isNotInitialized()) {
            layoutScale = getLayoutScale();
        }

        super.updateItemView(update);

        if(captureView == null) {
            VideoCaptureWidgetModel model = getModel();

            captureView = Platform.UI.createVideoCaptureView(getPresenterView(), model.getCaptureParams());

            if (captureView != null) {
                captureView.updateSize(model.width, model.height, layoutScale.getCompoundScaleX(), layoutScale.getCompoundScaleY());

                captureView.setNotifyListener(notifyListener);

                getPresenterView().addView(captureView);
                // When start() ran before the view existed, it had nothing to start, so the new
                // view is started here to match the widget's state.
                if (isStarted()) {
                    captureView.start();
                }
            } else {
                setViewError("Capture is not suppoted on this device/platform");
            }
        }
    }

    @Override
    public void start() {
        // The isStarted guard makes repeated start calls no-ops, so the capture view is never
        // started twice in a row.
        if(!isStarted()) {
            super.start();

            if (captureView != null) {
                captureView.start();
            }
        }
    }

    @Override
    public void stop() {
        if(isStarted()) {
            super.stop();

            if (captureView != null) {
                captureView.stop();
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();

        if (captureView != null) {
            captureView.destroy();
        }
    }

    @Override
    public void updateScale(LayoutScale layoutScale) {
        // Only a different scale is stored. The resize is skipped until the capture view exists,
        // and a view created later is sized from the stored scale.
        if(this.layoutScale.notEquals(layoutScale)) {
            this.layoutScale = layoutScale;
            WidgetModel model = getModel();

            if (captureView != null && model != null) {
                captureView.updateSize(model.width, model.height, this.layoutScale.getCompoundScaleX(), this.layoutScale.getCompoundScaleY());
            }
        }
    }

    final InputCapture.CaptureNotifyListener notifyListener = new InputCapture.CaptureNotifyListener() {
        @Override
        public void onError(String message, Throwable t) {
            logError(message, t);
            // The throwable's message is appended in parentheses; for example, "Camera busy" with
            // cause message "in use" becomes "Camera busy (in use)".
            setViewError(message +  (t != null ? " (" + t.getMessage() + ")" : ""));
        }

        @Override
        public void onWarning(String message, Throwable t) {
            showNotificationIfEnabled(message);
        }

        @Override
        public void onStatusInfo(String message, int color) {
            if(getModel().isShowDebugInfo()) {
                showDebugInfo(message, color);
            }
        }
    };
}

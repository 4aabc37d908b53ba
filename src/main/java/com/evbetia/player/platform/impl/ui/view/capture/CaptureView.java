package com.evbetia.player.platform.impl.ui.view.capture;

import android.content.Context;
import android.view.SurfaceHolder;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.impl.ui.bridge.CaptureViewBridge;
import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.ui.view.InputCaptureView;

/**
 * A view that shows a live input. Problems and status lines go to the notify listener, and are
 * logged when there is none.
 */
public abstract class CaptureView extends ContainerView implements InputCapture {

    /**
     * What a SurfaceView reported when its surface became usable.
     */
    public static class SurfaceReadyData {
        public final SurfaceHolder holder;
        public final int format;
        public final int width;
        public final int height;

        public SurfaceReadyData(SurfaceHolder holder, int format, int width, int height) {
            this.holder = holder;
            this.format = format;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The capture for the params; a camera is the only kind there is.
     */
    public static CaptureView createCapture(InputCapture.CaptureViewParams params, Context context, IView container) {
        return new CameraCaptureView(params, context, container);
    }

    public final ObjectLogger log = new ObjectLogger(AppContext.logger(), this);
    public final InputCapture.CaptureViewParams params;
    public InputCapture.CaptureNotifyListener notifyListener;
    /**
     * When set, the preview uses this resolution instead of the one fitted to the view.
     */
    public PointF overrideResolution;
    /**
     * Fits the preview into the view with its own aspect ratio instead of stretching it.
     */
    public boolean keepAspectRatio = true;

    public CaptureView(InputCapture.CaptureViewParams params, Context context) {
        super(context);
        this.params = params;
    }

    @Override
    public IContainerView createBridge() {
        return new CaptureViewBridge(this, this);
    }

    public InputCaptureView getCaptureBridge() {
        return (InputCaptureView) getContainerBridge();
    }

    @Override
    public void setNotifyListener(InputCapture.CaptureNotifyListener listener) {
        this.notifyListener = listener;
    }

    public void onError(String message, Throwable t) {
        if (notifyListener != null) {
            notifyListener.onError(message, t);
        } else {
            log.error(message, t);
        }
    }

    public void onWarning(String message, Throwable t) {
        if (notifyListener != null) {
            notifyListener.onWarning(message, t);
        } else {
            log.warn(message, t);
        }
    }

    /**
     * With log set, the line is also written to the log.
     */
    public void onStatusInfo(String message, int color, boolean log) {
        if (log) {
            this.log.info(message);
        }
        if (notifyListener != null) {
            notifyListener.onStatusInfo(message, color);
        }
    }
}

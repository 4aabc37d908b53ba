package com.evbetia.player.ui.view;

/**
 * A live input (a camera) shown in a view.
 */
public interface InputCapture {

    /**
     * What to capture. source names the device as "id" or "id;forceId"; null or empty picks the
     * default device.
     */
    class CaptureViewParams {
        public final String source;

        public CaptureViewParams(String source) {
            this.source = source;
        }
    }

    interface CaptureNotifyListener {
        void onError(String message, Throwable t);

        void onWarning(String message, Throwable t);

        /**
         * A status line for the debug overlay, in the given color.
         */
        void onStatusInfo(String message, int color);
    }

    void start();

    void stop();

    void destroy();

    /**
     * The view size in model units and the scale from model units to pixels.
     */
    void updateSize(float width, float height, float scaleX, float scaleY);

    void setNotifyListener(CaptureNotifyListener listener);
}

package com.evbetia.player.ui.view;

/**
 * The view of an input capture; it forwards to the capture.
 */
public interface InputCaptureView extends IContainerView {

    void start();

    void stop();

    void destroy();

    void updateSize(float width, float height, float scaleX, float scaleY);

    void setNotifyListener(InputCapture.CaptureNotifyListener listener);
}

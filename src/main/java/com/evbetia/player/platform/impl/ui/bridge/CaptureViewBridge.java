/*
 * Pairs a container view with an InputCapture so the capture can be driven through the view
 * interface. Lifecycle, size and listener calls go straight to the capture, while child view
 * handling comes from ContainerViewBridge.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.ui.view.InputCaptureView;

public class CaptureViewBridge extends ContainerViewBridge implements InputCaptureView {


    /**
     * Every forwarding method dereferences this, so it must be set to a non-null capture.
     */
    public InputCapture capture;

    public CaptureViewBridge(ContainerView pView, InputCapture pCapture) {
        super(pView);
        this.capture = pCapture;
    }


    @Override
    public void start() {
        capture.start();
    }

    @Override
    public void stop() {
        capture.stop();
    }

    @Override
    public void destroy() {
        capture.destroy();
    }

    @Override
    public void updateSize(float width, float height, float scaleX, float scaleY) {
        // Width, height and both scale factors are passed through unchanged.
        capture.updateSize(width, height, scaleX, scaleY);
    }

    @Override
    public void setNotifyListener(InputCapture.CaptureNotifyListener pListener) { capture.setNotifyListener(pListener); }

}

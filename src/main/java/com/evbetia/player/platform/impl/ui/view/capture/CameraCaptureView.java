/*
 * Shows a live camera preview inside a capture container and plays the camera's audio through
 * CameraAudioCapture. start asks for camera permission, opens a camera through the legacy
 * controller with Camera2 as a fallback, and tries to render. Rendering needs a size from
 * updateSize, a surface from the SurfaceHolder or TextureView callbacks, and an open device, so
 * whichever of these arrives last triggers startRender. startRender first tears down any running
 * preview, then sizes and positions the preview view through CaptureLayoutCalculator, binds the
 * surface, starts the preview and fades the view in after a delay. stop undoes start in reverse
 * order.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.util.permissions.CameraPermissionRequester;

import java.util.Arrays;
import java.util.HashSet;

public class CameraCaptureView extends CaptureView {
    /**
     * Set by surfaceChanged and cleared by surfaceDestroyed; a non-null value is what lets the
     * SurfaceView path render.
     */
    public SurfaceReadyData surfaceReady;
    /**
     * TextureView counterpart of surfaceReady: set when the texture becomes available or is
     * resized, and cleared when it is destroyed.
     */
    public SurfaceTexture textureReady;
    /**
     * Built from textureReady inside startRender and released by stopRender, so it only lives
     * while a texture preview runs.
     */
    public Surface textureSurface;
    /**
     * Unscaled view size and scale from updateSize; both stay null until the first accepted
     * update, and a null viewSize blocks startRender.
     */
    public PointF viewSize;
    public PointF viewScale;
    public final IView container;

    public final CameraAudioCapture cameraAudioCapture;

    public CameraCaptureView(InputCapture.CaptureViewParams params, Context context, IView container) {
        super(params, context);
        // Parsing the source string here makes a malformed id such as "abc" fail the constructor
        // with IllegalArgumentException.
        cameraSource = new CameraCaptureSource(params.source);
        this.container = container;
        // useTextureView returns false in this class, so the SurfaceView branch runs unless a
        // subclass overrides it.
        if (useTextureView()) {
            textureView = new TextureView(getContext());
            textureView.setSurfaceTextureListener(textureListener);
            previewView = textureView;
        } else {
            surfaceView = new SurfaceView(getContext());
            surfaceView.getHolder().addCallback(holderCallback);
            previewView = surfaceView;
        }
        addView(previewView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Starts invisible; only the delayed runnable posted by startRender sets alpha to 1.
        previewView.setAlpha(0f);
        cameraAudioCapture = new CameraAudioCapture();
    }

    public final CameraCaptureSource cameraSource;
    public SurfaceView surfaceView = null;
    public TextureView textureView = null;
    public View previewView = null;
    public ICameraController device = null;
    /**
     * -1 means unresolved; getDeviceId fills it on the first open, and later opens keep that
     * value.
     */
    public int deviceId = -1;
    public boolean isStarted = false;
    /**
     * True only after device.startPreview returned normally and until stopPreview runs;
     * isConnected reports it.
     */
    public boolean isPreviewStarted;
    // Held here: the requester keeps callbacks weakly, so a method reference made at each request
    // could be collected while the permission dialog is open.
    public final CameraPermissionRequester.Callback permissionCallback = this::handleCameraPermissionResult;

    public SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            log.trace("surface created");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            log.trace("surface changed");
            // Only surfaceChanged supplies the format and size, so rendering waits for it rather
            // than for surfaceCreated.
            surfaceReady = new SurfaceReadyData(holder, format, width, height);
            startRender();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            log.trace("surface destroyed");
            surfaceReady = null;
            stopRender();
        }
    };

    public TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            log.trace("surface texture available");
            textureReady = surface;
            startRender();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            log.trace("surface texture size changed");
            textureReady = surface;
            startRender();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            log.trace("surface texture destroyed");
            textureReady = null;
            stopRender();
            // Returning true tells TextureView to release the SurfaceTexture itself after this
            // callback.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    public boolean useTextureView() {
        return false;
    }

    @Override
    public void start() {
        if (!isStarted) {
            // When the requester reports false, start returns with isStarted still false;
            // permissionCallback calls start again once access is granted.
            if (!ensureCameraPermission()) {
                return;
            }
            isStarted = true;
            log.info("camera input start");
            openDevice();
            // May skip if the surface or size has not arrived yet; the surface callbacks and
            // updateSize call startRender again later.
            startRender(); // DISPLAY
            cameraAudioCapture.start();
            startChangeMonitor();
        }
    }

    /**
     * Empty hooks around a running capture: called last in start and first in stop.
     */
    public void startChangeMonitor() {
    }

    public void stopChangeMonitor() {
    }

    @Override
    public void stop() {
        if (isStarted) {
            isStarted = false;
            log.info("camera input stop");
            stopChangeMonitor();
            stopRender(); // DISPLAY
            cameraAudioCapture.stop();
            closeDevice();
        }
    }

    /**
     * Closes the camera and releases audio without checking isStarted.
     */
    @Override
    public void destroy() {
        log.debug("camera input destroy");
        closeDevice();
        cameraAudioCapture.release();
    }

    public boolean isStarted() {
        return isStarted;
    }

    private void startPreview() {
        try {
            if (device != null) {
                // isPreviewStarted becomes true only when this call returns; a failure is logged
                // and shown as an on-screen notification in the container rather than thrown.
                device.startPreview();
                isPreviewStarted = true;
            }
        } catch (Exception e) {
            log.error("startPreview failed", e);
            Platform.INSTANCE.getUI().showScreenNotification(container, "startPreview Exception. " + e);
        }
    }

    private void stopPreview() {
        try {
            if (device != null) {
                device.stopPreview();
            }
        } catch (Exception e) {
            log.error("stopPreview failed", e);
            Platform.INSTANCE.getUI().showScreenNotification(container, "stopPreview Exception. " + e);
        }

        // Cleared even when device is null or stopPreview threw, so isConnected turns false after
        // every stop.
        isPreviewStarted = false;
    }

    public boolean isConnected() {
        return isPreviewStarted;
    }

    public void startRender() {
        // Stopping first makes each call a full restart, so a new size, surface or device always
        // takes effect.
        stopRender();
        boolean isReady = useTextureView()
                ? (textureReady != null)
                : (surfaceReady != null);

        // Every condition must hold. In the log, true marks the missing item, for example
        // surfaceReady:true when no surface exists yet.
        if (!isStarted() || !isReady || device == null || viewSize == null) {
            log.trace("skip start render: surfaceReady:" + !isReady + " device: " + (device == null) + " size: " + (viewSize == null));
            return;
        }

        try {
            adjustViewLayout();
            if (useTextureView()) {
                // SurfaceTexture texture -> Surface surface (alternative to surfaceHolder)
                if (textureSurface == null || !textureSurface.isValid()) {
                    textureSurface = new Surface(textureReady);
                }
                device.setPreviewTexture(textureReady);
                device.setPreviewSurface(textureSurface);
            } else {
                // SetPreviewDisplay()
                device.setPreviewDisplay(surfaceReady.holder);
            }
            startPreview();
            // Only a still-hidden view is revealed, so status info is reported on the first
            // successful render, not on later restarts.
            if (previewView.getAlpha() != 1f) {
                // reveal the preview after a short delay, only if view and device are unchanged
                postDelayed(new Runnable() {
                    // Captures the view and device at posting time; after 280 ms the alpha changes
                    // only if neither was replaced, for example by reopenDevice.
                    View updView = previewView;
                    ICameraController updDevice = device;

                    @Override
                    public void run() {
                        if (updView == previewView && updDevice == device) {
                            updView.setAlpha(1f);
                        }
                        // Drops the references after running so the posted runnable holds neither
                        // the view nor the device.
                        updView = null;
                        updDevice = null;
                    }
                }, 280);

                String statusInfo = device.getStatusInfo();
                log.debug("start render " + statusInfo + " conn=" + isConnected());
                if (isConnected() && isPreviewStarted) {
                    onStatusInfo(statusInfo, Color.GRAY, true);
                }
            }
        } catch (Throwable ex) {
            // Any failure in layout or surface binding is reported through onError, and the
            // preview stays stopped.
            onError("can't start device preview", ex);
        }
    }

    public void stopRender() {
        stopPreview();
        if (textureSurface != null) {
            textureSurface.release();
            textureSurface = null;
        }
    }

    public void reopenDevice() {
        closeDevice();
        openDevice();
    }

    /**
     * Resolves deviceId once from the source, defaulting to 0, then, unless forced, checks it
     * against Camera.getNumberOfCameras. With 2 cameras, source "5" warns and clamps to 1,
     * "5;forceId" keeps 5 unchecked, and zero cameras throws.
     */
    private int getDeviceId() throws Exception {
        if (deviceId < 0) {
            deviceId = cameraSource.deviceId;
            if (deviceId >= 0) {
                log.trace("device id from parameters #" + deviceId + (cameraSource.forceDeviceId ? " forced" : ""));
            } else {
                log.trace("using default device id #0");
                deviceId = 0;
            }
        }
        if (!cameraSource.forceDeviceId) {
            // check available devices
            int cameraCount = Camera.getNumberOfCameras();
            if (cameraCount == 0) {
                throw new Exception("no input devices available");
            } else if (deviceId >= cameraCount) {
                onWarning("no source with id=" + deviceId + ", defaulting to max allowed id=" + (cameraCount - 1), null);
                deviceId = cameraCount - 1;
            }
        }
        return deviceId;
    }

    /**
     * Models on which openDevice retries with camera 1 after a failed open, when the source gave
     * no positive id or the resolved id is 0.
     */
    public static final HashSet<String> tryCameraOneModels = new HashSet<>(Arrays.asList(
            "Realtek Kylin 32-bit OTT")
    );
    public static boolean isTryCameraOneModel() {
        return tryCameraOneModels.contains(Build.MODEL);
    }

    /**
     * Tries the legacy camera API first and, if that throws, tries Camera2 only when it reports
     * devices. The last failure goes to onError instead of being thrown, leaving device null.
     */
    public void openDevice() {
        try {
            openDevice(new LegacyCameraController());
        } catch (Exception e) {
            if (Camera2Controller.hasCameraDevices(getContext())) {
                try {
                    log.warn("can not open camera using LegacyCameraController, trying Camera2Controller");
                    openDevice(new Camera2Controller(getContext())); // try another API
                } catch (Exception e2) {
                    log.warn("can not open camera using Camera2Controller");
                    onError("can't open device #" + deviceId + " " + e2.getMessage(), e2);
                }
            } else {
                log.warn("Camera2Controller skipped: no camera2 devices available");
                onError("can't open device #" + deviceId + " " + e.getMessage(), e);
            }
        }
    }


    /**
     * Opens deviceController on the resolved id and keeps it in device; an already open device is
     * left untouched. Any failure sets device back to null and rethrows, so openDevice can try the
     * next controller.
     */
    public final void openDevice(ICameraController deviceController) throws Exception {
        try {
            log.trace("opening device #" + ((deviceId >= 0 ? "" + deviceId : "auto")));
            deviceId = getDeviceId();
            if (device == null) {
                try {
                    device = deviceController;
                    device.openCamera(deviceId);
                } catch (Exception e) {
                    device = null;
                    // On listed models, when the source gave no positive id or id 0 was resolved,
                    // camera 1 is tried on the same controller. deviceId stays 1 even if that
                    // fails, and the first exception is rethrown.
                    if ((cameraSource.deviceId <= 0 || deviceId <= 0) && isTryCameraOneModel()) {
                        log.trace("opening device #" + deviceId + " has failed, trying to open #1 instead (triggered by model)");
                        try {
                            deviceId = 1;
                            device = deviceController;
                            device.openCamera(deviceId);
                        } catch (Exception e2) {
                            log.trace("try opening device #1 has failed " + e2.getMessage());
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                }
                if (device != null) {
                    log.debug("opened device #" + deviceId);
                    log.trace("supported resolutions: " + device.getResolutionString());
                } else {
                    log.debug("error opening device " + deviceId + " - no device");
                }
            } else {
                log.error("skip open, device already opened");
            }
        } catch (Throwable ex) {
            device = null;
            log.debug("error opening device " + deviceId + " " + ex.getMessage());
            throw ex;
        }
    }

    public final boolean ensureCameraPermission() {
        // Permission needs an Activity; without one, start is refused through onError.
        Activity activity = resolveActivity(getContext());
        if (activity == null) {
            onError("camera permission is required but no activity is available", null);
            return false;
        }

        return CameraPermissionRequester.request(activity, permissionCallback);
    }

    /**
     * Takes the context itself when it is an Activity, else the recent activity of an Android app
     * context, else null.
     */
    public final Activity resolveActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }

        if (AppContext.getInstance() instanceof IAndroidAppContext) {
            return ((IAndroidAppContext) AppContext.getInstance()).getRecentActivity();
        }

        return null;
    }

    public final void handleCameraPermissionResult(boolean granted) {
        if (granted) {
            // Re-entering start repeats the permission check and then continues the deferred
            // start.
            start();
        } else {
            onError("camera permission denied", null);
        }
    }

    public void closeDevice() {
        if (device != null) {
            // The preview is stopped and any texture surface released while the device is still
            // open, before release.
            stopRender();
            device.release();
            device = null;
        }
    }

    @Override
    public void updateSize(float width, float height, float scaleX, float scaleY) {
        // A zero scale is rejected because CaptureLayoutCalculator divides by it; an unchanged
        // size and scale is skipped so the preview is not restarted.
        if (scaleX == 0 || scaleY == 0 || (viewSize != null && viewSize.equals(width, height) && viewScale.equals(scaleX, scaleY))) {
            log.trace("skip update size, not changed");
            return;
        }
        log.trace("view size change " + (width) + " x " + (height) + " , " + (scaleX) + " x " + (scaleY));
        viewSize = new PointF(width, height);
        viewScale = new PointF(scaleX, scaleY);

        // Before the preview runs, the layout changes and a render waiting only for the size
        // starts. Once it runs, the preview restarts so the new resolution takes effect.
        if (!isPreviewStarted) {
            adjustViewLayout();
        }
        startRender();
    }

    public Point getResolution(ICameraController controller, int width, int height, int orientation) {
        if (overrideResolution != null) {
            // A set overrideResolution wins over the controller's fit; its coordinates are
            // truncated to int, so 1280.9 becomes 1280.
            Point res = new Point((int)overrideResolution.x, (int)overrideResolution.y);
            log.debug("resolution override: " + res.x + "x" + res.y);
            return res;
        }
        return controller.fitAvailableResolution(width, height, orientation);
    }

    public final void adjustViewLayout() {
        if (viewSize == null || previewView == null || device == null) {
            return;
        }

        log.trace("adjustViewLayout");

        // Pixel size of the view: a 960x540 view at scale 2 gives 1920x1080.
        int viewWidth = (int) (viewSize.x * viewScale.x);
        int viewHeight = (int) (viewSize.y * viewScale.y);
        // A top-left pivot makes the scale and translation below act from the view's origin, which
        // the calculator's offsets assume.
        previewView.setPivotX(0);
        previewView.setPivotY(0);

        // Orientation is applied before the resolution is picked, because the fit takes it into
        // account.
        int displayOrientation = getDisplayOrientation();
        device.setDisplayOrientation(displayOrientation);

        Point resolution = getResolution(device, viewWidth, viewHeight, displayOrientation);
        device.setPreviewSize(resolution.x, resolution.y);
        // For a texture preview, the buffer size is set to the chosen preview size.
        if (useTextureView() && textureReady != null) {
            textureReady.setDefaultBufferSize(resolution.x, resolution.y);
        }

        CaptureLayoutCalculator.LayoutResult result = CaptureLayoutCalculator.calculate(
                viewWidth,
                viewHeight,
                viewScale.x,
                viewScale.y,
                resolution.x,
                resolution.y,
                displayOrientation,
                keepAspectRatio,
                shouldFlipPreviewHorizontally());

        // Layout is in pixels while the scale is 1/viewScale, so at scale 2 a 1920-pixel layout is
        // drawn 960 units wide.
        previewView.setScaleX(result.scaleX);
        previewView.setScaleY(result.scaleY);
        int newWidth = result.displayWidth;
        int newHeight = result.displayHeight;
        float translateX = result.translateX;
        float translateY = result.translateY;

        previewView.setTranslationX(translateX);
        previewView.setTranslationY(translateY);

        if (keepAspectRatio) {
            // newRatio is computed only for the trace message.
            float newRatio = (displayOrientation == 0 || displayOrientation == 180)
                    ? (float) resolution.x / resolution.y
                    : (float) resolution.y / resolution.x;
            log.trace("fit aspect ratio: " + viewWidth + "x" + viewHeight + " => (" + (translateX * viewScale.x) + "," + (translateY * viewScale.y) + ") " + newWidth + "x" + newHeight + ", selected resolution: " + resolution.x + "x" + resolution.y + " 1:" + (newRatio));
        } else {
            log.debug("scale to view: " + newWidth + "x" + newHeight);
        }
        previewView.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight));
    }

    /**
     * Overridable: returns CameraUtil's rotation for the resolved deviceId.
     */
    public int getDisplayOrientation() {
        return CameraUtil.getCameraDisplayOrientation(getContext(), deviceId);
    }

    /**
     * Hook returning false here; a true value makes the calculator mirror the preview.
     */
    public boolean shouldFlipPreviewHorizontally() {
        return false;
    }

}

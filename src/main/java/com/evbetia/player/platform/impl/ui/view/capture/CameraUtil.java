package com.evbetia.player.platform.impl.ui.view.capture;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Helpers for the legacy camera API.
 */
@SuppressWarnings("deprecation")
public final class CameraUtil {

    private CameraUtil() {
    }

    /**
     * The rotation that shows the camera's image upright on the current display, as in the
     * Camera.setDisplayOrientation documentation. A negative id means camera 0.
     */
    public static int getCameraDisplayOrientation(Context context, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Math.max(cameraId, 0), info);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager != null ? windowManager.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        int degrees;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int result = (info.orientation + degrees) % 360;
            return (360 - result) % 360; // compensate the mirror
        } else {
            return (info.orientation - degrees + 360) % 360;
        }
    }

    /**
     * The preview sizes the camera supports, as "WxH WxH ..."; empty without a camera.
     */
    public static String getResolutionsString(Camera camera) {
        if (camera == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(size.width).append('x').append(size.height);
        }
        return sb.toString();
    }

    /**
     * The supported preview size closest to width x height: the smallest one that covers it, or
     * else the largest one. Without a camera the asked size is returned.
     */
    public static Point fitAvailableResolution(Camera camera, int width, int height) {
        if (camera == null) {
            return new Point(width, height);
        }
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        Camera.Size best = null;
        Camera.Size largest = null;
        for (Camera.Size size : sizes) {
            long area = (long) size.width * size.height;
            if (largest == null || area > (long) largest.width * largest.height) {
                largest = size;
            }
            if (size.width >= width && size.height >= height
                    && (best == null || area < (long) best.width * best.height)) {
                best = size;
            }
        }
        Camera.Size result = best != null ? best : largest;
        return result != null ? new Point(result.width, result.height) : new Point(width, height);
    }
}

/*
 * Implements ICameraController with the android.hardware.Camera API. Preview targets set before
 * openCamera are stored and attached when the camera opens, while targets set afterwards go
 * straight to the open camera. Resolution queries are delegated to CameraUtil.
 */
package com.evbetia.player.platform.impl.ui.view.capture

import android.graphics.Point
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder
import java.io.IOException

class LegacyCameraController : ICameraController {

    /**
     * Surfaces are ignored; only a texture or a SurfaceHolder can become the preview target here.
     */
    override fun setPreviewSurface(surface: Surface?) {}

    private var previewTexture: SurfaceTexture? = null

    @Throws(IOException::class)
    override fun setPreviewTexture(texture: SurfaceTexture?) {
        previewTexture = texture
        // The texture reaches the camera only if it is already open. openCamera applies a
        // stored target to the newly opened camera.
        camera?.setPreviewTexture(texture)
    }

    override var previewDisplay: SurfaceHolder? = null
        @Throws(IOException::class)
        set(value) {
            field = value
            camera?.setPreviewDisplay(value)
        }

    var camera: Camera? = null

    @Throws(Exception::class)
    override fun openCamera(deviceId: Int) {
        // The index is passed to Camera.open unchanged, without the clamping Camera2Controller
        // applies, and a failed open throws.
        camera = Camera.open(deviceId)
        val texture = previewTexture
        val holder = previewDisplay
        // When both targets are stored, the texture wins and the holder is not attached.
        if (texture != null) {
            camera?.setPreviewTexture(texture)
        } else if (holder != null) {
            camera?.setPreviewDisplay(holder)
        }
    }

    override fun closeCamera() {
        camera?.release()
        camera = null
    }

    @Throws(Exception::class)
    override fun startPreview() {
        camera?.startPreview()
    }

    override fun stopPreview() {
        camera?.stopPreview()
    }

    override fun isConnected(): Boolean {
        return camera != null
    }

    override fun getStatusInfo(): String {
        // With no open camera, both dimensions in the returned text read "null".
        val size = camera?.parameters?.previewSize
        return "HDMI in ${size?.width}x${size?.height}"
    }

    override fun getResolutionString(): String {
        return CameraUtil.getResolutionsString(camera)
    }

    /**
     * Does the same as closeCamera.
     */
    override fun release() {
        camera?.release()
        camera = null
    }

    override fun setDisplayOrientation(rotation: Int) {
        camera?.setDisplayOrientation(rotation)
    }

    override fun fitAvailableResolution(width: Int, height: Int, rotation: Int): Point {
        return CameraUtil.fitAvailableResolution(camera, width, height)
    }

    override fun setPreviewSize(x: Int, y: Int) {
        // The parameters are read, changed and written back as a whole; with no camera, every step
        // is skipped.
        val params = camera?.parameters
        params?.setPreviewSize(x, y)
        camera?.parameters = params
    }


}

/*
 * Drives a camera through the camera2 API for the ICameraController contract. openCamera turns a
 * device index into an id and opens it asynchronously. When the device opens, stateCallback stores
 * it and calls startPreview at once. startPreview needs both the device and a valid preview
 * surface; it builds a preview request and capture session, and starts a repeating request once
 * the session is configured. If no usable surface exists when the device opens, nothing is shown
 * until startPreview is called again. closeCamera and stopPreview clear the session and device
 * fields that the callbacks fill.
 */
package com.evbetia.player.platform.impl.ui.view.capture

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.model.base.Loggable
import kotlin.math.abs

class Camera2Controller(context: Context) : Loggable(), ICameraController {

    companion object {
        /**
         * Returns false both when the id list is empty and when listing throws
         * CameraAccessException. The exception is only logged.
         */
        @JvmStatic
        fun hasCameraDevices(context: Context): Boolean {
            val cameraManager = context.getSystemService(CameraManager::class.java)!!
            var result = false
            try {
                result = cameraManager.cameraIdList.isNotEmpty()
            } catch (e: CameraAccessException) {
                AppContext.logger().warn(Camera2Controller::class.java, "cameraIdList failed", e)
            }
            return result
        }
    }

    private var previewSurface: Surface? = null
    private var previewTexture: SurfaceTexture? =null
    private var rotation: Int = 0

    private var previewRequestBuilder: CaptureRequest.Builder? = null
    private var cameraDevice: CameraDevice? = null

    override var previewDisplay: SurfaceHolder? = null
        set(value) {
            // Setting the holder also replaces previewSurface with the holder's surface, or with
            // null for a null holder. Between this and setPreviewSurface, whichever is called last
            // decides the surface.
            field = value
            previewSurface = value?.surface
        }

    private var captureSession: CameraCaptureSession? = null

    @SuppressLint("WrongConstant")
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    /**
     * openCamera passes a null handler, so these callbacks run on the looper of the thread that
     * called openCamera.
     */
    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            logTrace("onOpened. camera: ${camera.id}")
            cameraDevice = camera
            startPreview()
        }

        override fun onDisconnected(camera: CameraDevice) {
            logTrace("onDisconnected. camera: ${camera.id}")
            // On disconnect or error the device is closed and cleared, so isConnected then reports
            // false.
            camera.close()
            cameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            logError("onError. camera: ${camera.id} error: $error")
            camera.close()
            cameraDevice = null
        }
    }

    override fun setPreviewSurface(surface: Surface?) {
        previewSurface = surface
    }

    override fun setPreviewTexture(texture: SurfaceTexture?) {
        previewTexture = texture
    }

    /**
     * Defaults to "0" until openCamera runs. getResolutionString and fitAvailableResolution read
     * this id, so before opening they query camera "0".
     */
    private var cameraId = "0"

    @SuppressLint("MissingPermission", "WrongConstant")
    @Throws(Exception::class)
    override fun openCamera(deviceId: Int) {
        val cameraIdList = cameraManager.cameraIdList
        if (cameraIdList.isEmpty()) throw Exception("no input devices available")
        // Clamps the index: a negative value becomes 0, and one past the end becomes the last
        // index. For example, deviceId 5 with two cameras selects index 1 and logs a warning.
        var id = deviceId
        if (id < 0) {
            id = 0
        } else if (id >= cameraIdList.size) {
            logWarning("deviceId $id is out of bounds, using ${cameraIdList.size - 1}")
            id = cameraIdList.size - 1
        }
        cameraId = cameraIdList[id]
        // Returns before the device is available; the outcome arrives later through stateCallback.
        cameraManager.openCamera(cameraId, stateCallback, null)
    }

    override fun closeCamera() {
        logDebug("closeCamera")
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
    }

    override fun startPreview() {
        logDebug("startPreview")
        // Any missing precondition makes this return silently, and nothing retries it afterwards.
        val device = cameraDevice ?: return
        val surface = previewSurface ?: return
        if (!surface.isValid) return
        try {

            previewRequestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            previewRequestBuilder?.addTarget(surface)
            // Applies the rotation stored by setDisplayOrientation. The preview surface is the
            // request's only target.
            previewRequestBuilder?.set(CaptureRequest.JPEG_ORIENTATION, rotation)
            cameraDevice?.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    logError("onConfigureFailed failed session: $session")
                }

                override fun onConfigured(session: CameraCaptureSession) {
                    logTrace("onConfigured session: $session")
                    captureSession = session
                    // The auto control mode is set only once the session exists, just before the
                    // repeating request is built from the builder.
                    previewRequestBuilder?.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                    try {
                        captureSession?.setRepeatingRequest(previewRequestBuilder!!.build(), null, null)
                    } catch (e: CameraAccessException) {
                        logError("setRepeatingRequest failed", e)
                    }
                }

            }, null)

        } catch (e: CameraAccessException) {
            logError("startPreview failed", e)
            // An access failure while creating the request or session is logged and rethrown.
            // Failures inside onConfigured are only logged.
            throw e
        }
    }

    @Throws(CameraAccessException::class)
    override fun stopPreview() {
        logDebug("stopPreview")
        captureSession?.stopRepeating()
        captureSession?.close()
        captureSession = null
    }

    override fun isConnected(): Boolean {
        return cameraDevice != null
    }

    override fun getStatusInfo(): String {
        return ""
    }

    @Throws(CameraAccessException::class)
    override fun getResolutionString(): String {
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        val map =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // Lists SurfaceHolder output sizes, largest area first, in list text form such as
        // "[1920x1080, 1280x720]". When the map or the sizes are missing, toString on null yields
        // "null".
        return map?.getOutputSizes(SurfaceHolder::class.java)
                ?.sortedByDescending { s ->  s.width * s.height }
                ?.map { s -> "${s.width}x${s.height}"}.toString()
    }

    override fun release() {
        logDebug("release")
        closeCamera()
    }

    override fun setDisplayOrientation(rotation: Int) {
        logDebug("setDisplayOrientation rotation: $rotation")
        this.rotation = rotation
    }

    override fun fitAvailableResolution(width: Int, height: Int, rotation: Int): Point {
        logDebug("fitAvailableResolution width: $width height: $height rotation: $rotation")
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        val map =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return Point(width, height)
        val outputSizes = map.getOutputSizes(SurfaceHolder::class.java) ?: return Point(width, height)
        // pick the output size whose aspect ratio is closest to the requested one
        val requestRatio: Float = width.toFloat() / height.toFloat()
        var bestRatio = Float.MAX_VALUE
        var bestRatioSize: Size? = null
        for (s in outputSizes) {
            val r = (s.width.toFloat() / s.height.toFloat())
            val ratioError = abs(r - requestRatio)
            if (ratioError < bestRatio) {
                bestRatio = ratioError
                bestRatioSize = s
            }
        }
        val result = bestRatioSize?.let { Point(it.width, it.height) } ?: Point(width, height)
        logDebug("fitAvailableResolution result: width: ${result.x} height: ${result.y}")
        return result
    }

    override fun setPreviewSize(x: Int, y: Int) {
        logDebug("setPreviewSize x: $x y: $y")
        // The requested size is replaced by the supported size with the closest aspect ratio
        // before it becomes the holder's fixed size.
        val newSize = fitAvailableResolution(x, y, rotation)
        previewDisplay?.setFixedSize(newSize.x, newSize.y)
    }
}

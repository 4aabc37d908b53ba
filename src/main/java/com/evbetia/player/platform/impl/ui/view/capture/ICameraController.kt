/*
 * Declares the camera operations that Camera2Controller and LegacyCameraController both implement.
 * These cover choosing a preview target, opening and closing a device by index, starting and
 * stopping preview, and querying or fitting resolutions.
 */
package com.evbetia.player.platform.impl.ui.view.capture

import android.graphics.Point
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.view.Surface
import android.view.SurfaceHolder
import java.io.IOException

interface ICameraController {
    /**
     * The setter may throw IOException so that implementations can hand the holder straight to an
     * open camera.
     */
    @set:Throws(IOException::class)
    var previewDisplay: SurfaceHolder?
    fun setPreviewSurface(surface: Surface?)
    @Throws(IOException::class)
    fun setPreviewTexture(texture: SurfaceTexture?)

    @Throws(Exception::class)
    fun openCamera(deviceId: Int)
    @Throws(Exception::class)
    fun startPreview()
    @Throws(CameraAccessException::class)
    fun stopPreview()
    fun isConnected(): Boolean
    fun getStatusInfo(): String
    fun release()
    fun setDisplayOrientation(rotation: Int)
    fun fitAvailableResolution(width: Int, height: Int, rotation: Int): Point
    fun setPreviewSize(x: Int, y: Int)
    fun closeCamera()
    @Throws(CameraAccessException::class)
    fun getResolutionString(): String
}

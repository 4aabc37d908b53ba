/*
 * Declares device operations for a TCL DS display, each returning success or its failure cause as
 * a Result.
 */
package com.evbetia.player.app.devicemanagement.domain

interface TclDsDeviceController {
    fun reboot(): Result<Unit>
    fun setVolume(volume: Int): Result<Unit>
    fun setADBEnable(enable: Boolean): Result<Unit>
    fun setBootApp(): Result<Unit>
    fun getBootApp(): Result<String?>
    fun captureScreen(): Result<ScreenCapturePayload>
    fun verifyAuthority(): Result<Unit>
}

package com.evbetia.player.app.service.device

/**
 * Reports success with an optional message, or failure with the thrown error.
 */
interface IUpdateDeviceCallback {
    fun onSuccess(message: String? = null)
    fun onError(exception: Throwable)
}

/*
 * Holds the relative pairing endpoint paths and the deviceId name as companion constants.
 */
package com.evbetia.player.app.onboarding.repo

class APIConsts {
    companion object {
        const val GET_PAIRING_DATA = "quickLink/api/connect"
        const val GET_PAIRING_STATUS = "quickLink/api/status"
        const val DEVICE_ID = "deviceId"
    }
}

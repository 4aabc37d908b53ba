package com.evbetia.player.platform

/**
 * The running platform. The app installs it once at start with [init] (the Android one is
 * PlatformImpl); until then INSTANCE and UI are not set. Java reads the static fields
 * Platform.INSTANCE and Platform.UI.
 */
class Platform private constructor() {

    companion object {

        lateinit var INSTANCE: IPlatform

        lateinit var UI: IPlatformUI

        @JvmStatic
        fun init(platform: IPlatform) {
            INSTANCE = platform
            UI = platform.getUI()
        }

        @JvmStatic
        fun elapsedRealtime(): Long = INSTANCE.elapsedRealtime()
    }
}

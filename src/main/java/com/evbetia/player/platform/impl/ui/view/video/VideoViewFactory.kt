/*
 * Picks the video player view for the current settings and device. The branches are checked in
 * order and the first match wins.
 */
package com.evbetia.player.platform.impl.ui.view.video

import android.content.Context
import android.os.Build
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.platform.impl.ui.view.video.expoplayer.ExoVideoPlayerTextureView
import com.evbetia.player.platform.impl.ui.view.video.expoplayer.ExoVideoPlayerView
import com.evbetia.player.platform.impl.ui.view.video.mediaplayer.VideoPlayerView

fun getVideoView(androidContext: Context): IVideoPlayerView {
    // A rotated player view and the texture-view setting both lead to the texture-based view.
    return if (AppContext.sharedStore().isPlayerViewRotated) {
        ExoVideoPlayerTextureView(androidContext)
    } else if (AppContext.sharedStore().useTextureViewForExoPlayer()) {
        ExoVideoPlayerTextureView(androidContext)
    } else if (isDS02()) {
        ExoVideoPlayerView(androidContext)
    } else if (isMinix35I()) {
        ExoVideoPlayerView(androidContext)
    } else if (AppContext.sharedStore().useExoplayer()) {
        ExoVideoPlayerView(androidContext)
    } else {
        VideoPlayerView(androidContext)
    }
}

/**
 * The device matches only when all three build fields are exactly equal to the expected strings.
 */
fun isMinix35I(): Boolean {
    return Build.MANUFACTURER == "MINIX" && Build.PRODUCT == "rk3566_x66i" && Build.MODEL == "rk3566"
}

fun isDS02(): Boolean {
    return Build.DEVICE == "rk3288" && Build.MODEL == "DS02"
}

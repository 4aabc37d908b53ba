package com.evbetia.player.model.device

/**
 * Status sent to the devices server. downloadStatus holds the download status map as JSON.
 */
data class DeviceStatus(
    var atlasDeviceId: String? = null,
    var downloadStatus: String? = null,
    var hdmi: String? = null,
    var screenVolume: Int? = null,
    var statusUpdatetime: String? = null,
    var playState: String? = null,
    var playlistKey: String? = null,
    var creativeKey: String? = null,
)

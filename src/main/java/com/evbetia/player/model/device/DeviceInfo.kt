package com.evbetia.player.model.device

/**
 * Body of the register and update requests. created, latitude and longitude come only from the
 * server's DeviceInfoDto.
 */
data class DeviceInfo(
    var created: String? = null,
    var atlasDeviceId: String? = null,
    var playerId: String? = null,
    var deviceId: String? = null,
    var deviceName: String? = null,
    var platform: String? = null,
    var manufacturer: String? = null,
    var model: String? = null,
    var isRooted: Boolean? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    var username: String? = null,
    var networkConfigs: String? = null,
    var osInfo: OsInfo? = null,
    var playerInfo: PlayerInfo? = null,
    var accountKey: String? = null,
    var screen: Screen? = null,
)

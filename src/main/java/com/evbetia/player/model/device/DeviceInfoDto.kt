package com.evbetia.player.model.device

/**
 * The device as the devices server returns it from register, update and playOnDevice.
 */
data class DeviceInfoDto(
    var created: String? = null,
    var id: String? = null,
    var playerId: String? = null,
    var androidId: String? = null,
    var name: String? = null,
    var manufacture: String? = null,
    var brand: String? = null,
    var model: String? = null,
    var rooted: Boolean? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    var loginName: String? = null,
    var externalAddress: String? = null,
    var osInfo: OsInfo? = null,
    var playerInfo: PlayerInfo? = null,
    var accountKey: String? = null,
    var screenKey: String? = null,
)

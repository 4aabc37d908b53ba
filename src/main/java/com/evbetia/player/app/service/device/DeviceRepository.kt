package com.evbetia.player.app.service.device

import com.evbetia.player.model.device.DeviceInfo
import com.evbetia.player.model.device.DeviceInfoDto
import com.evbetia.player.model.device.Screen

private fun DeviceInfoDto.toModel() =
    DeviceInfo(
        created,
        id,
        playerId,
        androidId,
        name,
        manufacture,
        brand,
        model,
        rooted,
        latitude,
        longitude,
        loginName,
        externalAddress,
        osInfo,
        playerInfo,
        accountKey,
        screen = screenKey?.let { Screen(it) }
    )

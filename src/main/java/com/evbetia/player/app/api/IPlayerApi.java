/*
 * Contract for reading one snapshot of player status as a PlayerInfoData.
 */
package com.evbetia.player.app.api;

import com.evbetia.player.app.api.data.PlayerInfoData;

public interface IPlayerApi {
    @SuppressWarnings("unused")
    public PlayerInfoData getPlayerInfo();
}

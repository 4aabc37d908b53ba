/*
 * Builds a fixed player status snapshot. Each call logs at debug level and returns a new
 * PlayerInfoData whose status and player-state display fields are set to constant values.
 */
package com.evbetia.player.app.api;

import com.evbetia.player.app.api.data.PlayerInfoData;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;

public class PlayerApiImpl implements IPlayerApi {
    final IAppContext appContext;

    public PlayerApiImpl(IAppContext appContext) {
        this.appContext = appContext;
    }

    @SuppressWarnings("unused")
    @Override
    public PlayerInfoData getPlayerInfo() {
        AppContext.logger().debug(this, "getPlayerInfo");
        // Fields not assigned below, such as screenKey and playerName, keep their PlayerInfoData
        // defaults of "NA".
        PlayerInfoData playerInfoData = new PlayerInfoData();
        playerInfoData.status = "ok";
        playerInfoData.playerStatus = "Not Playing";
        playerInfoData.playerStatusColor = "white";
        playerInfoData.playerStatusBgColor = "red";
        return playerInfoData;
    }

}

package com.evbetia.player.app.console.api;

import com.evbetia.player.app.conf.ConfManager;
import com.evbetia.player.app.console.api.data.PlayerInfoData;

public class PlayerApiImpl implements IPlayerApi {

    @SuppressWarnings("unused")
    @Override
    public PlayerInfoData getPlayerInfo() {
        ConfManager.logger().debug(this, "getPlayerInfo");
        // Builds a new record on each call. Only the four status fields are set; every other field
        // keeps its "NA" default.
        PlayerInfoData playerInfoData = new PlayerInfoData();
        playerInfoData.status = "ok";
        playerInfoData.playerStatus = "Not Playing";
        playerInfoData.playerStatusColor = "white";
        playerInfoData.playerStatusBgColor = "red";
        return playerInfoData;
    }

}

package com.evbetia.player.app.event.remote.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the remote events API: the last event under "data".
 */
public class RemoteEventDto {

    @Expose
    @SerializedName("data")
    private RemoteEventDataDto data;

    public RemoteEventDataDto getData() {
        return data;
    }

    @Override
    public String toString() {
        return String.valueOf(data);
    }
}

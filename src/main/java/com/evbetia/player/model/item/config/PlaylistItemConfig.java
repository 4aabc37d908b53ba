/*
 * Per-playlist-item configuration holding an optional popup definition, marked @Expose for Gson.
 */
package com.evbetia.player.model.item.config;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.item.config.popup.PopupConfig;

import org.jetbrains.annotations.Nullable;

public class PlaylistItemConfig {

    @Expose
    @Nullable
    public PopupConfig popupConfig;

}

/*
 * One playlist in the offline screen model, holding a key and its ordered items; the no-argument
 * constructor leaves both null.
 */
package com.evbetia.player.offline;

import java.util.List;

class PlaylistOfflineVO {
    public String playlistKey;
    public List<PlaylistItemDTO> playlistItems;

    public PlaylistOfflineVO() {
    }

    public PlaylistOfflineVO(String playlistKey, List<PlaylistItemDTO> playlistItems) {
        this.playlistKey = playlistKey;
        this.playlistItems = playlistItems;
    }
}

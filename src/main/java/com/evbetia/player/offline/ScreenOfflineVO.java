/*
 * Root of the offline screen model that is serialised to JSON; both lists start empty on
 * construction.
 */
package com.evbetia.player.offline;

import java.util.ArrayList;
import java.util.List;

class ScreenOfflineVO {
    public List<PlaylistOfflineVO> playlists;

    public List<SocialAuditItemDTO> socialAuditItems;

    public ScreenOfflineVO() {
        playlists = new ArrayList<>();
        socialAuditItems = new ArrayList<>();
    }
}

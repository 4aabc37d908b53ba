package com.evbetia.player.offline;

import com.evbetia.player.app.conf.IAppContext;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Screen and playlist JSON of a screen pack; the playlist items it gives replace the pack's
 * creatives.
 */
class ScreenExportContent {

    private final List<ScreenOfflineVO> screens = new ArrayList<>();
    private final Map<String, PlaylistOfflineVO> playlists = new LinkedHashMap<>();

    public ScreenExportContent(IAppContext context) {
    }

    public void addScreenJson(InputStream input) {
        ScreenOfflineVO screen = OfflineScreenModelGenerator.GSON.fromJson(new InputStreamReader(input, StandardCharsets.UTF_8), ScreenOfflineVO.class);
        if (screen != null) {
            screens.add(screen);
        }
    }

    public void addPlaylistJson(InputStream input) {
        PlaylistOfflineVO playlist = OfflineScreenModelGenerator.GSON.fromJson(new InputStreamReader(input, StandardCharsets.UTF_8), PlaylistOfflineVO.class);
        if (playlist != null) {
            playlists.put(playlist.playlistKey, playlist);
        }
    }

    /**
     * Items of the screens' playlists in screen order (all playlists when there is no screen
     * JSON), each playlist sorted by order key. A playlist JSON wins over the items the screen
     * JSON holds for the same key.
     */
    public List<PlaylistItemDTO> getPlaylistItems() {
        Map<String, PlaylistOfflineVO> byKey = new LinkedHashMap<>();
        for (ScreenOfflineVO screen : screens) {
            if (screen.playlists != null) {
                for (PlaylistOfflineVO playlist : screen.playlists) {
                    if (!byKey.containsKey(playlist.playlistKey)) {
                        byKey.put(playlist.playlistKey, playlist);
                    }
                }
            }
        }
        Set<String> keys = new LinkedHashSet<>(byKey.keySet());
        if (screens.isEmpty()) {
            keys.addAll(playlists.keySet());
        }

        List<PlaylistItemDTO> items = new ArrayList<>();
        for (String key : keys) {
            PlaylistOfflineVO playlist = playlists.containsKey(key) ? playlists.get(key) : byKey.get(key);
            if (playlist.playlistItems != null) {
                List<PlaylistItemDTO> sorted = new ArrayList<>(playlist.playlistItems);
                Collections.sort(sorted, IOrderedKey.OrderComparator.instance);
                items.addAll(sorted);
            }
        }
        return items;
    }
}

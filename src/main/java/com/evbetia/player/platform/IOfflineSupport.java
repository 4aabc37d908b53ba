/*
 * Describes offline playback support: a source of the offline screen key and playlist text, plus
 * static readers for the image play duration and the playlist import directory.
 */
package com.evbetia.player.platform;

import com.evbetia.player.app.conf.IAppContext;

import java.io.IOException;

public interface IOfflineSupport {

    String getOfflineScreenKey(IAppContext context);
    String loadOfflinePlaylist(IAppContext context) throws IOException;

    class OfflineSettings {

        public static final String PREF_OFFLINE_PLAYLIST_DIR = "offlinePlaylistDir";
        public static final String PREF_IMAGE_PLAY_DURATION = "imagePlayDuration";

        public static Long getImagePlayDuration(IAppContext appContext) {
            // Falls back to 10 when no imagePlayDuration value is configured.
            return appContext.getEnvConf().getLong(PREF_IMAGE_PLAY_DURATION, 10L);
        }

        public static String getImportDirectory(IAppContext appContext) {
            return appContext.getEnvConf().getString(PREF_OFFLINE_PLAYLIST_DIR, "");
        }


    }
}

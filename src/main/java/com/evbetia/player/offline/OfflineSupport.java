/*
 * Connects the platform to the offline import. The screen key is a constant, and loading reads the
 * configured import directory and returns the screen key or null.
 */
package com.evbetia.player.offline;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.platform.IOfflineSupport;

import java.io.IOException;

public class OfflineSupport implements IOfflineSupport {

    @Override
    public String getOfflineScreenKey(IAppContext context) {
        return OfflineScreenModelGenerator.OFFLINE_SCREEN_KEY;
    }

    @Override
    public String loadOfflinePlaylist(IAppContext context) throws IOException {
        return OfflineScreenModelGenerator.loadOfflineScreen(IOfflineSupport.OfflineSettings.getImportDirectory(context),
                context);
    }
}

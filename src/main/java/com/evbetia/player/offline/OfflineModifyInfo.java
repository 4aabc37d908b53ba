package com.evbetia.player.offline;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;

import java.io.File;
import java.util.List;

/**
 * Remembers the imported file set (name, size and modified time of each file) next to the
 * cached screen, so an unchanged import directory is not imported again.
 */
class OfflineModifyInfo {

    public static final String INFO_SUFFIX = ".import";

    private final IContentCacheManager cacheManager;
    private final String screenKey;
    private final String info;

    public OfflineModifyInfo(IAppContext context, List<File> files, String screenKey) {
        this.cacheManager = context.getCacheManager();
        this.screenKey = screenKey;
        StringBuilder sb = new StringBuilder();
        for (File file : files) {
            sb.append(file.getName()).append(':').append(file.length()).append(':').append(file.lastModified()).append('\n');
        }
        this.info = sb.toString();
    }

    /**
     * True when the screen is not cached or the files differ from the last saved import.
     */
    public boolean isUpdateNeeded() {
        if (cacheManager.getCachedFileIfExists(screenKey) == null) {
            return true;
        }
        return !info.equals(cacheManager.getCachedString(screenKey + INFO_SUFFIX));
    }

    public void saveUpdateInfo() {
        cacheManager.store(screenKey + INFO_SUFFIX, info);
    }
}

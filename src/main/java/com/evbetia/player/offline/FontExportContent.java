package com.evbetia.player.offline;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.util.time.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Fonts of an export archive: each is written to the content cache as it is read, and all are
 * stamped in the cache index once the archive is done.
 */
class FontExportContent {

    private final IContentCacheManager cacheManager;
    private final List<String> collected = new ArrayList<>();

    public FontExportContent(IAppContext context) {
        this.cacheManager = context.getCacheManager();
    }

    /**
     * Copies the font to the cache as prefix + fontKey ("sysfonts/" for stock, "cfont/" for
     * custom fonts).
     */
    public void addFontFile(String prefix, String fontKey, InputStream input) throws IOException {
        String targetPath = prefix + fontKey;
        File cacheDir = cacheManager.getContentCacheDir();
        File cacheFile = new File(cacheDir, targetPath);
        FileUtils.copyInputStreamToFile(input, cacheFile);
        collected.add(targetPath);
    }

    public void finishCollected() {
        long now = TimeProvider.currentTimeMillis();
        for (String targetPath : collected) {
            cacheManager.setModifiedTimestamp(targetPath, now);
            cacheManager.setAccessTimestamp(targetPath);
        }
        OfflineScreenModelGenerator.LOGGER.info("imported " + collected.size() + " fonts");
        collected.clear();
    }
}

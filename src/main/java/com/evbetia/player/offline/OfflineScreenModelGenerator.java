/*
 * Imports embedded content from a local directory into the content cache, and builds a screen
 * model with one playlist that is stored as JSON under screen.offline-player-key.
 * loadOfflineScreen decides whether an import is due. generateOfflinePlaylist cleans the cache,
 * runs generatePlaylist and stores the result. generatePlaylist routes each file: composite
 * packages are unpacked into media, content and font files plus playlist items, fonts.zip is
 * extracted into sysfonts/, and other files become one item each. Every stored path gets modified
 * and access timestamps through the context's cache manager.
 */
package com.evbetia.player.offline;

import android.graphics.Color;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.util.DOMUtil;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.time.TimeProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.xml.sax.SAXException;

class OfflineScreenModelGenerator {

    public static final String OFFLINE_PLAYLIST_KEY = "offline-playlist-key";

    public static final ObjectLogger LOGGER = new ObjectLogger(AppContext.logger(), OfflineScreenModelGenerator.class);

    /**
     * One builder serves every creative.xml parse; DocumentBuilder is not guaranteed thread-safe,
     * so imports must not parse on several threads at once.
     */
    public static final DocumentBuilder DOCUMENT_BUILDER = DOMUtil.createDocumentBuilder();
    public static final Gson GSON = Strings.GSON;

    public static final Set<String> fontExtensionsSet = new HashSet<>(Arrays.asList(FontManager.fontExtensions));

    /**
     * Returned to callers; the screen JSON itself is cached under this key with a screen. prefix.
     */
    public static final String OFFLINE_SCREEN_KEY = "offline-player-key";

    public OfflineScreenModelGenerator() {
    }

    /**
     * Returns OFFLINE_SCREEN_KEY when fresh content was imported or a cached screen already
     * exists, and returns null after showing an error when neither holds. The update info is saved
     * only after generation completes, so an import that throws is not recorded as done.
     */
    public static String loadOfflineScreen(String importPath, IAppContext context) throws IOException {
        String key = null;
        File offlinePlayerDir = new File(importPath);
        if (offlinePlayerDir.isDirectory()) {
            List<File> files = OfflineImportFiles.getImportFiles(offlinePlayerDir);
            String importContent = files.size() + " files from " + offlinePlayerDir;
            LOGGER.info("importing " + importContent);
            if (!files.isEmpty()) {
                OfflineModifyInfo modifyInfo = new OfflineModifyInfo(context, files, "screen." + OFFLINE_SCREEN_KEY);
                if (modifyInfo.isUpdateNeeded()) {
                    generateOfflinePlaylist("screen." + OFFLINE_SCREEN_KEY, files, context);
                    modifyInfo.saveUpdateInfo();
                    context.displaySystemMessage(null, "Imported embedded content: " + importContent, Color.GREEN);
                    key = OFFLINE_SCREEN_KEY;
                } else {
                    LOGGER.info("import content is up to date, skipping import");
                }
            }
        } else {
            LOGGER.info("import directory '" + offlinePlayerDir + "' does not exist");
        }

        // Reached when the directory is missing, holds no supported files or is unchanged; an
        // earlier cached screen is then reused.
        if (key == null) {
            if (context.getCacheManager().getCachedFileIfExists("screen." + OFFLINE_SCREEN_KEY) != null) {
                LOGGER.info("no files imported, using existing offline content");
                key = OFFLINE_SCREEN_KEY;
            } else {
                String errorMessage = "Embed: no files imported from '" + offlinePlayerDir.getAbsolutePath() + "' and no existing offline content found";
                LOGGER.error(errorMessage);
                context.displaySystemMessage(null, errorMessage, Color.RED);
            }
        }

        return key;
    }

    /**
     * Cleaning runs before any file of this import is written. The screen JSON is stored last,
     * after the media, content and font files it points to are in the cache.
     */
    public static void generateOfflinePlaylist(String key, List<File> files, IAppContext context) throws IOException {
        IContentCacheManager cacheManager = context.getCacheManager();
        cacheManager.cleanCacheDir(TimeProvider.currentTimeMillis());
        ScreenOfflineVO offlineScreenVO = generatePlaylist(files, context);
        String screenJson = GSON.toJson(offlineScreenVO);
        cacheManager.store(key, screenJson);
    }

    /**
     * Item order follows the file order from getImportFiles, and items from one composite package
     * stay together in the order found. Extension matching here is case-sensitive, and only a file
     * named exactly fonts.zip is extracted as fonts.
     */
    public static ScreenOfflineVO generatePlaylist(List<File> files, IAppContext context) throws IOException {
        ScreenOfflineVO screenVO = new ScreenOfflineVO();

        PlaylistOfflineVO playlistVO = new PlaylistOfflineVO();
        playlistVO.playlistKey = OFFLINE_PLAYLIST_KEY;
        screenVO.playlists.add(playlistVO);

        playlistVO.playlistItems = new ArrayList<>();
        for (File file : files) {
            String ext = FilenameUtils.getExtension(file.toString());
            if (OfflineImportFiles.compositeExtensions.contains(ext)) {
                addCompositeFileToItems(file, ext, playlistVO.playlistItems, context);
            } else if (file.getName().equals("fonts.zip")) {
                copyFontsZipToCache(file, context);
            } else {
                addMediaFileToItems(file, ext, playlistVO.playlistItems, context);
            }
        }

        // Order keys are the list positions, so three items get 0, 1 and 2.
        long index = 0;
        for (PlaylistItemDTO item : playlistVO.playlistItems) {
            item.setOrderKey(index);
            item.setPlaylistKey(OFFLINE_PLAYLIST_KEY);
            item.adjustForPlayerItem();
            index++;
        }

        context.displaySystemMessage(null, "Finished importing " + files.size() + " files", Color.GREEN);

        return screenVO;
    }

    public static void addMediaFileToItems(File fromFile, String ext, List<PlaylistItemDTO> playlistItems,
                                            IAppContext context) throws IOException {
        // The media preprocessor must return a non-null duration. Files with a duration of zero or
        // less get no item and are not copied. An accepted file is cached as media.<uuid>.<ext>,
        // so files with the same name get distinct cache paths, and the original name becomes the
        // label.
        Long duration = getDuration(fromFile, context);
        if (duration > 0) {
            IContentCacheManager cacheManager = context.getCacheManager();
            String fileId = UUID.randomUUID().toString();

            PlaylistItemDTO item = generateItem(fileId + "." + ext, fromFile.getName(), duration);

            playlistItems.add(item);

            // copy file to cache
            String targetPath = "media." + item.getCreativeKey();
            File cacheFile = new File(cacheManager.getContentCacheDir().getAbsolutePath() + File.separator + targetPath);
            // The copy keeps the source file's date; the cache timestamps record the import time
            // instead.
            FileUtils.copyFile(fromFile, cacheFile, true);
            cacheManager.setModifiedTimestamp(targetPath, TimeProvider.currentTimeMillis());
            cacheManager.setAccessTimestamp(targetPath);
        }
    }

    /**
     * Only entries with a known font extension are written, each flattened to sysfonts/<simple
     * name>. Both a/Font.ttf and b/Font.ttf map to sysfonts/Font.ttf, so the later entry replaces
     * the earlier one.
     */
    public static void copyFontsZipToCache(File fontsZipFile, IAppContext context) throws IOException {

        IContentCacheManager cacheManager = context.getCacheManager();

        File fontDir = new File(cacheManager.getContentCacheDir(), "sysfonts/");

        // The directory must exist before FileOutputStream can create files in it.
        fontDir.mkdirs();

        ZipInputStream zis = new ZipInputStream(new FileInputStream(fontsZipFile));
        try {

            ZipEntry ze;

            while ((ze = zis.getNextEntry()) != null) {
                String fontKey = getSimpleFileName(ze.getName());
                String ext = FileUtil.getExtension(fontKey);
                if (!fontExtensionsSet.contains(ext)) {
                    continue;
                }

                String targetPath = "sysfonts/" + fontKey;
                File resultFile = new File(cacheManager.getContentCacheDir(), targetPath);
                OutputStream dstream = new FileOutputStream(resultFile);
                try {
                    // Reads only to the end of the current entry; the zip stream stays open for
                    // getNextEntry.
                    IOUtils.copy(zis, dstream);
                } finally {
                    dstream.close();
                }
                cacheManager.setModifiedTimestamp(targetPath, TimeProvider.currentTimeMillis());
                cacheManager.setAccessTimestamp(targetPath);
            }
        } finally {
            zis.close();
        }
    }

    /**
     * Unpacks one composite package. Creative items are added directly only for .nvc packages.
     * Items gathered from screens/ and playlists/ JSON are appended after all entries are read.
     * Entries that match no rule are skipped, and a creative.xml that fails to parse is logged
     * without stopping the package.
     */
    public static void addCompositeFileToItems(File fromFile, String ext, List<PlaylistItemDTO> playlistItems,
                                                IAppContext context) throws IOException {
        IContentCacheManager cacheManager = context.getCacheManager();
        boolean isScreenPack = ext.equals(OfflineImportFiles.screenPackExtension);


        ZipInputStream zis = new ZipInputStream(new FileInputStream(fromFile));

        // readers must not close the underlying zip stream
        FilterInputStream dinput = new FilterInputStream(zis) {
            @Override
            public void close() {
            }
        };

        try {
            FontExportContent fontExportContent = new FontExportContent(context);
            ScreenExportContent screenExportContent = new ScreenExportContent(context);

            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (!ze.isDirectory()) {
                    String zeName = ze.getName();
                    String filePart = getSimpleFileName(zeName);
                    // Matches creative.xml at any depth below creatives/, for example
                    // creatives/abc/creative.xml.
                    if (zeName.startsWith("creatives/") && filePart.equals("creative.xml")) {
                        try {
                            PlaylistItemDTO item = importCreative(dinput, cacheManager);
                            if (!isScreenPack && item != null) {
                                playlistItems.add(item);
                            }
                        } catch (SAXException e) {
                            LOGGER.error("failed to parse creative.xml", e);
                        }
                    } else if (zeName.startsWith("media/") ||
                            (zeName.startsWith("creatives/") && (MediaType.isVideoFileName(filePart) || MediaType.isImageFileName(filePart)) && !(filePart.contains(".ico.") || filePart.contains(".prv.")))) {
                        // Everything under media/ is stored. Image and video files under
                        // creatives/ are stored too, unless the name contains .ico. or .prv., so
                        // creatives/abc/img.prv.png is skipped. Both kinds go to media.<simple
                        // name>, without subfolders.
                        importMedia(filePart, "media.", ze, dinput, cacheManager);
                    } else if (zeName.startsWith("fonts/") && !filePart.endsWith(".json")) {
                        // Font keys under fonts/ keep their subpath, so fonts/a/x.ttf gives
                        // a/x.ttf; cfonts/ entries below use only the simple name.
                        String fontKey = zeName.substring("fonts/".length());
                        fontExportContent.addFontFile("sysfonts/", fontKey, dinput);
                    } else if (zeName.startsWith("cfonts/") && !filePart.endsWith(".json")) {
                        fontExportContent.addFontFile("cfont/", filePart, dinput);
                    } else if (zeName.startsWith("screens/") && filePart.endsWith(".json")) {
                        screenExportContent.addScreenJson(dinput);
                    } else if (zeName.startsWith("playlists/") && filePart.endsWith(".json")) {
                        screenExportContent.addPlaylistJson(dinput);
                    }
                }
            }

            // Runs once after the loop, because font files are collected across the whole package.
            fontExportContent.finishCollected();

            playlistItems.addAll(screenExportContent.getPlaylistItems());
        } finally {
            zis.close();
        }
    }

    /**
     * Writes the current entry to <prefix><filePart> in the cache. The file's date comes from the
     * zip entry, while the cache's modified timestamp is the import time. copyInputStreamToFile
     * closes the stream it is given, which is why callers pass the non-closing wrapper.
     */
    public static File importMedia(String filePart, String targetPrefix, ZipEntry ze, InputStream zis, IContentCacheManager cacheManager) throws IOException {
        String targetPath = targetPrefix + filePart;
        File cacheFile = new File(cacheManager.getContentCacheDir().getAbsolutePath(), targetPath);
        FileUtils.copyInputStreamToFile(zis, cacheFile);
        cacheFile.setLastModified(ze.getTime());
        cacheManager.setModifiedTimestamp(targetPath, TimeProvider.currentTimeMillis());
        cacheManager.setAccessTimestamp(targetPath);
        return cacheFile;
    }

    /**
     * Returns null when the creative has no content, and then nothing is cached. Otherwise
     * content.<key> receives the generated JSON, and the item uses the key as both creative and
     * file key, which adjustForPlayerItem leaves unchanged.
     */
    public static PlaylistItemDTO importCreative(InputStream dinput, IContentCacheManager cacheManager) throws SAXException, IOException {
        CreativeExportContent creative = new CreativeExportContent(DOCUMENT_BUILDER.parse(dinput));
        if (creative.hasContent()) {
            String targetPath = "content." + creative.key;
            File cacheDir = cacheManager.getContentCacheDir();
            File cacheFile = new File(cacheDir.getAbsolutePath(), targetPath);
            // The key comes from the XML, so a key such as x/../../y would make content.x/../../y
            // resolve above the cache directory. The IOException is not caught by the entry loop,
            // so the whole import stops.
            if (!isInsideDir(cacheDir, cacheFile)) {
                throw new IOException("creative key '" + creative.key + "' resolves outside of the content cache directory");
            }
            FileUtils.write(cacheFile, creative.generateContentFile());
            cacheFile.setLastModified(creative.data.modifiedDate.getTime());
            cacheManager.setModifiedTimestamp(targetPath, TimeProvider.currentTimeMillis());
            cacheManager.setAccessTimestamp(targetPath);
            return generateItem(creative.key, creative.name, creative.getDuration());
        }
        return null;
    }

    /**
     * Builds an item with fixed start and expire strings spanning the full range, no recurrence
     * fields and statistics off; key fills both creative and file key.
     */
    public static PlaylistItemDTO generateItem(String key, String name, long dur) {
        PlaylistItemDTO item = new PlaylistItemDTO();
        item.setCollectStatistics(false);
        item.setCreativeKey(key);
        item.setFileKey(key);
        item.setDuration(dur);
        item.setCreativeLabel(name);
        item.setExpireDate("9999-12-30 00:00:00");
        item.setStartDate("0000-00-00 00:00:00");
        item.setStartReccurenceTime(null);
        item.setExpireReccurenceTime(null);
        item.setSelectedReccurenceDays(null);
        return item;
    }

    public static Long getDuration(File fromFile, IAppContext context) {
        return context.getMediaPreprocessor().getMediaDuration(fromFile, context);
    }

    /**
     * The greedy match strips everything up to the last / or \, so creatives/abc/creative.xml
     * gives creative.xml; a name with no separator comes back unchanged.
     */
    public static String getSimpleFileName(String name) {
        return name.replaceAll(".*[\\\\/]", "");
    }

    /**
     * True only for paths strictly below dir after canonicalisation. Path.startsWith compares
     * whole name elements, so /cache2/x is not inside /cache, and dir itself is rejected.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        File canonicalDir = dir.getCanonicalFile();
        File canonicalFile = file.getCanonicalFile();
        return !canonicalFile.equals(canonicalDir) && canonicalFile.toPath().startsWith(canonicalDir.toPath());
    }
}

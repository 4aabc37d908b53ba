package com.evbetia.player.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.ViewerActivityTest;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.stubs.BackendStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A screen pack (.nvscr) in the import directory plays in embed mode, working offline, with the backend stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineImportTest {

    /**
     * Relative to the working directory, so the tests expect to run from a sibling of the stubs
     * folder.
     */
    private static final Path CONTENT = Paths.get("../stubs/content/PlayerBackend");

    @After
    public void endApp() {
        // Tears down screen services, Koin and the shared context, so each test builds a fresh app
        // from its own settings.
        AppContext.getInstance().destroyScreenServices();
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    /** The example screen the stand-in serves, packed as the backend exports it: screen JSON, creatives, media, fonts. */
    private static void exportExampleScreen(File pack) throws Exception {
        String creative = new String(Files.readAllBytes(CONTENT.resolve("creative/getcontent/welcome")), StandardCharsets.UTF_8);
        // Takes the text from the first '{' after the "contentObject" key up to, but not
        // including, the file's second-to-last '}'. For a body ending "...}}}" it keeps the first
        // of those three braces.
        String tree = creative.substring(creative.indexOf("{", creative.indexOf("\"contentObject\"")), creative.lastIndexOf('}', creative.lastIndexOf('}') - 1));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
            put(zip, "screens/example.json", Files.readAllBytes(CONTENT.resolve("screen/playlistItems/example")));
            put(zip, "creatives/welcome/creative.xml", ("<creative key=\"welcome\" name=\"Welcome\">"
                    + "<data>{\"modifiedDate\":\"2026-01-01 00:00:00.0\",\"duration\":6,\"content\":true}</data>"
                    + "<playerContent><![CDATA[" + tree + "]]></playerContent><mediaRef key=\"sun.png\"/></creative>")
                    .getBytes(StandardCharsets.UTF_8));
            put(zip, "media/sun.png", Files.readAllBytes(CONTENT.resolve("creative/get/sun.png")));
            // Only this font's arrival in the cache is checked, so four bytes are enough.
            put(zip, "fonts/Example.ttf", new byte[]{0, 1, 0, 0});
        }
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    @Test
    public void importedScreenPackPlaysWithTheBackendStopped() throws Exception {
        File dir = Files.createTempDirectory("import").toFile();
        exportExampleScreen(new File(dir, "example.nvscr"));
        BackendStandIn backend = new BackendStandIn(Files.createTempDirectory("empty"));
        backend.stop();

        IPropertyStore settings = AppContext.sharedStore().getSettings();
        settings.putString("serverConfiguration", backend.url() + ";" + backend.url());
        settings.putBoolean("embedMode", true);
        settings.putBoolean("workingOffline", true);
        settings.putString("offlinePlaylistDir", dir.getAbsolutePath());

        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)).setup();
        assertTrue(ViewerActivityTest.waitForText(viewer.get(), "Welcome to the example screen"));
        File cache = AppContext.getInstance().getCacheManager().getContentCacheDir();
        // The pack's "media/sun.png" is expected flattened to "media.sun.png" in the content
        // cache, and fonts are expected under "sysfonts".
        assertTrue(new File(cache, "media.sun.png").isFile());
        assertTrue(new File(cache, "sysfonts/Example.ttf").isFile());
        viewer.pause().stop().destroy();
    }

    @Test
    public void anUnchangedImportFolderIsNotImportedAgain() throws Exception {
        File dir = Files.createTempDirectory("import").toFile();
        File pack = new File(dir, "example.nvscr");
        exportExampleScreen(pack);
        AppContext.sharedStore().getSettings().putString("offlinePlaylistDir", dir.getAbsolutePath());
        IAppContext context = AppContext.getInstance();
        File media = new File(context.getCacheManager().getContentCacheDir(), "media.sun.png");

        // Loading the folder returns the fixed offline player key and copies the pack's media into
        // the cache.
        assertEquals("offline-player-key", context.getOfflineSupport().loadOfflinePlaylist(context));
        assertTrue(media.delete());
        // A second load of the unchanged folder still returns the key but doesn't re-import, so
        // the deleted media stays gone.
        assertEquals("offline-player-key", context.getOfflineSupport().loadOfflinePlaylist(context));
        assertFalse(media.exists());

        // Moving the pack's modification time back 60 000 ms, one minute, makes the next load see
        // a change and import the media again.
        assertTrue(pack.setLastModified(pack.lastModified() - 60000));
        context.getOfflineSupport().loadOfflinePlaylist(context);
        assertTrue(media.exists());
    }
}

/*
 * Two checks of the content cache. The first starts ViewerActivity against a local backend that
 * serves the content of the screen key "example", waits for its welcome text, destroys the
 * activity and stops the backend, then starts a second activity that must show the same text with
 * no backend. The second check stores a playlist of more than 400 KiB under a key, then a small
 * one under the same key, and reads the small one back.
 */
package com.evbetia.player.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.ViewerActivityTest;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.stubs.BackendStandIn;

import java.io.File;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/**
 * A screen once loaded is cached: the next start plays it with the backend gone.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ScreenCacheStartTest {

    /**
     * Screen services are destroyed before Koin stops, then the app context singleton is cleared
     * for the next test.
     */
    @After
    public void endApp() {
        AppContext.getInstance().destroyScreenServices();
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    @Test
    public void cachedScreenPlaysWhenTheBackendIsGone() throws Exception {
        File dir = new File("target/cache-test");
        dir.mkdirs();
        // Serves files from the stubs content folder over TLS with a certificate made in the test
        // folder.
        BackendStandIn backend = new BackendStandIn(Paths.get("../stubs/content"), BackendStandIn.selfSignedTls(dir));
        // Both server entries, joined by ";", point at the same backend.
        AppContext.sharedStore().getSettings().putString("serverConfiguration", backend.url() + ";" + backend.url());
        AppContext.sharedStore().setScreenKey("example");

        ActivityController<ViewerActivity> first = start();
        assertTrue(ViewerActivityTest.waitForText(first.get(), "Welcome to the example screen"));
        // The full lifecycle ends the first activity, so the second start is a new activity that
        // can only load from the cache.
        first.pause().stop().destroy();
        backend.stop();

        ActivityController<ViewerActivity> second = start();
        assertTrue(ViewerActivityTest.waitForText(second.get(), "Welcome to the example screen"));
        second.pause().stop().destroy();
    }

    @Test
    public void contentStoredSmallerAfterALargeVersionPassesItsSignature() {
        StringBuilder large = new StringBuilder();
        // The loop stops once the text passes 409600 characters (400 * 1024), so the first stored
        // version is larger than that.
        while (large.length() <= 400 * 1024)
            large.append("<item>a long playlist line</item>\n");
        assertTrue(AppContext.getInstance().getCacheManager().store("playlist.xml", large.toString(), true));
        assertTrue(AppContext.getInstance().getCacheManager().store("playlist.xml", "<item>small</item>", true));
        assertEquals("<item>small</item>", AppContext.getInstance().getCacheManager().getCachedString("playlist.xml", true));
    }

    /**
     * setup() drives the activity through create, start and resume with an explicit intent.
     */
    private static ActivityController<ViewerActivity> start() {
        return Robolectric.buildActivity(ViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)).setup();
    }
}

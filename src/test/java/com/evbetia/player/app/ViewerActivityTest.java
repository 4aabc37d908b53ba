/*
 * Plays screens served from stubs/content by a local HTTPS backend, on a landscape 960x540 dp
 * configuration. The tests check that the stored screen's layout appears, that a remote key change
 * replays with the new key, and that a long press in the corner returns to the entry screen.
 * startViewer writes the backend address and the screen key before building ViewerActivity, and
 * keeps the controller. endApp uses that controller to tear the activity down, then destroys the
 * screen services, stops Koin and clears AppContext. waitFor and waitForText combine real sleeps
 * with main-looper idling, because the downloads run on other threads.
 */
package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.service.device.IScreenChangeCallback;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.stubs.BackendStandIn;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;

/**
 * The viewer as EntryActivity starts it, playing the example screen of stubs/content from the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ViewerActivityTest {

    /**
     * Started once for the class and stopped after the last test; its request log is checked by
     * the playback tests.
     */
    private static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        File dir = new File("target/viewer-test");
        dir.mkdirs();
        backend = new BackendStandIn(Paths.get("../stubs/content"), BackendStandIn.selfSignedTls(dir));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * Set by startViewer, which each test calls; endApp uses it without a null check.
     */
    private ActivityController<ViewerActivity> controller;

    @After
    public void endApp() {
        // The activity is paused, stopped and destroyed first, and only then are the screen
        // services, Koin and the app context torn down.
        controller.pause().stop().destroy();
        AppContext.getInstance().destroyScreenServices();
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    private ViewerActivity startViewer(String screenKey) {
        IPropertyStore settings = AppContext.sharedStore().getSettings();
        settings.putString("serverConfiguration", backend.url() + ";" + backend.url());
        settings.putString("signage.backend.app.ssl", backend.url());
        AppContext.sharedStore().setScreenKey(screenKey);
        // An explicit intent naming ViewerActivity, as another activity would send it.
        controller = Robolectric.buildActivity(ViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class));
        return controller.setup().get();
    }

    @Test
    public void playsTheStoredScreensLayout() throws Exception {
        ViewerActivity viewer = startViewer("example");
        assertTrue(viewer.isViewerStarted());
        assertTrue(waitForText(viewer, "Welcome to the example screen"));
        // The screen's items must have been fetched from a path ending in playlistItems/example.
        assertTrue(backend.requests().stream().anyMatch(r -> r.path.endsWith("playlistItems/example")));
    }

    @Test
    public void remoteScreenChangeReplaysWithTheNewKeyAndAnUnknownKeyFails() throws Exception {
        ViewerActivity viewer = startViewer("example");
        AppContext.sharedStore().setScreenKey("no-such-screen");
        ((IScreenChangeCallback) AndroidAppContext.getInstance()).onScreenChanged();
        // That started intent is delivered back to the running viewer as a new intent, which
        // replays with the stored key.
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Downloading the unknown screen is expected to fail, and the model reports an error
        // containing Error downloading content.
        assertTrue(waitFor(() -> viewer.getScreenPlayerModel().hasError()));
        assertTrue(viewer.getScreenPlayerModel().getErrorText().contains("Error downloading content"));
        assertTrue(backend.requests().stream().anyMatch(r -> r.path.endsWith("playlistItems/no-such-screen")));
    }

    @Test
    public void longPressInTheTopLeftCornerReturnsToEntry() {
        ViewerActivity viewer = startViewer("example");
        // A 1000 ms hold at the corner is too short, and a 4000 ms hold at 500,300 is outside it;
        // only a 4000 ms hold at 5,5 starts EntryActivity.
        touch(viewer, 5, 5, 1000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        touch(viewer, 500, 300, 4000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        touch(viewer, 5, 5, 4000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void touch(ViewerActivity viewer, float x, float y, long holdMs) {
        // The hold is looper time, not real time: idleFor advances uptimeMillis by holdMs, so up
        // minus down equals holdMs.
        long down = SystemClock.uptimeMillis();
        viewer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        long up = SystemClock.uptimeMillis();
        // The up event keeps down as its downTime, so the pair reads as one gesture held for
        // holdMs.
        viewer.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Runs the main looper (and real time, for the downloads) until the viewer shows the text, 7.5 s at most.
     */
    public static boolean waitForText(ViewerActivity viewer, String text) throws InterruptedException {
        return waitFor(() -> hasText(viewer.getWindow().getDecorView(), text));
    }

    /**
     * Up to 150 rounds of 50 ms real sleep plus 50 ms of looper time, about 7.5 s; it returns the
     * result instead of asserting, so callers decide.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return condition.getAsBoolean();
    }

    /**
     * Searches the view tree depth first and stops at the first TextView whose text contains the
     * string, so partial matches count.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}

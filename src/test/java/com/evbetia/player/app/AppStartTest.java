/*
 * Starts the app under Robolectric and checks its context, dependency container and settings
 * store. Each test relies on the App that the runner creates. The teardown stops the container and
 * clears the app context, so the next test starts fresh.
 */
package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.update.IThreadManager;

import java.util.concurrent.ScheduledExecutorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void endApp() {
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    @Test
    public void appStartsContextKoinAndStoreWithSettingsDefaults() {
        App app = (App) RuntimeEnvironment.getApplication();
        // Runs the work the app posted to the main looper during start-up before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(GlobalContext.INSTANCE.getOrNull());
        SharedStore store = AppContext.sharedStore();
        assertTrue(store.keepScreenOn());
        assertFalse(store.shouldAutoStart());
        // With no stored value, the queue sync frequency defaults to 10 seconds.
        assertEquals(10_000L, store.getQueueSyncFrequencyMs());
        assertEquals(app, App.getContext());
    }

    @Test
    public void screenServicesShutdownStopsAPoolTaskThatOutlivesItsWait() {
        AppContext.getInstance().initScreenServices();
        IThreadManager threads = AppContext.getInstance().getUpdateManager();
        ScheduledExecutorService pool = threads.createSingleThreadExecutor("slow", Thread.MIN_PRIORITY);
        // The task outlives any wait the shutdown makes, so destroyScreenServices must stop it;
        // catching the interrupt lets the task end.
        pool.execute(() -> {
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException stopped) {
            }
        });
        AppContext.getInstance().destroyScreenServices();
        // isTerminated right after destroy means the pool has already finished, not merely been
        // asked to stop.
        assertTrue(pool.isTerminated());
    }

    @Test
    public void storeConvertsStoredValues() {
        SharedStore store = AppContext.sharedStore();
        // The stored value is in seconds, so "30" gives 30 000 ms.
        store.getSettings().putString("queueSyncFrequency", "30");
        assertEquals(30_000L, store.getQueueSyncFrequencyMs());

        store.getSettings().remove("rollingTextRenderer");
        store.getSettings().putBoolean("rollingTextAccelerated", false);
        // With no renderer key present, the obsolete false flag is carried over and its key is
        // removed.
        store.convertRollingTextObsoleteSetting();
        assertFalse(store.isRollingTextAccelerated());
        assertFalse(store.getSettings().contains("rollingTextAccelerated"));

        // The setting has the form TYPE:duration; an unknown type yields no configuration at all.
        store.getSettings().putString("eventTransition.touch", "COMPLEX:250");
        assertEquals(250L, store.getEventTransitionConf("touch").duration);
        store.getSettings().putString("eventTransition.touch", "NO_SUCH_TYPE");
        assertNull(store.getEventTransitionConf("touch"));
    }
}

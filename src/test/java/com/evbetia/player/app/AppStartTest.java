package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.SharedStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void stopKoin() {
        GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void appStartsContextKoinAndStoreWithSettingsDefaults() {
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(GlobalContext.INSTANCE.getOrNull());
        SharedStore store = AppContext.sharedStore();
        assertTrue(store.keepScreenOn());
        assertFalse(store.shouldAutoStart());
        assertEquals(10_000L, store.getQueueSyncFrequencyMs());
        assertEquals(app, App.getContext());
    }
}

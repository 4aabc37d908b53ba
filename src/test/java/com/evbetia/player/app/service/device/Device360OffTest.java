/*
 * Turns Device360 off through the remote-config system property for the whole class and checks
 * that Koin then gives the no-op VoidDeviceService as the IDevicePullingService.
 */
package com.evbetia.player.app.service.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evbetia.player.app.conf.AppContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Device360OffTest {

    @BeforeClass
    public static void device360Off() {
        // Set in @BeforeClass, before Robolectric creates the application for the test method.
        System.setProperty("remoteconfig.device360_enabled", "false");
    }

    @AfterClass
    public static void clear() {
        // Cleared so that later test classes get the default remote config.
        System.clearProperty("remoteconfig.device360_enabled");
    }

    @After
    public void endApp() {
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    @Test
    public void theNoOpDeviceServiceStaysBoundWhenTheRemoteConfigTurnsDevice360Off() {
        // Runs the startup work the app posted to the main looper before the binding is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(KoinJavaComponent.get(IDevicePullingService.class) instanceof VoidDeviceService);
        // the App stops the status updates when the last activity stops
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
    }
}

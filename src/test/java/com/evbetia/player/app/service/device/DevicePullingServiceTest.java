package com.evbetia.player.app.service.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.service.devicemanagement.DeviceAction;
import com.evbetia.player.app.service.devicemanagement.DeviceCommandDispatcher;
import com.evbetia.player.app.service.devicemanagement.DeviceModel;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.stubs.BackendStandIn;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DevicePullingServiceTest {

    private static final String DEVICE = "/DevicesService/api/player/device";
    private static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Content and TLS material go into fresh temporary directories, so runs share no state on
        // disk.
        backend = new BackendStandIn(Files.createTempDirectory("device"),
                BackendStandIn.selfSignedTls(Files.createTempDirectory("tls").toFile()));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @After
    public void endApp() {
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    @Test
    public void registersRunsQueuedActionsAndPostsTheirResults() throws Exception {
        // Fixes the build manufacturer the device sees for this test.
        ShadowBuild.setManufacturer("TCL");
        IPropertyStore settings = AppContext.sharedStore().getSettings();
        settings.putString("signage.backend.devices.ssl", backend.url());
        backend.queue(DEVICE + "/register", "{\"id\":\"dev-1\"}");
        backend.queue(DEVICE, "{\"deviceName\":\"Lobby\",\"enabled\":true,"
                + "\"pendingActions\":[{\"id\":\"a1\",\"action\":\"mute\"}]}");

        // Device360 is on by the remote config defaults; the App starts the pulling loop itself
        shadowOf(Looper.getMainLooper()).idle();
        ((IDevicePullingService) KoinJavaComponent.get(IDevicePullingService.class)).sendDeviceStatus();

        // the first poll comes after a random wait of up to a minute
        assertEquals("action=mute&actionId=a1&result=SUCCESS&deviceId=dev-1", actionResult("a1", 80));
        // The mute action must also have taken effect on the shadow audio service, not only been
        // reported.
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        // the results of the service's own dispatcher are reported, failures as ERROR
        ((DeviceCommandDispatcher) KoinJavaComponent.get(DeviceCommandDispatcher.class)).dispatch(DeviceModel.SONY, DeviceAction.RESTART_DEVICE, "a2", "restart");
        // The restart is dispatched with its own action id, so it is told apart from the a1 result
        // already posted.
        assertEquals("action=restart&actionId=a2&result=ERROR&deviceId=dev-1", actionResult("a2", 10));
    }

    /**
     * Each round sleeps 200 ms of real time and moves the looper by 200 ms, giving seconds * 5
     * rounds; it returns the first matching actionResult body, or null on timeout, which then
     * fails the caller's assertEquals.
     */
    private static String actionResult(String actionId, int seconds) throws Exception {
        for (int i = 0; i < seconds * 5; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (BackendStandIn.Request r : backend.requests())
                if (r.path.equals(DEVICE + "/actionResult") && r.bodyText().contains("actionId=" + actionId))
                    return r.bodyText();
        }
        return null;
    }
}

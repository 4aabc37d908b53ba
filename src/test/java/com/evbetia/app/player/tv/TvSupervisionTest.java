/*
 * Runs the TV supervisor against a local socket server and checks the frames it sends. The
 * settings are written to the shared store first. A reader thread then accepts three connections
 * and records each frame as hex. After the supervisor's run returns, the test waits for the reader
 * and compares the recorded frames in order.
 */
package com.evbetia.app.player.tv;

import static org.junit.Assert.assertEquals;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.IPropertyStore;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvSupervisionTest {

    @After
    public void endApp() {
        // Stops the dependency container and clears the app context, so the next test starts
        // fresh.
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    @Test
    public void samsungTvGetsPowerHdmiAndVolumeFrames() throws Exception {
        IPropertyStore settings = AppContext.sharedStore().getSettings();
        settings.putString("controlTvVendor", "Samsung");
        settings.putString("controlTvIp", "127.0.0.1");
        settings.putString("controlTvVolumeLevel", "50");
        settings.putBoolean("controlTvEnsureHdmi1", true);
        List<String> frames = new ArrayList<>();
        // the TV stand-in: records each 6-byte MDC frame, one per connection
        try (ServerSocket tv = new ServerSocket(SamsungTvService.PORT, 3, InetAddress.getLoopbackAddress())) {
            Thread reader = new Thread(() -> {
                for (int i = 0; i < 3; i++) {
                    try (Socket s = tv.accept()) {
                        byte[] frame = new byte[6];
                        new DataInputStream(s.getInputStream()).readFully(frame);
                        frames.add(Hex.encodeHexString(frame));
                    } catch (Exception e) {
                        // Any read failure ends the reader early, and the assertion then shows
                        // fewer frames.
                        return;
                    }
                }
            });
            reader.start();

            TvSettings.createTvSupervisor(AppContext.getInstance()).run();
            // The timeout keeps a supervisor that opens fewer connections from hanging the test.
            reader.join(5000);
        }
        assertEquals(List.of("aa1100010113", "aa1400012136", "aa1200013245"), frames);
    }
}

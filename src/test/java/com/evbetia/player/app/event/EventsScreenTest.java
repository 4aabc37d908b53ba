package com.evbetia.player.app.event;

import static com.evbetia.player.app.ViewerActivityTest.waitForText;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.view.KeyEvent.*;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.KeyEvent;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.custom.CustomEventsProvider;
import com.evbetia.player.app.serialevents.SerialEventsManager;
import com.evbetia.player.app.service.events.IAblyClient;
import com.evbetia.player.app.service.events.MessageListener;
import com.evbetia.player.app.service.events.ServerEventService;
import com.evbetia.player.app.service.events.models.Message;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.stubs.BackendStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

/**
 * The viewer plays src/test/resources/events: a price from the screen property "shop" and a promo item that only
 * an event plays, sent by each of the player's event sources.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EventsScreenTest {

    /**
     * backend answers the player's own requests over TLS; camera serves the camera's answer
     * without TLS.
     */
    private static BackendStandIn backend, camera;
    private ActivityController<ViewerActivity> controller;
    private IPropertyStore settings;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The directory is created before selfSignedTls is given it.
        File dir = new File("target/events-test");
        dir.mkdirs();
        backend = new BackendStandIn(Paths.get("../src/test/resources/events"), BackendStandIn.selfSignedTls(dir));
        camera = new BackendStandIn(Paths.get("../src/test/resources/events/camera"));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        camera.stop();
    }

    @Before
    public void readSettings() {
        // Read before each test so that the test can set its flags on the store before
        // startViewer.
        settings = AppContext.sharedStore().getSettings();
    }

    @After
    public void endApp() {
        // The activity goes through pause, stop and destroy in lifecycle order before the screen
        // services and the global contexts are cleared.
        controller.pause().stop().destroy();
        AppContext.getInstance().destroyScreenServices();
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    private ViewerActivity startViewer() throws Exception {
        settings.putString("serverConfiguration", backend.url() + ";" + backend.url());
        settings.putString("signage.backend.app.ssl", backend.url());
        // The property name and key select the price shown as "Price 1.00" at start.
        settings.putString("contentParamsName", "shop");
        settings.putString("contentParamsKey", "1");
        AppContext.sharedStore().setScreenKey("events");
        controller = Robolectric.buildActivity(ViewerActivity.class, new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class));
        ViewerActivity viewer = controller.setup().get();
        // Waiting for the first price means playback has started before any test sends its input.
        assertTrue(waitForText(viewer, "Price 1.00"));
        return viewer;
    }

    /**
     * Each key is sent as a down event and then an up event, one pair per character.
     */
    private static void type(ViewerActivity viewer, int... keyCodes) {
        for (int keyCode : keyCodes) {
            viewer.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, keyCode));
            viewer.dispatchKeyEvent(new KeyEvent(ACTION_UP, keyCode));
        }
    }

    @Test
    public void readerInputPlaysTheItemItsEventTriggers() throws Exception {
        settings.putBoolean("useRfIdReader", true);
        ViewerActivity viewer = startViewer();
        // Enter ends the typed line, and with the reader on, 42 triggers the promo item.
        type(viewer, KEYCODE_4, KEYCODE_2, KEYCODE_ENTER);
        assertTrue(waitForText(viewer, "Promo played"));
    }

    @Test
    public void thermometerReadingAboveFeverPlaysTheHighTemperatureItem() throws Exception {
        settings.putBoolean("useRfIdReader", true);
        settings.putBoolean("thermometerEventsIntegrationDefaultEnabled", true);
        settings.putString("thermometerEventsPrefix", "T");
        ViewerActivity viewer = startViewer();
        // The reading starts with the prefix T set above, then a semicolon and 38.2.
        type(viewer, KEYCODE_T, KEYCODE_SEMICOLON, KEYCODE_3, KEYCODE_8, KEYCODE_PERIOD, KEYCODE_2, KEYCODE_ENTER);
        assertTrue(waitForText(viewer, "Promo played"));
    }

    @Test
    public void remoteEventFromTheApiChangesTheShownProperty() throws Exception {
        settings.putBoolean("useRfIdReader", true);
        settings.putBoolean("useRemoteEventsIntegration", true);
        settings.putString("remoteEventsApiUrl", backend.url() + "remote/event?v=1");
        settings.putString("remoteEventsApiKey", "key1");
        settings.putString("iotRemoteEventPrefix", "B");
        ViewerActivity viewer = startViewer();
        AppContext.getInstance().getUserService().login("demo", "pw");
        // Waits up to 100 rounds of 50 ms, idling the main looper each time so that posted login
        // callbacks run.
        for (int i = 0; i < 100 && !AppContext.getInstance().getUserService().isLoggedIn(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        type(viewer, KEYCODE_B, KEYCODE_7, KEYCODE_ENTER);
        assertTrue(waitForText(viewer, "Price 2.50"));
        // The query keeps v=1 from the configured URL and adds the code, the logged-in company key
        // and the screen key.
        assertTrue(backend.requests().stream().anyMatch(r -> r.path.equals("/remote/event")
                && r.query.equals("v=1&code=B7&company_key=demo&screen_key=events")));
    }

    @Test
    public void cameraAudiencePlaysTheItemForTheLargestGroup() throws Exception {
        settings.putBoolean("useExternalCamera", true);
        settings.putString("cameraVendor", "Seemetrix");
        settings.putString("externalCameraIP", camera.url().substring("http://".length()) + "seemetrix");
        assertTrue(waitForText(startViewer(), "Promo played"));
    }

    @Test
    public void pricerItemLinkedToALabelChangesTheShownPrice() throws Exception {
        settings.putBoolean("usePricerIntegration", true);
        settings.putString("pricerIntegrationHost", backend.url() + "pricer/");
        ViewerActivity viewer = startViewer();
        // the first fetch of the item gives no result; the next run fetches it again
        backend.queue("/pricer/api/public/core/v1/items/9", "null");
        // The links answer is queued once for each run, so both the first run and the one that
        // fetches item 9 again see label 400 linked to it.
        backend.queue("/pricer/api/public/core/v1/labels/links", "[{\"barcode\": \"400\", \"itemId\": \"9\"}]");
        backend.queue("/pricer/api/public/core/v1/labels/links", "[{\"barcode\": \"400\", \"itemId\": \"9\"}]");
        assertTrue(waitForText(viewer, "Price 4.00"));
    }

    @Test
    public void fileDroppedByAnotherAppPlaysTheItemItsEventTriggers() throws Exception {
        settings.putBoolean("useCustomExternalEventsTransmitter", true);
        ViewerActivity viewer = startViewer();
        // The folder sits under the app's storage directory, under the name CustomEventsProvider
        // uses.
        File folder = new File(AppContext.getInstance().getStorageDirectory(), CustomEventsProvider.EVENTS_FOLDER);
        folder.mkdirs();
        // The event name is surrounded by blank lines and spaces, which must not stop RFID:42 from
        // being read.
        Files.write(new File(folder, "1.txt").toPath(), "\n RFID:42 \n".getBytes());
        assertTrue(waitForText(viewer, "Promo played"));
        // The file is removed once it has been handled.
        assertTrue(folder.list().length == 0);
    }

    @Test
    public void customApiAnswerPlaysTheItemOfTheSettingsEvent() throws Exception {
        // Single quotes make the JSON readable here and are swapped for double quotes; with
        // sendEventOnResponse set, a successful answer sends RFID:42.
        settings.putString("ApiIntegrationSettingsList", ("{'settingsList': [{'url': '" + backend.url() + "custom/api',"
                + " 'requestType': 'GET', 'propertyKey': 'api', 'refreshInterval': 1, 'sendEventOnResponse': true,"
                + " 'eventName': 'RFID:42'}]}").replace('\'', '"'));
        ViewerActivity viewer = startViewer();
        // answered 404 until now, which sends no event
        backend.queue("/custom/api", "{\"price\": \"3.00\"}");
        assertTrue(waitForText(viewer, "Promo played"));
    }

    @Test
    public void pushedMessageReachesTheHandlerAndPlaysTheNamedCreative() throws Exception {
        Map<String, MessageListener> subscribed = new HashMap<>();
        // The fake client keeps each listener by topic, so the test can deliver a message without
        // a real connection.
        ServerEventService service = new ServerEventService(new IAblyClient() {
            public void start() {}
            public void subscribe(String topic, MessageListener listener) { subscribed.put(topic, listener); }
            public void stop() {}
        });
        ViewerActivity viewer = startViewer();
        // Subscribing for "7" registers the topic playerEvents/7 used below.
        service.subscribeEvents("7");
        // The creativeKey names the promo item, which is what plays.
        subscribed.get("playerEvents/7").onMessage(new Message("{\"name\": \"sx-adult-male\", \"data\": {\"creativeKey\": \"promo\"}}"));
        assertTrue(waitForText(viewer, "Promo played"));
    }

    @Test
    @Config(shadows = SerialDevice.class)
    public void lineFromTheSerialDevicePlaysTheItemOfItsNameAndParameter() throws Exception {
        // These ids are the same as those given to the UsbDevice built below.
        settings.putInt("prefSerialEventsVendorId", 1659);
        settings.putInt("prefSerialEventsProductId", 9171);
        UsbInterface pl2303 = new UsbInterface(0, 0, null, 255, 0, 0);
        // One bulk IN endpoint and one bulk OUT endpoint, each with 64-byte packets.
        pl2303.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(new Parcelable[] {pl2303});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1659, 9171, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The device is added with permission already granted.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        // the manager is process-wide and would keep an earlier test's app
        ReflectionHelpers.setStaticField(SerialEventsManager.class, "instance", null);
        ViewerActivity viewer = startViewer();
        // The line arrives split over two reads, so the bytes must be joined up to the CRLF to
        // give the name RFID and its parameter 42.
        SerialDevice.sent.add("RFID:[4".getBytes());
        SerialDevice.sent.add("2]\r\n".getBytes());
        assertTrue(waitForText(viewer, "Promo played"));
    }

    /** Robolectric's connection only records outgoing bulk data: the device's bytes come in on the IN endpoint here. */
    @Implements(UsbDeviceConnection.class)
    public static class SerialDevice extends ShadowUsbDeviceConnection {
        /**
         * Static so that the test and every shadowed connection share the same queue of bytes the
         * device sends.
         */
        static final LinkedBlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Outgoing transfers keep Robolectric's recording behaviour.
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                return super.bulkTransfer(endpoint, buffer, length, timeout);
            }
            try {
                // Waits up to the caller's timeout; with nothing queued, the read returns zero
                // bytes.
                byte[] data = sent.poll(timeout, TimeUnit.MILLISECONDS);
                if (data == null) {
                    return 0;
                }
                // The whole chunk is copied, so each queued chunk has to fit the caller's buffer;
                // the two above are 7 and 4 bytes.
                System.arraycopy(data, 0, buffer, 0, data.length);
                return data.length;
            } catch (InterruptedException e) {
                // An interrupted wait reports -1, as a failed transfer.
                return -1;
            }
        }
    }
}

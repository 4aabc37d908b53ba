package com.evbetia.player.app.event;

import static com.evbetia.player.app.ViewerActivityTest.waitForText;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.view.KeyEvent.*;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.custom.CustomEventsProvider;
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
import org.robolectric.android.controller.ActivityController;

/**
 * The viewer plays src/test/resources/events: a price from the screen property "shop" and a promo item that only
 * an event plays, sent by each of the player's event sources.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EventsScreenTest {

    private static BackendStandIn backend, camera;
    private ActivityController<ViewerActivity> controller;
    private IPropertyStore settings;

    @BeforeClass
    public static void startBackend() throws Exception {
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
        settings = AppContext.sharedStore().getSettings();
    }

    @After
    public void endApp() {
        controller.pause().stop().destroy();
        AppContext.getInstance().destroyScreenServices();
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    private ViewerActivity startViewer() throws Exception {
        settings.putString("serverConfiguration", backend.url() + ";" + backend.url());
        settings.putString("signage.backend.app.ssl", backend.url());
        settings.putString("contentParamsName", "shop");
        settings.putString("contentParamsKey", "1");
        AppContext.sharedStore().setScreenKey("events");
        controller = Robolectric.buildActivity(ViewerActivity.class, new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class));
        ViewerActivity viewer = controller.setup().get();
        assertTrue(waitForText(viewer, "Price 1.00"));
        return viewer;
    }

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
        type(viewer, KEYCODE_4, KEYCODE_2, KEYCODE_ENTER);
        assertTrue(waitForText(viewer, "Promo played"));
    }

    @Test
    public void thermometerReadingAboveFeverPlaysTheHighTemperatureItem() throws Exception {
        settings.putBoolean("useRfIdReader", true);
        settings.putBoolean("thermometerEventsIntegrationDefaultEnabled", true);
        settings.putString("thermometerEventsPrefix", "T");
        ViewerActivity viewer = startViewer();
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
        for (int i = 0; i < 100 && !AppContext.getInstance().getUserService().isLoggedIn(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        type(viewer, KEYCODE_B, KEYCODE_7, KEYCODE_ENTER);
        assertTrue(waitForText(viewer, "Price 2.50"));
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
        backend.queue("/pricer/api/public/core/v1/labels/links", "[{\"barcode\": \"400\", \"itemId\": \"9\"}]");
        assertTrue(waitForText(viewer, "Price 4.00"));
    }

    @Test
    public void fileDroppedByAnotherAppPlaysTheItemItsEventTriggers() throws Exception {
        settings.putBoolean("useCustomExternalEventsTransmitter", true);
        ViewerActivity viewer = startViewer();
        File folder = new File(AppContext.getInstance().getStorageDirectory(), CustomEventsProvider.EVENTS_FOLDER);
        folder.mkdirs();
        Files.write(new File(folder, "1.txt").toPath(), "\n RFID:42 \n".getBytes());
        assertTrue(waitForText(viewer, "Promo played"));
        assertTrue(folder.list().length == 0);
    }

    @Test
    public void customApiAnswerPlaysTheItemOfTheSettingsEvent() throws Exception {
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
        ServerEventService service = new ServerEventService(new IAblyClient() {
            public void start() {}
            public void subscribe(String topic, MessageListener listener) { subscribed.put(topic, listener); }
            public void stop() {}
        });
        ViewerActivity viewer = startViewer();
        service.subscribeEvents("7");
        subscribed.get("playerEvents/7").onMessage(new Message("{\"name\": \"sx-adult-male\", \"data\": {\"creativeKey\": \"promo\"}}"));
        assertTrue(waitForText(viewer, "Promo played"));
    }
}

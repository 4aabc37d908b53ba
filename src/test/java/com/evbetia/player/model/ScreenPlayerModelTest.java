/*
 * Drives ViewerActivity's ScreenPlayerModel against a local HTTPS backend serving screen m1 and
 * inspects the loaded model. Each test writes server, content-property and sync settings, sets the
 * screen key and builds the activity; waitFor then advances both real time and the main looper so
 * background loading and looper posts both make progress. The tests cover loading and the merge of
 * a changed poll answer, schedule windows seen through a rotator, a timer scheduler and the
 * partial loader, and first-load progress with a download that fails validation and an answer for
 * another screen. Answers are queued or delayed per path on the backend, whose request log is
 * filtered by path.
 */
package com.evbetia.player.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.ViewerActivityTest;
import com.evbetia.player.app.conf.AndroidPlayerInfo;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.AppContextBase;
import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.item.PhotoItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.VideoItem;
import com.evbetia.player.model.item.schedule.PlaylistItemsTimerScheduler;
import com.evbetia.player.model.item.schedule.models.Schedule;
import com.evbetia.player.model.screen.ScreenModelPartialLoader;
import com.evbetia.player.model.widget.embed.EmbedCreativeWidgetModel;
import com.evbetia.player.ui.IStartStopSchedule;
import com.evbetia.stubs.BackendStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The viewer's screen model against the backend stand-in with the screen m1 of src/test/resources/model: two
 * playlists with composites, photos (some scheduled out of play) and a video, and a screen property "shop".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ScreenPlayerModelTest {

    /**
     * The path polled for the screen's playlist items, whose answer is also read from the
     * resources folder as screenJson().
     */
    private static final String SCREEN = "/PlayerBackend/screen/playlistItems/m1";
    /**
     * The creative path of the photo items, delayed and given a bad first answer in the download
     * test.
     */
    private static final String DOT = "/PlayerBackend/creative/get/dot.png";
    /**
     * Shared across tests, so request counts include earlier tests; the checks compare counts
     * taken before and after.
     */
    private static BackendStandIn backend;
    private ActivityController<ViewerActivity> controller;

    @BeforeClass
    public static void startBackend() throws Exception {
        ShadowBuild.setModel("DSA2LS"); // a model that sends a license key
        File dir = new File("target/model-test");
        dir.mkdirs();
        backend = new BackendStandIn(Paths.get("../src/test/resources/model"), BackendStandIn.selfSignedTls(dir));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @After
    public void endApp() {
        // The activity goes through its full lifecycle first, then screen services, Koin and the
        // app context are released.
        controller.pause().stop().destroy();
        AppContext.getInstance().destroyScreenServices();
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    private ScreenPlayerModel start(boolean startOnSlideReady) {
        IPropertyStore settings = AppContext.sharedStore().getSettings();
        // Both server entries point at the same backend, as does the SSL backend setting.
        settings.putString("serverConfiguration", backend.url() + ";" + backend.url());
        settings.putString("signage.backend.app.ssl", backend.url());
        // Content property "shop" with key k1 feeds the value shown in "Screen m1 costs 4.99".
        settings.putString("contentParamsName", "shop");
        settings.putString("contentParamsKey", "k1");
        // Kept small so the screen is polled again within waitFor's limit; the merge and refusal
        // checks depend on those re-polls.
        settings.putFloat("syncFrequency", 0.02f);
        settings.putBoolean("startOnSlideReady", startOnSlideReady);
        AppContext.sharedStore().setScreenKey("m1");
        controller = Robolectric.buildActivity(ViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)).setup();
        return controller.get().getScreenPlayerModel();
    }

    @Test
    public void loadsPlaylistsItemsMediaAndPropertiesThenMergesAChangedScreen() throws Exception {
        // A MAC address is set on the shadowed WiFi connection before the player info is built and
        // installed into the context, ahead of start().
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("00:11:22:33:44:55");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        AndroidPlayerInfo playerInfo = new AndroidPlayerInfo();
        playerInfo.init(AppContext.getInstance(), RuntimeEnvironment.getApplication());
        ((AppContextBase) AppContext.getInstance()).initInfo(playerInfo, true, "main");
        ScreenPlayerModel model = start(true);
        assertTrue(ViewerActivityTest.waitForText(controller.get(), "Screen m1 costs 4.99"));
        assertTrue(waitFor(() -> !model.isFirstLoad() && model.getScreen().isLoadingElementsFinished()));
        // The model set in startBackend makes the poll send a license key, seen as the "lk="
        // parameter after "apiv2".
        assertTrue(backend.requests().stream().anyMatch(r -> r.path.equals(SCREEN) && r.query.startsWith("apiv2&lk=")));

        List<PlaylistModel> playlists = model.getScreen().getPlaylists();
        assertEquals(2, playlists.size());
        List<PlaylistItem<?>> main = playlists.get(0).getPlaylistItems();
        assertTrue(main.get(0) instanceof CompositeItem && main.get(1) instanceof PhotoItem);
        assertTrue(playlists.get(1).getPlaylistItems().get(0) instanceof VideoItem);
        // The photo's media is a downloaded file on disk.
        assertTrue(((PhotoItem) main.get(1)).getMedia().isFile());

        // merged on the next poll: unchanged items stay, a changed item is new, a changed linked creative reloads
        EmbedCreativeWidgetModel embed = (EmbedCreativeWidgetModel)
                ((CompositeItem) main.get(0)).playerContent.contentObject.getChildren().get(1);
        CompositeItem linked = embed.getEmbeddedItem();
        // The queued answer changes orderKey 3 to 4 and modified 100 to 200. The third item's id
        // changes from dot.png_3 to dot.png_4, the first item stays the same instance, and the
        // embedded item is replaced by a reloaded one.
        backend.queue(SCREEN, screenJson().replace("\"orderKey\": \"3\"", "\"orderKey\": \"4\"")
                .replace("\"modified\": 100", "\"modified\": 200"));
        assertTrue(waitFor(() -> "dot.png_4".equals(
                model.getScreen().getPlaylists().get(0).getPlaylistItems().get(2).getItemId())));
        assertSame(main.get(0), model.getScreen().getPlaylists().get(0).getPlaylistItems().get(0));
        assertTrue(linked != null && waitFor(() -> embed.getEmbeddedItem() != linked));
    }

    @Test
    public void itemsOutOfTheirWindowAreSkippedAndTheRestLoadsOnceAStartItemIsReady() throws Exception {
        ScreenPlayerModel model = start(true);
        assertTrue(waitFor(() -> !model.isFirstLoad()));
        List<PlaylistModel> playlists = model.getScreen().getPlaylists();
        // Twelve nextItem calls over the main playlist visit only three ids; dot.png_3 and
        // dot.png_5 are never played because their windows are out of play.
        PlaylistItemRotator rotator = new PlaylistItemRotator(playlists.get(0).getPlaylistItems(), Collections.emptyMap());
        Set<String> played = new HashSet<>();
        for (int i = 0; i < 12; i++) {
            rotator.nextItem();
            played.add(rotator.getItem().getItemId());
        }
        assertEquals(new HashSet<>(Arrays.asList("card_1", "dot.png_2", "dot.png_6")), played);
        // forced start times: a window that is on starts its item, one that has passed stops its item
        List<String> started = new CopyOnWriteArrayList<>(), stopped = new CopyOnWriteArrayList<>();
        PlaylistItemsTimerScheduler scheduler = new PlaylistItemsTimerScheduler(new IStartStopSchedule() {
            public void onStartSchedule(PlaylistItemTrigger trigger, Schedule schedule) {
                started.add(trigger.getPlaylistItem().getItemId());
            }

            public void onStopSchedule(PlaylistItem<?> item, Schedule schedule) {
                stopped.add(item.getItemId());
            }
        });
        scheduler.register(playlists);
        assertTrue(waitFor(() -> !started.isEmpty() && !stopped.isEmpty()));
        // Unregistered before asserting, so no later callback adds to the lists; only dot.png_6
        // starts and only dot.png_5 stops.
        scheduler.unregister();
        assertEquals(Arrays.asList("dot.png_6"), started);
        assertEquals(Arrays.asList("dot.png_5"), stopped);

        // A second model is parsed from the same JSON with the player's Gson and set up against
        // the live model, so only the start item is ready at first.
        ScreenModel next = ScreenPlayerModel.SCREEN_GSON.fromJson(screenJson(), ScreenModel.class);
        next.setupPlaylist(model);
        ScreenModelPartialLoader partial = new ScreenModelPartialLoader(next, true);
        List<PlaylistItem<?>> nextMain = next.getPlaylists().get(0).getPlaylistItems();
        assertTrue(nextMain.get(0).isInitialized() && !nextMain.get(1).isInitialized());
        // Each poll advances the partial loading until play can start; by then the second item is
        // initialized too.
        assertTrue(waitFor(() -> {
            partial.pollPartialItems();
            return partial.isPartialPlayReady();
        }));
        assertTrue(nextMain.get(1).isInitialized());
        // Releases the extra model so it does not outlive the test.
        next.terminate();
    }

    @Test
    public void firstLoadShowsProgressAndDownloadsThatFailValidationAreRetriedOrRefused() throws Exception {
        // The first answer for the photo is "{}", which fails validation, and the 1500 ms delay
        // keeps the download running long enough to see the progress text.
        backend.queue(DOT, "{}");
        backend.delay(DOT, 1500);
        ScreenPlayerModel model = start(false);
        assertTrue(waitFor(() -> model.getLoadingElementList().size() > 1));
        assertTrue(ViewerActivityTest.waitForText(controller.get(), "Downloading content:"));
        // With the delay removed the retry succeeds, so the photo path is requested at least
        // twice.
        backend.delay(DOT, 0);
        assertTrue(waitFor(() -> !model.isFirstLoad()));
        PhotoItem photo = (PhotoItem) model.getScreen().getPlaylists().get(0).getPlaylistItems().get(1);
        assertTrue(waitFor(() -> photo.getMedia() != null && photo.isLoadComplete()));
        assertTrue(requests(DOT) >= 2);
        // an answer for another screen is refused
        long polls = requests(SCREEN);
        backend.queue(SCREEN, screenJson().replace("\"orderKey\": \"3\"", "\"orderKey\": \"4\"").replace("\"m1\"", "\"other\""));
        assertTrue(waitFor(() -> requests(SCREEN) >= polls + 2));
        assertEquals("dot.png_3", model.getScreen().getPlaylists().get(0).getPlaylistItems().get(2).getItemId());
    }

    /**
     * Counts every recorded request to the path, including those of earlier tests.
     */
    private static long requests(String path) {
        return backend.requests().stream().filter(r -> r.path.equals(path)).count();
    }

    /**
     * Reads the file that the backend serves at SCREEN, decoded with the platform default charset.
     */
    private static String screenJson() throws Exception {
        return new String(Files.readAllBytes(Paths.get("../src/test/resources/model" + SCREEN)));
    }

    /**
     * Up to 200 rounds of 50 ms real sleep plus 50 ms of main-looper time, about 10 seconds at
     * most; the condition is checked once more for the result.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return condition.getAsBoolean();
    }
}

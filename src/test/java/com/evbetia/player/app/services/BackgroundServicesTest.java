/*
 * Exercises the app's background services under Robolectric with no real system behind them.
 * Services are built with ServiceController and fed the intents the app itself sent, read back
 * from the shadow application, and alarms are read from the shadow AlarmManager. The tests cover
 * the guard that kills and relaunches the viewer when its pings stop, the password-protected HTTP
 * console, the player API binder, the log recorder and the notification queue. Each test idles the
 * main looper first so the app's startup work has run, and Koin and the AppContext singleton are
 * reset afterwards.
 */
package com.evbetia.player.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.evbetia.player.app.App;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.api.data.PlayerInfoData;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.services.guard.client.GuardMonitorServiceClient;
import com.evbetia.player.app.store.SharedStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    @After
    public void endApp() {
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    /**
     * The Robolectric application is cast to App, so these tests need the app's own application
     * class.
     */
    private static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // Runs every task queued on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent the app sent to the given service. */
    private static Intent sent(Class<? extends Service> service) {
        // Started-service intents are consumed in order and ones for other services are thrown
        // away, so a later call cannot see an intent skipped here.
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("nothing sent to " + service.getSimpleName());
    }

    /** The scheduled alarm whose intent has the given action or targets the given class. */
    private static ShadowAlarmManager.ScheduledAlarm alarm(String actionOrClass) {
        // The first alarm whose saved intent has the given action or the given component class;
        // the class check is skipped for intents with no component.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (actionOrClass.equals(intent.getAction()) || intent.getComponent() != null && actionOrClass.equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + actionOrClass);
    }

    /** Hands the service the next intent the app sent it, creating it first when given a class. */
    private static <T extends Service> ServiceController<T> deliver(ServiceController<T> controller) {
        // startCommand(0, 1) passes flags 0 and start id 1.
        return controller.withIntent(sent(controller.get().getClass())).startCommand(0, 1);
    }

    private static <T extends Service> ServiceController<T> deliver(Class<T> service) {
        return deliver(Robolectric.buildService(service).create());
    }

    @Test
    public void guardStartedByAppRelaunchesViewerWhenPingsStop() throws Exception {
        SharedStore store = AppContext.sharedStore();
        // Set before the first idle so that the app's startup reads them and sends the guard its
        // start intent.
        store.getSettings().putBoolean("restartKeepAlive", true);
        store.getSettings().putBoolean("autoStart", true);
        store.getSettings().putString("screenKey", "guarded");
        idle();
        ServiceController<ViewerActivityGuardMonitorService> guard = deliver(ViewerActivityGuardMonitorService.class);

        // A fixed fake pid lets ShadowProcess.wasKilled show whether the guard killed the viewer
        // process.
        ShadowProcess.setPid(4242);
        // Starting the view monitor makes the app send the guard an intent, which the next deliver
        // hands over.
        new GuardMonitorServiceClient().createViewMonitor(app()).start();
        idle();
        deliver(guard);
        // One ping starts the monitor; no further pings follow, so the guard will see them stop.
        new GuardMonitorServiceClient().guardMonitorPing(app());
        deliver(guard);
        assertTrue(guard.get().isMonitorStarted());

        // The process monitor is private, so it is read by reflection to call its check directly.
        Field field = ViewerActivityGuardMonitorService.class.getDeclaredField("processMonitor");
        field.setAccessible(true);
        ViewerActivityGuardMonitorService.ProcessGuardMonitor monitor = (ViewerActivityGuardMonitorService.ProcessGuardMonitor) field.get(guard.get());
        // After 30 s of looper time without pings the viewer process must still be alive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        monitor.checkProcess();
        assertFalse(ShadowProcess.wasKilled(4242));

        // After 90 s in all the check kills the process, stops the monitor and schedules an alarm
        // that relaunches ViewerActivity as an activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        monitor.checkProcess();
        assertTrue(ShadowProcess.wasKilled(4242));
        assertFalse(guard.get().isMonitorStarted());
        assertTrue(shadowOf(alarm(ViewerActivity.class.getName()).operation).isActivity());
        guard.destroy();
    }

    /**
     * Basic authentication header built from the console user name and password that the test
     * stores below.
     */
    private static final String AUTHORIZATION = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));

    /**
     * HttpURLConnection throws on error statuses, so any failed request here fails the test with
     * an exception.
     */
    private static String get(String url) throws Exception {
        URLConnection connection = new URL(url).openConnection();
        connection.setRequestProperty("Authorization", AUTHORIZATION);
        return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
    }

    @Test
    public void consoleAnswersCommandsOverHttpAndKeepsItselfAlive() throws Exception {
        idle();
        int port;
        // Binding port 0 and closing the socket again yields a free port number for the console.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AppContext.sharedStore().getSettings().putString("manageConsolePort", String.valueOf(port));
        AppContext.sharedStore().getSettings().putString("manageConsoleUser", "admin");
        AppContext.sharedStore().getSettings().putString("manageConsolePassword", "secret");
        // Turning the console on makes the app send ManageConsoleService an intent, which deliver
        // hands over.
        AndroidAppContext.getInstance().enableManageConsole(true, true);
        ServiceController<ManageConsoleService> console = deliver(ManageConsoleService.class);
        try {
            String base = "http://127.0.0.1:" + port + "/service/console?method=";
            // without the console's user name and password nothing is served
            assertEquals(401, ((HttpURLConnection) new URL(base + "getTime").openConnection()).getResponseCode());
            String info = get(base + "getPlayerInfo");
            assertTrue(info, info.contains("\"status\":\"ok\"") && info.contains("\"playerStatus\":\"Not Playing\""));
            assertTrue(get(base + "getTime").matches("\\{\"time\":\\d+}"));
            // An unknown method gets an error status inside the JSON body, not an HTTP error, or
            // get would have thrown.
            String unknown = get(base + "reboot");
            assertTrue(unknown, unknown.contains("\"status\":\"error\""));
            // a client keeps its connection open; the next one is answered all the same
            byte[] request = ("GET /service/console?method=getTime HTTP/1.1\r\nHost: 127.0.0.1\r\nAuthorization: " + AUTHORIZATION + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            // Both sockets are opened before either sends, so the first stays open while the
            // second is answered.
            try (Socket first = new Socket("127.0.0.1", port); Socket second = new Socket("127.0.0.1", port)) {
                for (Socket client : new Socket[] {first, second}) {
                    // A 3 s read timeout turns a hanging server into a failure instead of a
                    // blocked test.
                    client.setSoTimeout(3000);
                    client.getOutputStream().write(request);
                    assertTrue(new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII)).readLine().startsWith("HTTP/1.1 200"));
                }
            }

            // The running console has scheduled a KEEP_SERVICE_ALIVE alarm that starts a service.
            assertTrue(shadowOf(alarm("KEEP_SERVICE_ALIVE").operation).isService());
        } finally {
            // In finally, so the console is turned off and its stop intent delivered even when a
            // check fails.
            AndroidAppContext.getInstance().enableManageConsole(false, true);
            deliver(console);
        }
        // Delivering the stop intent leaves the service without an HTTP server.
        assertNull(console.get().httpd);
    }

    @Test
    public void playerApiAnswersPlayerInfoThroughItsBinder() {
        idle();
        // Only created, never started; its binder from onBind goes straight to the client
        // connection, with a null component name.
        ServiceController<PlayerApiService> service = Robolectric.buildService(PlayerApiService.class).create();
        PlayerApiService.PlayerApiServiceClient.AsyncOnPlayerApiReady ready = new PlayerApiService.PlayerApiServiceClient.AsyncOnPlayerApiReady();
        new PlayerApiService.PlayerApiServiceClient.PlayerApiServiceConnection(app(), ready)
                .onServiceConnected(null, service.get().onBind(new Intent(app(), PlayerApiService.class)));

        // The connection has filled in playerApi by the time onServiceConnected returns, so it can
        // be read at once.
        PlayerInfoData info = ready.playerApi.getPlayerInfo();
        assertEquals("ok", info.status);
        assertEquals("Not Playing", info.playerStatus);
        assertEquals("NA", info.deviceTime);
    }

    @Test
    public void logRecorderStartedByAppRecordsUntilDestroyed() {
        // Set before the first idle so that the app's startup sends the recorder its start intent.
        AppContext.sharedStore().getSettings().putBoolean("recordLogsEnabled", true);
        idle();
        ServiceController<LogRecorderService> recorder = deliver(LogRecorderService.class);

        assertEquals("app", recorder.get().recorder.getTag());
        assertTrue(AndroidAppContext.getInstance().getApplicationServices().getLogRecorder().getLogDirectory().isDirectory());
        // Destroying the service drops its recorder.
        recorder.destroy();
        assertNull(recorder.get().recorder);
    }

    @Test
    public void notificationQueueKeepsPushedValuesUntilPopped() {
        idle();
        NotificationQueueService.INotificationQueueServiceClient queue = AndroidAppContext.getInstance().getApplicationServices().getNotificationQueue();
        // Clearing the static instance makes the first push happen while no service instance
        // exists; "first" still comes out below, so such a value is not lost.
        NotificationQueueService.instance = null;
        queue.pushGuiNotification(app(), "first");
        deliver(NotificationQueueService.class);
        queue.pushGuiNotification(app(), "second");
        // A second value under the same name replaces the first, so only "b" is popped.
        queue.setNotification(app(), "done", "a");
        queue.setNotification(app(), "done", "b");

        assertEquals(Arrays.asList("first", "second"), queue.popGuiNotifications(app()));
        // Popping empties the GUI notification list.
        assertTrue(queue.popGuiNotifications(app()).isEmpty());
        assertEquals(Collections.singletonList("b"), queue.popAllNotifications(app(), "done"));
    }
}

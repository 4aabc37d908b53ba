/*
 * Exercises the player's embedded HTTP server end to end under Robolectric. Settings enable it on
 * a free port, the app context queues its start as a job, and the test runs the service's work
 * directly so a real socket listens on localhost. Requests sent through HttpURLConnection then
 * drive the counter, event and property endpoints. The results are read back from the
 * RemoteEventPropertiesStore and from a proxy playlist presenter registered through Koin.
 */
package com.evbetia.player.app.services.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.ui.IPlaylistPresenter;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EvbetiaWebServerServiceTest {

    private String base;

    /**
     * Global state is torn down after every test so the next one builds a new app context and Koin
     * graph; the server's work is stopped first, while Koin and the context it ran with still
     * exist.
     */
    @After
    public void endApp() {
        EvbetiaWebServerService.stopWork();
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    /**
     * Returns the status code and body joined by a space, for example "200 {...}". For codes of
     * 400 or more the body comes from the error stream, because HttpURLConnection's getInputStream
     * throws on those statuses.
     */
    private String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        return c.getResponseCode() + " " + IOUtils.toString(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), StandardCharsets.UTF_8);
    }

    /**
     * Reads only the input stream, so it suits requests expected to succeed; an error status would
     * surface as an IOException instead of a "4xx ..." string.
     */
    private String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode() + " " + IOUtils.toString(c.getInputStream(), StandardCharsets.UTF_8);
    }

    @Test
    public void countsPostsEventsAndListsPropertiesOverHttp() throws Exception {
        // Runs the tasks already posted to the main looper before the web server settings are
        // changed.
        shadowOf(Looper.getMainLooper()).idle();
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the web
        // server can bind that number itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        IPropertyStore settings = AppContext.sharedStore().getSettings();
        settings.putBoolean("webServerDefaultEnabled", true);
        settings.putString("webServerDefaultPort", String.valueOf(port));
        // The counter value 2 is what the second /add below reaches when "stop" becomes true.
        settings.putString("webServerDefaultCounter", "2");
        ((AndroidAppContext) AndroidAppContext.getInstance()).initWebServerIfNeed();
        // the app queues the start as a job; Robolectric keeps the job, not its work: hand the service the same intent
        assertNotNull(RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getPendingJob(1));
        Intent work = new Intent(RuntimeEnvironment.getApplication(), EvbetiaWebServerService.class)
                .putExtra(EvbetiaWebServerServiceClient.PORT, port);
        // The service is created and its work handler called on the test thread with the port
        // extra that the queued job would carry.
        Robolectric.buildService(EvbetiaWebServerService.class).create().get().onHandleWork(work);
        base = "http://127.0.0.1:" + port;

        RemoteEventPropertiesStore props = AppContext.getInstance().getRemoteEventPropertiesStore();
        // The first /add takes the counter from 0 to 1, sets "go", and answers with the JSON
        // success envelope.
        assertEquals("200 {\"result\":{\"message\":\"200 OK\"}}", get("/add"));
        assertEquals("1", props.getEventProperties().get("counter"));
        assertEquals("true", props.getEventProperties().get("go"));
        get("/add/");
        assertEquals("true", props.getEventProperties().get("stop"));
        get("/minus");
        assertEquals("1", props.getEventProperties().get("counter"));
        get("/reset_counter");
        assertEquals("0", props.getEventProperties().get("counter"));
        // An unknown path answers 400 with a JSON "error" body, which get() reads from the error
        // stream.
        assertTrue(get("/nothing").startsWith("400 {\"error\""));

        // an event posted with its data: the data becomes remote event properties, the name goes to the events handler
        List<String> reported = new ArrayList<>();
        // The proxy stands in for the UI: it records the first argument of each reportEvent call
        // and returns null for every method.
        IPlaylistPresenter presenter = (IPlaylistPresenter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IPlaylistPresenter.class}, (proxy, method, args) -> {
                    if (method.getName().equals("reportEvent")) reported.add((String) args[0]);
                    return null;
                });
        ((EventsHandler) KoinJavaComponent.get(EventsHandler.class)).setPlaylistPresenter(presenter);
        // Each name/value pair in eventData becomes a remote event property, and eventName goes to
        // the presenter.
        assertTrue(post("/event", "{\"eventName\":\"RFID:RST\",\"eventData\":[{\"name\":\"color\",\"value\":\"red\"}]}").startsWith("200"));
        assertEquals("red", props.getEventProperties().get("color"));
        get("/event?type=RFID:HND");
        assertEquals(List.of("RFID:RST", "RFID:HND"), reported);

        props.setScreenProperties(ValueTree.singleton("color", "blue"));
        String listed = get("/get_props");
        assertTrue(listed, listed.startsWith("200") && listed.contains("\"params\":[\"color\"]"));
    }
}

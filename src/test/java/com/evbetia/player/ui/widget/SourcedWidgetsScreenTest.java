package com.evbetia.player.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.util.permissions.CameraPermissionRequester;
import com.evbetia.stubs.BackendStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The viewer plays widgets fed by outside sources: touch actions, FTP, FTPS and SFTP folders on loopback servers
 * (ports 21 and 22: the widget's host takes no port), ads of each vendor's protocol (and one with no fill),
 * social feeds and groups from the backend stand-in, tweets from its api.twitter.com instance on port 443, the camera
 * and an embedded creative.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SourcedWidgetsScreenTest {

    private static final String SUN = "@URL@PlayerBackend/creative/get/sun.png";
    /**
     * `backend` serves every screen, creative, ad and feed file. `peer` only receives the
     * send-event touch action. `twitter` answers the tweet search on port 443. `backend` and
     * `peer` must be set before any `write`, because `write` reads their urls.
     */
    private static BackendStandIn backend, peer, twitter;
    private static FtpServer ftp;
    private static SshServer sftp;

    @BeforeClass
    public static void startServers() throws Exception {
        Path content = Files.createDirectories(Paths.get("target/sourced-test/content"));
        // The FTPS listener below reads its key store from this same directory.
        SSLContext https = BackendStandIn.selfSignedTls(new File("target/sourced-test"));
        backend = new BackendStandIn(content, https);
        peer = new BackendStandIn(content);
        twitter = new BackendStandIn(content, https, 443);
        // The path is relative to the working directory, so the test needs the stubs module beside
        // it.
        Path sun = Paths.get("../stubs/content/PlayerBackend/creative/get/sun.png");
        Files.copy(sun, Files.createDirectories(content.resolve("PlayerBackend/creative/get")).resolve("sun.png"),
                StandardCopyOption.REPLACE_EXISTING);
        // The touch screen's playlist gets a second item, `touch-target`. That item plays only on
        // a touch event, so it appears only when the Jump widget is tapped. The text widgets sit
        // at left 0, 320 and 640. Their heights come from `text()`: height 300 at top 0 and height
        // 140 at top 320. The tap points in `tapsRunTheirActions` fall inside these boxes.
        screen(content, "touch", ",{'type': 'CONTENT', 'creativeKey': 'touch-target', 'orderKey': '2',"
                + " 'duration': 60, 'eventTypesList': ['MOUSE:TOUCH_WIDGET'], 'playOnlyOnEvent': true}",
                widget("Photo", 0, 0, 300, 300, "'name': 'caller', 'mediaKey': 'sun.png', 'touch': {'action':"
                        + " 'httpRequest', 'reportClicks': true, 'httpRequest': {'url': '@URL@touch/call'}}"),
                text(320, 0, "Jump", "{'action': 'creative', 'targetCreativeKey': 'touch-target'}"),
                text(640, 0, "Popup", "{'action': 'openWebpage', 'webPopup': {'url': '@URL@touch/page.html',"
                        + " 'dismissDelay': 1}}"),
                text(0, 320, "Event", "{'action': 'sendEvent', 'event': {'playerIp': '127.0.0.1', 'playerPort':"
                        + " '@PEER@', 'eventName': 'door', 'eventData': [{'name': 'side', 'value': 'left'}]}}"),
                text(320, 320, "App", "{'action': 'openApplication', 'application': {'applicationName':"
                        + " 'com.example.kiosk', 'additionalParameters': [{'key': 'room', 'value': '7'}]}}"));
        write(content, "PlayerBackend/creative/getcontent/touch-target",
                creative("touch-target", text(0, 0, "Target shown", null)));
        // All three folder widgets read the same `media` directory. FTP and FTPS use the FTP
        // user's home, and SFTP uses the virtual file system rooted at that same home.
        screen(content, "ftp", "", folder("FTP", 0), folder("FTPS", 320), folder("SFTP", 640));
        screen(content, "ad", "", ad("vast", "vast20", "vast", ""));
        // The screen's first item has the vistar ad. The items `ads-h` (order 2) and `ads-t`
        // (order 3) follow it, so a single playlist cycles through all three vendors.
        screen(content, "ads", item("ads-h", 2) + item("ads-t", 3), ad("vistar", "vistarFetchJson", "vistar",
                ", 'prefetchProtocol': 'vistarPrefetchJson', 'prefetchParams': {'url': '@URL@ads/assets'},"
                        + " 'configParams': {'networkId': 'n1'}"));
        write(content, "PlayerBackend/creative/getcontent/ads-h", creative("ads-h", ad("hivestack", "vast40", "hive",
                ", 'configParams': {'apiKey': 'hk', 'width': 320}")));
        write(content, "PlayerBackend/creative/getcontent/ads-t", creative("ads-t", ad("taiv", "vast30", "taiv",
                ", 'prefetchProtocol': 'jsonUrlList', 'prefetchParams': {'url': '@URL@ads/taiv-assets'},"
                        + " 'configParams': {'publisherId': 'p1'}")));
        screen(content, "noad", "", ad("vast", "vast20", "none", ""));
        // Every VAST vendor gets the same one-ad document. Only its impression url (`<name>-seen`)
        // and the image query differ, so the tests can tell from the request log which vendor
        // reported its ad.
        for (String name : new String[] {"vast", "hive", "taiv"})
            write(content, "ads/" + name, "<VAST version='2.0'><Ad id='a1'><InLine><Impression>@URL@ads/" + name
                    + "-seen</Impression><Creatives><Creative><Linear><Duration>00:00:03</Duration><MediaFiles>"
                    + "<MediaFile type='image/png' width='320' height='270'>" + SUN + "?" + name + "</MediaFile>"
                    + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        write(content, "ads/vistar", "{'advertisement': [{'id': 'v1', 'asset_url': '" + SUN + "?vistar', 'mime_type':"
                + " 'image/png', 'length_in_seconds': 3, 'proof_of_play_url': '@URL@ads/vistar-seen'}]}");
        write(content, "ads/assets", "{'asset': [{'asset_url': '" + SUN + "?vistar', 'mime_type': 'image/png'}]}");
        write(content, "ads/taiv-assets", "['" + SUN + "?taiv']");
        // An empty VAST document, which the `noad` screen treats as no fill.
        write(content, "ads/none", "<VAST version='2.0'/>");
        // The token is sent to the backend proxy. `socialFeedsShowThroughTheBackendProxy` checks
        // that every `/social/` request carries it as `atk=tk`.
        String token = "'tokenData': {'token': 'tk'}, ";
        screen(content, "social", "", widget("YammerScroll", 0, 0, 960, 60, token + "'groupId': '42'"),
                widget("Instagram", 0, 60, 480, 480, token + "'userId': 'me', 'maxDays': 0, 'maxEntries': 1"),
                widget("FacebookAlbum", 480, 60, 480, 480, token + "'albumData': {'albumIds': ['7']}"));
        write(content, "PlayerBackend/social/yammer/api", "{'messages': [{'id': 1, 'sender_id': 7, 'body': {'plain':"
                + " 'Hello from Yammer'}}], 'references': [{'type': 'user', 'id': 7, 'full_name': 'Ann Lee'}]}");
        write(content, "PlayerBackend/social/instagram/api", "{'data': [{'id': '1', 'media_type': 'IMAGE',"
                + " 'media_url': '" + SUN + "?ig', 'timestamp': '2026-12-01T10:00:00+0000', 'username': 'ann',"
                + " 'caption': 'Sunny day'}, {'id': '2', 'media_type': 'VIDEO', 'media_url': '" + SUN + "?clip',"
                + " 'timestamp': '2026-11-30T10:00:00+0000', 'username': 'bo', 'tags': ['clip']}]}");
        write(content, "PlayerBackend/social/facebook/api", "{'7': {'photos': {'data': [{'id': '9', 'images':"
                + " [{'source': '" + SUN + "?fb'}], 'from': {'id': '3', 'name': 'Bo Ek'}}]}}}");
        // The photo render is shared by the two group widgets. Its top of 60 places it below a
        // text render from `render(0, …)`.
        String photo = "{'objectType': '::PhotoRenderPlayerVO', 'renderId': 'SocialPhoto', 'top': 60, 'width': 480,"
                + " 'height': 210}";
        screen(content, "groups", "", widget("YammerGroup", 0, 0, 960, 120, token + "'groupId': '42', 'children': ["
                        + render(0, "SocialUserLabel") + "," + render(60, "SocialMessage") + "]"),
                widget("InstagramGroup", 0, 120, 480, 270, token + "'userId': 'me', 'maxEntries': 1, 'children': ["
                        + render(0, "SocialMessage") + "," + photo + "]"),
                widget("FacebookAlbumGroup", 480, 120, 480, 270, token + "'albumData': {'albumIds': ['7']},"
                        + " 'children': [" + render(0, "SocialUserLabel") + "," + photo + "]"),
                widget("InstagramGroup", 0, 390, 480, 150, token + "'userId': 'me', 'tag': 'clip', 'children': [{"
                        + "'objectType': '::VideoRenderPlayerVO', 'renderId': 'SocialVideo', 'width': 480, 'height': 150}]"));
        screen(content, "twitter", "", widget("TwitterScroll", 0, 0, 960, 60,
                "'twitterData': {'query': '#signage'}"));
        write(content, "1.1/search/tweets.json", "{'statuses': [{'id': 1, 'created_at': 'Tue Dec 15 09:30:00 +0000"
                + " 2026', 'full_text': 'Hello from Twitter', 'user': {'id': 7, 'screen_name': 'ann',"
                + " 'profile_image_url': 'https://api.twitter.com/ann_normal.png'}}]}");
        screen(content, "camera", "", widget("VideoCapture", 0, 0, 480, 540, ""),
                widget("EmbedCreative", 480, 0, 480, 540, "'contentKey': 'touch-target'"));

        // The FTP user's home and the SFTP root are the same absolute directory. Both servers
        // therefore list the same `media/sun.png`.
        Path home = Paths.get("target/sourced-test/ftp").toAbsolutePath();
        Files.copy(sun, Files.createDirectories(home.resolve("media")).resolve("sun.png"),
                StandardCopyOption.REPLACE_EXISTING);
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // Port 21 is the protocol default. The folder widgets give only a host, so the servers
        // must listen on the default ports. On many systems, binding ports below 1024 needs extra
        // rights.
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        SslConfigurationFactory tls = new SslConfigurationFactory();
        tls.setKeystoreFile(new File("target/sourced-test/backend-standin.p12"));
        tls.setKeystoreType("PKCS12");
        tls.setKeystorePassword("standin");
        // Adding TLS to the single listener lets the same port serve both the plain FTP and the
        // FTPS widget.
        listener.setSslConfiguration(tls.createSslConfiguration());
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("player");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        // The password authenticator below accepts only these credentials, so FTP and SFTP log in
        // with the same user.
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();
        sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        sftp.setPort(22);
        // The host key is generated on first start and stored at this path.
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get("target/sourced-test/host.key")));
        sftp.setPasswordAuthenticator((name, password, session) -> name.equals("player") && password.equals("secret"));
        sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(home));
        sftp.start();
    }

    /**
     * Writes two files for a screen. The first is the playlist, with one 60-second item whose
     * creative key equals the screen key, plus the `events` text (it must be empty or start with a
     * comma). The second is that creative, holding the `children` joined by commas.
     */
    private static void screen(Path content, String key, String events, String... children) throws Exception {
        write(content, "PlayerBackend/screen/playlistItems/" + key, "{'screenKey': '" + key + "', 'playlists':"
                + " [{'playlistKey': 'main', 'playlistItems': [{'type': 'CONTENT', 'creativeKey': '" + key + "',"
                + " 'orderKey': '1', 'duration': 60}" + events + "]}]}");
        write(content, "PlayerBackend/creative/getcontent/" + key, creative(key, String.join(",", children)));
    }

    /**
     * Wraps children JSON in a 960 by 540 root object. The content lists `sun.png` as a media
     * reference, so the player fetches it along with the creative.
     */
    private static String creative(String key, String children) {
        return "{'playerContent': {'key': '" + key + "', 'duration': 60, 'modifiedDate': 1, 'mediaReferences':"
                + " ['sun.png'], 'contentObject': {'objectType': '::RootPlayerVO', 'width': 960, 'height': 540,"
                + " 'children': [" + children + "]}}}";
    }

    /**
     * The id joins kind, left and top as text. For example, a Text widget at 320, 0 gets the id
     * `Text3200`. `more` is appended after a comma only when it is not empty.
     */
    private static String widget(String kind, int left, int top, int width, int height, String more) {
        return "{'objectType': '::" + kind + "PlayerVO', 'id': '" + kind + left + top + "', 'left': " + left
                + ", 'top': " + top + ", 'width': " + width + ", 'height': " + height
                + (more.isEmpty() ? "" : ", " + more) + "}";
    }

    /**
     * Every ad widget fills the whole 960 by 540 root. `more` must start with a comma, because it
     * is spliced inside `providerData` right after `fetchParams`.
     */
    private static String ad(String vendor, String protocol, String path, String more) {
        return widget("ServeAd", 0, 0, 960, 540, "'providerData': {'vendor': {'id': '" + vendor + "'},"
                + " 'fetchProtocol': '" + protocol + "', 'fetchParams': {'url': '@URL@ads/" + path + "'}" + more + "}");
    }

    /**
     * Returns a playlist item with a leading comma, so results can be concatenated after the first
     * item.
     */
    private static String item(String key, int order) {
        return ",{'type': 'CONTENT', 'creativeKey': '" + key + "', 'orderKey': '" + order + "', 'duration': 60}";
    }

    private static String render(int top, String renderId) {
        return "{'objectType': '::TextRenderPlayerVO', 'renderId': '" + renderId + "', 'top': " + top
                + ", 'width': 480, 'height': 60, 'textFormat': {'fontSize': 20}}";
    }

    /**
     * The height shrinks with the top: `300 - top / 2`. Top 0 gives 300 and top 320 gives 140,
     * which keeps the lower row inside the 540 root. A null `touch` leaves out the touch action.
     */
    private static String text(int left, int top, String text, String touch) {
        return widget("Text", left, top, 300, 300 - top / 2, "'text': '" + text + "', 'textFormat': {'fontSize': 30}"
                + (touch != null ? ", 'touch': " + touch : ""));
    }

    private static String folder(String protocol, int left) {
        return widget("Ftp", left, 0, 320, 540, "'protocol': '" + protocol + "', 'hostId': '127.0.0.1',"
                + " 'userId': 'player', 'pswdId': 'secret', 'dirId': 'media', 'pattern': '*.png'");
    }

    /**
     * The texts use single quotes so they fit in Java strings. Every `'` becomes `"`, so no
     * content written here can contain an apostrophe.
     */
    private static void write(Path dir, String path, String text) throws Exception {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        // `@PEER@` keeps only the peer's port. The greedy `.*:` drops everything up to the last
        // colon, and `/` removes the slash, so a url ending in `:5000/` gives `5000`.
        Files.write(file, text.replace('\'', '"').replace("@URL@", backend.url())
                .replace("@PEER@", peer.url().replaceAll(".*:|/", "")).getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // Stops every server the setup started, so the ports 21, 22 and 443 are free for the next
        // run.
        ftp.stop();
        sftp.close(true);
        backend.stop();
        peer.stop();
        twitter.stop();
    }

    @After
    public void endApp() {
        // Stops the Koin container and clears the app context after each test. Without this, the
        // next `play` would reuse the previous test's context and settings.
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    private static View play(String screenKey) {
        IPropertyStore settings = AppContext.sharedStore().getSettings();
        settings.putString("serverConfiguration", backend.url() + ";" + backend.url());
        settings.putString("signage.backend.app.ssl", backend.url());
        settings.putBoolean("forceNotifications", true);
        settings.putString("rollingTextRenderer", "OFF");
        AppContext.sharedStore().setScreenKey(screenKey);
        return Robolectric.buildActivity(ViewerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ViewerActivity.class)).setup().get().getWindow().getDecorView();
    }

    @Test
    public void tapsRunTheirActions() throws Exception {
        View window = play("touch");
        // Waiting for the Popup text to be shown means the layout is on screen before any tap.
        assertNotNull(waitFor(window, v -> v.isShown() && hasText(v, "Popup")));

        // The first tap hits the photo at 0..300. Its HTTP request must reach the backend, and
        // because `reportClicks` is set, a toast names the widget and its click count.
        tap(window, 150, 150);
        for (int i = 0; i < 100 && !requested("/touch/call"); i++)
            idle(50);
        assertTrue(requested("/touch/call"));
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains("widgetName = caller, clickCount = 0"));

        // This tap hits the Event text at left 0, top 320, height 140. The action posts the event
        // name and data as JSON to the peer's `/event`.
        tap(window, 150, 420);
        for (int i = 0; i < 100 && peer.requests().isEmpty(); i++)
            idle(50);
        assertEquals("/event", peer.requests().get(0).path);
        assertEquals("{\"eventName\":\"door\",\"eventData\":[{\"name\":\"side\",\"value\":\"left\"}]}",
                peer.requests().get(0).bodyText());

        // Registers a launcher activity for the package before the tap. The open-application
        // action then has a component to start, and its extra `room` is checked.
        ResolveInfo kiosk = new ResolveInfo();
        kiosk.activityInfo = new ActivityInfo();
        kiosk.activityInfo.packageName = "com.example.kiosk";
        kiosk.activityInfo.name = "com.example.kiosk.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(
                Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.kiosk"), kiosk);
        tap(window, 470, 420);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.example.kiosk", started.getComponent().getPackageName());
        assertEquals("7", started.getStringExtra("room"));

        // The popup loads the page. Because `dismissDelay` is 1, the loop gives it up to 3 seconds
        // to hide, and the view then ends on `about:blank`.
        tap(window, 790, 150);
        WebView page = (WebView) waitFor(window, v -> v instanceof WebView);
        assertEquals(backend.url() + "touch/page.html", shadowOf(page).getLastLoadedUrl());
        for (int i = 0; i < 60 && page.isShown(); i++)
            idle(50);
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());

        // Jump is tapped last. It leads to another creative, and the earlier taps aim at widgets
        // of this one.
        tap(window, 470, 150);
        assertNotNull(waitFor(window, v -> hasText(v, "Target shown")));
    }

    @Test
    public void ftpFtpsAndSftpFolderImagesAreDownloadedAndShown() throws Exception {
        View window = play("ftp");
        // Each image must come from that protocol's own folder in the player's cache. This shows
        // that each widget downloaded the file itself.
        assertNotNull(image(window, ".*/cache/FTP/.*/sun_1200_.*"));
        assertNotNull(image(window, ".*/cache/FTPS/.*/sun_1200_.*"));
        assertNotNull(image(window, ".*/cache/SFTP/.*/sun_1200_.*"));
    }

    @Test
    public void servedAdIsShownAndItsImpressionReported() throws Exception {
        // The served ad's image is cached under a `serveAd` path. The impression url is requested
        // once the ad is shown.
        assertNotNull(image(play("ad"), ".*/serveAd.*"));
        for (int i = 0; i < 100 && !requested("/ads/vast-seen"); i++)
            idle(50);
        assertTrue(requested("/ads/vast-seen"));
    }

    @Test
    public void eachVendorsProviderFetchesAndReportsItsAd() throws Exception {
        play("ads");
        String[] seen = {"/ads/vistar-seen", "/ads/hive-seen", "/ads/taiv-seen"};
        // Polls for up to 30 seconds (600 steps of 50 ms), because the three ads play one after
        // another in the playlist.
        for (int i = 0; i < 600 && !Arrays.stream(seen).allMatch(SourcedWidgetsScreenTest::requested); i++)
            idle(50);
        for (String path : seen)
            assertTrue(path, requested(path));
        // `sent` throws when no such request exists, so even the unchecked call for
        // `/ads/taiv-assets` asserts that the prefetch happened.
        assertTrue(sent("POST", "/ads/vistar").bodyText().contains("\"network_id\":\"n1\""));
        assertTrue(sent("POST", "/ads/assets").bodyText().contains("\"width\":960"));
        // The width 320 comes from the ad's `configParams`, while the height 540 is the widget's
        // own.
        assertTrue(sent("GET", "/ads/hive").query.contains("width=320&height=540&max_duration=30"));
        sent("GET", "/ads/taiv-assets");
        assertTrue(sent("GET", "/ads/taiv").query.startsWith("publisherId=p1&width=960&height=540"));
    }

    @Test
    public void adServerWithNoFillSkipsTheAd() throws Exception {
        // Set before `play`, so the skip of the empty slide is announced as a toast.
        AppContext.sharedStore().getSettings().putBoolean("skipIncompleteSlidesNotify", true);
        play("noad");
        String reason = "is skipped, no ad to display (no ad from provider at this moment)";
        // `String.valueOf` turns a missing toast into the text "null", so the check never fails on
        // null.
        for (int i = 0; i < 400 && !String.valueOf(ShadowToast.getTextOfLatestToast()).contains(reason); i++)
            idle(50);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains(reason));
    }

    @Test
    public void socialFeedsShowThroughTheBackendProxy() throws Exception {
        View window = play("social");
        assertNotNull(waitFor(window, v -> hasText(v, "Ann Lee  Hello from Yammer")));
        assertNotNull(image(window, ".*/instagram/.*"));
        assertNotNull(waitFor(window, v -> v.isShown() && hasText(v, "ann")));
        assertNotNull(image(window, ".*/fb/.*"));
        // Passes only if every backend request under `/social/` carries the token from
        // `tokenData`.
        assertTrue(backend.requests().stream().allMatch(r -> !r.path.contains("/social/")
                || r.query.contains("atk=tk")));
    }

    @Test
    public void socialGroupsShowTheirPostsThroughTheBackendProxy() throws Exception {
        AtomicInteger videos = new AtomicInteger();
        // The provider is called for each media source the player prepares, so the counter shows
        // whether the video render handed the clip to the media player. Each source reports 3000
        // ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            videos.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        View window = play("groups");
        for (String text : new String[] {"Ann Lee", "Hello from Yammer", "Sunny day", "Bo Ek"})
            assertNotNull(text, waitFor(window, v -> v.isShown() && hasText(v, text)));
        assertNotNull(image(window, ".*/instagram/.*"));
        assertNotNull(image(window, ".*/facebook/.*"));
        for (int i = 0; i < 100 && videos.get() == 0; i++)
            idle(50);
        assertTrue(videos.get() > 0);
    }

    @Test
    public void tweetsOfTheTwitterSearchShow() throws Exception {
        assertNotNull(waitFor(play("twitter"), v -> v.isShown() && hasText(v, "@ann  Hello from Twitter")));
        assertEquals("/1.1/search/tweets.json", twitter.requests().get(0).path);
    }

    @Test
    public void cameraPreviewAndEmbeddedCreativeAreShown() throws Exception {
        // Only audio is granted here, so the capture widget has to ask for the camera itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Registers camera 0, so the widget has a camera to open after the grant.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        View window = play("camera");
        assertNotNull(waitFor(window, v -> v.isShown() && hasText(v, "Target shown")));
        // the widget asked for the camera; granted in the dialog later, after a collection
        Activity viewer = AndroidAppContext.getInstance().getRecentActivity();
        assertEquals(CameraPermissionRequester.REQUEST_CODE, shadowOf(viewer).getLastRequestedPermission().requestCode);
        System.gc();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        viewer.onRequestPermissionsResult(CameraPermissionRequester.REQUEST_CODE,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        SurfaceView preview = (SurfaceView) waitFor(window, v -> v instanceof SurfaceView && v.isShown());
        // The fake surface holder creates no surface on its own. The test calls each callback's
        // `surfaceCreated` and then reports a 480 by 540 size, so the preview can start.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(preview.getHolder());
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 540);
        // Waits up to 2 seconds for the preview's alpha to reach 1.
        for (int i = 0; i < 40 && preview.getAlpha() < 1f; i++)
            idle(50);
        assertEquals(1f, preview.getAlpha(), 0f);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    /**
     * Returns the first backend request with this method and path. If there is none, it throws an
     * `AssertionError` naming both, so a call alone acts as an assertion.
     */
    private static BackendStandIn.Request sent(String method, String path) {
        return backend.requests().stream().filter(r -> r.method.equals(method) && r.path.equals(path)).findFirst()
                .orElseThrow(() -> new AssertionError(method + " " + path));
    }

    /**
     * Counts only GET requests, which is how impressions and touch calls are fetched.
     */
    private static boolean requested(String path) {
        return backend.requests().stream().anyMatch(r -> r.method.equals("GET") && r.path.equals(path));
    }

    /**
     * Sends a down and an up at the same point 50 ms apart through the window's root. It then
     * idles 100 ms so the click handlers and posted work run.
     */
    private static void tap(View window, float x, float y) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /**
     * The sleep lets network and worker threads progress in real time. `idleFor` then advances the
     * paused main looper by the same time, so delayed UI tasks fire.
     */
    private static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static boolean hasText(View view, String text) {
        return view instanceof TextView && ((TextView) view).getText().toString().contains(text);
    }

    /**
     * Matches the path the bitmap was decoded from. Views with no drawable, a non-bitmap drawable
     * or a null path never match.
     */
    private static View image(View window, String path) throws InterruptedException {
        return waitFor(window, v -> v instanceof ImageView && v.isShown()
                && ((ImageView) v).getDrawable() instanceof BitmapDrawable && String.valueOf(shadowOf(((BitmapDrawable)
                ((ImageView) v).getDrawable()).getBitmap()).getCreatedFromPath()).matches(path));
    }

    /**
     * Checks once, then retries up to 150 times every 50 ms, which is about 7.5 seconds. It
     * returns null when nothing matches, so the callers' `assertNotNull` reports the failure.
     */
    private static View waitFor(View window, Predicate<View> found) throws InterruptedException {
        View view = find(window, found);
        for (int i = 0; i < 150 && view == null; i++) {
            idle(50);
            view = find(window, found);
        }
        return view;
    }

    /**
     * Searches depth first, testing a parent before its children, and returns the first match in
     * child order.
     */
    private static View find(View view, Predicate<View> found) {
        if (found.test(view))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = find(((ViewGroup) view).getChildAt(i), found);
            if (child != null)
                return child;
        }
        return null;
    }
}

package com.evbetia.player.app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evbetia.collector.client.ReportCollectorClient;
import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.ReportEntryParserTest;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.report.file.ReportSaveWorker;
import com.evbetia.player.app.report.upload.ReportUploadWorker;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.util.file.FilesIterable;
import com.evbetia.player.util.time.TimeProvider;
import com.evbetia.stubs.BackendStandIn;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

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

/**
 * The viewer plays a screen whose first item collects statistics and impressions; its play goes through the report
 * manager the app context starts, is saved to files and uploaded to the collector and to the S3 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppReportManagerTest {

    /**
     * Resolved against the working directory, so the tests only find the screen content when run
     * from a directory that has this path as a sibling.
     */
    private static final Path CONTENT = Paths.get("../src/test/resources/report");
    private static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        File dir = new File("target/report-test");
        dir.mkdirs();
        backend = new BackendStandIn(CONTENT, BackendStandIn.selfSignedTls(dir));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @After
    public void stop() {
        // The impression test sets a server time 15 minutes ahead; this field is zeroed after
        // every test so a shifted clock does not reach the next one.
        TimeProvider.getProvider().serverUpdatedTime = 0;
        // Services are shut down before Koin is stopped and the singleton is cleared, so the next
        // test does not reuse this context.
        AppContext.getInstance().shutdownAllServices();
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    /**
     * Plays the report screen until its first item (3 s) has ended once, while the second one plays.
     */
    private static IAppContext play(IPropertyStore settings) throws Exception {
        settings.putString("serverConfiguration", backend.url() + ";" + backend.url());
        settings.putString("signage.backend.app.ssl", backend.url());
        settings.putString("signage.backend.monitor", backend.url());
        settings.putBoolean("reporting.enabled", true);
        IAppContext appContext = AppContext.getInstance();
        // Screen services are started before the screen key is set and before the activity is
        // built.
        appContext.initScreenServices();
        AppContext.sharedStore().setScreenKey("report");
        // setup() takes the activity through create, start and resume, which starts playback of
        // the "report" screen.
        Robolectric.buildActivity(ViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)).setup();
        // 90 rounds of 50 ms give about 4.5 s: the real sleep lets background threads run, while
        // idleFor moves the main looper's clock by the same amount, which is past the 3 s first
        // item.
        for (int i = 0; i < 90; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return appContext;
    }

    @Test
    public void playedItemReachesTheCollectorAndAFailedUploadIsKept() throws Exception {
        BackendStandIn down = new BackendStandIn(CONTENT);
        down.stop();
        IPropertyStore settings = AppContext.sharedStore().getSettings();
        // Set before play so the report manager starts with the unreachable collector.
        settings.putString("signage.backend.report", down.url());
        IAppContext appContext = play(settings);

        // Private field names read by reflection; renaming them in the report manager breaks this
        // test.
        ReportSaveWorker<?, ?> saver = field(appContext.getReportManager(), "playCountSaver");
        ReportUploadWorker uploader = field(appContext.getReportManager(), "playCountUploader");
        // Writes the queued play-count entries to disk now instead of waiting for the saver's own
        // run.
        saver.flushToDiskRun();
        // files are listed once the saver's start (8 s) has cleaned up
        for (int i = 0; i < 150 && reportFiles(saver) == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, reportFiles(saver));

        // The collector is unreachable, so the file must still be there afterwards.
        uploader.uploadMediaReports();
        assertEquals(1, reportFiles(saver));

        settings.putString("signage.backend.report", backend.url());
        uploader.uploadMediaReports();
        assertEquals(0, reportFiles(saver));
        List<IMediaReportEntry> entries = new ArrayList<>();
        for (BackendStandIn.Request r : backend.requests()) {
            if (r.path.equals("/" + ReportCollectorClient.REPORT_SUBMIT_MEDIA_URI)) {
                // Each body is gzip-compressed text with one report entry per line; lines that do
                // not parse to a media entry are ignored.
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        new GZIPInputStream(new ByteArrayInputStream(r.body))));
                for (String line; (line = in.readLine()) != null; ) {
                    IReportEntry entry = ReportEntryParserTest.parse(line);
                    if (entry instanceof IMediaReportEntry)
                        entries.add((IMediaReportEntry) entry);
                }
            }
        }
        assertEquals(1, entries.size());
        IMediaReportEntry played = entries.get(0);
        assertEquals("report", played.getKey().getScreenKey());
        assertEquals("sun.png", played.getKey().getCreativeKey());
        assertEquals(1L, played.getPlayCount());
        // At least 2 s rather than exactly 3 s, which leaves room for timing slack in the played
        // duration.
        assertTrue(played.getPlayDuration() >= 2000L);
    }

    @Test
    public void playedItemImpressionReachesTheS3StandInAndAFailedUploadIsKept() throws Exception {
        IPropertyStore settings = AppContext.sharedStore().getSettings();
        settings.putString("reporting.s3.accessKey", "AKID");
        settings.putString("reporting.s3.accessSKey", "secret");
        settings.putString("reporting.s3.regionName", "us-east-1");
        settings.putString("reporting.s3.bucketName", "impressions");
        settings.putString("reporting.s3.bucketPath", "player");
        BackendStandIn down = new BackendStandIn(CONTENT);
        down.stop();
        settings.putString("reporting.s3.endpoint", down.url());
        IAppContext appContext = play(settings);

        ReportSaveWorker<?, ?> saver = field(appContext.getReportManager(), "impressionSaver");
        ReportUploadWorker uploader = field(appContext.getReportManager(), "impressionUploader");
        // impressions are saved once their 15 minute interval has ended: the server time moves on by that much
        TimeProvider.getProvider().setServerTime(TimeProvider.currentTimeMillis() + 15 * 60_000L);
        // Flushing on every round gives the saver repeated chances to pick up the interval that
        // has now ended.
        for (int i = 0; i < 150 && reportFiles(saver) == 0; i++) {
            saver.flushToDiskRun();
            Thread.sleep(100);
        }
        assertEquals(1, reportFiles(saver));

        // The endpoint refuses connections, so the impression file must stay on disk.
        uploader.uploadMediaReports();
        assertEquals(1, reportFiles(saver));

        settings.putString("reporting.s3.endpoint", backend.url());
        uploader.uploadMediaReports();
        assertEquals(0, reportFiles(saver));
        List<String> rows = new ArrayList<>();
        for (BackendStandIn.Request r : backend.requests()) {
            // The object key starts with bucket "impressions", bucket path "player" and
            // "interval/15/"; the path is also the failure message of the next check.
            if (r.method.equals("PUT") && r.path.startsWith("/impressions/player/interval/15/")) {
                assertTrue(r.path, r.path.matches(".*/demo/[^/]+\\.imr\\.gz"));
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        new GZIPInputStream(new ByteArrayInputStream(r.body))));
                for (String line; (line = in.readLine()) != null; ) {
                    rows.add(line);
                }
            }
        }
        assertEquals(1, rows.size());
        // Fields are ';'-separated and checked by fixed position: 0 is "i", 3 the screen key, 5
        // the creative key, 13 the value "1".
        String[] columns = rows.get(0).split(";");
        assertEquals("i", columns[0]);
        assertEquals("report", columns[3]);
        assertEquals("sun.png", columns[5]);
        assertEquals("1", columns[13]);
    }

    /**
     * Counts the saver's report files; try-with-resources closes the listing even when iteration
     * throws.
     */
    private static int reportFiles(ReportSaveWorker<?, ?> saver) throws Exception {
        int count = 0;
        try (FilesIterable listing = saver.getReportFiles()) {
            for (File ignored : listing)
                count++;
        }
        return count;
    }

    /**
     * Reads a private field by reflection; getDeclaredField searches only the runtime class, and a
     * wrong T fails with ClassCastException at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}

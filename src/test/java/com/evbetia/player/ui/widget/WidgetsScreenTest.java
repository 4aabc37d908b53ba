package com.evbetia.player.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.platform.impl.text.CustomTypefaceSpan;
import com.evbetia.stubs.BackendStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Stream;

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
 * The viewer plays a layout of content widgets served by the backend stand-in (src/test/resources/widgets): a
 * clock in a time zone, a countdown, a ticker, an RSS feed, an unreachable feed and a weather forecast; then
 * groups, a slideshow, an RSS group with text, date and photo renders, a queue, a font, styled runs of a text flow,
 * a web page, YouTube and errors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WidgetsScreenTest {

    /**
     * 25 hours, 1 minute and 40 seconds, in milliseconds, from now to the countdown's event. The
     * 40 seconds keep the shown minute at 01 until the test has run about 40 seconds.
     */
    private static final long EVENT_IN = (25 * 3600 + 60 + 40) * 1000L;
    private static final long SINCE = (2 * 86400 + 3 * 3600 + 600) * 1000L;

    private static BackendStandIn backend;
    private static long eventDate;

    @BeforeClass
    public static void startBackend() throws Exception {
        Path content = Paths.get("target/widgets-test/content");
        Files.createDirectories(content);
        backend = new BackendStandIn(content, BackendStandIn.selfSignedTls(new File("target/widgets-test")));
        // Fixed once per class, so every test's files and countdown checks use the same event
        // time.
        eventDate = System.currentTimeMillis() + EVENT_IN;
        // The path is relative to the working directory, so the fixtures must sit in the parent
        // project.
        Path source = Paths.get("../src/test/resources/widgets");
        try (Stream<Path> files = Files.walk(source)) {
            // Only regular files are copied, and the directory tree is rebuilt under `content`
            // from each file's relative path.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path target = content.resolve(source.relativize(file).toString());
                Files.createDirectories(target.getParent());
                // Images are copied as bytes because text replacement would corrupt them. Every
                // other file is read as UTF-8 with its placeholders filled.
                if (file.toString().endsWith(".png"))
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                else
                    Files.write(target, new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                            .replace("@EVENT@", Long.toString(eventDate))
                            .replace("@SINCE@", Long.toString(eventDate - EVENT_IN - SINCE))
                            .getBytes(StandardCharsets.UTF_8));
            }
        }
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
    public void layoutShowsEachWidgetsContent() throws Exception {
        IPropertyStore settings = AppContext.sharedStore().getSettings();
        // the GL renderer needs a GPU; errors show over the widgets when notifications are forced
        settings.putString("rollingTextRenderer", "OFF");
        // YouTube through the web page player
        settings.putBoolean("disableYoutubeHTML5", false);
        ViewerActivity viewer = play("widgets");

        SimpleDateFormat tokyo = new SimpleDateFormat("'Tokyo' HH:mm");
        tokyo.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        List<String> texts = waitForTexts(viewer, "Partly cloudy");
        String shown = String.join(" | ", texts);
        // The previous minute is also accepted, in case the minute rolls over between rendering
        // and this check.
        assertTrue(shown, texts.contains(tokyo.format(new Date())) || texts.contains(tokyo.format(new Date(System.currentTimeMillis() - 60_000))));
        // The value is the seconds left plus one. With about 90,101 seconds left, this gives
        // `25:01:`, the hours and minutes the countdown shows.
        long left = (eventDate - System.currentTimeMillis()) / 1000 + 1;
        assertTrue(shown, shown.contains(String.format("%d:%02d:", left / 3600, left / 60 % 60)));
        assertTrue(shown, texts.contains("02d:03h"));
        assertTrue(shown, texts.contains("Ticker  first line     second"));
        assertTrue(shown, texts.contains("First headline  Body one     Second headline  Body two"));
        assertTrue(shown, shown.contains("error downloading content 'https://127.0.0.1:1/feeds/news.xml"));
        assertTrue(shown, texts.contains("Partly cloudy") && texts.contains("21°C") && texts.contains("16°C"));
        assertTrue(shown, findViews(viewer, WebView.class).stream().anyMatch(
                v -> String.valueOf(shadowOf(v).getLastLoadedUrl()).endsWith("youtube.html?videoId=abc")));
    }

    @Test
    public void weatherAnswerWithFewerDaysThanTheLayoutAsksShowsTheDaysItHas() throws Exception {
        AppContext.sharedStore().getSettings().putString("rollingTextRenderer", "OFF");
        // today and one more day, where the layout asks for two after today
        backend.queue("/PlayerBackend/weather/forecast", "{\"location\": {\"name\": \"Rome\"}, \"current\": {\"temp_c\": 12,"
                + " \"condition\": {\"text\": \"Clear\", \"code\": 1000}}, \"forecast\": {\"forecastday\": ["
                + "{\"date\": \"2026-12-15\", \"day\": {\"maxtemp_c\": 13, \"mintemp_c\": 5, \"condition\": {\"text\": \"Sunny\", \"code\": 1000}}},"
                + "{\"date\": \"2026-12-16\", \"day\": {\"maxtemp_c\": 17, \"mintemp_c\": 8, \"condition\": {\"text\": \"Rain\", \"code\": 1183}}}]}}");
        // `17°C` is the second day's high in the queued answer, so the wait lasts until the
        // shorter forecast is rendered.
        List<String> texts = waitForTexts(play("widgets"), "17°C");
        assertTrue(String.join(" | ", texts), texts.contains("Clear") && texts.contains("17°C"));
    }

    @Test
    public void groupsFeedsFontsPagesAndErrorsShow() throws Exception {
        // The font is served from the same folder as other creative media, so the player fetches
        // it as `creative/get/demo.ttf`.
        Path media = Paths.get("target/widgets-test/content/PlayerBackend/creative/get");
        Files.createDirectories(media);
        // the layout's font is missing: a copy of one the machine has under the given name
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), media.resolve("demo.ttf"),
                StandardCopyOption.REPLACE_EXISTING);
        // a condition without an icon
        backend.queue("/PlayerBackend/weather/forecast", "{\"location\": {\"name\": \"Oslo\"}, \"current\": {\"temp_c\": 3,"
                + " \"condition\": {\"text\": \"Fog\", \"code\": 1135}}}");
        // One trailing slash is removed from the url before it is stored as the queue server.
        AppContext.sharedStore().getSettings().putString("signage.queue.server", backend.url().replaceFirst("/$", ""));
        ViewerActivity viewer = play("widgets-more");

        List<String> texts = waitForTexts(viewer, "Group headline");
        // A second snapshot is taken once `Slide two` shows. The slideshow shows one slide at a
        // time, so `shown` needs both snapshots to hold both slides.
        String shown = String.join(" | ", texts) + " | " + String.join(" | ", waitForTexts(viewer, "Slide two"));
        assertTrue(shown, texts.contains("Group text") && shown.contains("Slide one") && shown.contains("Slide two"));
        assertTrue(shown, texts.contains("42") && texts.contains("2026-12-15") && texts.contains("Fog"));
        // a feed the stand-in doesn't have (404)
        assertTrue(shown, shown.contains("error downloading content '" + backend.url() + "feeds/gone.xml' and no cached data"));
        assertTrue(shown, shown.contains("Kaltura is not supported")
                && shown.contains("YouTube app on device is not installed"));
        TextView font = null, plain = null;
        // The last view with each text wins. `plain` must be found, or the typeface check below
        // throws.
        for (TextView v : findViews(viewer, TextView.class)) {
            font = "Font text".equals(v.getText().toString()) ? v : font;
            plain = "Group text".equals(v.getText().toString()) ? v : plain;
            // the RSS group's items in the group's own box
            if (v.getText().toString().matches("Group headline|2026-12-15")) {
                // The check passes only if the item lies inside the box from x 480 to 960 and y
                // 120 to 300, measured from the screen view's corner.
                int[] at = place(viewer, v);
                assertTrue(v.getText() + " at " + Arrays.toString(at), v.getWidth() > 0 && at[0] >= 480 && at[1] >= 120
                        && at[0] + v.getWidth() <= 960 && at[1] + v.getHeight() <= 300);
            }
        }
        assertTrue(shown, font != null && font.getTypeface() != plain.getTypeface()
                && backend.requests().stream().anyMatch(r -> r.path.endsWith("/creative/get/demo.ttf")));
        // a text flow's bold, italic and plain runs of one family without a font file, each after another style
        Spanned runs = (Spanned) findViews(viewer, TextView.class).stream().map(TextView::getText)
                .filter(t -> t.toString().startsWith("Bold first")).findFirst().get();
        List<String> styles = new ArrayList<>();
        // Each span's run is trimmed and paired with its typeface style. The assertion expects the
        // runs in order: bold, then italic, then plain.
        for (CustomTypefaceSpan span : runs.getSpans(0, runs.length(), CustomTypefaceSpan.class))
            styles.add(runs.subSequence(runs.getSpanStart(span), runs.getSpanEnd(span)).toString().trim() + " " + span.typeface.getStyle());
        assertEquals(Arrays.asList("Bold first " + Typeface.BOLD, "then italic " + Typeface.ITALIC, "then plain " + Typeface.NORMAL), styles);
        assertTrue(shown, findViews(viewer, ImageView.class).stream().anyMatch(v -> v.getDrawable() instanceof BitmapDrawable));
        assertTrue(shown, findViews(viewer, WebView.class).stream().anyMatch(
                v -> (backend.url() + "pages/hello.html").equals(shadowOf(v).getLastLoadedUrl())));
    }

    /**
     * Plays the screen in the viewer against the stand-in, errors shown over the widgets.
     */
    private static ViewerActivity play(String screenKey) {
        IPropertyStore settings = AppContext.sharedStore().getSettings();
        settings.putString("serverConfiguration", backend.url() + ";" + backend.url());
        settings.putString("signage.backend.app.ssl", backend.url());
        settings.putBoolean("forceNotifications", true);
        AppContext.sharedStore().setScreenKey(screenKey);
        return Robolectric.buildActivity(ViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)).setup().get();
    }

    /**
     * The view's corner in layout coordinates, from the screen view's corner.
     */
    private static int[] place(ViewerActivity viewer, View view) {
        // Both corners come from `getLocationOnScreen`, so subtracting them gives the view's
        // position relative to the screen view.
        int[] screen = new int[2], at = new int[2];
        viewer.getScreenView().getLocationOnScreen(screen);
        view.getLocationOnScreen(at);
        return new int[] {at[0] - screen[0], at[1] - screen[1]};
    }

    private static <V extends View> List<V> findViews(ViewerActivity viewer, Class<V> type) {
        List<V> views = new ArrayList<>();
        collectViews(viewer.getWindow().getDecorView(), type, views);
        return views;
    }

    /**
     * Collects in pre-order, parent before children, and includes the starting view when it
     * matches the type.
     */
    private static <V extends View> void collectViews(View view, Class<V> type, List<V> views) {
        if (type.isInstance(view))
            views.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectViews(((ViewGroup) view).getChildAt(i), type, views);
    }

    /**
     * The list is rebuilt every 50 ms, up to 200 times (about 10 seconds), skipping empty texts.
     * It starts empty, so at least one step always runs. If `last` never appears, the final
     * snapshot is returned so the callers' messages show what was on screen.
     */
    private static List<String> waitForTexts(ViewerActivity viewer, String last) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 200 && !String.join(" ", texts).contains(last); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            texts.clear();
            for (TextView view : findViews(viewer, TextView.class))
                if (view.getText().length() > 0)
                    texts.add(view.getText().toString());
        }
        return texts;
    }
}

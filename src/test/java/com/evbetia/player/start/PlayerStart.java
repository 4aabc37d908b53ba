package com.evbetia.player.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.stubs.BackendStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test: surefire runs it only when named). Starts the backend stand-in on a loopback port with
 * the content folder, points the player's servers at it, launches the manifest's launcher intent and runs the main
 * looper (Conscrypt off, so that the JVM trusts the stand-in's certificate), drawing the window each 200 ms;
 * each few seconds it writes the window as target/start/screen-N.png and prints the visible texts.
 * Inputs: -Dplayer.content (folder, default stubs/content), -Dplayer.screenKey (handed over as the launcher's
 * screen key extra; none leaves the entry screen), -Dplayer.pair (taps the entry screen's pairing button, which shows
 * the stand-in's PIN and QR code), -Dplayer.seconds (default 20), -Dplayer.shotEvery (default 5).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PlayerStart {

    private static BackendStandIn backend, twitter;

    /**
     * Before the app starts, so that its HTTP clients take the stand-in's certificate as trusted.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        File out = new File("target/start");
        out.mkdirs();
        Path content = Paths.get(System.getProperty("player.content", "../stubs/content"));
        SSLContext tls = BackendStandIn.selfSignedTls(out);
        backend = new BackendStandIn(content, tls);
        // api.twitter.com (stubs/hosts), whose URLs take no port
        twitter = new BackendStandIn(content, tls, 443);
    }

    @Test
    public void start() throws Exception {
        File out = new File("target/start");
        String url = backend.url();
        System.out.println("backend stand-in at " + url);

        IPropertyStore settings = AppContext.sharedStore().getSettings();
        settings.putString("serverConfiguration", url + ";" + url);
        for (String key : new String[]{"signage.backend.app.ssl", "signage.backend.devices.ssl", "static.media.server.ssl",
                "signage.backend.onboarding"}) {
            settings.putString(key, url);
        }
        // Robolectric has no OpenGL ES: rolling text (ticker, RSS) takes the plain view renderer
        settings.putString("rollingTextRenderer", "OFF");
        // the code appends "/..." to these
        for (String key : new String[]{"signage.backend.report", "signage.backend.monitor", "signage.backend.bugreport"}) {
            settings.putString(key, url.substring(0, url.length() - 1));
        }

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String screenKey = System.getProperty("player.screenKey");
        if (screenKey != null) {
            launch.putExtra("PLAYER_SCREEN_KEY_EXTRA", screenKey);
            // the backend's console assigns the screen to the device (else its device lookup answers no screen)
            backend.assignScreen(screenKey);
        }
        Activity current = open(launch);
        if (Boolean.getBoolean("player.pair"))
            current.findViewById(R.id.quick_link_back_button).performClick();

        long seconds = Long.getLong("player.seconds", 20);
        long shotEvery = Long.getLong("player.shotEvery", 5);
        int shot = 0;
        for (long tick = 1; tick <= seconds * 5; tick++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("started " + next);
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName()))
                    current = open(next);
            }
            Bitmap frame = draw(current);
            if (tick % (shotEvery * 5) == 0 || tick == seconds * 5)
                save(current, frame, new File(out, "screen-" + (++shot) + ".png"), tick / 5);
        }
        backend.stop();
        twitter.stop();
        List<BackendStandIn.Request> got = backend.requests();
        got.addAll(twitter.requests());
        for (BackendStandIn.Request r : got)
            System.out.println("backend got " + r.method + " " + r.path + (r.query != null ? "?" + r.query : ""));
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Draws the window as the display would each frame; Robolectric draws nothing itself, and view animations only
     * advance with the drawing time of the frames.
     */
    private static Bitmap draw(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(root);
        if (info != null) {
            Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
            drawingTime.setAccessible(true);
            drawingTime.setLong(info, SystemClock.uptimeMillis());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void save(Activity activity, Bitmap frame, File file, long second) throws Exception {
        try (OutputStream os = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("at " + second + " s " + activity.getClass().getSimpleName() + " -> " + file + ": " + texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}

package com.evbetia.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.platform.PlatformImpl;
import com.evbetia.player.platform.impl.ui.view.video.IVideoPlayerView;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.stubs.BackendStandIn;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * The viewer rotates a playlist of a photo, a video the device can't play and an item of a type it doesn't support
 * (src/test/resources/ui), each switched in with the transition the settings name; a touch widget's web page popup
 * over it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ScreenPresenterTest {

    private static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        File dir = new File("target/ui-test");
        dir.mkdirs();
        // Serves the ui resources over TLS built by selfSignedTls into target/ui-test; with
        // Conscrypt off the JVM's own TLS handles the connection.
        backend = new BackendStandIn(Paths.get("../src/test/resources/ui"), BackendStandIn.selfSignedTls(dir));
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

    /**
     * Must run after the previous test's endApp, because the viewer reads these settings when it
     * builds its context.
     */
    private static ViewerActivity startViewer() {
        IPropertyStore settings = AppContext.sharedStore().getSettings();
        settings.putString("serverConfiguration", backend.url() + ";" + backend.url());
        settings.putString("signage.backend.app.ssl", backend.url());
        // The transition asked for here is expected to show up as a TranslateAnimation on an item
        // view.
        settings.putString("playlistItemsTransitionType", "Slide Right");
        settings.putBoolean("useExoplayer", true);
        settings.putBoolean("forceNotifications", true);
        AppContext.sharedStore().setScreenKey("items");
        return Robolectric.buildActivity(ViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)).setup().get();
    }

    @Test
    public void rotatesPhotoVideoAndErrorItemsWithTheChosenTransition() throws Exception {
        ViewerActivity viewer = startViewer();
        View window = viewer.getWindow().getDecorView();
        // Right after setup the screen still shows the download progress text.
        assertTrue(shows(window, new ArrayList<>()).stream().anyMatch(t -> t.startsWith("Downloading content: ")));

        // each item shown: its presenter, then what its view shows and the animation it comes in with
        List<String> shown = new ArrayList<>();
        PlaylistItemPresenter<?> last = null;
        // Up to 300 rounds of 50 ms, about 15 s, stopping once four items have been seen.
        for (int i = 0; i < 300 && shown.size() < 4; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ScreenPresenter screen = viewer.getCurrentPlayerPresenter().screenPresenter;
            PlaylistItemPresenter<?> current = screen != null ? screen.getCurrentItemPresenter() : null;
            if (current == null || current.getView() == null)
                continue;
            // Compared by identity, so a new presenter of the same class counts as a new item;
            // this is how the fourth entry can be a photo again.
            if (current != last)
                shown.add(current.getClass().getSimpleName());
            last = current;
            View view = PlatformImpl.convertView(current.getView());
            List<String> parts = shows(view, new ArrayList<>());
            if (view.getAnimation() != null)
                parts.add(view.getAnimation().getClass().getSimpleName());
            // Adds only parts not already in the entry's text, so repeated polls of the same item
            // don't repeat what it shows.
            for (String what : parts)
                if (!shown.get(shown.size() - 1).contains(what))
                    shown.set(shown.size() - 1, shown.get(shown.size() - 1) + " " + what);
        }
        assertEquals(shown.toString(), 4, shown.size());
        assertTrue(shown.get(0), shown.get(0).matches("PhotoItemPresenter .*image.*"));
        // Robolectric can't decode the video: ExoPlayer reports the error and the item ends on its duration
        assertTrue(shown.get(1), shown.get(1).matches("VideoItemPresenter .*ExoVideoPlayerView.*Playlist item 2: could not play video.*"));
        assertTrue(shown.get(2), shown.get(2).matches("ErrorItemPresenter .*Unsupported playlist item tune.*"));
        // The error item is the third switch, and it comes in with the configured slide.
        assertTrue(shown.get(2), shown.get(2).contains("TranslateAnimation"));
        assertTrue(shown.get(3), shown.get(3).startsWith("PhotoItemPresenter"));
        // Once the items have played, no download message remains anywhere in the window.
        assertTrue(shows(window, new ArrayList<>()).stream().noneMatch(t -> t.startsWith("Downloading")));
    }

    @Test
    public void touchWidgetsWebPagePopupSuspendsThePlaylistUntilItsCloseButton() throws Exception {
        ViewerActivity viewer = startViewer();
        ScreenPlayerPresenter player = viewer.getCurrentPlayerPresenter();
        // Waits up to 100 × 50 ms for the first item presenter, so the popup opens over a running
        // playlist.
        for (int i = 0; i < 100 && (player.screenPresenter == null || player.screenPresenter.getCurrentItemPresenter() == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        WebPopupProperties popup = new WebPopupProperties();
        popup.url = "https://example.invalid/menu";
        popup.titleBar = new WebPopupProperties.TitleBar();
        popup.titleBar.caption = "Menu";
        popup.titleBar.closeButton = true;
        player.showWidgetWebpagePopup(popup);
        // Runs the posted work that adds and loads the popup before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        WebView web = find(viewer.getWindow().getDecorView(), WebView.class, null);
        assertTrue(web.isShown());
        assertEquals(popup.url, shadowOf(web).getLastLoadedUrl());
        // The popup's web view is expected on a hardware layer.
        assertEquals(View.LAYER_TYPE_HARDWARE, web.getLayerType());
        assertTrue(find(viewer.getWindow().getDecorView(), TextView.class, "Menu").isShown());
        assertTrue(player.screenPresenter.isSuspended);

        find(viewer.getWindow().getDecorView(), TextView.class, "\u274c").dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(web.isShown());
        // Closing replaces the page with about:blank as well as hiding the view.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertFalse(player.screenPresenter.isSuspended);
    }

    @Test
    public void eventOpensItsPopupItemOverTheScreenUntilTheItemsDurationEnds() throws Exception {
        ViewerActivity viewer = startViewer();
        ScreenPlayerPresenter player = viewer.getCurrentPlayerPresenter();
        for (int i = 0; i < 100 && (player.screenPresenter == null || player.screenPresenter.getCurrentItemPresenter() == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        ViewGroup screen = (ViewGroup) PlatformImpl.convertView(player.getPresenterView());
        // Child count before the event; the popup adds exactly two views above it.
        int children = screen.getChildCount();
        // The event handler comes from Koin and must report that it handled "POPUP".
        assertTrue(((EventsHandler) KoinJavaComponent.get(EventsHandler.class)).onEvent(Collections.singletonList("POPUP")));
        View popup = null;
        // Up to 60 × 50 ms, 3 s, until both added views exist and the item view at index
        // children+1 is fully faded in.
        for (int i = 0; i < 60 && (popup == null || popup.getAlpha() < 1f); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            popup = screen.getChildCount() == children + 2 ? screen.getChildAt(children + 1) : null;
        }

        // a background and the item's view over the screen, at the popup's place: a quarter in, half the size
        assertTrue(popup.isShown());
        assertEquals(1f, popup.getAlpha(), 0f);
        assertTrue(shows(popup, new ArrayList<>()).contains("image"));
        // On a 960 px wide screen, the popup is expected at x ≈ 240 and 480 px wide; x is allowed
        // 1 px of rounding.
        assertEquals(screen.getWidth() / 4f, popup.getX(), 1f);
        assertEquals(screen.getWidth() / 2, popup.getLayoutParams().width);

        // the item's duration (5 s) closes it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // Both added views are removed, leaving the screen's original children.
        assertEquals(children, screen.getChildCount());
        assertTrue(popup.getParent() == null);
    }

    /**
     * Depth-first, returns the first match or null. A non-null text is read by casting to
     * TextView, so it suits only TextView types.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text)))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * What the view shows: an image, a video player or the visible texts.
     */
    private static List<String> shows(View view, List<String> out) {
        // An image counts even when hidden, while a text below counts only when it is shown and
        // non-empty.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
            out.add("image");
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        // Named by class, such as ExoVideoPlayerView, which the rotation test matches on.
        if (view instanceof IVideoPlayerView)
            out.add(view.getClass().getSimpleName());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                shows(((ViewGroup) view).getChildAt(i), out);
        return out;
    }
}

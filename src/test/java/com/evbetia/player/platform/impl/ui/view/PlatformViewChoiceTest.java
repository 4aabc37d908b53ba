/*
 * Checks the platform's choices as settings and device identity change. The video view class comes
 * from useExoplayer, useTextureViewForExoPlayer, playerViewRotated and device strings. The rolling
 * text renderer type comes from a setting name plus device and rotation. The tests also cover an
 * old-style ticker swapping text at a cycle end, and the slicing of upward-scrolling text. Screen
 * notifications shown close together are expected to merge into one toast. Settings go through the
 * shared store, and endApp resets Koin and the shared context so one test's settings don't leak
 * into the next.
 */
package com.evbetia.player.platform.impl.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.FrameLayout;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextFormatData;
import com.evbetia.player.platform.impl.ui.bridge.PlatformUIImpl;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.animation.IPausable;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.SlicePipeline;
import com.evbetia.player.platform.impl.ui.view.rollingtext.RollingTextOldPresenter;
import com.evbetia.player.platform.impl.ui.view.rollingtext.RollingTextRenderTypeSelector;
import com.evbetia.player.platform.impl.ui.view.rollingtext.RollingTextRendererType;
import com.evbetia.player.platform.impl.ui.view.video.VideoViewFactoryKt;
import com.evbetia.player.platform.impl.ui.view.video.expoplayer.ExoVideoPlayerTextureView;
import com.evbetia.player.platform.impl.ui.view.video.expoplayer.ExoVideoPlayerView;
import com.evbetia.player.platform.impl.ui.view.video.mediaplayer.VideoPlayerView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * The platform's choices by setting and device: the video player view, the rolling text renderer, and screen
 * notifications that merge while recent.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformViewChoiceTest {

    /**
     * Shared settings store, read by the factories under test on each call, so a put takes effect
     * on the next lookup.
     */
    private final IPropertyStore settings = AppContext.sharedStore().getSettings();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void endApp() {
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    @Test
    public void videoViewIsChosenBySettingAndDevice() {
        // With no settings on the default device, the plain media player view is chosen.
        assertEquals(VideoPlayerView.class, VideoViewFactoryKt.getVideoView(context).getClass());
        settings.putBoolean("useExoplayer", true);
        assertEquals(ExoVideoPlayerView.class, VideoViewFactoryKt.getVideoView(context).getClass());
        settings.putBoolean("useTextureViewForExoPlayer", true);
        assertEquals(ExoVideoPlayerTextureView.class, VideoViewFactoryKt.getVideoView(context).getClass());
        settings.putBoolean("useExoplayer", false);
        settings.putBoolean("useTextureViewForExoPlayer", false);
        settings.putBoolean("playerViewRotated", true);
        // Rotation alone picks the ExoPlayer texture view, even with ExoPlayer switched off.
        assertEquals(ExoVideoPlayerTextureView.class, VideoViewFactoryKt.getVideoView(context).getClass());
        settings.putBoolean("playerViewRotated", false);
        ShadowBuild.setDevice("rk3288");
        ShadowBuild.setModel("DS02");
        // With every flag off, this device and model still get the ExoPlayer view.
        assertEquals(ExoVideoPlayerView.class, VideoViewFactoryKt.getVideoView(context).getClass());
    }

    @Test
    public void exoPlayerViewPausedBeforeItsDelayedStartStaysPaused() {
        ExoVideoPlayerView view = new ExoVideoPlayerView(context);
        // a view posts its delayed tasks only while attached
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.setMonitorParams(false, 100, 0);
        view.start();
        view.pause();
        // Idling 200 ms runs whatever start the view posted; the earlier pause must keep it from
        // setting play-when-ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(view.getExoPlayer().getPlayWhenReady());
        view.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(view.getExoPlayer().getPlayWhenReady());
        view.stopPlayback();
    }

    @Test
    public void rollingTextRendererIsChosenBySettingAndDevice() {
        IAppContext app = AppContext.getInstance();
        RollingTextRenderTypeSelector.Companion selector = RollingTextRenderTypeSelector.Companion;
        // "OFF" gives no renderer at all, and the caller is left to its non-GL path.
        assertNull(selector.getRenderType(app, "OFF"));
        assertEquals(RollingTextRendererType.OPENGL_SURFACE, selector.getRenderType(app, "AUTO"));
        // An unknown name falls back to the same default as "AUTO".
        assertEquals(RollingTextRendererType.OPENGL_SURFACE, selector.getRenderType(app, "no such renderer"));
        assertEquals(RollingTextRendererType.DRAW_TEXTURE, selector.getRenderType(app, "DRAW_TEXTURE"));
        ShadowBuild.setBrand("Amazon");
        ShadowBuild.setModel("AFTSSS");
        // For this brand and model an empty name yields the bitmap surface renderer instead of the
        // OpenGL default.
        assertEquals(RollingTextRendererType.BITMAP_SURFACE, selector.getRenderType(app, ""));
        settings.putBoolean("playerViewRotated", true);
        // Rotation on the same device switches from the surface renderer to the texture one.
        assertEquals(RollingTextRendererType.BITMAP_TEXTURE, selector.getRenderType(app, "AUTO"));
    }

    @Test
    public void oldRollingTextKeepsScrollingWhenNewTextComesAtACycleEnd() {
        RollingTextFormatData format = new RollingTextFormatData();
        format.speed = 10;
        // A 200×40 ticker at scale 1 showing "first", with speed 10 set on its format.
        RollingTextOldPresenter ticker = new RollingTextOldPresenter(new ViewBridge(new FrameLayout(context)), "first", 200, 40,
                new com.evbetia.player.ui.graphics.PointF(1, 1), new FrameLayout.LayoutParams(200, 40), format);
        ticker.resume();
        ticker.updateText("second");
        // Fires the cycle-end callback directly instead of waiting for the marquee to scroll
        // through.
        ticker.marquee.onCycleEndListener.onCycleEnd(ticker.marquee);
        assertEquals("second", ticker.marquee.view.getText().toString());
        // The new text must not leave the marquee's animation paused.
        assertFalse(((IPausable) ticker.marquee.view.getAnimation()).isPaused());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void upwardTextTwoSlicesHighStartsAtItsBottomAndEndsOnTheSecondSlice() {
        TextPaint paint = new TextPaint();
        paint.setTextSize(20);
        // Three one-character lines, "a\nb\nc", laid out 100 px wide.
        Layout text = StaticLayout.Builder.obtain("a\nb\nc", 0, 5, paint, 100).build();
        // Bottom of line index 2, so the height of the whole text.
        int height = text.getLineBottom(2);
        SlicePipeline up = new SlicePipeline(false, true);
        // a slice is half the text high
        up.init(text, paint, height, new PointF(1, 2), 100, height);
        up.generateInitialSlices();
        // For a text height H, the first slice's offset is -H/2. That shifts the text up by one
        // slice, so upward scrolling begins on its lower half.
        assertEquals(-height / 2f, up.generatedSlices.get(0).textOffsetY, 0f);
        // Slicing must finish with just two slices, the second marked as the end of the content.
        assertTrue(up.allSlicesIndexed && up.generatedSlices.get(1).isLastContent);
    }

    @Test
    public void screenNotificationsWithinTwoSecondsShowTogether() {
        PlatformUIImpl.showScreenNotification(AndroidAppContext.getInstance(), context, "first", 0);
        PlatformUIImpl.showScreenNotification(AndroidAppContext.getInstance(), context, "second", 0);
        // Two notifications in quick succession show as one toast, joined by a newline.
        assertEquals("first\nsecond", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // After 2.5 s idle, past the two-second window, a new notification stands alone.
        PlatformUIImpl.showScreenNotification(AndroidAppContext.getInstance(), context, "third", 0);
        assertEquals("third", ShadowToast.getTextOfLatestToast());
    }
}

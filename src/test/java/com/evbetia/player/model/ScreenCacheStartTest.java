package com.evbetia.player.model;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.stubs.BackendStandIn;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/**
 * A screen once loaded is cached: the next start plays it with the backend gone.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ScreenCacheStartTest {

    @After
    public void endApp() {
        AppContext.getInstance().destroyScreenServices();
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    @Test
    public void cachedScreenPlaysWhenTheBackendIsGone() throws Exception {
        File dir = new File("target/cache-test");
        dir.mkdirs();
        BackendStandIn backend = new BackendStandIn(Paths.get("../stubs/content"), BackendStandIn.selfSignedTls(dir));
        AppContext.sharedStore().getSettings().putString("serverConfiguration", backend.url() + ";" + backend.url());
        AppContext.sharedStore().setScreenKey("example");

        ActivityController<ViewerActivity> first = start();
        assertTrue(waitForText(first.get(), "Welcome to the example screen"));
        first.pause().stop().destroy();
        backend.stop();

        ActivityController<ViewerActivity> second = start();
        assertTrue(waitForText(second.get(), "Welcome to the example screen"));
        second.pause().stop().destroy();
    }

    private static ActivityController<ViewerActivity> start() {
        return Robolectric.buildActivity(ViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)).setup();
    }

    private static boolean waitForText(ViewerActivity viewer, String text) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            if (hasText(viewer.getWindow().getDecorView(), text))
                return true;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return false;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}

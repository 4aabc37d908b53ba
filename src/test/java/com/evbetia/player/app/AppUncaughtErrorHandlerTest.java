/*
 * Checks the crash handler and the launch event through the messages the app writes to the
 * Robolectric log. The launch event is logged during app start, so its test needs no setup. The
 * crash test installs the handler by starting EntryActivity, then calls it twice, first with the
 * keep-alive setting on and then with it off.
 */
package com.evbetia.player.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** Crash reporting and analytics: the handler EntryActivity installs and the launch event App sends. */
@RunWith(RobolectricTestRunner.class)
public class AppUncaughtErrorHandlerTest {

    @After
    public void endApp() {
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    /**
     * Collects the messages logged under one tag, in order.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void appLaunchEventReachesAnalytics() {
        List<String> events = logs("FirebaseAnalytics");
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("event NS_APP_LAUNCH ")
                && e.contains("NS_SCREEN_NAME=NS_NONE") && e.contains("NS_META_PLAYER_VERSION=6.9.21-1-1")));
    }

    @Test
    public void uncaughtExceptionIsRecordedAndRestartFollowsKeepAlive() {
        Context ctx = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(EntryActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Read after setup, because starting the activity is what installs this handler.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));

        AppContext.sharedStore().getSettings().putBoolean("restartKeepAlive", true);
        // The handler is called directly, so the process is not really killed; the shadow only
        // records the kill.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        assertTrue(logs("Crashlytics").toString(), logs("Crashlytics").stream()
                .anyMatch(l -> l.contains("severity=FATAL") && l.contains("auto_restart=true")));
        assertTrue(((IAndroidAppContext) AppContext.getInstance()).getAppRuntimeProperties().isFastRestart());
        // With keep-alive on, an alarm is scheduled to start the app again.
        assertNotNull(alarms.getNextScheduledAlarm());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        AppContext.sharedStore().getSettings().putBoolean("restartKeepAlive", false);
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        // The log still holds the first crash's lines, so this looks for the skip reason itself.
        assertTrue(logs("Crashlytics").stream().anyMatch(l -> l.contains("auto_restart_skip_reason=keep alive not enabled")));
        // With keep-alive off no alarm is pending at all, so the one from the first crash must be
        // gone too.
        assertNull(alarms.getNextScheduledAlarm());
    }
}

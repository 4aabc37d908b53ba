/*
 * Checks that with start-on-inactivity on, the restore service sends the player back after the
 * viewer has stopped and nobody has interacted for the set time. User interaction arrives through
 * the accessibility listener service. The restore service is started with the
 * RESTORE_VIEW_MONITOR_START intent the app sent when the viewer stopped. A click 4 s in puts the
 * restart off, so no start alarm exists 4 s after the click, but one does 6 s after it.
 */
package com.evbetia.player.app.services.restore;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.evbetia.player.app.App;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ViewerRestoreServiceTest {

    @After
    public void endApp() {
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    /**
     * Moves only the main looper's clock; the monitor thread is waited for in real time below.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The alarm that starts the player (the startup activity), waiting up to 3 s for the monitor thread's next look at the clock. */
    private static ShadowAlarmManager.ScheduledAlarm playerStartAlarm() throws InterruptedException {
        // Up to 30 rounds of 100 ms; null is returned only after the full 3 s, so the assertNull
        // below always waits that long.
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (int i = 0; i < 30; i++) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                Intent intent = shadowOf(alarm.operation).getSavedIntent();
                if (intent.getComponent() != null && App.getStartupActivity().getName().equals(intent.getComponent().getClassName()))
                    return alarm;
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void viewerLeftIdleComesBackAfterTheInactivityTime() throws Exception {
        AppContext.sharedStore().getSettings().putBoolean("startOnInactivity", true);
        // 5 seconds, as the timings below show: 4 s after a touch is too early, 6 s is enough.
        AppContext.sharedStore().getSettings().putString("startOnInactivityInterval", "5");
        shadowOf(Looper.getMainLooper()).idle();
        // no overlay permission: the accessibility service reports the user's interactions
        UserInteractionListenerService listener = Robolectric.buildService(UserInteractionListenerService.class).create().get();
        // Connecting the listener is what lets the accessibility events below reach the app.
        listener.onServiceConnected();

        // Stopping the viewer makes the app send the restore service its start intent.
        Robolectric.buildActivity(ViewerActivity.class).setup().pause().stop();
        // All sent intents are drained and the last RESTORE_VIEW_MONITOR_START is kept; start
        // stays null if none was sent.
        Intent sent, start = null;
        while ((sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if ("RESTORE_VIEW_MONITOR_START".equals(sent.getAction()))
                start = sent;
        ServiceController<ViewerRestoreService> restore = Robolectric.buildService(ViewerRestoreService.class, start).create().startCommand(0, 1);

        // 4 s idle, the click, then 4 s more, so the clock is 4 s past the touch.
        idleFor(4);
        AccessibilityEvent click = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        listener.onAccessibilityEvent(click);
        idleFor(4);
        // the touch 4 s ago put the restore off
        assertNull(playerStartAlarm());

        // 6 s past the touch, more than the 5 s interval, so the start alarm is now set.
        idleFor(2);
        assertNotNull(playerStartAlarm());
        restore.destroy();
    }
}

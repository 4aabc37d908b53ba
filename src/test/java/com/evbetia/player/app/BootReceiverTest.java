/*
 * Sends boot and package-replaced broadcasts to the app and checks which activity, if any, it
 * schedules to start. The broadcast helper finishes app start-up, delivers the broadcast to the
 * app's own receivers and scans the alarm manager for a pending start intent. Each test first sets
 * the stored settings or the upgrade flag that decides the outcome.
 */
package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.upgrade.IUpgradeHelper;
import com.evbetia.player.app.upgrade.UpgradeHelperBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @After
    public void endApp() {
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    /** Sends the broadcast to the manifest's receiver and returns the start intent the alarm would fire. */
    private Intent broadcast(String action) {
        App app = (App) RuntimeEnvironment.getApplication();
        // Finishes the start-up work posted to the main looper before the broadcast is sent.
        shadowOf(Looper.getMainLooper()).idle();
        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        // Lets the receiver run before the alarms are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Only alarms whose intent targets a class named ...Activity count; all others are
            // skipped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("Activity")) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void bootStartsViewerWhenAutoStartIsOnWithAKey() {
        SharedStore store = AppContext.sharedStore();
        store.getSettings().putBoolean("autoStart", true);
        // A screen key is set here, and the start then goes to ViewerActivity rather than
        // EntryActivity as in the tests without one.
        store.getSettings().putString("screenKey", "boot-screen");

        Intent start = broadcast(Intent.ACTION_BOOT_COMPLETED);

        assertEquals(ViewerActivity.class.getName(), start.getComponent().getClassName());
        // A boot start also sets the fast-restart flag.
        assertTrue(AndroidAppContext.getInstance().getAppRuntimeProperties().isFastRestart());
    }

    @Test
    public void bootAndReplaceDoNothingWithoutAutoStartFastRestartOrUpgrade() {
        // With default settings, neither broadcast schedules a start.
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
        assertNull(broadcast(Intent.ACTION_MY_PACKAGE_REPLACED));
    }

    @Test
    public void packageReplacedStartsPlayerWhenAutoStartIsOn() {
        // No screen key is stored, so the start goes to EntryActivity.
        AppContext.sharedStore().getSettings().putBoolean("autoStart", true);

        Intent start = broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);

        assertEquals(EntryActivity.class.getName(), start.getComponent().getClassName());
    }

    @Test
    public void upgradeRestartStartsOnBootEvenWithAutoStartOff() {
        UpgradeHelperBase helper = (UpgradeHelperBase) KoinJavaComponent.get(IUpgradeHelper.class);
        // Marks the next start as an upgrade restart, which overrides autoStart being off.
        helper.IS_UPGRADE_RESTART.set(AndroidAppContext.getInstance(), true);

        Intent start = broadcast(Intent.ACTION_BOOT_COMPLETED);

        assertEquals(EntryActivity.class.getName(), start.getComponent().getClassName());
        // The flag is cleared once the boot handling has used it.
        assertTrue(!helper.IS_UPGRADE_RESTART.get(AndroidAppContext.getInstance()));
    }
}

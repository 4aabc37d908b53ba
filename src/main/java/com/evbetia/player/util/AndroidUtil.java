/*
 * Static helpers that query the Android platform: app version, PendingIntent flags, overlay and
 * background-launch permissions, device type and features, hidden system properties, declared
 * services, and per-pid process and error state. Each call takes a Context or reads build
 * information, and state is kept only in the cached reflective method.
 */
package com.evbetia.player.util;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.services.restore.UserInteractionListenerService;

import java.lang.reflect.Method;
import java.util.List;

public class AndroidUtil {
    /**
     * Reflective handle to SystemProperties.get, looked up on the first getSystemProperty call and
     * reused after that.
     */
    public static Method systemPropertiesGet;

    public static String getApplicationVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Logs the failure and returns null.
            AppContext.logger().wtf(AndroidUtil.class, "", e);
        }
        return null;
    }

    public static int addMutableFlag(int flags) {
        // FLAG_MUTABLE exists only from Android 12 (S); on older versions the flags come back
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return flags;
    }

    public static boolean canDrawOverlay(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static boolean canBackgroundLaunch(Context context) {
        // From Android 10 (Q), background launch depends on the overlay permission; earlier
        // versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return canDrawOverlay(context);
        } else {
            return true;
        }
    }

    public static boolean canRestartOnInactivity(Context context) {
        // Restart on inactivity needs both the ability to detect inactivity and the ability to
        // launch from the background.
        return hasInactivityDetectPermission(context) && canBackgroundLaunch(context);
    }

    public static boolean hasInactivityDetectPermission(Context context) {
        // Inactivity can be detected through the overlay permission or through the running
        // interaction listener service.
        return canDrawOverlay(context) || UserInteractionListenerService.isServiceRunning();
    }

    public static boolean isAndroidTv(final Context context) {
        final int mode = ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE))
                .getCurrentModeType();
        return (mode == Configuration.UI_MODE_TYPE_TELEVISION);
    }

    public static String getSystemProperty(String name) {
        String result = "";
        try {
            // android.os.SystemProperties is a hidden class, so it is reached through reflection.
            // Any failure, or a non-String result, leaves "".
            if (systemPropertiesGet == null) {
                Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                systemPropertiesGet = systemProperties.getMethod("get", String.class);
            }
            Object obj = systemPropertiesGet.invoke(null, name);
            if (obj instanceof String) {
                result = (String) obj;
            }
        } catch (Throwable t) {
            AppContext.logger().error(AndroidUtil.class, "getSystemProperty, failed to get " + name, t);
        }
        return result;
    }

    public static boolean isOverlaySupported(Context context) {
        return !isOldAndroidTv(context);
    }

    public static boolean isOldAndroidTv(Context context) {
        // A leanback device below Android 9 (P) counts as an old TV, and isOverlaySupported treats
        // it as having no overlay support.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK));
    }

    public static boolean hasTouchSupport(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    public static boolean isServiceDeclared(Context context, Class<?> serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        List<ResolveInfo> resolveInfos = context.getPackageManager()
                .queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // The service counts as declared when at least one service resolves for the explicit
        // intent.
        return resolveInfos != null && resolveInfos.size() > 0;
    }

    /**
     * Running process of this app with the given pid, or null.
     */
    public static ActivityManager.RunningAppProcessInfo getAppProcessInfo(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager or process list gives null, the same as no match.
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Crash or ANR state of the process with the given pid, or null when it has none.
     */
    public static ActivityManager.ProcessErrorStateInfo getProcessErrorState(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager, or no processes in error state, gives null.
        List<ActivityManager.ProcessErrorStateInfo> errors = am != null ? am.getProcessesInErrorState() : null;
        if (errors != null) {
            for (ActivityManager.ProcessErrorStateInfo info : errors) {
                if (info.pid == pid) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * The application context, or the given one when it has none (as under some test hosts).
     */
    public static Context getApplicationContextOrSelf(Context context) {
        // A null context returns null; a null application context returns the given context.
        Context app = context != null ? context.getApplicationContext() : null;
        return app != null ? app : context;
    }
}

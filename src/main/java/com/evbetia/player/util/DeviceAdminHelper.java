/*
 * Reports and changes whether this app is the Android device owner. isDeviceOwner asks
 * DevicePolicyManager, tryToSetDeviceOwner runs dpm set-device-owner through a root shell, and
 * clearDeviceOwner asks DevicePolicyManager to drop the role. The set and clear methods wrap their
 * failures in DeviceOwnerException with a hint to use the system settings instead. The receiver
 * class from getAdminReceiver supplies the package and component names these calls use.
 */
package com.evbetia.player.util;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.AdminReceiver;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.util.List;

public class DeviceAdminHelper {
    /**
     * Class object passed as the log tag.
     */
    public static final Object TAG = DeviceAdminHelper.class;

    public static final int DEVICE_OWNER_REFRESH_DELAY = 3000;

    public static final String MSG_SYS_SETTINGS_OWNER = "try to provision in Android settings Security / Device Administrators";

    /**
     * specific exception to device owner problems
     */
    public static class DeviceOwnerException extends Exception {

        public DeviceOwnerException(String message) {
            super(message);
        }

        public DeviceOwnerException(String message, Throwable cause) {
            super(message, cause);
        }

    }

    /**
     * Needs root access granted to the app as well as device owner support.
     */
    public static boolean isPossibleToSetAsDeviceOwner() {
        return RootTools.isAccessGiven() && isDeviceOwnerSupported();
    }

    public static boolean isDeviceOwner(Context context) {
        if (!isDeviceOwnerSupported()) {
            AppContext.logger().trace(TAG, "isApplicationIsDeviceOwner: not supported ");
            return false;
        }
        DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A null policy manager falls through to the false result below.
        if (policyManager != null) {
            // an active admin component of this package counts only if the package is device owner
            List<ComponentName> activeAdmins = policyManager.getActiveAdmins();
            if (!CollectionsUtil.isEmpty(activeAdmins)) {
                for (ComponentName admin : activeAdmins) {
                    if (context.getPackageName().equals(admin.getPackageName())
                            && policyManager.isDeviceOwnerApp(admin.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        AppContext.logger().trace(TAG, "isApplicationIsDeviceOwner: player not a device owner");
        return false;
    }

    /**
     * Returns true unconditionally, so every support check in this class passes.
     */
    public static boolean isDeviceOwnerSupported() {
        return true;
    }

    public static void tryToSetDeviceOwner() throws DeviceOwnerException {
        try {
            if (!isDeviceOwnerSupported()) {
                throw new DeviceOwnerException("Device owner activation: device owner not supported");
            }
            if (!RootTools.isRootAvailable()) {
                throw new DeviceOwnerException("Device owner activation: no root, " + MSG_SYS_SETTINGS_OWNER);
            }
            // Queues dpm set-device-owner on a root shell, naming the receiver in dpm component
            // form.
            RootTools.getShell(true)
                    .add(new Command(825, new String[]{"dpm set-device-owner " + getAdminReceiverComponent()}));
        } catch (Exception e) {
            // Any exception in the try, including the two DeviceOwnerExceptions above, is replaced
            // by this generic message without a cause.
            throw new DeviceOwnerException("dpm set-device-owner has failed, " + MSG_SYS_SETTINGS_OWNER);
        }
    }

    /**
     * Clears device owner for the receiver's package; a missing policy service or a refusal
     * surfaces as a wrapped exception that keeps its cause.
     */
    public static void clearDeviceOwner(IAndroidAppContext ctx)
            throws DeviceOwnerException {
        if (!isDeviceOwnerSupported()) {
            throw new DeviceOwnerException("Device owner is not supported");
        }
        try {
            ((DevicePolicyManager) ctx.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE))
                    .clearDeviceOwnerApp(getAdminReceiverPackage());
        } catch (Exception e) {
            throw new DeviceOwnerException("Can't clear device owner, " + MSG_SYS_SETTINGS_OWNER, e);
        }
    }

    public static String getAdminReceiverPackage() {
        Class<? extends DeviceAdminReceiver> adminReceiver = getAdminReceiver();
        // Falls back to an empty package name when there is no receiver class.
        return adminReceiver != null ? adminReceiver.getPackage().getName() : "";
    }

    public static String getAdminReceiverComponent() {
        Class<? extends DeviceAdminReceiver> adminReceiver = getAdminReceiver();
        // dpm shorthand where ".Name" is relative to the package, e.g.
        // "com.evbetia.player/.AdminReceiver".
        return adminReceiver.getPackage().getName() + "/." + adminReceiver.getSimpleName();
    }

    /**
     * Returns null when there is no receiver class; otherwise the component pairs the context's
     * package with the receiver class.
     */
    public static ComponentName getAdminComponent(Context ctx) {
        Class<? extends DeviceAdminReceiver> adminReceiver = getAdminReceiver();
        if (adminReceiver == null) {
            return null;
        }
        return new ComponentName(ctx, adminReceiver);
    }

    public static Class<? extends DeviceAdminReceiver> getAdminReceiver() {
        return AdminReceiver.class;
    }

}

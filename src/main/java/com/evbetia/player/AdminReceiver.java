/*
 * Android device-administration receiver whose only behavior is to write a debug line through the
 * app-wide logger, under TAG, when the system reports that admin rights were enabled or disabled
 * for this app.
 */
package com.evbetia.player;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.evbetia.player.app.conf.AppContext;

public class AdminReceiver extends DeviceAdminReceiver {
    public static final String TAG = "AdminReceiver";

    @Override
    public void onEnabled(Context context, Intent intent) {
        AppContext.logger().debug(TAG, "Device Admin Enabled");
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        AppContext.logger().debug(TAG, "Device Admin Disabled");
    }
}

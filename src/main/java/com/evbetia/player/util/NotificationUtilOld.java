/*
 * Fallback for SDKs below 26, where notification channels do not exist: channel creation always
 * reports false, and notifications are built with the platform builder, ignoring channelId.
 */
package com.evbetia.player.util;

import android.app.Notification;
import android.content.Context;

public class NotificationUtilOld implements NotificationUtil {

    @Override
    public boolean createNotificationChannel(Context context, String channelId, String channelName, NotificationLevel level) {
        return false;
    }

    @Override
    public Notification createNotification(Context context, String channelId, int iconId, String title, String contentText, AutoCancel autoCancel) {
        Notification.Builder notificationBuilder = new Notification.Builder(context);
        if (AutoCancel.AUTO_CANCEL == autoCancel) {
            // Auto-cancel is only enabled for AUTO_CANCEL.
            notificationBuilder.setAutoCancel(true);
        }
        return notificationBuilder
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(contentText)
                .build();
    }
}

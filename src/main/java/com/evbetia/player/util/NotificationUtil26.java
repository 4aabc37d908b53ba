/*
 * Builds notifications and channels with the AndroidX compat classes, tying each notification to a
 * channel id that createNotificationChannel() registers.
 */
package com.evbetia.player.util;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evbetia.player.app.conf.AppContext;

public class NotificationUtil26 implements NotificationUtil {

    @Override
    public Notification createNotification(Context context, String channelId, int iconId, String title, String contentText, AutoCancel autoCancel) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        // Auto-cancel is only set for AUTO_CANCEL; NO_AUTO_CANCEL leaves the builder default.
        if (AutoCancel.AUTO_CANCEL == autoCancel) {
            notificationBuilder.setAutoCancel(true);
        }
        return notificationBuilder
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(contentText)
                .build();
    }

    @Override
    public boolean createNotificationChannel(Context context, String channelId, String channelName, NotificationLevel level) {
        boolean result = false;

        // IMPORTANCE_WARN maps to high importance; every other level, including null, maps to
        // default.
        int importance = (NotificationLevel.IMPORTANCE_WARN == level) ? NotificationManagerCompat.IMPORTANCE_HIGH : NotificationManagerCompat.IMPORTANCE_DEFAULT;

        try {
            NotificationChannelCompat channel = new NotificationChannelCompat.Builder(channelId, importance)
                    .setName(channelName)
                    .setSound(null, null)
                    .build();
            NotificationManagerCompat.from(context).createNotificationChannel(channel);
            // Returns true only when registration did not throw; failures are logged and reported
            // as false.
            result = true;
        } catch (Exception ex) {
            AppContext.logger().error(NotificationUtil26.class, "can't create notification channel", ex);
        }
        return result;
    }
}

/*
 * Hides the SDK split for notifications: instance is picked once at class load, NotificationUtil26
 * on SDK 26 and later and NotificationUtilOld otherwise. Callers create a channel with an
 * importance level, then build notifications for that channel id, with auto-cancel optional.
 */
package com.evbetia.player.util;

import android.app.Notification;
import android.content.Context;

import com.evbetia.player.app.conf.AndroidAppContext;

public interface NotificationUtil {

    enum NotificationLevel {
        IMPORTANCE_DEFAULT,
        IMPORTANCE_WARN
    }

    enum AutoCancel {
        AUTO_CANCEL,
        NO_AUTO_CANCEL
    }

    //-----------------------------------------

    public static class Init {

        public static NotificationUtil newInstance() {
            if (AndroidAppContext.isSdk26Plus()) {
                return new NotificationUtil26();
            } else {
                return new NotificationUtilOld();
            }
        }
    }

    //-----------------------------------------
    public static NotificationUtil instance = Init.newInstance();


    boolean createNotificationChannel(Context context, String channelId, String channelName, NotificationLevel level);

    Notification createNotification(Context context, String channelId, int iconId, String title, String contentText, AutoCancel autoCancel);
}

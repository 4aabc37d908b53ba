/*
 * Sends start and cancel actions for the viewer restore monitor to ViewerRestoreService as
 * intents. start() sends only when the shared store's start-on-inactivity setting is on. cancel()
 * is sent at once on the main thread and is posted to the main looper from any other thread.
 */
package com.evbetia.player.app.services.restore.client;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.services.restore.ViewerRestoreService;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.util.AndroidUtil;

public class RestoreOnInactivityClient implements IRestoreOnInactivityClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;

    public RestoreOnInactivityClient(Context context) {
        this.context = AndroidUtil.getApplicationContextOrSelf(context);
    }

    @Override
    public void cancel() {
        // On the main thread cancel sends at once, so a following start() is delivered after it.
        // From other threads it runs later on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            sendCancel();
        } else {
            mainHandler.post(this::sendCancel);
        }
    }

    private void sendCancel() {
        Intent intent = new Intent(context, ViewerRestoreService.class);
        intent.setAction("RESTORE_VIEW_MONITOR_CANCEL");
        AndroidAppContext.startService(context, intent, false);
    }

    @Override
    public void start() {
        // The setting is read on every call, so a change takes effect on the next start().
        if (getSharedStore().isStartOnInactivity()) {
            Intent intent = new Intent(context, ViewerRestoreService.class);
            intent.setAction("RESTORE_VIEW_MONITOR_START");
            AndroidAppContext.startService(context, intent, true);
        }
    }

    /**
     * Looked up from the AppContext singleton on each call rather than stored.
     */
    public SharedStore getSharedStore(){
        return AppContext.getInstance() .getSharedStore();
    }
}

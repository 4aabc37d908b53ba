/*
 * Declares the calls that start, stop and ping the guard monitor service, and creates view
 * monitors for a context.
 */
package com.evbetia.player.app.services.guard.client;

import android.content.Context;

public interface IGuardMonitorServiceClient {

    void guardMonitorStartService(Context context);

    void guardMonitorStopService(Context context);

    void guardMonitorStart(Context context);

    void guardMonitorStop(Context context);

    void guardMonitorPing(Context context);

    IViewAliveMonitor createViewMonitor(Context context);
}

/*
 * Hands out each service's single static runtime client, so callers reach the guard monitor,
 * restore, notification queue, log recorder and manage console services through one object.
 */
package com.evbetia.player.app.services;

import com.evbetia.player.app.services.restore.ViewerRestoreService;

public class ApplicationServices implements IApplicationServices {
    /**
     * A compile-time constant can be referenced ahead of its declaration through the class name,
     * so this name is "main", the same value as the notification queue's.
     */
    static public final String ViewerRestoreClientService_PNAME = ApplicationServices.NotificationQueueService_id_PNAME;

    static public final String GuardMonitorService_PNAME = "MonitorAliveGuard";
    static public final String NotificationQueueService_id_PNAME = "main";
    static public final String LogRecorderService_id_PNAME = "LogRecorder";
    static public final String ManageConsoleService_id_PNAME = "ManageConsole";

    public ViewerActivityGuardMonitorService.IGuardMonitorServiceClient getGuardMonitor () {
        return ViewerActivityGuardMonitorService.getRuntimeClient();
    }

    public ViewerRestoreService.IViewerRestoreClient getViewerRestore () {
        return ViewerRestoreService.getRuntimeClient();
    }

    public NotificationQueueService.INotificationQueueServiceClient getNotificationQueue () {
        return NotificationQueueService.getRuntimeClient();
    }

    public LogRecorderService.ILogRecorderServiceClient getLogRecorder () {
        return LogRecorderService.getRuntimeClient();
    }

    public ManageConsoleService.IManageConsoleServiceClient getManageConsole() { return ManageConsoleService.getRuntimeClient(); }
}

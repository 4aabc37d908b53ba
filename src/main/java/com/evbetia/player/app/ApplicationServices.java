/*
 * Implements the service registry by returning, from each getter, the runtime client that the
 * matching service class exposes through its static getRuntimeClient, so callers reach every
 * service through one object. No getter here creates a client.
 */
package com.evbetia.player.app;

public class ApplicationServices implements IApplicationServices {
	
	/**
	 * Two of these names share the value "main"; the other three each differ.
	 */
	public static final String ViewerRestoreClientService_PNAME = "main";
	public static final String NotificationQueueService_id_PNAME = "main";
	public static final String LogRecorderService_id_PNAME = "LogRecorder";
	public static final String ManageConsoleService_id_PNAME = "ManageConsole";
	public static final String GuardMonitorService_PNAME = "MonitorAliveGuard";

	@Override
	public ViewerActivityGuardMonitorService.IGuardMonitorServiceClient getGuardMonitor() {
		return ViewerActivityGuardMonitorService.getRuntimeClient();
	}

	@Override
	public ViewerRestoreService.IViewerRestoreClient getViewerRestore() {
		return ViewerRestoreService.getRuntimeClient();
	}

	@Override
	public NotificationQueueService.INotificationQueueServiceClient getNotificationQueue() {
		return NotificationQueueService.getRuntimeClient();
	}

	@Override
	public LogRecorderService.ILogRecorderServiceClient getLogRecorder() {
		return LogRecorderService.getRuntimeClient();
	}

	@Override
	public ManageConsoleService.IManageConsoleServiceClient getManageConsole() {
		return ManageConsoleService.getRuntimeClient();
	}

}

/*
 * Declares the accessors for the per-service client objects and a set of numeric ids spaced five
 * apart, which the services use as their foreground notification ids.
 */
package com.evbetia.player.app.services;

import com.evbetia.player.app.services.restore.ViewerRestoreService;

public interface IApplicationServices {
	int PlayerApiService_id = 10025;

	int ViewerRestoreClientService_id = 10005;
	int GuardMonitorService_id = 10000;
	int NotificationQueueService_id = 10010;
	int LogRecorderService_id = 10015;
	/**
	 * ManageConsoleService also posts short-lived notices with id 10021, one above this value.
	 */
	int ManageConsoleService_id = 10020;

	ViewerRestoreService.IViewerRestoreClient getViewerRestore ();

	ViewerActivityGuardMonitorService.IGuardMonitorServiceClient getGuardMonitor ();

	NotificationQueueService.INotificationQueueServiceClient getNotificationQueue ();

	LogRecorderService.ILogRecorderServiceClient getLogRecorder ();

	ManageConsoleService.IManageConsoleServiceClient getManageConsole ();
}

/*
 * Declares the getters that hand out each service's client, plus integer ids spaced five apart
 * from 10000 to 10025. The log recorder and console services use theirs as foreground notification
 * ids.
 */
package com.evbetia.player.app;

public interface IApplicationServices {
	
	int ViewerRestoreClientService_id = 10000 + 5;
	int NotificationQueueService_id = 10000 + 10;
	int GuardMonitorService_id = 10000;
	int LogRecorderService_id = 10000 + 15;
	int ManageConsoleService_id = 10000 + 20;
	int PlayerApiService_id = 10000 + 25;

	ViewerRestoreService.IViewerRestoreClient getViewerRestore();

	NotificationQueueService.INotificationQueueServiceClient getNotificationQueue();

	LogRecorderService.ILogRecorderServiceClient getLogRecorder();
	
	ManageConsoleService.IManageConsoleServiceClient getManageConsole();

	ViewerActivityGuardMonitorService.IGuardMonitorServiceClient getGuardMonitor();
}

/*
 * Declares a report entry describing a player's identity, address, screen and state, plus string
 * constants for player states and a monitor request.
 */
package com.evbetia.collector.data;

public interface IMonitorPlayerUpdate extends IReportEntry {

	public String PLAYER_STATUS_STARTED = "started";
	public String PLAYER_STATUS_STOPPED = "stopped";
	public String PLAYER_STATUS_ERROR = "error";
	public String MONITOR_REQUEST_INFO = "monitor.info.request";
	public String getInternalAddress();
	public String getPlayerId();
	public String getPlayerName();
	public String getPlayerState();
	public String getScreenKey();
}

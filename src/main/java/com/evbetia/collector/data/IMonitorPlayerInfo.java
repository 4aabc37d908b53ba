package com.evbetia.collector.data;

/**
 * A player update with the device and software details of the player.
 */
public interface IMonitorPlayerInfo extends IMonitorPlayerUpdate {
	String getDeviceName();
	String getOsName();
	String getOsVersion();
	String getPlayerVersion();
	String getPlayerBrand();
	String getPlayerType();
	String getCustomExtraInfo();
	/**
	 * Compares the device and software details only.
	 */
	boolean nonUpdateEquals(IMonitorPlayerInfo info);
}

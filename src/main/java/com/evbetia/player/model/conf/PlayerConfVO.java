package com.evbetia.player.model.conf;

import com.evbetia.player.util.GsonUtil;
import com.google.gson.JsonObject;

import java.text.ParseException;

/**
 * A player configuration as the server sends it (the "playerConf" object): its identity (key,
 * name, modified), whether it is enabled, and the settings it applies.
 */
public class PlayerConfVO
{
	final PlayerConfInfo confInfo;
	final boolean enabled;
	final PlayerSettingsVO configuration;

	public PlayerConfVO(JsonObject jObj) throws ParseException
	{
		Number modified = GsonUtil.getNumber(jObj, "modified", null);
		confInfo = new PlayerConfInfo(GsonUtil.getString(jObj, "key"), GsonUtil.getString(jObj, "name"),
				modified != null ? modified.longValue() : null);
		enabled = GsonUtil.getBoolean(jObj, "enabled", true);
		JsonObject jConfiguration = GsonUtil.getJsonObject(jObj, "configuration");
		configuration = jConfiguration != null ? new PlayerSettingsVO(jConfiguration) : new PlayerSettingsVO();
	}

	public PlayerConfInfo getConfInfo()
	{
		return confInfo;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public PlayerSettingsVO getConfiguration()
	{
		return configuration;
	}
}

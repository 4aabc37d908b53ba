/*
 * Holds player settings read from a JSON object: a restart flag that defaults to true, an optional
 * restart schedule and a map of setting values. Equality compares all three.
 */
package com.evbetia.player.model.conf;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evbetia.player.util.GsonUtil;
import com.evbetia.player.util.Objects;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class PlayerSettingsVO
{
	final Map<String, Object> settings = new HashMap<String, Object>();
	final boolean performRestart;
	final String restartSchedule;

	public PlayerSettingsVO()
	{
		this.performRestart = true;
		this.restartSchedule = null;
	}

	public PlayerSettingsVO(JsonObject jObj) throws ParseException
	{
		this.performRestart = GsonUtil.getBoolean(jObj, "performRestart", true);
		restartSchedule = GsonUtil.getString(jObj, "restartSchedule");
		JsonObject jSettings = GsonUtil.getJsonObject(jObj, "settings");
		if (jSettings != null)
		{
			for (Map.Entry<String, JsonElement> e : jSettings.entrySet())
			{
				JsonElement je = e.getValue();
				Object value = null;
				if (je != null)
				{
					// Each non-null element is read as a primitive with a null default.
					value = GsonUtil.getPrimitive(jSettings, e.getKey(), (Number) null);
				}

				// Keys are stored even when their value ended up null.
				settings.put(e.getKey(), value);
			}
		}
	}

	public Map<String, Object> getSettings()
	{
		return settings;
	}

	public boolean isPerformRestart()
	{
		return performRestart;
	}

	public String getRestartSchedule()
	{
		return restartSchedule;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof PlayerSettingsVO)
		{
			PlayerSettingsVO other = (PlayerSettingsVO) obj;
			return Objects.equal(performRestart, other.performRestart)
					&& Objects.equal(restartSchedule, other.restartSchedule)
					&& Objects.equal(settings, other.settings);
		}
		return false;
	}
}

/*
 * Describes a player configuration by key, name and modified timestamp, convertible from and to a
 * compact text of the form key:"…",name:"…",modified:"…". Equality and hashing use key and
 * modified only, so a renamed configuration still counts as equal.
 */
package com.evbetia.player.model.conf;

import com.evbetia.player.util.Objects;
import com.evbetia.player.util.Strings;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PlayerConfInfo
{
	final String infoData;
	final String key;
	final String name;
	final Long modified;

	public PlayerConfInfo(String infoData)
	{
		Long modified = null;
		String key = null;
		String name = null;
		// Blank input yields all-null fields instead of an error.
		if (!StringUtils.isBlank(infoData))
		{
			try
			{
				this.infoData = infoData;
				String trimmed = infoData;
				// Stripping the final quote lets the pairs be split on the separators;
				// key:"a",name:"b",modified:"5" becomes key a, name b, modified 5.
				if (trimmed.charAt(trimmed.length() - 1) == '"')
					trimmed = trimmed.substring(0, trimmed.length() - 1);
				Map<String, String> data = Strings.splitWithKeyValue(trimmed, "\",", ":\"");
				key = data.get("key");
				name = data.get("name");
				String modifiedStr = data.get("modified");
				if (!StringUtils.isBlank(modifiedStr))
					modified = Long.parseLong(modifiedStr);
			}
			catch (Throwable e)
			{
				// Any failure, such as a non-numeric modified value, becomes a RuntimeException
				// that quotes the input.
				throw new RuntimeException("bad configuration: " + infoData + ", error: " + e, e);
			}
		}
		else
		{
			this.infoData = null;
		}
		this.key = key;
		this.modified = modified;
		this.name = name;
	}

	public PlayerConfInfo(String key, String name, Long modified)
	{
		this.name = name;
		this.modified = modified;
		if (!StringUtils.isBlank(key))
		{
			this.key = key;
			// Quotes in the name become apostrophes so they cannot end the value early; a null
			// modified is written as an empty value.
			this.infoData = "key:\"" + key + "\"" + ",name:\"" + (name != null ? name.replace("\"", "'") : "") + "\""
					+ ",modified:\"" + (modified == null ? "" : modified) + "\"";
		}
		else
		{
			// A blank key clears both key and infoData, though name and modified are still kept.
			this.infoData = this.key = null;
		}
	}

	public String getInfoData()
	{
		return infoData;
	}

	public String getKey()
	{
		return key;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Known configuration label
	 */
	public String getLabel()
	{
		// Falls back from name to key to an empty string.
		return name != null ? name : key != null ? key : "";
	}

	public Long getModified()
	{
		return modified;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof PlayerConfInfo)
		{
			PlayerConfInfo other = (PlayerConfInfo) obj;
			return StringUtils.equals(key, other.key) && Objects.equal(modified, other.modified);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(key, modified);
	}

	public boolean isNewerThan(PlayerConfInfo other)
	{
		// A null timestamp is never newer, and any timestamp is newer than a null one; 10 versus 5
		// gives true.
		return modified != null && (other.modified == null || modified > other.modified);
	}

	public boolean isSameId(PlayerConfInfo other)
	{
		return StringUtils.equals(key, other.key);
	}

}

/*
 * Turns server player-configuration responses into PlayerConfVO objects, decides whether a
 * received configuration differs from the stored one, and writes its settings into the preferences
 * store. The stored conf info string is the reference for change checks. It is cached in curInfo
 * and rebuilt whenever the preference value changes. A successful apply stores the new conf info
 * and a readable label.
 */
package com.evbetia.player.app.conf;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.PropertyStoreHelper;
import com.evbetia.player.model.conf.PlayerConfInfo;
import com.evbetia.player.model.conf.PlayerConfVO;
import com.evbetia.player.model.conf.PlayerSettingsVO;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class PlayerConfiguration {
    final IAppContext appContext;
    /**
     * A cached parse of the conf info preference; getCurConfInfo refreshes it when the stored
     * string differs.
     */
    PlayerConfInfo curInfo;
    public static final String PREF_CONF_INFO = "conf.info";
    public static final String PREF_CONF_LABEL = "conf.label";

    public PlayerConfiguration(IAppContext appContext) {
        this.appContext = appContext;
    }

    public boolean apply(JsonObject obj) throws ParseException {
        return apply(new PlayerConfVO(obj));
    }

    public PlayerConfVO parseResponse(String resultData) throws ParseException {
        // A blank body fails before parsing, with error offset -1.
        if (StringUtils.isBlank(resultData)) throw new ParseException("unexpected empty response", -1);

        JsonObject obj;
        try {
            // Syntax errors report offset 0. Any other failure, such as a top-level value that is
            // not an object, reports offset -1.
            obj = new JsonParser().parse(resultData).getAsJsonObject();
        } catch (JsonSyntaxException e) {
            throw new ParseException(e.getMessage() + ", unparseable result '" + resultData + "'", 0);
        } catch (Exception e) {
            throw new ParseException(e.getMessage() + ", unparseable result '" + resultData + "'", -1);
        }
        // The checks run in order: result must exist, then equal "OK", then playerConf must exist.
        // For example, {"result":"ERR","message":"x"} fails with "server error: x".
        if (obj == null || !obj.has("result")) throw new ParseException("unexpected response " + resultData, 0);
        else if (!"OK".equals(obj.get("result").getAsString()))
            throw new ParseException("server error" + (obj.has("message") ? ": " + obj.get("message").getAsString() : ""), -1);
        else if (!obj.has("playerConf"))
            throw new ParseException("unexpected content, playerConf" +
                    " is missing in '" + resultData + "'", -1);

        return new PlayerConfVO(obj.get("playerConf").getAsJsonObject());
    }

    public boolean isChanged(PlayerConfInfo confInfo) {
        PlayerConfInfo curConfig = getCurConfInfo();
        // A configuration counts as changed when its id differs from the stored one, or when it
        // has the same id and is newer.
        return !confInfo.isSameId(curConfig) || confInfo.isNewerThan(curConfig);
    }

    /**
     *
     * @param conf to apply to local store, including conf info
     * @return true if configuration was updated
     */
    public boolean apply(PlayerConfVO conf) {
        // A disabled configuration is never applied and leaves the stored conf info untouched.
        if (!conf.isEnabled()) return false;
        PlayerConfInfo confInfo = conf.getConfInfo();
        PlayerConfInfo curConfig = getCurConfInfo();
        if (conf.isEnabled() && (!confInfo.isSameId(curConfig) || confInfo.isNewerThan(curConfig))) {
            boolean applied = apply(conf.getConfiguration());
            // The conf info is stored even when no setting changed, so the method can return false
            // while still recording the new info.
            setCurConfInfo(confInfo);
            return applied;
        } else return false;
    }

    public boolean apply(PlayerSettingsVO settings) {
        // Only keys present in the map are touched; preferences absent from the map are left as
        // they are.
        Map<String, Object> prefMap = settings.getSettings();
        boolean applied = false;
        if (!prefMap.isEmpty()) {
            IPropertyStore store = appContext.getEnvConf().getPreferences();
            for(Map.Entry<String, Object> entry : prefMap.entrySet()) {
                String prefKey = entry.getKey();
                Object curValue = store.get(prefKey);
                Object newValue = entry.getValue();
                // Values are compared by their string forms, with null read as "". For example,
                // new Integer 5 against stored "5" causes no write, and a null new value against a
                // missing key is also no change.
                if (!StringUtils.equals(ObjectUtils.toString(newValue), ObjectUtils.toString(curValue))) {
                    if (newValue != null) {
                        PropertyStoreHelper.setValue(store, prefKey, newValue, curValue);
                    } else {
                        // A null new value for an existing key removes the key.
                        store.remove(prefKey);
                    }
                    applied = true;
                }
            }
        }
        return applied;
    }

    public PlayerConfInfo getCurConfInfo() {
        String data = appContext.getEnvConf().getPreferences().getString(PREF_CONF_INFO);
        // Reusing curInfo avoids reparsing on every call. It is rebuilt, including from null data,
        // whenever the stored string no longer matches.
        if (curInfo == null || !StringUtils.equals(data, curInfo.getInfoData())) curInfo = new PlayerConfInfo(data);
        return curInfo;
    }

    public void setCurConfInfo(PlayerConfInfo newConf) {
        appContext.getEnvConf().getPreferences().putString(PREF_CONF_INFO, newConf.getInfoData());
        // A null modified time becomes 0, which omits the date. For example, label "Lobby" with no
        // modified time is stored as "'Lobby' ".
        long modified = newConf.getModified() != null ? newConf.getModified() : 0;
        String label = "'" + newConf.getLabel() + "' " + (modified != 0 ? new Date(newConf.getModified()) : "");
        appContext.getEnvConf().getPreferences().putString(PREF_CONF_LABEL, label);
    }
}

/*
 * Adds a non-empty user name to the shared additional properties under the key "userName".
 */
package com.evbetia.player.app.event.twt;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.propstore.AdditionalPropsManager;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class TWTEventsHandler extends Loggable {

    private static TWTEventsHandler instance;

    /**
     * One map is reused for every call, so each new name replaces the previous "userName" entry
     * before the map is passed to addProps again.
     */
    private HashMap<String, Object> map = new HashMap<>();


    public static TWTEventsHandler getInstance() {
        if (instance == null) {
            instance = new TWTEventsHandler();
        }
        return instance;
    }

    public void setTWTUserName(String twtUserName) {
        if (!StringUtils.isEmpty(twtUserName)) {
            //store TWT userName in the additional props
            map.put("userName", twtUserName);
            AdditionalPropsManager.getInstance().addProps(map);
        }

    }

}

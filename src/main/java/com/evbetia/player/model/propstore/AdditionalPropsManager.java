/*
 * Process-wide, lazily created holder that gathers property maps from addProps calls into one map.
 */
package com.evbetia.player.model.propstore;

import com.evbetia.player.model.base.Loggable;

import java.util.HashMap;
import java.util.Map;

public class AdditionalPropsManager extends Loggable{

    private HashMap<String, Object> propsMap = new HashMap<>();
    private static AdditionalPropsManager instance;

    public static AdditionalPropsManager getInstance(){
        // The instance is created on first request and reused after that.
        if (instance == null) instance = new AdditionalPropsManager();
        return instance;
    }

    public void addProps(Map<String, Object> props) {
        propsMap.putAll(props);
    }

    public Map<String, Object> getPropsMap() {
        Map<String, Object> map = propsMap;
        // The collected map is handed over once and the field cleared, so a second call returns
        // null.
        propsMap = null;
        return map;
    }


}

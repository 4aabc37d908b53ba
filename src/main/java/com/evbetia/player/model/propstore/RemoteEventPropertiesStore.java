/*
 * Keeps the latest remote event payload as JSON in the content cache under a fixed key and applies
 * it to every registered screen ValueTree. The constructor clears the cache, so a payload from
 * before this store existed is not applied. Map events go through overrideProperties, which
 * filters keys by settings and can nest them under a configured child. JsonObject events go
 * through addProperties, which writes the JSON as given. A tree registered later gets the cached
 * payload applied straight away. Each write locks the tree, releases it, then marks it dirty and
 * commits.
 */
package com.evbetia.player.model.propstore;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.script.ValueNodeUtilsKt;
import com.evbetia.player.model.script.ValueTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RemoteEventPropertiesStore {

    private final Gson gson = new Gson();

    private final IContentCacheManager cacheManager;
    private final ILogger logger;
    private final SharedStore sharedStore;

    private final List<ValueTree> screenProperties = new ArrayList<>();

    private final String remoteEventPropKey = "REMOTE_EVENT_PROPERTIES_KEY";

    public RemoteEventPropertiesStore(IContentCacheManager cacheManager, ILogger logger, SharedStore sharedStore){
        this.cacheManager = cacheManager;
        this.logger = logger;
        this.sharedStore = sharedStore;
        clearCache();
    }

    public void clearCache(){
        logger.info(this, "clearCache");
        screenProperties.clear();
        cacheManager.remove(remoteEventPropKey);
    }

    public void onRemoteEventReceived(Map<String, Object> map){
        logger.info(this, "onRemoteEventReceived screenProperties.size() = "+screenProperties.size());
        // The payload is cached before it is applied, so trees registered later through
        // setScreenProperties receive it too.
        cacheManager.store(remoteEventPropKey, gson.toJson(map));
        if (screenProperties.size() > 0){
            for (ValueTree vt : screenProperties)
                overrideProperties(vt, map);
        }
    }

    public void onRemoteEventReceived(JsonObject json){
        logger.info(this, "onRemoteEventReceived screenProperties.size() = "+screenProperties.size());
        // Cached in the same slot as map events, so a later registration reads this JSON back
        // through getEventProperties as a map.
        cacheManager.store(remoteEventPropKey, gson.toJson(json));
        if (screenProperties.size() > 0){
            for (ValueTree vt : screenProperties)
                addProperties(vt, json);
        }
    }

    public void setScreenProperties(ValueTree properties){
        logger.info(this, "setScreenProperties");
        screenProperties.add(properties);
        // The new tree immediately gets the last cached payload, or an empty map if there is none.
        overrideProperties(properties,getEventProperties());
    }

    public List<ValueTree> getScreenProperties(){
        return screenProperties;
    }

    public Map<String, Object> getEventProperties(){
        String json = cacheManager.getCachedString(remoteEventPropKey);
        if (!StringUtils.isEmpty(json)){
            // Gson parses into an untyped HashMap, so nested objects become maps and JSON numbers
            // become Double values.
            return gson.fromJson(json, HashMap.class);
        }else{
            return new HashMap<>();
        }
    }

    private void overrideProperties(ValueTree vt, Map<String, Object> newProps){
        vt.lockWrite();
        try {
            String remoteEventsProperty = sharedStore.getPrefRemoteEventScreenPropertyChildName();
            if (StringUtils.isNotBlank(remoteEventsProperty) && vt.hasChild(remoteEventsProperty)) {
                // The configured child's old entries are cleared first, so each event replaces the
                // previous event's values rather than adding to them.
                vt.getChild(remoteEventsProperty).removeChildren();
            }
            for (String key : newProps.keySet()) {
                // A key is written only if the tree already has it, unless any of three settings
                // allows new keys.
                if (vt.hasChild(key) || sharedStore.getPrefWebServerUseLocalPropertiesDefaultEnabled() || sharedStore.getPrefThermometerEventsEnabled() || sharedStore.getPrefUseLocalProperties()) {
                    Object value = newProps.get(key);
                    // With a child name configured, values go under that child; otherwise they go
                    // straight into the tree's root.
                    if (StringUtils.isNotBlank(remoteEventsProperty)) {
                        ValueNodeUtilsKt.putRecursive(vt.createChild(remoteEventsProperty), key, value);
                    } else {
                        ValueNodeUtilsKt.putRecursive(vt, key, value);
                        logger.info(this, "Overriding property: " + key + " with value " + value);
                    }
                }
            }
        }finally{
            vt.unlockWrite();
        }
        // Marked dirty and committed after the write lock is released, in the same order as
        // addProperties.
        vt.setDirty(true);
        vt.commitChanges();
    }

    private void addProperties(ValueTree vt, JsonObject json){
        vt.lockWrite();
        try {
            // Unlike overrideProperties, no settings are checked and no child is cleared; the JSON
            // is written as it came.
            vt.setJson(json, false);
        } finally {
            vt.unlockWrite();
        }
        vt.setDirty(true);
        vt.commitChanges();
    }

}

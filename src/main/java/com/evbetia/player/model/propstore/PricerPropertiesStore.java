/*
 * Keeps the latest remote event's JSON in the content cache and applies it to every registered
 * screen property tree, whichever of event or screen arrives first. A screen registered before any
 * event gets the cached JSON, or an empty object, at once, and each later event overwrites all
 * registered trees.
 */
package com.evbetia.player.model.propstore;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.model.script.ValueTree;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties store for Pricer project.
 */
public class PricerPropertiesStore {

    private static final String REMOTE_EVENT_PROPERTIES_KEY = "PRICER_PROPERTIES_KEY";

    private Gson gson = new Gson();
    /**
     * Holds every tree passed to setScreenProperties so later events can be reapplied; only
     * clearCache removes entries.
     */
    private List<ValueTree> screenProperties = new ArrayList<ValueTree>(); // if screens first but event with persistent data is not received yet..
    private IContentCacheManager cacheManager;
    private ILogger logger;

    public PricerPropertiesStore(IContentCacheManager cacheManager, ILogger logger) {
        this.cacheManager = cacheManager;
        this.logger = logger;
        // Discards any event JSON cached under the shared key before this instance was built.
        clearCache();
    }

    public void clearCache() {
        logger.debug(this, "clearCache");
        screenProperties.clear();
        cacheManager.remove(REMOTE_EVENT_PROPERTIES_KEY);
    }

    public void onRemoteEventReceived(JsonObject eventData) {
        logger.debug(this, "PricerPropertiesStore - onRemoteEventReceived screenProperties.size() = " + screenProperties.size());
        // Caching before the loop lets screens registered afterwards pick up this event.
        cacheManager.store(REMOTE_EVENT_PROPERTIES_KEY, gson.toJson(eventData));

        if (screenProperties.size() > 0) {
            logger.debug(this, "PricerPropertiesStore - onRemoteEventReceived - props: " + screenProperties.toString());
            for (ValueTree props : screenProperties) {
                overrideProperties(props, eventData);
            }
        }
    }

    public void setScreenProperties(ValueTree properties) {
        logger.debug(this, "setScreenProperties");
        screenProperties.add(properties);
        // With no event cached yet, this applies an empty JsonObject.
        overrideProperties(properties, getEventProperties());
    }

    private JsonObject getEventProperties() {
        JsonObject props = new JsonObject();
        String cachedProps = cacheManager.getCachedString(REMOTE_EVENT_PROPERTIES_KEY);
        if (!Strings.isNullOrEmpty(cachedProps)) {
            // props.getClass() is JsonObject, so the cached text parses back into a JsonObject.
            props = gson.fromJson(cachedProps, props.getClass());
        }
        return props;
    }

    private void overrideProperties(ValueTree properties, JsonObject eventData) {
        // The write lock covers only setJson; setDirty and commitChanges run after it is released.
        properties.lockWrite();
        try {
            properties.setJson(eventData);
        } finally {
            properties.unlockWrite();
        }
        properties.setDirty(true);
        properties.commitChanges();
        logger.debug(this, "overrideProperties - properties: " + properties);
    }
}

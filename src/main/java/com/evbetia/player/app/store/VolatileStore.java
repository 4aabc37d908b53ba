/*
 * A property store whose full contents sit in the base store's map, while a second map tracks only
 * the values written through this class. Only the tracked values are persisted to the content
 * cache under cacheKey. Each put, putAll or assign marks the store modified and schedules save on
 * the update manager, which serializes the tracked values as key=value text. Values seeded from
 * the cache by the constructor are not tracked, so the next save overwrites the cache without them
 * unless they were written again. The updatedProperties monitor guards the modified flag and both
 * maps.
 */
package com.evbetia.player.app.store;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.update.UpdateThreadManager;

import java.io.StringReader;
import java.util.Map;
import java.util.Properties;

public class VolatileStore extends PropertyStore {

    String cacheKey;

    ObjectLogger log;

    IAppContext appContext;

    SimpleProperties updatedProperties;

    Properties loadedProperties;

    boolean modified = false;

    public VolatileStore(IAppContext appContext, String cachedPropertiesName, boolean loadFromCache) {
        super((Map) new Properties());
        this.cacheKey = cachedPropertiesName;
        this.log = new ObjectLogger(AppContext.logger(), this, cachedPropertiesName);
        this.appContext = appContext;
        this.updatedProperties = new SimpleProperties();
        // The double cast compiles for any field type and fails at run time if the inherited
        // preferences field is not a Properties object.
        loadedProperties = (Properties) (Object) preferences;
        if (loadFromCache) {
            String content = appContext.getCacheManager().getCachedString(cachedPropertiesName);
            if (content != null) {
                try {
                    // Exceptions from parsing are swallowed, so unreadable cached text keeps any
                    // entries already read and construction continues.
                    loadedProperties.load(new StringReader(content));
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Saves only updated properties (to make them persistent).
     */
    public void save() {
        String content;
        synchronized (updatedProperties) {
            // The flag is checked and cleared under the lock while the cache write runs outside
            // it, so a put during the write sets it again and schedules another save.
            if (!modified) return;
            if (updatedProperties.isEmpty() && super.isEmpty()) {
                content = null;
            } else {
                content = updatedProperties.storeToString(log);
            }
            modified = false;
        }
        // Empty output is treated like no content, and the cache entry is removed only when
        // loadedProperties holds entries.
        if (content != null && !content.isEmpty()) {
            appContext.getCacheManager().store(cacheKey, content);
        } else {
            if (!loadedProperties.isEmpty()) {
                appContext.getCacheManager().remove(cacheKey);
            }
        }
    }

    /**
     * One task instance with priority 1 is reused for every save request.
     */
    private UpdateThreadManager.PriorityTask saveTask = new UpdateThreadManager.PriorityTask(1) {
        @Override
        public void run() {
            save();
        }            
    };

    public void saveInBackground() {
        try {
            // Failures from scheduling are logged here and never reach the put that triggered
            // them.
            appContext.getUpdateManager().runUpdate(1, saveTask);
        } catch (Throwable t) {
            AppContext.logger().error(this, "invoke save error", t);
        }
    }

    @Override
    public void put(String key, Object value) {
        synchronized (updatedProperties) {
            modified = true;
            super.put(key, value);
            if (value != null) {
                updatedProperties.put(key, value);
            } else {
                updatedProperties.remove(key);
            }
        }
        saveInBackground();
    }

    public void putAll(Map<String, ?> map) {
        boolean save = false;
        synchronized (updatedProperties) {
            // If the incoming map equals the tracked values, nothing is marked or saved. Otherwise
            // every entry is applied, and a null value removes its key from the tracked map.
            if (!map.equals(updatedProperties)) {
                modified = true;
                save = true;
                for (Map.Entry<String, ?> e : map.entrySet()) {
                    String key = e.getKey();
                    Object value = e.getValue();
                    super.put(key, value);
                    if (value != null) {
                        updatedProperties.put(key, value);
                    } else {
                        updatedProperties.remove(key);
                    }
                }
            }
        }
        if (save) {
            saveInBackground();
        }
    }

    /**
     * Rewrites old values with given ones.
     * Old values are no more present.
     * @param map
     */
    public void assign(Map<String, ?> map) {
        boolean save = false;
        synchronized (updatedProperties) {
            if (!map.equals(updatedProperties)) {
                modified = true;
                save = true;
                // The tracked map is cleared first, so keys absent from the new map are no longer
                // saved. Null values still reach the base store but are not tracked.
                updatedProperties.clear();
                for (Map.Entry<String, ?> e : map.entrySet()) {
                    String key = e.getKey();
                    Object value = e.getValue();
                    super.put(key, value);
                    if (value != null) {
                        updatedProperties.put(key, value);
                    }
                }
            }
        }
        if (save) {
            saveInBackground();
        }
    }

}

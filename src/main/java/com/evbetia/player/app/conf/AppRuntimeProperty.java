/*
 * Wraps an Android property store with three boolean flags: fast restart, boot auto start and
 * viewer started. Each flag is read and written through a static accessor keyed by its name.
 * reload rereads the store so that flags written by another process become visible.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.store.AndroidPropertyStore;
import com.evbetia.player.app.store.PropertyStoreHelper;

/**
 * Flags kept between the app's processes and restarts ("novi.runtime" preferences).
 */
public class AppRuntimeProperty {
    /**
     * The accessors are static and shared by every instance; only the store passed to them
     * differs.
     */
    static final PropertyStoreHelper.BoolPropertyAccessor FAST_RESTART =
            new PropertyStoreHelper.BoolPropertyAccessor("fastRestart", AppRuntimeProperty.class);
    static final PropertyStoreHelper.BoolPropertyAccessor BOOT_AUTO_START =
            new PropertyStoreHelper.BoolPropertyAccessor("bootAutoStart", AppRuntimeProperty.class);
    static final PropertyStoreHelper.BoolPropertyAccessor VIEWER_STARTED =
            new PropertyStoreHelper.BoolPropertyAccessor("viewerStarted", AppRuntimeProperty.class);

    final AndroidPropertyStore propertyStore;

    public AppRuntimeProperty(AndroidPropertyStore propertyStore) {
        this.propertyStore = propertyStore;
    }

    /**
     * Rereads the flags written by other processes.
     */
    public void reload() {
        propertyStore.reload();
    }

    public AndroidPropertyStore getPropertyStore() {
        return propertyStore;
    }

    public void setFastRestart() {
        FAST_RESTART.set(propertyStore, true);
    }

    /**
     * @return true when a fast restart was requested
     */
    public boolean clearFastRestart() {
        // clear returns the previous value, so checking for a fast-restart request and resetting
        // it take one call.
        return FAST_RESTART.clear(propertyStore);
    }

    public boolean isFastRestart() {
        return FAST_RESTART.get(propertyStore);
    }

    public void setBootAutoStart() {
        BOOT_AUTO_START.set(propertyStore, true);
    }

    /**
     * @return true when the boot auto start was set
     */
    public boolean clearBootAutoStart() {
        return BOOT_AUTO_START.clear(propertyStore);
    }

    /**
     * Unlike the other two flags, viewerStarted is set to either value rather than cleared.
     */
    public void setViewerStarted(boolean started) {
        VIEWER_STARTED.set(propertyStore, started);
    }

    public boolean isViewerStarted() {
        return VIEWER_STARTED.get(propertyStore);
    }
}

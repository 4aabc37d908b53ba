package com.evbetia.player.app.conf;

import com.evbetia.player.app.log.AndroidLogger;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.SharedStore;

/**
 * Holds the process-wide app context. Until one is set, logger() logs to logcat.
 */
public final class AppContext {
    public static boolean TEST_FORCE_CACHED_RELOAD = false;
    public static boolean TEST_FORCE_RELOAD_SCREEN = false;
    public static boolean TEST_FORCE_UPDATE_SCREEN = false;
    public static int TEST_FORCE_UPDATE_INTERVAL = 30 * 1000;
    public static boolean TEST_IS_FIRST_LOAD = true;

    private static volatile IAppContext instance;
    private static final ILogger defaultLogger = new AndroidLogger();

    private AppContext() {
    }

    public static IAppContext getInstance() {
        return instance;
    }

    /**
     * Sets the context unless one is set already and force is false.
     * @return true when ctx became the context
     */
    public static synchronized boolean setInstance(IAppContext ctx, boolean force) {
        if (instance != null && !force)
            return false;
        instance = ctx;
        return true;
    }

    public static ILogger logger() {
        final IAppContext ctx = instance;
        final ILogger logger = ctx != null ? ctx.getLogger() : null;
        return logger != null ? logger : defaultLogger;
    }

    public static SharedStore sharedStore() {
        final IAppContext ctx = instance;
        return ctx != null ? ctx.getSharedStore() : null;
    }
}

/*
 * Keeps parameterless callbacks in a copy-on-write list, so they can be added or removed from any
 * thread, and each dispatch posts one UI-thread task that runs them in registration order.
 */
package com.evbetia.player.app.service;

import com.evbetia.player.app.conf.IAppContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs every registered listener on the UI thread when the event is dispatched.
 */
public class ServiceEventDispatcher {
    final IAppContext appContext;
    final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    public ServiceEventDispatcher(IAppContext appContext) {
        this.appContext = appContext;
    }

    public void addListener(Runnable listener) {
        // Checked with equals, so a second registration is ignored.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    public void dispatch() {
        appContext.runOnUIThread(() -> {
            for (Runnable listener : listeners)
                listener.run();
        });
    }
}

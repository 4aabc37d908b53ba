/*
 * Generic counterpart of the event dispatcher for request outcomes: listeners subscribe once, and
 * each dispatchResult or dispatchError call posts a single UI-thread task that hands the same
 * request token and payload to every listener, in registration order.
 */
package com.evbetia.player.app.service;

import com.evbetia.player.app.conf.IAppContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes a service result or error to every registered listener on the UI thread.
 */
public class ServiceResultDispatcher<T> {
    final IAppContext appContext;
    final List<IServiceResultListener<T>> listeners = new CopyOnWriteArrayList<>();

    public ServiceResultDispatcher(IAppContext appContext) {
        this.appContext = appContext;
    }

    public void addListener(IServiceResultListener<T> listener) {
        // Membership is checked with equals, so registering the same listener twice still delivers
        // each outcome to it once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(IServiceResultListener<T> listener) {
        listeners.remove(listener);
    }

    public void dispatchResult(final AbstractHttpService.AsyncRequestToken request, final T result) {
        appContext.runOnUIThread(() -> {
            for (IServiceResultListener<T> listener : listeners)
                listener.onResult(request, result);
        });
    }

    public void dispatchError(final AbstractHttpService.AsyncRequestToken request, final Exception e, final String errorMessage) {
        appContext.runOnUIThread(() -> {
            for (IServiceResultListener<T> listener : listeners)
                listener.onError(request, e, errorMessage);
        });
    }
}

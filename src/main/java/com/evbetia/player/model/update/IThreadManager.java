package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.IAppContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Service interface for posting updatable tasks into various thread pools
 */
public interface IThreadManager {

    void init(IAppContext appContext);

    void shutdown(IAppContext appContext);

    void cancel(Runnable task, boolean async);

    ScheduledExecutorService createSingleThreadExecutor(String name, int priority);

    /**
     * Returns a String for the executor it detaches.
     */
    String detachExecutor(ExecutorService executor);

    void shutdownExecutor(ExecutorService executor, long timeout);

    /**
     * Both interval and period are int values; their units are left to the implementation.
     */
    void scheduleRecurrentUpdate(int poolIndex, UpdateThreadManager.PriorityRunnable task, int interval, int period, boolean atFixedRate);

    void runUpdate(int poolIndex, UpdateThreadManager.PriorityRunnable task);

    void scheduleUpdate(UpdateThreadManager.PriorityRunnable task, int poolIndex);

    /**
     * The overload without urgent leaves urgency to the implementation.
     */
    void scheduleUpdate(UpdateThreadManager.PriorityRunnable task, int poolIndex, boolean urgent);

    void execute(Runnable action);

    void execute(int priority, Runnable action);

}

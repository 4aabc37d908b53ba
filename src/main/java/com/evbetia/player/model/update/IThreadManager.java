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

    void cancel(Runnable task, boolean mayInterruptIfRunning);

    ScheduledExecutorService createSingleThreadExecutor(String name, int priority);

    /**
     * Returns a String for the executor it detaches.
     */
    String detachExecutor(ExecutorService executor);

    void shutdownExecutor(ExecutorService executor, long timeout);

    /**
     * Both periodMillis and initialDelayMillis are int values.
     */
    void scheduleRecurrentUpdate(int priority, UpdateThreadManager.PriorityRunnable task, int periodMillis, int initialDelayMillis, boolean removePrevious);

    void runUpdate(int priority, UpdateThreadManager.PriorityRunnable task);

    void scheduleUpdate(UpdateThreadManager.PriorityRunnable task, int delayMillis);

    /**
     * The overload without removePrevious leaves that choice to the implementation.
     */
    void scheduleUpdate(UpdateThreadManager.PriorityRunnable task, int delayMillis, boolean removePrevious);

    void execute(Runnable action);

    void execute(int priority, Runnable action);

}

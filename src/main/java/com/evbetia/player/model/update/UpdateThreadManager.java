/*
 * Runs background work on three pools that init creates. A scheduled pool of three threads handles
 * delayed and repeating updates. Two fixed pools of two threads each, one for updates and one for
 * general tasks, take work from priority queues that run lower priority numbers first. All pools,
 * plus named single-thread scheduled executors, are kept in a name registry so shutdown can stop
 * them. execute records each wrapped task by the caller's runnable, and the scheduling calls
 * record the returned future; cancel uses both records to remove work that has not started. init
 * must run before any scheduling call, since the pool fields are null until then and again after
 * shutdown.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.time.TimeProvider;
import com.evbetia.util.OsUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class UpdateThreadManager extends Loggable implements IThreadManager
{
    /**
     * Total budget for all the waits during one shutdown; getTerminateTimeout gives each wait
     * whatever is left of it.
     */
    private static final long TERMINATE_TIMEOUT_MILLIS = 4000;

    private ScheduledThreadPoolExecutor scheduledExecutor;
    private ThreadPoolExecutor updateExecutor;
    private ThreadPoolExecutor workerExecutor;

    /**
     * Executors by name: the three built-in pools and those made by createSingleThreadExecutor.
     * Every access locks the map, and detachExecutor removes each entry as its executor is shut
     * down.
     */
    Map<String, ExecutorService> createdExecutors = new HashMap<String, ExecutorService>();
    /**
     * Future of the latest schedule for each runnable, used by cancel. The map holds runnables
     * weakly, so an entry goes once the caller drops its runnable, and the future is also only
     * weakly held.
     */
    WeakHashMap<Object, WeakReference<ScheduledFuture<?>>> scheduledTasks = new WeakHashMap<Object, WeakReference<ScheduledFuture<?>>>();
    /**
     * Wrappers queued by execute(), keyed by the caller's runnable, so cancel() can find them.
     */
    private final Map<Runnable, PriorityTask> queuedTasks = new HashMap<Runnable, PriorityTask>();

    /**
     * Comparable wrapper that orders tasks in the priority queues by number: the smaller number
     * sorts first and so runs first.
     */
    public static abstract class PriorityTask implements PriorityRunnable
    {
        private final int priority;

        public PriorityTask(int priority)
        {
            this.priority = priority;
        }

        @Override
        public int getPriority()
        {
            return priority;
        }

        @Override
        public int compareTo(PriorityRunnable another)
        {
            // Negative when this task has the lower number; e.g. -100 against 5 gives -105, so the
            // -100 task leaves the queue first.
            return priority - another.getPriority();
        }
    }

    public UpdateThreadManager()
    {

    }

    @Override
    public void scheduleRecurrentUpdate(final int priority, final PriorityRunnable update, final int periodMillis,
            final int initialDelayMillis, final boolean removePrevious)
    {
        // Any earlier schedule of the same runnable is always cancelled; removePrevious only
        // decides whether a run already in progress is interrupted.
        cancel(update, removePrevious);
        try
        {
            synchronized(scheduledTasks)
            {
                // With fixed delay the period counts from the end of one run to the start of the
                // next, so a slow run pushes later runs back. Scheduling and recording happen
                // under the same lock that cancel uses for this map.
                final ScheduledFuture<?> task = scheduledExecutor.scheduleWithFixedDelay(update, initialDelayMillis,
                        periodMillis, TimeUnit.MILLISECONDS);
                scheduledTasks.put(update, new WeakReference<ScheduledFuture<?>>(task));
            }
        }
        catch(Throwable error)
        {
            reportUnexpected("scheduleRecurrentUpdate", error);
        }
    }

    @Override
    public void scheduleUpdate(final PriorityRunnable update, int delayMillis, boolean removePrevious)
    {
        cancel(update, removePrevious);
        try
        {
            synchronized(scheduledTasks)
            {
                // A one-shot run after delayMillis; its future replaces any earlier entry for the
                // same runnable.
                final ScheduledFuture<?> task = scheduledExecutor.schedule(update, delayMillis,
                        TimeUnit.MILLISECONDS);
                scheduledTasks.put(update, new WeakReference<ScheduledFuture<?>>(task));
            }
        }
        catch(Throwable error)
        {
            reportUnexpected("scheduleRecurrentUpdate", error);
        }
    }

    @Override
    public void scheduleUpdate(PriorityRunnable update, int delayMillis)
    {
        // Passes true, so a previous run of the same runnable that is in progress gets
        // interrupted.
        scheduleUpdate( update, delayMillis, true );
    }

    @Override
    public void runUpdate(int priority, PriorityRunnable update)
    {
        try
        {
            // Goes straight into the update pool's priority queue, so update must compare sensibly
            // with other PriorityRunnables queued there; with both threads busy it waits behind
            // tasks with smaller numbers.
            updateExecutor.execute(update);
        }
        catch(Throwable error)
        {
            reportUnexpected("runUpdate", error);
        }
    }

    @Override
    public void execute(final Runnable task)
    {
        // -100 puts plain tasks ahead of any queued task with a larger number.
        execute(-100, task);
    }

    @Override
    public void execute(int taskPriority, final Runnable task)
    {
        if (isLogTrace())
            logTrace("queuing " + Strings.systemToString(task) + " " + task);
        // The wrapper gives the caller's plain runnable a priority so it can sit in the worker
        // queue.
        final PriorityTask priorityTask = new PriorityTask(taskPriority)
        {
            @Override
            public void run()
            {
                synchronized(queuedTasks)
                {
                    // Clears only its own entry: if the same runnable was queued again meanwhile,
                    // the map now holds the newer wrapper, and removing it would leave cancel
                    // unable to find that one.
                    if (queuedTasks.get(task) == this)
                        queuedTasks.remove(task);
                }
                if (isLogTrace())
                    logTrace("executing " + Strings.systemToString(task) + " " + String.valueOf(task));
                task.run();
            }
        };
        synchronized(queuedTasks)
        {
            // Recorded before the pool gets the wrapper; recorded after, a task that starts at
            // once would find no entry to clear and a stale one would stay behind.
            queuedTasks.put(task, priorityTask);
        }
        try
        {
            workerExecutor.execute(priorityTask);
        }
        catch(Throwable error)
        {
            synchronized(queuedTasks)
            {
                // On rejection or any other failure to queue, the entry just added is dropped,
                // unless a newer wrapper has already replaced it.
                if (queuedTasks.get(task) == priorityTask)
                    queuedTasks.remove(task);
            }
            reportUnexpected("execute", error);
        }
    }

    @Override
    public void cancel(Runnable runnable, boolean mayInterruptIfRunning)
    {
        // ThreadPoolExecutor.remove only takes a task still waiting in the queue; a task that is
        // already running is not touched here.
        if (updateExecutor.remove(runnable) && isLogTrace())
            logTrace("cancel task: updateExecutor removed " + Strings.systemToString(runnable) + " " + runnable);
        if (scheduledExecutor.remove(runnable) && isLogTrace())
            logTrace("cancel task: scheduledExecutor removed " + Strings.systemToString(runnable) + " " + runnable);
        if (workerExecutor.remove(runnable) && isLogTrace())
            logTrace("cancel task: workerExecutor removed " + Strings.systemToString(runnable) + " " + runnable);
        final PriorityTask queued;
        synchronized(queuedTasks)
        {
            queued = queuedTasks.remove(runnable);
        }
        // Tasks from execute wait in the worker queue as wrappers, so the wrapper looked up by the
        // caller's runnable is what must be removed.
        if (queued != null && workerExecutor.remove(queued) && isLogTrace())
            logTrace("cancel task: workerExecutor removed " + Strings.systemToString(runnable) + " " + runnable);

        synchronized(scheduledTasks)
        {
            // The scheduled pool queues futures it builds around each task, so the recorded future
            // is what cancels a scheduled run. If that future has already been collected, nothing
            // is cancelled and the entry stays.
            final WeakReference<ScheduledFuture<?>> ref = scheduledTasks.get(runnable);
            if (ref != null)
            {
                final Future<?> task = ref.get();
                if (task != null)
                {
                    task.cancel(mayInterruptIfRunning);
                    // purge canceled tasks from the queue to prevent leak
                    scheduledExecutor.purge();
                    scheduledTasks.remove(runnable);
                    ref.clear();

                    if (isLogTrace())
                        logTrace("cancel task: scheduledExecutor purged " + Strings.systemToString(runnable) + " " + runnable);
                }
            }
        }
    }

    @Override
    public void init(IAppContext context)
    {
        // Tears down the pools from any earlier init, so init can be called again.
        shutdown(context);
        context.getLogger().debug(this, "initializing update thread manager");

        // Three threads for delayed and repeating work, at normal thread priority.
        this.scheduledExecutor = new ScheduledThreadPoolExecutor(3,
                createThreadFactory("update-worker-scheduled", Thread.NORM_PRIORITY));

        // The priority queue is unbounded (2048 is only its initial size), so the pool never grows
        // past its two core threads. Extra tasks wait in priority order, and every queued item
        // must be comparable.
        final PriorityBlockingQueue<Runnable> updateQueue = new PriorityBlockingQueue<Runnable>(2048);
        updateExecutor = new ThreadPoolExecutor(2, 2, 10000L,
                TimeUnit.MILLISECONDS, updateQueue,
                createThreadFactory("update-worker", Thread.NORM_PRIORITY - 3));
        // Same shape as the update pool, but its threads run one step below normal priority, above
        // the update threads.
        final PriorityBlockingQueue<Runnable> workerQueue = new PriorityBlockingQueue<Runnable>(2048);
        workerExecutor = new ThreadPoolExecutor(2, 2, 60000L,
                TimeUnit.MILLISECONDS, workerQueue,
                createThreadFactory("execute-worker", Thread.NORM_PRIORITY - 1));
        synchronized(createdExecutors)
        {
            // Registered so shutdown and detachExecutor can find them. createSingleThreadExecutor
            // called with ScheduledExecutor returns the scheduled pool, and with either of the
            // other two names it throws.
            createdExecutors.put("WorkerExecutor", updateExecutor);
            createdExecutors.put("PriorityExecutor", workerExecutor);
            createdExecutors.put("ScheduledExecutor", scheduledExecutor);
        }
    }

    @Override
    public void shutdown(IAppContext context)
    {
        final long timeStart = TimeProvider.elapsedRealtime();
        // Does nothing unless init has run since the last shutdown.
        if (updateExecutor != null)
        {
            if (context.getLogger().isDebug(this))
            {
                if (!OsUtil.isWindows()) context.getLogger().debug(this, "shutting down update thread manager");
            }

            // Every pool is told to stop before any wait starts, so they wind down together rather
            // than one after another.
            scheduledExecutor.shutdown();
            updateExecutor.shutdown();
            workerExecutor.shutdown();

            synchronized(createdExecutors)
            {
                // Copied because shutdownExecutor detaches each executor from the map while this
                // loop runs; iterating the map itself would throw ConcurrentModificationException.
                // The built-in pools are skipped here and waited for below.
                final Set<ExecutorService> executors = new HashSet<ExecutorService>(
                        createdExecutors.values());
                for (ExecutorService service : executors)
                {
                    if (service != updateExecutor && service != workerExecutor && service != scheduledExecutor)
                        service.shutdown();
                }
                for (ExecutorService service : executors)
                {
                    if (service != updateExecutor && service != workerExecutor && service != scheduledExecutor)
                        shutdownExecutor(service, getTerminateTimeout(timeStart));
                }
            }
            // The built-in pools are waited for last, each getting what remains of the shared
            // budget.
            shutdownExecutor(scheduledExecutor, getTerminateTimeout(timeStart));
            shutdownExecutor(workerExecutor, getTerminateTimeout(timeStart));
            shutdownExecutor(updateExecutor, getTerminateTimeout(timeStart));
            updateExecutor = null;
            scheduledExecutor = null;
            workerExecutor = null;
            createdExecutors.clear();
            context.getLogger().debug(this, "finished shutting down update thread manager");
        }
    }

    private long getTerminateTimeout(final long timeStart)
    {
        // Whatever is left of the 4000 ms budget, but never under 100 ms: after 3500 ms the wait
        // gets 500 ms, and after 3950 ms it gets 100 ms.
        final long timeout = Math.max(TERMINATE_TIMEOUT_MILLIS
                - (TimeProvider.elapsedRealtime() - timeStart), 100);
        logDebug("terminationTimeout: " + timeout);
        return timeout;
    }

    public static ThreadFactory createThreadFactory(String threadName, int priority)
    {
        // Threads are named from the pattern with the factory's counter, as in update-worker-1 and
        // update-worker-2.
        return new BasicThreadFactory.Builder().priority(priority) .namingPattern(threadName + "-%d").build();
    }

    @Override
    public ScheduledExecutorService createSingleThreadExecutor(String name, int priority)
    {
        synchronized(createdExecutors)
        {
            // An executor that was shut down is replaced by a fresh one under the same name; a
            // live scheduled executor is shared by every caller using that name.
            ExecutorService serviceExecutor = createdExecutors.get(name);
            if (serviceExecutor == null || serviceExecutor.isShutdown())
            {
                final ScheduledExecutorService s = Executors.newSingleThreadScheduledExecutor(
                        createThreadFactory(name, priority));
                createdExecutors.put(name, s);
                return s;
            }
            else if (serviceExecutor instanceof ScheduledExecutorService)
                return (ScheduledExecutorService) serviceExecutor;
            // Reached when the name belongs to a live executor that is not scheduled, such as the
            // update pool registered as WorkerExecutor.
            throw new RuntimeException("service " + name + " exists but is not a scheduled service");
        }
    }

    @Override
    public void shutdownExecutor(ExecutorService executor, long timeout)
    {
        // The name is used only in log messages.
        shutdownExecutor( detachExecutor( executor ), executor, timeout);
    }

    @Override
    public String detachExecutor(ExecutorService executorService)
    {
        String name = null;
        synchronized(createdExecutors)
        {
            // Matched by identity; if several names held the same executor, the last one seen
            // wins.
            for (Map.Entry<String, ExecutorService> entry : createdExecutors.entrySet())
            {
                if (entry.getValue() == executorService)
                    name = entry.getKey();
            }
        }
        if (name == null)
        {
            logError("no executor registered for " + executorService, new Exception("no such executor"));
            // An executor that is not registered is still shut down, logged under its toString.
            name = executorService.toString();
        }
        else
        {
            synchronized(createdExecutors)
            {
                createdExecutors.remove(name);
            }
        }
        return name;
    }

    public void shutdownExecutor(final String name, final ExecutorService executor, long timeout)
    {
        logDebug("shutting down " + name);
        // awaitTermination returns false on timeout without throwing, so a timeout is thrown here;
        // a wait of 0 only starts the shutdown. The forced shutdownNow path runs on that timeout,
        // or if waiting throws, for example on interrupt.
        if (!executor.isTerminated())
        {
            // Calling shutdown on an executor that is already shut down has no effect, so this is
            // harmless after shutdown().
            executor.shutdown();
            try
            {
                if (!executor.awaitTermination(timeout, TimeUnit.MILLISECONDS) && timeout > 0)
                    throw new TimeoutException("not terminated in " + timeout + " ms");
            }
            catch(Exception error)
            {
                logError(name + " executor terminate timeout, forcing executor shutdown", error);
                // shutdownNow interrupts running tasks and drops queued ones, after which the
                // executor gets one more 5 s wait.
                executor.shutdownNow();
                try
                {
                    executor.awaitTermination(5000L, TimeUnit.MILLISECONDS);
                }
                catch(Exception error1)
                {
                    logError(name + " executor shutdown timeout!!!", error1);
                }
            }
        }
        // Only logged; the caller gets no sign that threads may still be running.
        if (!executor.isTerminated())
            logDebug(name + " was not terminated!");
    }

    private void reportUnexpected(String method, Throwable error)
    {
        // Errors from the scheduling methods go to the app-wide error reporter instead of being
        // thrown to the caller.
        AppContext.getInstance().reportUnexpectedError(null, method, error);
    }

    /**
     * A Runnable that is also comparable, so it can wait in the priority queues.
     */
    public interface PriorityRunnable extends Runnable, Comparable<PriorityRunnable>
    {
        int getPriority();
    }
}

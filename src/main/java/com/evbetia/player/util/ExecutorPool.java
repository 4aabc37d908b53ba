/*
 * Creates named worker executors through a builder and shuts them all down together within one
 * time budget. The builder makes each executor through the app context's update manager, detaches
 * it, and records it in creation order. The constructor reverses that order into a map, so the
 * most recently created executor is stopped first. Shutdown runs in three passes: every executor
 * stops taking tasks, each is then awaited from a shared graceful budget and forced if still
 * running, and forced ones are awaited from a separate 500 ms budget.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Groups named executors so they can be shut down and awaited together. Note the shutdownAll method
 * works in reverse executors creation order.
 *
 */
public class ExecutorPool {
 public final IAppContext appContext;
 /**
  * named executors, in shutdown order.
  */
 public final Map<String, ExecutorService> executors;

 public final ObjectLogger logger;
 public static class Builder {
  /**
   * Creation order; the ExecutorPool constructor reverses this list in place, so a second pool
   * built from the same builder sees the original order again.
   */
  public final List<Pair<String,ExecutorService>> executors = new ArrayList<Pair<String, ExecutorService>>(4);
  public final IAppContext appContext;

  public Builder(IAppContext appContext) {
   this.appContext = appContext;
  }

  public ScheduledExecutorService createWorkerExecutor(String name,int threads){
   ScheduledExecutorService exec = appContext.getUpdateManager().createSingleThreadExecutor(name,threads);
   appContext.getUpdateManager().detachExecutor(exec);
   executors.add(Pair.<String,ExecutorService>create(name,exec));
   return exec;
  }
  
  public ScheduledExecutorService createWorkerExecutor(String name){
   // Two threads by default.
   return createWorkerExecutor(name,2);
  }
 }

 public ExecutorPool(Builder builder,ObjectLogger logger) {
  appContext = builder.appContext;
  this.logger = logger;
  //shutdown ordering (shutdowns in reverse order)
  Collections.reverse(builder.executors);
  // Insertion order keeps the reversed shutdown order; with a repeated name the entry keeps its
  // first position but holds the executor created earlier.
  executors = new LinkedHashMap<String, ExecutorService>(builder.executors.size());
  for(Pair<String,ExecutorService> namedExecutor: builder.executors){
   executors.put(namedExecutor.first,namedExecutor.second);
  }
 }
 
 public void shutdownAll(int durationMillis) throws InterruptedException {
  //stop all executors from accepting new tasks
  logger.debug("shutting down executors "+executors.keySet());
  for (Entry<String, ExecutorService> executorEntry:executors.entrySet()) {
   executorEntry.getValue().shutdown();
  }
  //graceful wait uses the duration minus the 500ms reserved for forced shutdown
  long sharedDuration = Math.max(10, durationMillis - 500);

  for (Entry<String,ExecutorService> executorEntry:executors.entrySet()) {
   ExecutorService executor = executorEntry.getValue();
   if (!executor.isTerminated()) {
    logger.debug("awaiting termination " + executorEntry.getKey());
    // Time actually spent is subtracted, so each executor only gets what earlier waits left over.
    sharedDuration -= awaitTermination(executor, sharedDuration);
    if (!executor.isTerminated()) {
     logger.debug(executorEntry.getKey() + " did not shutdown gracefully, forcing");
     executor.shutdownNow();
    }
   }
  }

  //wait up to 500ms in total for the forced executors to terminate
  sharedDuration = 500;
  for (Entry<String, ExecutorService> executorEntry:executors.entrySet()) {
   ExecutorService executor = executorEntry.getValue();
   if (!executor.isTerminated()) {
    logger.debug("awaiting forced shutdown " + executorEntry.getKey());
    sharedDuration -= awaitTermination(executor, sharedDuration);
    if (!executor.isTerminated()) {
     logger.error(executorEntry.getKey() + " did not shutdown properly");
    }
   }
  }

 }

 /**
  * Returns the time spent waiting in whole milliseconds, truncated and measured with nanoTime; the
  * boolean from awaitTermination is dropped, so callers check isTerminated afterwards.
  */
 public final long awaitTermination(ExecutorService executor, long duration) throws InterruptedException {
  long t = System.nanoTime();
  executor.awaitTermination(duration, TimeUnit.MILLISECONDS);
  return (System.nanoTime() - t) / 1000000;
 }
}

/*
 * Base class for handlers that load and refresh a model. It keeps the load status, error and info
 * texts, download-failure state, and the active and terminated flags. It schedules a shared single
 * UpdateTask and a recurrent UpdateTask on the app context's update manager; each run calls the
 * subclass's performUpdate. Status changes reach model listeners as ModelUpdateInfo, sent through
 * a UI invoker that runs a ModelUpdater. activateUpdate sets the active flag before scheduling.
 * terminate marks terminating, cancels both tasks and sets the terminate latch last.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.Cleanable;
import com.evbetia.player.util.ObservableLatch;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.time.TimeProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

public abstract class UpdateHandlerBase<Model extends ModelElement<?>> extends Loggable implements IUpdateHandler<Model> {

	/**
	 * Runnable handed to the UI invoker. It first runs the optional updater, then calls onUpdate
	 * on a snapshot of every listener, then calls clean on the updater if it is Cleanable. A
	 * listener that throws is logged and the rest still run. Any other throwable becomes the
	 * handler's error text.
	 */
	public static class ModelUpdater<Model extends ModelElement<?>> implements Runnable {

		UpdateHandlerBase<Model> updateHandler;
		ModelUpdateInfo<Model> updateInfo;
		Runnable updater;
		String logName;

		public ModelUpdater(UpdateHandlerBase<Model> updateHandler, ModelUpdateInfo<Model> updateInfo, Runnable updater) {
			this.updateHandler = updateHandler;
			this.updateInfo = updateInfo;
			this.updater = updater;
			// Computed here because run nulls updateInfo, so toString still has a name afterwards.
			logName = updateInfo.getSource() != null ? updateInfo.getSource().getDisplayName() : "" + updateInfo;
		}

		@Override
		public void run() {
			try {
				if (updater != null) {
					updater.run();
				}
				// A copy is iterated, so listeners added or removed inside a callback do not
				// disturb this loop.
				for (IModelListener<Model> listener : updateHandler.copyModelListeners()) {
					try {
						listener.onUpdate(updateInfo);
					} catch (Exception ex) {
						updateHandler.logError("error while invoking model listener " + listener, ex);
					}
				}
				if (updater != null && updater instanceof Cleanable) {
					((Cleanable) updater).clean();
				}
			} catch (Throwable ex) {
				// Recording the error can itself fail; this inner try keeps that out of run and
				// falls back to stderr.
				try {
					updateHandler.setErrorText("error invoking update " + ex);
					updateHandler.logError("error while invoking update  " + updateInfo, ex);
				} catch (Throwable ex1) {
					System.err.println(this.getClass().getName() + "error while logging exception " + ex1);
				}
			}
			// References are dropped after one run, so a ModelUpdater that is still held does not
			// keep the handler, info and updater reachable.
			updateHandler = null;
			updateInfo = null;
			updater = null;
		}

		@Override
		public String toString() {
			return "UpdateHandler$ModelUpdater " + logName;
		}
	}

	/**
	 * Task queued on the update manager with the model's order as priority. It holds its handler
	 * weakly, so a queued or recurring task does not keep a discarded handler alive.
	 * ignoreUpdateActive lets a single run go ahead while updates are deactivated.
	 */
	public static class UpdateTask extends UpdateThreadManager.PriorityTask {

		WeakReference<UpdateHandlerBase<?>> handlerRef;
		boolean ignoreUpdateActive;

		public UpdateTask(UpdateHandlerBase<?> updateHandler, boolean ignoreUpdateActive, int priority) {
			super(priority);
			this.handlerRef = new WeakReference<UpdateHandlerBase<?>>(updateHandler);
			this.ignoreUpdateActive = ignoreUpdateActive;
		}

		public UpdateHandlerBase<?> getHandler() {
			WeakReference<UpdateHandlerBase<?>> ref = handlerRef;
			return ref != null ? ref.get() : null;
		}

		@Override
		public void run() {
			UpdateHandlerBase<?> updateHandler = getHandler();
			// Nothing runs when the handler is gone or terminated, or when it is inactive and this
			// task follows the active state.
			if (updateHandler != null && (updateHandler.isUpdateActive() || ignoreUpdateActive) && !updateHandler.isTerminated()) {
				// Recorded before performing; startUpdate reads this for its expiry check and its
				// first recurrent delay.
				updateHandler.lastUpdateTaskRunTime.set(TimeProvider.elapsedRealtime());
				try {
					try {
						// An interrupt during this short sleep ends the run without calling
						// performUpdate.
						Thread.sleep(10L);
					} catch (InterruptedException ex) {
						if (AppContext.logger().isDebug(this)) {
							AppContext.logger().error(this, "update task handler was interrupted");
						}
						return;
					}
					// Checked again because terminate may have run during the sleep.
					if (!updateHandler.isTerminated()) {
						updateHandler.performUpdate();
						// after a successful download the task follows the active state again
						if (updateHandler.isDownloadFailed != null && !updateHandler.isDownloadFailed) {
							ignoreUpdateActive = false;
						}
					}
				} catch (Throwable ex) {
					// After any failure the task follows the active state again, so a failed
					// single task does not run while updates are deactivated.
					ignoreUpdateActive = false;
					AppContext.logger().error(this, "unexpected update error", ex);
					updateHandler.setErrorText("unexpected update error " + ex.getMessage());
				}
			}
		}

		/**
		 * Clears the weak reference and drops it, so getHandler returns null and every later run
		 * of this task does nothing.
		 */
		public void reset() {
			WeakReference<UpdateHandlerBase<?>> ref = handlerRef;
			if (ref != null) {
				ref.clear();
			}
			handlerRef = null;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(this.getClass().getSimpleName());
			sb.append("{");
			UpdateHandlerBase<?> updateHandler = getHandler();
			if (updateHandler != null) {
				sb.append(updateHandler.getModel().getDisplayName());
				sb.append(", isActive=" + updateHandler.isUpdateActive() + ", isTerminated=" + updateHandler.isTerminated());
			} else {
				sb.append("null");
			}
			sb.append("}");
			return sb.toString();
		}
	}

	private Model model;
	private final String cacheName;

	/**
	 * Guarded by its own monitor rather than the handler's, so listener changes do not contend
	 * with status updates.
	 */
	private final List<IModelListener<Model>> modelListeners = new ArrayList<IModelListener<Model>>();
	protected String errorText = null;
	protected String infoText = null;
	private boolean isUpdateActive = false;
	/**
	 * Set once by terminate; isTerminated reads it.
	 */
	private ObservableLatch.ObservableLatchDispatcher terminateSignal = ObservableLatch.create();
	private boolean isTerminating = false;
	/** in ms */
	private volatile int updateInterval = -1;
	protected boolean isLoadComplete = false;
	/** null if unknown, otherwise whether the last download failed */
	protected volatile Boolean isDownloadFailed = null;

	private boolean retryFailedDownloadsEnabled = true;
	protected AtomicBoolean isInUpdate = new AtomicBoolean();

	private boolean isDispatchUpdateEnabled = true;
	protected volatile boolean isDispatchProgressEnabled = true;
	boolean isOfflineIfCacheAvailable = false;

	/**
	 * Both tasks are reused across starts and recreated only after a cancel has set the field to
	 * null.
	 */
	UpdateTask recurrentUpdateTask;
	UpdateTask singleUpdateTask;
	private boolean interruptOnDeactivate = true;
	private long notModifiedSince;
	/**
	 * Both values are -1 while unknown.
	 */
	private volatile long loadSize = -1;
	private volatile long loadProgress = -1;
	private volatile String loadPostProcessLabel;
	/**
	 * Elapsed realtime of the last run start; 0 means no run yet.
	 */
	private AtomicLong lastUpdateTaskRunTime = new AtomicLong();

	public UpdateHandlerBase(Model model, String cacheName) {
		this.model = model;
		this.cacheName = cacheName;
	}

	public Model getModel() {
		return model;
	}

	@Override
	public synchronized boolean isLoadComplete() {
		return isLoadComplete;
	}

	public synchronized void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}

	/**
	 * Only a failed download that left an error marks the load incomplete and clears the error. In
	 * every case the failure state returns to unknown.
	 */
	@Override
	public synchronized void resetFailedDownloads() {
		if (isDownloadFailed != null && isDownloadFailed) {
			if (hasError()) {
				isLoadComplete = false;
				setErrorText(null);
			}
		}
		isDownloadFailed = null;
	}

	public synchronized void setDownloadFailed(boolean isFailure) {
		this.isDownloadFailed = isFailure;
	}

	/**
	 * Returns true only when retries are enabled and the last download is marked failed. In that
	 * case it clears any error, resets progress to -1, sets the failure state to unknown and
	 * schedules a single run.
	 */
	@Override
	public boolean retryFailedDownloads() {
		synchronized (this) {
			if (!retryFailedDownloadsEnabled) {
				return false;
			}
			if (isDownloadFailed == null || !isDownloadFailed) {
				return false;
			}
			synchronized (this) {
				if (hasError()) {
					setLoadProgress(-1);
					setErrorText(null);
				}
				isDownloadFailed = null;
			}
			// Called while holding this monitor; startUpdate takes the same monitor again, which
			// is allowed because it is reentrant.
			runUpdate();
		}
		return true;
	}

	public void setRetryDownloadsEnabled(boolean isEnabled) {
		retryFailedDownloadsEnabled = isEnabled;
	}

	public boolean isRetryDownloadsEnabled() {
		return retryFailedDownloadsEnabled;
	}

	@Override
	public boolean isCompletelyLoaded() {
		return isLoadComplete();
	}

	@Override
	public synchronized boolean hasError() {
		return errorText != null;
	}

	@Override
	public synchronized String getErrorText() {
		return errorText != null ? errorText : "";
	}

	/**
	 * Empty text is stored as null, so setErrorText("") makes hasError false and getErrorText
	 * return "".
	 */
	@Override
	public synchronized void setErrorText(String text) {
		errorText = StringUtils.isEmpty(text) ? null : text;
	}

	public boolean isDispatchProgressEnabled() {
		return isDispatchProgressEnabled;
	}

	public void setDispatchProgressEnabled(boolean isDispatchProgressEnabled) {
		this.isDispatchProgressEnabled = isDispatchProgressEnabled;
	}

	@Override
	public synchronized boolean hasInfo() {
		return infoText != null;
	}

	@Override
	public synchronized String getInfoText() {
		return infoText != null ? infoText : "";
	}

	@Override
	public synchronized void setInfoText(String text) {
		infoText = StringUtils.isEmpty(text) ? null : text;
	}

	@Override
	public synchronized boolean isUpdateActive() {
		return isUpdateActive;
	}

	@Override
	public synchronized boolean isTerminated() {
		return terminateSignal.isSet();
	}

	public ObservableLatch getTerminateSignal() {
		return terminateSignal;
	}

	public synchronized boolean isTerminating() {
		return isTerminating;
	}

	public synchronized void setUpdateActive(boolean isUpdateActive) {
		this.isUpdateActive = isUpdateActive;
	}

	/**
	 * isTerminating is set first so dispatchFailure and dispatchWarning calls made during shutdown
	 * are dropped. The latch is set last, after both tasks are cancelled.
	 */
	@Override
	public synchronized void terminate() {
		isTerminating = true;
		deactivateUpdate(true);
		cancelSingleUpdateTasks();
		terminateSignal.set();
	}

	public void setNotModifiedSince(long notModifiedSince) {
		this.notModifiedSince = notModifiedSince;
	}

	public long getNotModifiedSince() {
		return notModifiedSince;
	}

	@Override
	public int getUpdateInterval() {
		return updateInterval;
	}

	@Override
	public void setUpdateInterval(int interval) {
		this.updateInterval = interval;
	}

	/**
	 * The active flag is read first because deactivateUpdate clears it. Updates are reactivated
	 * only if they were active and the new interval is positive. The recurrent task is built anew,
	 * because deactivateUpdate(true) dropped the old one.
	 */
	@Override
	public void restartUpdateInterval(int interval) {
		boolean isActive = isUpdateActive();
		setUpdateInterval(interval);
		deactivateUpdate(true);
		if (isActive && interval > 0) {
			activateUpdate();
		}
	}

	@Override
	public long getLoadSize() {
		return loadSize;
	}

	public void setLoadSize(long loadSize) {
		this.loadSize = loadSize;
	}

	@Override
	public long getLoadProgress() {
		return loadProgress;
	}

	public void setLoadProgress(long loadProgress) {
		this.loadProgress = loadProgress;
	}

	@Override
	public String getLoadPostProcessLabel() {
		return loadPostProcessLabel;
	}

	public void setLoadPostProcessLabel(String loadPostProcessLabel) {
		this.loadPostProcessLabel = loadPostProcessLabel;
	}

	/**
	 * Falls back to the global instance, with a warning, when there is no model or the model has
	 * no context.
	 */
	public IAppContext getAppContext() {
		IAppContext appContext = getModel() != null ? getModel().getAppContext() : null;
		if (appContext != null) {
			return appContext;
		}
		AppContext.logger().warn(this, "no model or app context");
		return AppContext.getInstance();
	}

	public IContentCacheManager getCacheManager() {
		return getAppContext().getCacheManager();
	}

	/**
	 * startUpdate(false, ...) takes the recurrent path: it schedules the repeating task, or makes
	 * one run when the interval is not positive.
	 */
	@Override
	public synchronized void activateUpdate() {
		if (!isUpdateActive()) {
			if (isLogDebug()) {
				logDebug("activateUpdate");
			}
			setUpdateActive(true);
			startUpdate(false, true);
		}
	}

	/**
	 * Marks updates active but only queues the single task, and only when the interval has
	 * expired; no recurrent task is scheduled here.
	 */
	@Override
	public synchronized void activateUpdateIfExpired() {
		if (!isUpdateActive()) {
			if (isLogDebug()) {
				logDebug("activateUpdateIfExpired");
			}
			setUpdateActive(true);
			startUpdate(true, true, true, 10);
		}
	}

	@Override
	public synchronized void deactivateUpdate() {
		deactivateUpdate(interruptOnDeactivate);
	}

	/**
	 * Clears the active flag and cancels the recurrent task. With isInterrupt, the task's handler
	 * reference is cleared and the field dropped, so the next start builds a new task. Without it,
	 * the task stays reusable, and its runs do nothing while inactive.
	 */
	private void deactivateUpdate(boolean isInterrupt) {
		synchronized (this) {
			if (isUpdateActive()) {
				if (isLogDebug()) {
					logDebug("deactivateUpdate");
				}
			}
			synchronized (this) {
				setUpdateActive(false);
				cancelRecurrentUpdateTasks(isInterrupt);
			}
		}
	}

	private void cancelRecurrentUpdateTasks(boolean isInterrupt) {
		cancelUpdateTask(recurrentUpdateTask, isInterrupt);
		if (isInterrupt) {
			recurrentUpdateTask = null;
		}
	}

	private void cancelSingleUpdateTasks() {
		cancelUpdateTask(singleUpdateTask, true);
		singleUpdateTask = null;
	}

	/**
	 * The task is reset before it is cancelled, so any run that starts after this point finds no
	 * handler.
	 */
	private void cancelUpdateTask(UpdateTask updateTask, boolean isInterrupt) {
		if (updateTask != null) {
			if (isInterrupt) {
				updateTask.reset();
			}
			IThreadManager updateManager = getAppContext().getUpdateManager();
			if (updateManager != null) {
				updateManager.cancel(updateTask, isInterrupt);
			}
		}
	}

	/**
	 * Uses the single task, which ignores the active flag, so it runs even while updates are
	 * deactivated.
	 */
	@Override
	public void runUpdate() {
		if (isLogDebug()) {
			logDebug("runUpdate");
		}
		startUpdate(true, true);
	}

	public void startUpdate(boolean isSingle, boolean isHonorDelay) {
		startUpdate(isSingle, isHonorDelay, 10);
	}

	private void traceUpdateTask(String message, UpdateTask task) {
		if (isLogTrace()) {
			logTrace(message + " " + Strings.systemToString(task) + " " + task + " on " + getModel().getClass().getSimpleName() + " / " + getItemInfo());
		}
	}

	public void startUpdate(boolean isSingle, boolean isHonorDelay, int priorityDelay) {
		startUpdate(isSingle, false, isHonorDelay, priorityDelay);
	}

	/**
	 * The single path reuses one shared single task and may skip it when expiry is required. The
	 * recurrent path schedules the recurrent task at the update interval.
	 */
	public void startUpdate(boolean isSingle, boolean isOnlyIfExpired, boolean isHonorDelay, int priorityDelay) {
		if (isSingle) {
			UpdateTask task;
			synchronized (this) {
				if (singleUpdateTask == null) {
					singleUpdateTask = new UpdateTask(this, true, model.getOrder());
				} 
				task = singleUpdateTask;
			}
			traceUpdateTask("startUpdate - scheduling single update task", task);
			long now = TimeProvider.elapsedRealtime();
			long lastRunTime = lastUpdateTaskRunTime.get();
			// The run time is recorded only when the task is scheduled, so lastRunTime holds the
			// previous run and 0 means none yet. With isOnlyIfExpired the task runs only for a positive
			// interval when nothing ran before or at least the interval has passed. Example:
			// interval 60000, previous run 100000, now 130000 gives 30000 < 60000, so it is
			// skipped.
			if (!isOnlyIfExpired || (updateInterval > 0 && (lastRunTime == 0 || (now - lastRunTime >= updateInterval)))) {
				lastUpdateTaskRunTime.set(now);
				getAppContext().getUpdateManager().runUpdate(model.getOrder(), task);
			}
		} else {
			// Stays true when a recurrent task already exists, so no immediate run is added on
			// this path.
			boolean isSingleTaskScheduled = true;
			synchronized (this) {
				if (recurrentUpdateTask == null) {
					isSingleTaskScheduled = singleUpdateTask != null;
					recurrentUpdateTask = new UpdateTask(this, false, model.getOrder());
				}
			}
			int interval = getUpdateInterval();
			if (interval > 0) {
				traceUpdateTask("startUpdate - scheduling recurrent update task", recurrentUpdateTask);
				// delay the first recurrent run until the interval since the last run has passed
				if (isSingleTaskScheduled) {
					// Example: interval 60000, last run 100000, now 130000. The remaining time is
					// min(60000, 30000) = 30000, and max with the delay 10 gives 30000. When the
					// remaining time is negative, priorityDelay is kept.
					priorityDelay = (int) Math.max(priorityDelay, Math.min(interval, lastUpdateTaskRunTime.get() + interval - TimeProvider.elapsedRealtime()));
				}
				getAppContext().getUpdateManager().scheduleRecurrentUpdate(model.getOrder(), recurrentUpdateTask, interval, priorityDelay, false);
			} else {
				// With no positive interval, one run happens only when the recurrent task was just
				// created and no single task exists.
				if (!isSingleTaskScheduled) {
					getAppContext().getUpdateManager().runUpdate(model.getOrder(), recurrentUpdateTask);
				}
			}
		}
	}

	@Override
	public void addModelListener(IModelListener<Model> listener) {
		synchronized (modelListeners) {
			modelListeners.add(listener);
		}
	}

	@Override
	public void removeModelListener(IModelListener<Model> listener) {
		synchronized (modelListeners) {
			modelListeners.remove(listener);
		}
	}

	@Override
	public List<IModelListener<Model>> cloneModelListeners() {
		synchronized (modelListeners) {
			return new ArrayList<IModelListener<Model>>(modelListeners);
		}
	}

	@Override
	public void addModelListeners(List<IModelListener<Model>> listeners) {
		synchronized (modelListeners) {
			modelListeners.addAll(listeners);
		}
	}

	@Override
	public void dispatchUpdate(int updateType, Runnable modelUpdater) {
		dispatchUpdate(new ModelUpdateInfo<Model>(updateType, model), modelUpdater);
	}

	@Override
	public void dispatchUpdate(int updateType) {
		dispatchUpdate(new ModelUpdateInfo<Model>(updateType, model), null);
	}

	/**
	 * Carries no updater, so the UI runs only if some listener accepts the progress update.
	 */
	public void dispatchProgress(long progress) {
		if (isDispatchProgressEnabled()) {
			dispatchUpdate(new ModelUpdateInfo<Model>(ModelUpdateInfo.LOAD_PROGRESS, getModel(), Long.valueOf(progress)));
		}
	}

	@Override
	public void dispatchUpdate(ModelUpdateInfo<Model> updateInfo) {
		dispatchUpdate(updateInfo, null);
	}

	/**
	 * records the error and dispatches a failure update to the model listeners
	 */
	@Override
	public void dispatchFailure(String error, Throwable ex) {
		// unwrap exceptions with empty message
		if (ex != null) {
			Throwable cause = ex;
			// Walks to the first cause that has a message, stopping at the end of the chain or at
			// a self-referencing cause.
			while (StringUtils.isEmpty(cause.getMessage())) {
				if (cause.getCause() == null || cause.getCause() == cause) {
					break;
				}
				cause = cause.getCause();
			}
			// Example: error "load failed" with an IOException "timeout" becomes "load failed
			// (timeout) /IO/".
			String fullError = error;
			if (error != null) {
				String causeMessage = cause.getMessage();
				if (!StringUtils.isBlank(causeMessage)) {
					fullError += " (" + cause.getMessage() + ")";
				}
				causeMessage = cause.getClass().getSimpleName().replace("Exception", "");
				if (!StringUtils.isBlank(causeMessage)) {
					fullError += " /" + causeMessage + "/";
				}
			}
			if (isLogDebug()) {
				logWarning("dispatchFailure " + error, cause);
				if (ex != cause) {
					fullError += " " + cause;
				}
			}
			error = fullError;
			// Stack traces are written to the debug log only for unchecked throwables: errors and
			// runtime exceptions.
			if (!(cause instanceof Exception) || cause instanceof RuntimeException) {
				StringWriter sw = new StringWriter();
				cause.printStackTrace(new PrintWriter(sw));
				logDebug(sw.toString());
			}
		} else {
			logWarning("dispatchFailure " + error);
		}
		// if error has already been dispatched, do not do it a second time
		if (!getErrorText().equals(error) && !isTerminating()) {
			// Set right away, as well as in the updater, so the same error arriving again before
			// the UI runs is filtered by the check above.
			setErrorText(error);
			setInfoText(null);
			if (isDispatchUpdateEnabled) {
				final String errorContent = error;
				dispatchUpdate(ModelUpdateInfo.LOAD_ERROR, new Runnable() {

					@Override
					public void run() {
						setErrorText(errorContent);
						setInfoText(null);
					}
				});
			} else {
				setErrorText(error);
				setInfoText(null);
			}
		}
	}

	/** dispatches a warning shown as info text */
	@Override
	public void dispatchWarning(String warning, Throwable cause) {
		// Stops at the first cause that has a non-empty message, or at the last cause in the
		// chain.
		while (cause != null) {
			if (!StringUtils.isEmpty(cause.getMessage())) {
				break;
			}
			if (cause.getCause() == null) {
				break;
			}
			cause = cause.getCause();
		}
		if (cause != null) {
			warning += " (" + (cause.getMessage() != null ? cause.getMessage() : "" + cause) + ")";
		}
		logDebug("dispatchWarning " + warning, cause);
		// Unlike dispatchFailure, when dispatch is enabled the info text is set only inside the
		// updater.
		if (!getInfoText().equals(warning) && !isTerminating()) {
			if (isDispatchUpdateEnabled) {
				final String infoContent = warning;
				dispatchUpdate(ModelUpdateInfo.LOAD_WARNING, new Runnable() {

					@Override
					public void run() {
						setErrorText(null);
						setInfoText(infoContent);
					}
				});
			} else {
				setErrorText(null);
				setInfoText(warning);
			}
		}
	}

	@Override
	public void dispatchNotification(final String info) {
		// Unlike failures and warnings, notifications are not suppressed while terminating.
		if (!getInfoText().equals(info)) {
			if (isDispatchUpdateEnabled) {
				dispatchUpdate(ModelUpdateInfo.NOTIFICATION, new Runnable() {

					@Override
					public void run() {
						setErrorText(null);
						setInfoText(info);
					}
				});
			} else {
				setErrorText(null);
				setInfoText(info);
			}
		}
	}

	@Override
	public void dispatchUpdate(ModelUpdateInfo<Model> updateInfo, Runnable modelUpdater) {
		if (!isDispatchUpdateEnabled) {
			return;
		}
		// async listeners rejecting the update are skipped until some listener accepts it
		boolean isInvokeUIUpdater = false;
		// The first plain listener, or async listener that returns true, sets the flag. Later
		// async listeners are still asked, but their answer no longer matters. Example: [async
		// false, async true, plain] gives skip, accept, accept. An exception in onBeforeUpdate is
		// logged and counts as a rejection.
		List<IModelListener<Model>> listeners = copyModelListeners();
		for (IModelListener<Model> listener : listeners) {
			if (listener instanceof IAsyncModelListener) {
				boolean isUIRunRequested;
				try {
					isUIRunRequested = ((IAsyncModelListener<Model>) listener).onBeforeUpdate(updateInfo);
				} catch (Exception ex) {
					logError("error while invoking async listeners", ex);
					continue;
				}
				if (!isUIRunRequested && !isInvokeUIUpdater) {
					continue;
				}
			}
			isInvokeUIUpdater = true;
		}
		// A UI run also happens when an updater is given, even if no listener accepts, so state
		// changes still apply. ModelUpdater then notifies every listener, including those that
		// rejected.
		if (modelUpdater != null || isInvokeUIUpdater) {
			Platform.INSTANCE.createUIInvoker(new ModelUpdater<Model>(this, updateInfo, modelUpdater)).start();
		}
	}

	public String getCacheName() {
		return cacheName;
	}

	public boolean isOfflineIfCacheAvailable() {
		// True if either this handler or the app context enables it.
		return isOfflineIfCacheAvailable || getAppContext().isOfflineIfCacheAvailable();
	}

	public void setOfflineIfCacheAvailable(boolean isOfflineIfCacheAvailable) {
		this.isOfflineIfCacheAvailable = isOfflineIfCacheAvailable;
	}

	public List<IModelListener<Model>> copyModelListeners() {
		synchronized (modelListeners) {
			return new ArrayList<IModelListener<Model>>(modelListeners);
		}
	}

	public synchronized void setInterruptOnDeactivate(boolean interruptOnDeactivate) {
		this.interruptOnDeactivate = interruptOnDeactivate;
	}

	public abstract void performUpdate();

	public abstract String getItemInfo();

	/**
	 * Reported through dispatchFailure with no cause, so it sets the error text and sends a
	 * LOAD_ERROR update. The message depends on whether embed mode is on.
	 */
	public void dispatchNoOfflineDataWarning(String url) {
		String msg;
		if (!getAppContext().getSharedStore().isEmbedModeOn()) {
			msg = "Offline mode is on, but no data downloaded to cache yet for " + getDisplayName() + " (" + url + ")";
		} else {
			msg = "No embed data was imported for " + getDisplayName() + " (" + getCacheName() + ")";
		}
		dispatchFailure(msg, null);
	}

	public String getDisplayName() {
		// Uses "resource" when there is no model.
		return getModel() != null ? getModel().getDisplayName() : "resource";
	}
}

/*
 * Buffers report entries in a queue and writes them to disk as report files. start schedules an
 * initial run that waits for server time and runs ReportFileCleanup. Only after cleanup succeeds
 * does it mark initialization done and schedule periodic flushes; otherwise it retries after a
 * delay. Flushes also run when the queue passes a size trigger and on stop. Each flush writes
 * every popped partition to a temporary file, renames it into the storage folder, and returns
 * unwritten entries to the queue on failure.
 */
package com.evbetia.player.app.report.file;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.report.queue.ReportPartition;
import com.evbetia.player.app.report.queue.ReportQueue;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.file.FilesIterable;
import com.evbetia.player.util.time.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReportSaveWorker<T, QueueType extends ReportQueue<T>> {
    /**
     * Lifecycle flags: start can succeed once and only before stop, and isInitFinished gates
     * getReportFiles until the first cleanup succeeds.
     */
    final AtomicBoolean isTerminated = new AtomicBoolean(false);
    final AtomicBoolean wasStarted = new AtomicBoolean(false);
    final AtomicBoolean isInitFinished = new AtomicBoolean(false);
    /**
     * Held for the duration of flushToDiskRun, so concurrent triggers skip instead of draining the
     * queue twice at once.
     */
    AtomicBoolean isFlushRunning = new AtomicBoolean(false);
    final ReportSaveWorkerConf workerConf;
    final int QUEUE_SIZE_FLUSH_TRIGGER;

    final IAppContext appContext;
    final ObjectLogger logger;
    final ScheduledExecutorService executor;
    final QueueType reportEntries;
    final ReportWriter<T> reportWriter;
    final TimeProvider timeProvider;
    final File reportFileStorage;
    final public File reportTmpStorage;
    final String filePrefix;

    public ReportSaveWorker(IAppContext appContext,
                            ReportSaveWorkerConf workerConf,
                            ScheduledExecutorService executor,
                            QueueType reportEntries,
                            ReportWriter<T> reportWriter,
                            TimeProvider timeProvider,
                            String filePrefix) {
        this.workerConf = workerConf;
        this.QUEUE_SIZE_FLUSH_TRIGGER = workerConf.getQueueSizeFlushTrigger();
        this.appContext = appContext;
        logger = new ObjectLogger(appContext.getLogger(), this, workerConf.getName());
        this.executor = executor;
        this.reportEntries = reportEntries;
        this.reportWriter = reportWriter;
        this.timeProvider = timeProvider;
        // Final files and their temporary counterparts live in separate folders under the app
        // storage, so half-written files stay out of the listed folder.
        reportFileStorage = setupStorageDirectory("reports/" + workerConf.getDirectoryName());
        reportTmpStorage = setupStorageDirectory("reports/tmp/" + workerConf.getDirectoryName());
        this.filePrefix = filePrefix;
    }

    public void start() {
        if (!wasStarted.compareAndSet(false, true) || isTerminated.get()) {
            logger.warning("already started or terminated");
            return;
        }
        logger.debug("starting");
        // Initialization is deferred by 8 seconds after start and runs on the executor thread.
        executor.schedule(this::initialRun, 8, TimeUnit.SECONDS);
    }

    private void initialRun() {
        Platform.INSTANCE.setThreadTrafficStatsTag(6);
        long initStart = timeProvider.getActiveTime();
        if (isRunning()) {
            // The wait is given !isRunning() as its stop condition, so a stop during startup can
            // cut it short.
            timeProvider.waitForServerTime(appContext, 5000,
                    () -> !isRunning());
            if (cleanOldFiles()) {
                isInitFinished.set(true);
                // The first flush is timed from initStart: with an interval of 60 and
                // getActiveTime having advanced by 20 during init, the first flush comes 40 later;
                // if init took longer than the interval, it runs at once.
                executor.scheduleAtFixedRate(
                        this::flushToDiskRun,
                        Math.max(workerConf.getQueueFlushIntervalSec() - timeProvider.getActiveTime() + initStart, 0),
                        workerConf.getQueueFlushIntervalSec(),
                        TimeUnit.SECONDS);
            } else if (isRunning()) {
                // Cleanup failed while still running, so an error is shown and the whole initial
                // run is retried after the configured init delay; if the worker was stopped
                // meanwhile, nothing is rescheduled.
                appContext.displaySystemMessage(null, workerConf.getName() + " file cleanup has failed", 0xFFFF0000);
                executor.schedule(this::initialRun, workerConf.getInitDelaySec(), TimeUnit.SECONDS);
            }
        }
    }

    public boolean cleanOldFiles() {
        return new ReportFileCleanup(
            appContext, timeProvider, reportTmpStorage, reportFileStorage, this::listReportFiles, this::isRunning,
                workerConf.getMaxFileCount(), workerConf.getCleanupFileAge(), workerConf.getName()
        ).clean();
    }

    public void stop() {
        logger.info("stopping");
        // Only the first stop after a start proceeds. The final triggerFlush is submitted before
        // shutdown, and shutdown still lets that submitted task run, so queued entries get one
        // last write.
        if (!isTerminated.compareAndSet(false, true) || !wasStarted.get()) {
            logger.warning("already stopped or not started");
            return;
        }
        isTerminated.set(true);
        triggerFlush();
        executor.shutdown();
    }

    public void add(T entry) {
        if (workerConf.getXTrace() && logger.isLogTrace()) {
            logger.trace("adding report entry to queue: " + entry);
        }

        // addEntry returns the resulting queue size; exceeding the trigger requests an immediate
        // flush instead of waiting for the scheduled one.
        if (reportEntries.addEntry(entry) > QUEUE_SIZE_FLUSH_TRIGGER) {
            triggerFlush();
        }
    }

    public void triggerFlush() {
        // Skipped while a flush is in progress or after the executor has been shut down.
        if (!isFlushRunning.get() && !executor.isShutdown()) {
            executor.execute(this::flushToDiskRun);
        } else {
            logger.debug("ignoring triggerFlush " + (isFlushRunning.get() ? " running" : "shutdown"));
        }
    }

    public void flushToDiskRun() {
        if (!isFlushRunning.compareAndSet(false, true)) {
            return;
        }
        Platform.INSTANCE.setThreadTrafficStatsTag(6);
        LinkedList<ReportPartition<T>> backup = new LinkedList<>(reportEntries.popEntries(isTerminated.get()));
        if (!backup.isEmpty()) {
            logger.debug("flushing to disk  report entries");
        }
        // Partitions are committed in order and removed only after their file is written, so after
        // an exception the backup holds the failed partition and all later ones.
        while (!backup.isEmpty()) {
            try {
                ReportPartition<T> part = backup.getFirst();
                commitToDisk(part.getPrefix(), part.getEntries());
                backup.removeFirst();
            } catch (Throwable e) {
                if (!logger.isLogDebug()) {
                    logger.error("failed to flush entries, returning entries to queue (" + e + ")");
                } else {
                    logger.error("failed to flush entries, returning entries to queue", e);
                }
                // Everything not yet written is requeued and this run ends; the entries are
                // retried on a later flush.
                returnFailedBack(backup);
                backup.clear();
            }
        }
        // Cleared last, so another flush can start only after this one has finished.
        isFlushRunning.set(false);
    }

    private void returnFailedBack(LinkedList<ReportPartition<T>> flushFailed) {
        LinkedList<T> toReturnBack = new LinkedList<>();
        for (ReportPartition<T> partition : flushFailed) {
            toReturnBack.addAll(partition.getEntries());
        }
        // Keeps only the newest entries up to the overflow limit: with 1200 failed entries and a
        // limit of 1000, the first 200 are dropped before requeueing.
        int toDiscard = toReturnBack.size() - workerConf.getQueueOverflowDiscard();
        if (toDiscard > 0) {
            logger.error("queue overflow, wiping out " + toDiscard + " older entries");
            while (toReturnBack.size() > workerConf.getQueueOverflowDiscard()) {
                toReturnBack.removeFirst();
            }
        }
        reportEntries.addBack(toReturnBack);
    }

    public void commitToDisk(String prefix, List<T> entries) throws Exception {
        // The name is the file prefix plus the current time, with the partition prefix in front:
        // prefix "p", filePrefix "imp" and time 1000 give "pimp--1000".
        String fileName = filePrefix + "--" + timeProvider.getCurrentTime();
        if (!prefix.isEmpty()) {
            fileName = prefix + fileName;
        }
        File tmpFile = new File(reportTmpStorage, fileName + ".tmp");
        // PrintWriter does not throw on write errors, so checkError, which also flushes, is the
        // only way a failure surfaces, and it is checked before close.
        try (PrintWriter pw = new PrintWriter(tmpFile)) {
            for (T entry : entries) {
                reportWriter.writeReportEntry(entry, pw);
            }
            if (pw.checkError()) {
                throw new IOException("failed to write report file " + fileName);
            }
        }

        File file = new File(reportFileStorage, fileName + '.' + workerConf.getFileExtension());
        // Two commits in the same time tick would share a name; a random UUID suffix keeps the
        // earlier file from being overwritten.
        if (file.exists()) {
            // a file with this name already exists, add a unique suffix
            file = new File(reportFileStorage,
                    fileName + "--" + UUID.randomUUID() + '.' + workerConf.getFileExtension());
        }
        // The rename publishes the complete file into the listed folder in one step; on failure
        // the temporary file is left behind, and cleanup later removes .tmp files.
        if (!tmpFile.renameTo(file)) {
            throw new IOException("failed to commit report file " + fileName);
        }
    }

    public boolean isRunning() {
        // True between a successful start and stop, as long as the executor hasn't been shut down.
        return !isTerminated.get() && wasStarted.get() && !executor.isShutdown();
    }

    public FilesIterable getReportFiles() {
        // Before the first successful cleanup, or after stop, callers see no files.
        if (!isInitFinished.get() || !isRunning()) {
            // not initialized yet or stopped
            return FilesIterable.EMPTY;
        }
        return listReportFiles();
    }

    private FilesIterable listReportFiles() {
        try {
            if (reportFileStorage.exists()) {
                return FileUtil.iterateFiles(reportFileStorage, new String[] {workerConf.getFileExtension()});
            }
        } catch (IOException e) {
            appContext.reportUnexpectedError(null, "Error listing report files", e);
        }
        return FilesIterable.EMPTY;
    }

    /**
     * Null-safe helper that returns an empty listing when there is no worker.
     */
    public static FilesIterable getReportFiles(ReportSaveWorker instance) {
        return instance != null ? instance.getReportFiles() : FilesIterable.EMPTY;
    }


    private File setupStorageDirectory(String path) {
        File dir = new File(appContext.getStorageDirectory(), path);
        // mkdirs also returns false for a folder that already exists, so failure is reported only
        // when the folder is still missing.
        if (!dir.mkdirs() && !dir.exists()) {
            String errorMessage= "creating directory " + dir + " has failed";
            logger.error(errorMessage);
            appContext.displaySystemMessage(null, errorMessage, 0xFFFF0000);
        }
        try {
            // An empty .nomedia marker file is created in each storage folder; a failure here only
            // logs a warning.
            File noMediaFile = new File(dir, ".nomedia");
            //noinspection ResultOfMethodCallIgnored
            noMediaFile.createNewFile();
        } catch (Exception e) {
            logger.warning("can't create .no media file", e);
        }
        return dir;
    }
}

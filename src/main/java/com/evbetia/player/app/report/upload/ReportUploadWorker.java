/*
 * Runs periodic report uploads on a scheduled executor. start schedules uploadMediaReportsRun
 * once, 20 seconds after the call and then uploadPeriodMs after each run finishes, but only when
 * the app context has reporting enabled; stop shuts the executor down. Each run takes a fresh
 * closeable file collection from the supplier and passes its iterator to the handler only when it
 * has at least one file. Every failure becomes a log entry and a system message.
 */
package com.evbetia.player.app.report.upload;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.file.FilesIterable;
import com.evbetia.player.util.function.SupplierEx;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReportUploadWorker {

    /**
     * upload gets an iterator with at least one file; the collection behind it is closed right
     * after upload returns, so the files must be read before returning.
     */
    public interface ReportUploadHandler {
        void upload(Iterator<File> reports) throws Exception;
    }

    final AtomicBoolean isTerminated = new AtomicBoolean(false);
    final AtomicBoolean wasStarted = new AtomicBoolean(false);

    final boolean XTRACE = false;

    final IAppContext appContext;
    final ObjectLogger logger;
    final ScheduledExecutorService uploadExecutor;
    final int uploadPeriodMs;

    final SupplierEx<FilesIterable, RuntimeException> reportSupplier;
    final ReportUploadHandler uploadHandler;

    public ReportUploadWorker(IAppContext appContext, ScheduledExecutorService uploadExecutor, SupplierEx<FilesIterable, RuntimeException> reportSupplier,
                              ReportUploadHandler uploadHandler, int uploadPeriodMs, String name) {
        this.appContext = appContext;
        this.logger = new ObjectLogger(appContext.getLogger(), this, name);

        this.uploadExecutor = uploadExecutor;
        this.uploadPeriodMs = uploadPeriodMs;

        this.reportSupplier = reportSupplier;
        this.uploadHandler = uploadHandler;
    }

    public synchronized void start() {

        logger.info("starting");

        // wasStarted is set by the first call even when the worker is already terminated or
        // reporting is disabled, so every later start only warns.
        if (wasStarted.compareAndSet(false, true) && !isTerminated.get()) {
            if (appContext.isReportingEnabled()) {
                uploadExecutor.scheduleWithFixedDelay(this::uploadMediaReportsRun, 20_000, uploadPeriodMs, TimeUnit.MILLISECONDS);
                if (logger.isLogDebug()) logger.debug("report uploader started");
            } else {
                logger.info("reporting is disabled");
            }
        } else {
            logger.warning("already started or terminated");
        }
    }

    public void stop() {

        logger.debug("stopping");

        // isTerminated is set even if start never ran, which makes a later start refuse; shutdown
        // ends the whole executor passed in, not only this task.
        if (isTerminated.compareAndSet(false, true) && wasStarted.get()) {
            uploadExecutor.shutdown();
        } else {
            logger.warning("already stopped or not started");
        }
    }

    public void uploadMediaReports() {
        // Throwable is caught so that nothing escapes a scheduled run, since a fixed-delay task
        // that throws gets no further runs.
        try (FilesIterable reportsIter = reportSupplier.get()) {
            Iterator<File> reportsIt = reportsIter.iterator();
            if (reportsIt.hasNext()) {
                try {
                    logger.trace("uploading reports");

                    uploadHandler.upload(reportsIt);
                } catch (Exception e) {
                    logClientError("error uploading media reports ", e);
                }
            }
        } catch (Throwable iterationError) {
            logClientError("error iterating media reports ", iterationError);
        }
    }

    public void uploadMediaReportsRun() {
        Platform.INSTANCE.setThreadTrafficStatsTag(7);

        uploadMediaReports();
    }

    /**
     * Without debug logging only the reason and the exception's text are logged, with no stack
     * trace.
     */
    private void logClientError(String reason, Throwable e) {
        if (!logger.isLogDebug()) {
            logger.error(reason + " " + e);
        } else {
            logger.error(reason, e);
        }

        appContext.displaySystemMessage(null, "Error uploading reports " + e.getMessage(), -290559);
    }
}

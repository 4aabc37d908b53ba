/*
 * Builds and runs the player's reporting: a monitor updater and two save-then-upload pipelines.
 * Play counts and events are aggregated, saved to files and uploaded to the media report URL
 * through the collector client. Impressions are queued, split into time intervals, saved and
 * uploaded through an S3 handler that shares the saver's temporary storage. The constructor only
 * builds the pipelines; init starts them, and shutdown stops them and then the shared executors.
 * The report methods do nothing unless reporting is enabled on the stored app context, and each
 * ImpressionData flag gates its own pipeline.
 */
package com.evbetia.player.app.report;

import com.evbetia.collector.client.ReportCollectorClient;
import com.evbetia.collector.data.IAggregatableReportEntry;
import com.evbetia.collector.data.impl.EventReportEntry;
import com.evbetia.collector.data.impl.MediaReportEntry;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.report.data.ImpressionReportEntry;
import com.evbetia.player.app.report.data.ImpressionReportQueueEntry;
import com.evbetia.player.app.report.file.ReportSaveWorker;
import com.evbetia.player.app.report.file.ReportSaveWorkerConf;
import com.evbetia.player.app.report.file.ReportWriter;
import com.evbetia.player.app.report.monitor.MonitorUpdateWorker;
import com.evbetia.player.app.report.queue.AggregateReportQueue;
import com.evbetia.player.app.report.queue.IntervalReportSplitter;
import com.evbetia.player.app.report.queue.PlainReportQueue;
import com.evbetia.player.app.report.upload.ReportUploadS3Handler;
import com.evbetia.player.app.report.upload.ReportUploadWorker;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.ExecutorPool;
import com.evbetia.player.util.function.SupplierEx;
import com.evbetia.player.util.time.TimeProvider;

import java.util.TimeZone;
import java.util.concurrent.ScheduledExecutorService;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.apache.commons.lang3.StringUtils;

public class AppReportManager extends Loggable implements IReportManager {
    private final MonitorUpdateWorker monitorUpdater;
    private final ReportSaveWorker<IAggregatableReportEntry<?>, AggregateReportQueue> playCountSaver;
    private final ReportUploadWorker playCountUploader;
    private final ReportSaveWorker<ImpressionReportQueueEntry, PlainReportQueue<ImpressionReportQueueEntry>> impressionSaver;
    private final ReportUploadWorker impressionUploader;

    private final ExecutorPool executors;

    /**
     * The clock used for entry timestamps, and the player id stamped on saved reports and
     * impression entries.
     */
    final TimeProvider timeProvider;
    final String playerId;
    IAppContext appContext;

    public AppReportManager(final IAppContext appContext)
    {
        this.appContext = appContext;

        // Every worker executor is created through this one builder, so the ExecutorPool made from
        // it at the end can shut them all down together.
        ExecutorPool.Builder executorsBuilder = new ExecutorPool.Builder(appContext);

        timeProvider = TimeProvider.DEFAULT_TIME_PROVIDER;
        playerId = appContext.getPlayerInfo().getPlayerId();
        // Adapts the shared TimeProvider to the collector's time interface, so collector
        // timestamps and entry timestamps come from the same clock.
        ReportCollectorClient.ITimeProvider reportClientTimeProvider = timeProvider::getCurrentTime;

        ReportCollectorClient reportCollectorClient = new ReportCollectorClient(playerId,
                reportClientTimeProvider);

        ScheduledExecutorService monitorUpdaterExecutor =
                executorsBuilder.createWorkerExecutor(MonitorUpdateWorker.class.getSimpleName());

        monitorUpdater = new MonitorUpdateWorker(
                appContext,
                monitorUpdaterExecutor,
                reportCollectorClient);

        // The URL is logged only at construction. The upload handler below reads getMediaReportUrl
        // on every upload, so later changes to the URL are still used.
        logInfo("play report upload url=" + appContext.getMediaReportUrl());
        ReportSaveWorkerConf playCountConf = AppReportConf.getPlayCountSaveConf();
        ScheduledExecutorService playCountSaveExecutor =
                executorsBuilder.createWorkerExecutor(
                        ReportSaveWorker.class.getSimpleName() + playCountConf.getName());
        // Play-count and event entries go into an aggregating queue, which lets repeated entries
        // be combined before saving.
        AggregateReportQueue playCountAggregator = new AggregateReportQueue();
        ReportWriter playCountWriter = ReportWriter.reportEntryWriter();
        playCountSaver = new ReportSaveWorker<>(
                appContext,
                playCountConf,
                playCountSaveExecutor,
                playCountAggregator,
                playCountWriter,
                timeProvider,
                playerId);

        ScheduledExecutorService playCountUploadExecutor = executorsBuilder.createWorkerExecutor(
                ReportUploadWorker.class.getSimpleName());

        // Reads the saver's current report files on each upload pass, so the uploader only ever
        // sees what the saver has already written.
        SupplierEx playCountFilesSupplier = () -> ReportSaveWorker.getReportFiles(playCountSaver);
        ReportUploadWorker.ReportUploadHandler playCountUploadHandler =
                (files) -> reportCollectorClient.uploadMediaReportData(appContext.getMediaReportUrl(), files);

        playCountUploader = new ReportUploadWorker(
                appContext,
                playCountUploadExecutor,
                playCountFilesSupplier,
                playCountUploadHandler,
                appContext.getReportInteval(),
                playCountConf.getName() + "Upload");

        ReportSaveWorkerConf impressionConf = AppReportConf.getImpressionSaveConf();
        // Converts the flush interval from seconds to milliseconds using long math. For example,
        // 900 seconds becomes 900000.
        final long intervalMillis = impressionConf.getQueueFlushIntervalSec() * 1000L;
        ScheduledExecutorService impressionSaveExecutor =
                executorsBuilder.createWorkerExecutor(ReportSaveWorker.class.getSimpleName() + impressionConf.getName());
        // Impressions are placed into intervals by their play-end time, so each saved file covers
        // one interval window.
        Function1<ImpressionReportQueueEntry, Long> extractor = ImpressionReportEntry::getPlayEndUtc;
        // Builds each interval's storage path prefix from the interval length, the interval start
        // and the entry's company key.
        Function2<Long, ImpressionReportQueueEntry, String> intervalPrefixFunction =
                (intervalStart, entry) -> formatImpressionPrefix(intervalMillis, intervalStart, entry);
        IntervalReportSplitter impressionSplitter =
                new IntervalReportSplitter<>(
                        extractor, timeProvider, intervalMillis, intervalPrefixFunction
                );
        PlainReportQueue<ImpressionReportQueueEntry> impressionQueue = new PlainReportQueue<ImpressionReportQueueEntry>(impressionSplitter);
        ReportWriter impressionWriter = ReportWriter.reportEntryWriter();
        impressionSaver = new ReportSaveWorker<>(
                appContext,
                impressionConf,
                impressionSaveExecutor,
                impressionQueue,
                impressionWriter,
                timeProvider,
                playerId);

        String impressionUploadName = impressionConf.getName() + "S3";
        // The S3 handler gets the saver's temporary storage, so it uploads from the same place the
        // impression saver writes.
        ReportUploadS3Handler impressionUploadHandler = new ReportUploadS3Handler(appContext, impressionUploadName, impressionSaver.reportTmpStorage);
        ScheduledExecutorService impressionUploadExecutor =
                executorsBuilder.createWorkerExecutor(ReportUploadWorker.class.getSimpleName());
        SupplierEx impressionFilesSupplier = () -> ReportSaveWorker.getReportFiles(impressionSaver);

        // Impression uploads run every half flush interval. For example, 900 seconds gives 900 *
        // 1000 / 2 = 450000.
        impressionUploader = new ReportUploadWorker(
                appContext,
                impressionUploadExecutor,
                impressionFilesSupplier,
                impressionUploadHandler::upload,
                impressionConf.getQueueFlushIntervalSec() * 1000 / 2,
                impressionConf.getName() + "Upload");

        ILogger logger = appContext.getLogger();
        ObjectLogger objectLogger = new ObjectLogger(logger, this);
        // Created last, after all five worker executors are registered with the builder.
        executors = new ExecutorPool(executorsBuilder, objectLogger);
    }

    /**
     * Encodes the interval length in minutes and the start in seconds. For example, interval
     * 900000 and start 3600000 give "15" and "3600", followed by the entry's company key.
     */
    private String formatImpressionPrefix(Long interval, Long startTime, ImpressionReportQueueEntry entry) {
        return ReportUploadS3Handler.encodePathPrefix(
            "interval",
            "" + interval / 60000L,
            "" + startTime / 1000L,
            entry.companyKey);
    }

    /**
     * Reads the reporting flag from the passed context, not the stored field. When reporting is
     * disabled, no worker starts, though the executors still exist for shutdown.
     */
    public void init(IAppContext appContext)
    {
        logDebug("initializing report manager");

        if(appContext.isReportingEnabled())
        {
            monitorUpdater.start();
            playCountSaver.start();
            playCountUploader.start();
            impressionSaver.start();
            impressionUploader.start();
        }
        else
        {
            logDebug("play count report is disabled");
        }
    }

    /**
     * Workers are stopped before their executors are shut down. The pool is given a limit of 8000,
     * and an interrupt while waiting is only logged.
     */
    public void shutdown()
    {
        logDebug("stopping report manager");
        monitorUpdater.stop();
        playCountSaver.stop();
        playCountUploader.stop();
        impressionSaver.stop();
        impressionUploader.stop();

        try
        {
            executors.shutdownAll(8000);
        }
        catch (InterruptedException e)
        {
            logWarning("shutdown was interrupted");
        }
    }

    /**
     * One timestamp is shared by both entries. The play-count and impression entries are gated
     * separately, so either, both or neither may be recorded.
     */
    @Override
    public void reportWidgetPlay(WidgetPlayReport report, ImpressionData impressionData)
    {
        if (appContext.isReportingEnabled())
        {
            long currTime = timeProvider.getCurrentTime();

            if(impressionData.isPlayCountEnabled()) {
                reportPlay(new MediaReportEntry(
                    currTime,
                    report.screenKey,
                    report.mainPlaylistKey,
                    report.playlistKey,
                    report.creativeKey,
                    report.mediaKey,
                    report.widgetName,
                    report.w,
                    report.h,
                    report.flags,
                    report.duration,
                    report.count,
                    report.clickCount
                ));
            }

            if (impressionData.isImpressionEnabled())
            {
                reportImpression(new ImpressionReportQueueEntry(
                    playerId,
                    report.companyKey,
                    report.screenKey,
                    report.playlistKey,
                    report.creativeKey,
                    report.mediaKey,
                    report.mediaType,
                    impressionData.impressionKey,
                    report.widgetName,
                    TimeZone.getDefault().getOffset(currTime) / 1000,
                    currTime,
                    report.duration,
                    report.count,
                    report.clickCount,
                    ""));
            }
        }
    }

    /**
     * Item plays use the creative key as the media key unless the report's media key is non-blank.
     * The impression has no widget name and a click count of 0.
     */
    @Override
    public void reportItemPlay(ItemPlayReport report, ImpressionData impressionData)
    {
        if(appContext.isReportingEnabled())
        {
            long currTime = timeProvider.getCurrentTime();

            if(impressionData.isPlayCountEnabled())
            {
                String mediaKey = report.creativeKey;
                if(!StringUtils.isBlank(report.mediaKey))
                {
                    mediaKey = report.mediaKey;
                }

                reportPlay(new MediaReportEntry(
                    currTime,
                    report.screenKey,
                    report.mainPlaylistKey,
                    report.playlistKey,
                    mediaKey,
                    null,
                    report.duration,
                    report.count
                ));
            }

            if(impressionData.isImpressionEnabled() && appContext.isReportingEnabled()) {
                reportImpression(new ImpressionReportQueueEntry(
                    playerId,
                    report.companyKey,
                    report.screenKey,
                    report.playlistKey,
                    report.creativeKey,
                    report.mediaKey,
                    report.mediaType,
                    impressionData.impressionKey,
                    null,
                    TimeZone.getDefault().getOffset(currTime) / 1000,
                    currTime,
                    report.duration,
                    report.count,
                    0L,
                    ""));
            }
        }
    }

    /**
     * Events go through the play-count saver and are uploaded with play counts to the media report
     * URL.
     */
    @Override
    public void reportEvent(String category, String action, long value)
    {
        if(appContext.isReportingEnabled())
        {
            long currTime = timeProvider.getCurrentTime();

            reportPlay(new EventReportEntry(
                currTime,
                category,
                action,
                value
            ));
        }
    }

    /**
     * Only adds the entry to the saver's queue. Saving and uploading happen later on the workers'
     * executors.
     */
    private void reportPlay(IAggregatableReportEntry<?> entry)
    {
        playCountSaver.add(entry);
    }

    private void reportImpression(ImpressionReportQueueEntry entry)
    {
        impressionSaver.add(entry);
    }
}

/*
 * Deletes leftover temporary files, report files older than a maximum age, and the oldest report
 * files when there are too many. clean runs these steps in order and waits for server time in
 * between, because age checks need a positive current time. Report files are listed twice through
 * the supplied provider: first to delete aged files and count the rest, then, only if that count
 * exceeds the limit, to trim the oldest. The isActive supplier is polled throughout so a stopped
 * owner interrupts cleanup, and the boolean result tells the caller whether cleanup completed
 * while still active.
 */
package com.evbetia.player.app.report.file;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.file.FilesIterable;
import com.evbetia.player.util.function.SupplierEx;
import com.evbetia.player.util.time.TimeProvider;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ReportFileCleanup {
    final IAppContext appContext;
    final ObjectLogger logger;
    /**
     * Limit on kept report files; twice this value caps how many files are counted or loaded into
     * memory.
     */
    final int MAX_FILE_COUNT;
    /**
     * Maximum age, compared against the current time minus File.lastModified, so it must use the
     * same units as those values.
     */
    final long MAX_FILE_AGE;
    final TimeProvider timeProvider;
    final File tmpFolder;
    final File filesFolder;
    final SupplierEx<FilesIterable, RuntimeException> fileProvider;
    final SupplierEx<Boolean, RuntimeException> isActive;

    public ReportFileCleanup(IAppContext appContext,
                             TimeProvider timeProvider,
                             File tmpFolder,
                             File filesFolder,
                             SupplierEx<FilesIterable, RuntimeException> fileProvider,
                             SupplierEx<Boolean, RuntimeException> isActive,
                             int maxFileCount,
                             long maxFileAge,
                             String loggerName) {
        this.appContext = appContext;
        logger = new ObjectLogger(appContext.getLogger(), this, loggerName);
        this.MAX_FILE_COUNT = maxFileCount;
        this.MAX_FILE_AGE = maxFileAge;
        this.timeProvider = timeProvider;
        this.tmpFolder = tmpFolder;
        this.filesFolder = filesFolder;
        this.fileProvider = fileProvider;
        this.isActive = isActive;
    }

    /**
     * Removes temporary files, aged report files and excess report files
     *
     * @return true if cleanup finished while still active
     */
    public boolean clean() {
        logger.debug("cleanup: cleaning files");
        // Temporary files are removed from both folders unconditionally, before server time is
        // known and before any report file is listed.
        FileUtil.deleteAllFiles(tmpFolder, new String[] {"tmp"});
        FileUtil.deleteAllFiles(filesFolder, new String[] {"tmp"});
        logger.debug("cleanup: waiting for server time");
        // Gives the time provider a 20000 limit to obtain server time, with !isActive as its stop
        // condition; without server time, aged files can't be detected.
        timeProvider.waitForServerTime(appContext, 20000,
                () -> !isActive.get());
        long totalFiles;
        // try-with-resources closes the listing; any failure, including one from the provider,
        // ends cleanup through onCleanupError.
        try (FilesIterable files = fileProvider.get()) {
            totalFiles = cleanupAgedAndCount(files.iterator());
        } catch (Throwable e) {
            return onCleanupError("Error listing report files", e);
        }
        if (!isActive.get()) {
            logger.debug("cleanup: stopped, skipping");
            return false;
        }
        if (totalFiles > MAX_FILE_COUNT) {  // too many files, drop the oldest
            // A fresh listing is taken because the first iterator is consumed and aged files may
            // have been deleted since.
            try (FilesIterable files = fileProvider.get()) {
                cleanupExcessFiles(files.iterator());
            } catch (Throwable e) {
                return onCleanupError("Error listing report files", e);
            }
        }
        logger.debug("cleanup: finished");
        // Returns false if the owner stopped during the excess pass, so callers treat cleanup as
        // unfinished.
        return isActive.get();
    }

    private boolean onCleanupError(String errorMessage, Throwable e) {
        // The error is only reported while still active; either way cleanup counts as failed.
        if (isActive.get()) {
            appContext.reportUnexpectedError(null, errorMessage, e);
        }
        return false;
    }

    private long cleanupAgedAndCount(Iterator<File> files) {
        logger.debug("cleanup: getting report files");
        if (!files.hasNext()) {
            logger.debug("cleanup: no files in report directory, skip clean up");
            return 0;
        }
        logger.debug("cleanup: checking and cleaning up old files");
        // A non-positive current time means server time is unknown, so file ages are not checked
        // and files are only counted.
        long currentTime = timeProvider.getCurrentTime();
        long totalFiles = 0;
        long deletedCount = 0;
        if (currentTime > 0) {    // ONLINE
            logger.debug("cleanup: online, has server time, cleaning old files");
            while (files.hasNext()) {
                File f = files.next();
                ++totalFiles;
                // Deletion counts only when it succeeds, so a file that can't be deleted still
                // counts toward the total.
                if (currentTime - f.lastModified() > MAX_FILE_AGE && safeDelete(f)) {
                    ++deletedCount;
                }
                // Counting stops once the total passes twice the limit; with a limit of 100 it
                // stops at 201, which is enough to trigger the excess pass.
                if (!isActive.get() || totalFiles > MAX_FILE_COUNT * 2) {
                    break;
                }
            }
            logger.debug("cleanup: deleted " + deletedCount + " old report files from " + totalFiles + " total");
        } else {  // OFFLINE
            logger.debug("cleanup: offline, checking file count");
            while (files.hasNext()) {
                files.next();
                ++totalFiles;
                if (!isActive.get() || totalFiles > MAX_FILE_COUNT * 2) {
                    break;
                }
            }
        }
        // Returns files seen minus files deleted: 150 seen and 30 deleted gives 120.
        return totalFiles - deletedCount;
    }

    private boolean cleanupExcessFiles(Iterator<File> files) {
        logger.debug("cleanup: getting file list");
        // Every file is collected so the files can be sorted by age; loading stops past twice the
        // limit to bound memory.
        List<File> fileList = new LinkedList<>();
        while (files.hasNext()) {
            fileList.add(files.next());
            // Beyond twice the limit the whole folder is deleted and recreated instead of sorted,
            // which removes every report file at once.
            if (fileList.size() > MAX_FILE_COUNT * 2) {
                logger.error("cleanup: too many old report files, wiping out all");
                appContext.displaySystemMessage(null, "Too many report files, wiping out", 0xFFFB9101);
                if (!FileUtil.safeDelete(filesFolder)) {
                    logger.error("cleanup: can't wipe out old files");
                    appContext.displaySystemMessage(null, "Can't wipe out old report files", 0xFFFF0000);
                    return false;
                }

                //noinspection ResultOfMethodCallIgnored
                filesFolder.mkdirs();
                return true;
            }
            if (!isActive.get()) {
                logger.debug("cleanup: queue stopped, skipping");
                return false;
            }
        }
        int fileCount = fileList.size();
        if (fileCount > MAX_FILE_COUNT) {
            logger.warning("cleanup: too many report files aggregated (" + fileCount + "), cleaning up");
            logger.debug("cleanup: building and sorting file list");
            // Timestamps are read once into a map, so the comparator doesn't query the file system
            // on every comparison and sees stable values.
            Map<File, Long> lastModified = new HashMap<>(fileList.size());
            for (File file : fileList) {
                lastModified.put(file, file.lastModified());
            }
            // oldest go first
            Collections.sort(fileList, (f1, f2) -> Long.compare(lastModified.get(f1), lastModified.get(f2)));
            // Trims down to two thirds of the limit, not to the limit itself: with a limit of 100
            // and 150 files, 150 - 66 = 84 of the oldest files are removed, leaving 66.
            long deleteCount = fileCount - ((MAX_FILE_COUNT * 2) / 3);
            logger.debug("cleanup: deleting extra " + deleteCount + " files");
            Iterator<File> oldest = fileList.iterator();
            long deletedCount = 0;
            while (oldest.hasNext() && deleteCount > 0) {
                if (safeDelete(oldest.next())) {
                    ++deletedCount;
                }
                // Counts attempts rather than successes, so files that can't be deleted don't
                // cause newer files to be deleted in their place.
                deleteCount--;
                if (!isActive.get()) {
                    logger.debug("cleanup: queue stopped, skipping");
                    return false;
                }
            }
            logger.debug("cleanup: done deleting extra " + deletedCount + " files");
        }
        return true;
    }

    /**
     * Wraps FileUtil.safeDelete with a warning log; the boolean feeds the deletion counters.
     */
    private boolean safeDelete(File file) {
        if (!FileUtil.safeDelete(file)) {
            logger.warn("can't delete old report file " + file);
            return false;
        }
        return true;
    }
}

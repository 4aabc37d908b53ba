/*
 * Records the device log into a file by running the logcat command on its own thread, then
 * finalises that file when recording stops. start launches the thread, which first cleans the log
 * directory and then runs logcat with -f pointing at the working file and waits for it. terminate
 * interrupts that wait; the thread then stops the process, renames the file with its start and end
 * times, compresses it and calls the finish listener. The isFinished flag, locked as its own
 * monitor, links terminate(Runnable) and finished() so the listener runs once, whichever comes
 * first.
 */
package com.evbetia.player.app.log;

import android.system.OsConstants;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.SystemUtil;
import com.evbetia.player.util.time.TimeProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class LogcatProcess implements Runnable {

    /**
     * Static, so the first-run cleanup of leftover files is done by only one instance while this
     * class stays loaded.
     */
    private static AtomicBoolean isFirstRun = new AtomicBoolean(true);
    static volatile int threadNum = 0;
    Runnable finishListener;
    String tag;
    String startDateFileName; // used for renaming
    String recordFileName;
    File logFile;
    Thread recorderThread;
    AtomicBoolean isTerminated = new AtomicBoolean(false);
    AtomicBoolean isFinished = new AtomicBoolean(false);
    IAppContext appContext;
    long daysToKeep = 3;
    SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("dd-MM-yy_HH-mm-ss-SSS", Locale.getDefault());
    ILogger logger;

    public LogcatProcess(IAppContext appContext, File logFileDir, String fileName) {
        this.tag = fileName;
        startDateFileName = fileNameDateFormat.format(new Date());
        // The working file is named from the start time and the given name; it gets the finish
        // time added when recording ends.
        recordFileName = startDateFileName + "_" + fileName;
        logFile = new File(logFileDir, recordFileName + ".log");
        this.appContext = appContext;
        logger = new LoggerTagMessageDecorator("logcat " + recordFileName, appContext.getLogger());
        recorderThread = new Thread(this, "log-recorder-" + threadNum++);
    }

    public void start() {
        logger.trace(this, "start()");
        recorderThread.start();
    }

    public void terminate() {
        logger.trace(this, "terminate()");
        isTerminated.set(true);
        // The recorder thread is normally blocked in process.waitFor(), which the interrupt
        // breaks; clearing the reference makes a repeat call only set the flag.
        if (recorderThread != null)
            recorderThread.interrupt();
        recorderThread = null;
    }

    /**
     * Terminates recording; the listener runs at once if recording has already finished,
     * otherwise when it finishes.
     */
    public void terminate(Runnable finishListener) {
        terminate();
        // Locks the same monitor as finished(), so either the flag is already set and the listener
        // runs here, or it is stored before finished() reads it.
        synchronized (isFinished) {
            if (isFinished.get())
                finishListener.run();
            else
                this.finishListener = finishListener;
        }
    }

    public boolean isFinished() {
        return isFinished.get();
    }

    public ILogger getLogger() {
        return logger;
    }

    private Process startProcess() {
        // A terminate before the thread got here means no process is launched.
        if (isTerminated.get())
            return null;
        try {
            File logdir = logFile.getParentFile();

            // daysToKeep is long, so 3 days is computed as 259200000 ms without int overflow. A
            // missing directory has nothing to clean up or count; it is created below.
            if (logdir.isDirectory())
                FileUtil.deleteFiles(logdir, null, true, TimeProvider.currentTimeMillis() - daysToKeep * 24 * 3600 * 1000);
            // getAndSet makes only the first caller see true.
            boolean firstRun = isFirstRun.getAndSet(false);
            int fileCount = 0;
            long fileSize = 0;
            for (Iterator<File> fileIterator = logdir.isDirectory() ? FileUtils.iterateFiles(logdir, null, true) : Collections.<File>emptyIterator(); fileIterator.hasNext(); ) {
                File file = fileIterator.next();
                if (firstRun) {
                    String extension = FilenameUtils.getExtension(file.getName());
                    if (extension.equals("tmp")) {
                        file.delete();
                        continue;
                    } else if (extension.equals("log")) {
                        // The compressed file replaces the original in the loop, so the count and
                        // size below describe the compressed file.
                        file = FileUtil.compressFile(file);
                    }
                }
                fileCount++;
                fileSize += file.length();
            }
            AppContext.logger().debug(this, "logcat directory: " + fileCount + " files, total=" + fileSize / 1024 + "Kb");
            // mkdirs also returns false when the directory already exists, so existence is polled
            // up to 20 times, 100 ms apart (about 2 seconds), before a FileNotFoundException,
            // which the catch below turns into a null return.
            if (!logdir.mkdirs()) {
                File logDir2 = logdir;
                int count = 0;
                final int max_count = 20;
                if (!logDir2.exists()) {
                    while (count < max_count && !logDir2.exists()) {
                        logDir2 = new File(logDir2.getAbsolutePath());
                        Thread.sleep(100);
                        count++;
                    }
                }
                if (!logDir2.exists())
                    throw new FileNotFoundException("can't create directory " + logDir2.getAbsolutePath());
            }
            logger.trace(this, "startRecord log to " + logFile);
            logger.info(this, "[NVLOGCATREC START=" + logFile.getName() + logFile + "]");
            // logcat writes straight to the file named after -f; this thread only waits for the
            // process.
            return Runtime.getRuntime().exec(
                    new String[]{
                            "logcat",
                            "-v", "long",
                            "-f", logFile.getAbsolutePath()
                    });
        } catch (Exception ex) {
            logger.error(this, "error starting log recording, " + ex, ex);
            // Removes the working file after a failed start.
            logFile.delete();
            return null;
        }
    }

    @Override
    public void run() {
        Process process = startProcess();
        // Covers terminate being called while the process was being launched; the new process is
        // then destroyed at once.
        if (process == null || isTerminated.get()) {
            if (process != null)
                process.destroy();
            finished();
            return;
        }
        final ILogger appLogger = appContext.getLogger();
        boolean isTrace = appLogger.isTrace(this);
        int exitCode = 0;
        Integer pid = null;
        try {
            // Reads the process id from the implementation's private pid field by reflection; if
            // that fails, pid stays null and the process is later stopped with destroy() instead
            // of a signal.
            Field pidField = process.getClass().getDeclaredField("pid");
            pidField.setAccessible(true);
            pid = pidField.getInt(process);
            if (isTrace) appLogger.trace(this, "launched process pid=" + pid);
        } catch (Exception ex) {
            appLogger.trace(this, "launched generic process " + process);
        }
        try {
            // exitCode stays 0 when the wait is interrupted, so the non-zero check below applies
            // only to a process that ended by itself.
            exitCode = process.waitFor();
        } catch (InterruptedException ex) {
            if (!isTerminated.get()) {
                appLogger.error(this, "process terminated unexpectedly", new Exception("terminated unexpectedly"));
            }
            if (pid != null) {
                if (isTrace) appLogger.trace(this, "sending quit signal to launched process");
                android.os.Process.sendSignal(pid, OsConstants.SIGQUIT);
            } else {
                if (isTrace) appLogger.trace(this, "destroying launched process");
                process.destroy();
            }
            // Clears the interrupt status left by terminate before the one-second wait; a process
            // still running after that is destroyed.
            Thread.interrupted();
            if (!SystemUtil.silentWaitFor(process, 1000)) {
                appLogger.info(this, "launched process does not respond to quit, killing");
                process.destroy();
            }
        }

        if (exitCode != 0) {
            appLogger.trace(this, "error launching process, exitCode=" + exitCode);
        }
        // The final name joins start time, finish time and tag with double underscores, for a tag
        // of main giving start__finish__main.log.
        final String finishFileName = startDateFileName + "__" + fileNameDateFormat.format(new Date()) + "__" + tag + ".log";
        File destinationFile = new File(logFile.getParent(), finishFileName);
        // A failed rename deletes the working file rather than keeping it under its start-time
        // name.
        if (!logFile.renameTo(destinationFile)) {
            appLogger.warn(this, "error renaming log file to " + destinationFile.getAbsolutePath() + ", file exists: " + destinationFile.exists(), new Exception("error renaming log file"));
            logFile.delete();
        } else {
            logFile = destinationFile;
            appLogger.info(this, "completed logcat file " + logFile.getAbsolutePath());
            FileUtil.compressFile(logFile);
        }
        finished();
    }

    private void finished() {
        // The listener is read under the lock but run outside it, so it does not hold the monitor
        // that terminate(Runnable) needs.
        Runnable listener = null;
        synchronized (isFinished) {
            isFinished.set(true);
            if (finishListener != null)
                listener = finishListener;
        }
        if (listener != null)
            listener.run();
    }

}

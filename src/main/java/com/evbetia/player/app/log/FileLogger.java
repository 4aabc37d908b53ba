/*
 * Writes log lines to a rotating set of files without making callers wait on disk. Each log call
 * formats a timestamped line and puts it on a queue. A single daemon writer thread takes lines off
 * that queue, appends them to the current file, and rotates the files when the size limit is
 * reached. Messages are filtered by a level that is TRACE in debug mode and INFO otherwise. The
 * constructor starts the writer at once, close stops it, and updateFromContext changes the
 * rotation limits the writer uses on later writes.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.CompletableFuture;
import com.evbetia.player.util.Strings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.Level;

public class FileLogger implements ILogger {

    private static final String FILE_NAME = "application.log";
    /**
     * SimpleDateFormat is not thread-safe, so log() formats under a lock on this shared instance;
     * the pattern has day, month and time to the millisecond but no year.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM HH:mm:ss.SSS", Locale.UK);
    LogTagFormatter tagFormatter = new LogTagFormatter(this);
    private Level logLevel;
    private LogWriteThread writeThread;

    /**
     * The total size is split evenly across the files, so logFiles must not be zero; for example
     * 10485760 bytes over 5 files gives each file a 2097152-byte limit. A null fileName falls back
     * to application.log, otherwise ".log" is appended to the given name.
     */
    public FileLogger(File logDir, boolean debug, long totalLogsSize, int logFiles, boolean instantFlush, String fileName /*nullable*/) {
        logLevel = getLogLevel(debug);
        writeThread = new LogWriteThread(logDir, totalLogsSize / logFiles, logFiles, instantFlush, fileName != null ? fileName + ".log" : FILE_NAME);
        writeThread.start();
        info(this, FileLogger.class.getSimpleName() + " initialized with time zone: " + TimeZone.getDefault().getID());
    }

    private Level getLogLevel(boolean debug) {
        return debug ? Level.TRACE : Level.INFO;
    }

    public void log(Level level, Object source, CharSequence message) {
        log(level, source, message, null);
    }

    public void log(Level level, Object source, CharSequence message, Throwable error) {
        // Level.isMoreSpecificThan is true for levels as severe as logLevel or more, so with INFO
        // the DEBUG and TRACE calls are dropped, while TRACE lets every level through.
        if (level.isMoreSpecificThan(logLevel)) {
            try {
                String time;
                synchronized (DATE_FORMAT) {
                    time = DATE_FORMAT.format(new Date());
                }
                // The queue is unbounded, so put does not wait for space; if the calling thread is
                // interrupted, the line is dropped without notice.
                writeThread.messages.put(time + " " + level + " [" + formatTag(source) + "] " + message + System.lineSeparator());
            } catch (InterruptedException ignored) {
            }
            // The stack trace is queued as a separate line at the same level and tag, with its own
            // timestamp, right after the message.
            if (error != null)
                log(level, source, ExceptionUtils.getStackTrace(error), null);
        }
    }

    public CharSequence formatTag(Object cls) {
        return tagFormatter.formatTag(cls);
    }

    @Override
    public void trace(Object source, CharSequence message) {
        log(Level.TRACE, source, message);
    }

    @Override
    public void trace(Object source, CharSequence message, Throwable error) {
        log(Level.TRACE, source, message, error);
    }

    @Override
    public void debug(Object source, CharSequence message) {
        log(Level.DEBUG, source, message);
    }

    @Override
    public void debug(Object source, CharSequence message, Throwable t) {
        log(Level.DEBUG, source, message, t);
    }

    @Override
    public void info(Object source, CharSequence message) {
        log(Level.INFO, source, message);
    }

    @Override
    public void info(Object source, CharSequence message, Throwable t) {
        log(Level.INFO, source, message, t);
    }

    @Override
    public void warn(Object source, CharSequence message) {
        log(Level.WARN, source, message);
    }

    @Override
    public void warn(Object source, CharSequence message, Throwable t) {
        log(Level.WARN, source, message, t);
    }

    @Override
    public void error(Object source, CharSequence message, Throwable t) {
        log(Level.ERROR, source, message, t);
    }

    @Override
    public void error(Object source, CharSequence message) {
        log(Level.ERROR, source, message);
    }

    @Override
    public boolean isDebug(Object source) {
        return Level.DEBUG.isMoreSpecificThan(logLevel);
    }

    @Override
    public boolean isTrace(Object source) {
        // Trace is reported exactly as debug, which is true only when logLevel is TRACE, since
        // debug mode enables both levels together.
        return isDebug(source);
    }

    @Override
    public void wtf(Object source, CharSequence message, Throwable t) {
        log(Level.ERROR, source, message, t);
    }

    @Override
    public void wtf(Object source, CharSequence message) {
        log(Level.ERROR, source, message);
    }

    @Override
    public void close() {
        // The flag is set before the interrupt so that the writer, woken from take(), leaves its
        // loop and closes the file; lines still waiting in the queue are not written.
        writeThread.finished = true;
        writeThread.interrupt();
    }

    @Override
    public void setDebug(boolean debug) {
        logLevel = getLogLevel(debug);
    }

    @Override
    public void updateFromContext(IAppContext context) {
        writeThread.logFilesCount = context.getSharedStore().getLogFilesCount();
        // The count is assigned first so the per-file size is divided by the new count, the same
        // split as in the constructor; a zero count would make this division throw.
        writeThread.logFileSize = context.getSharedStore().getLogTotalSize() / writeThread.logFilesCount;
    }

    @Override
    public CompletableFuture<Void> forceFlush() {
        // Flushes the writer's buffered stream on the calling thread and returns an already
        // completed future; a failed flush is ignored.
        try {
            writeThread.flush();
        } catch (IOException ignored) {
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public boolean isViewTraceEnabled() {
        return false;
    }


    /**
     * Only this thread opens, writes, closes and rotates the log file, taking lines from messages
     * in the order they were queued.
     */
    public static class LogWriteThread extends Thread {
        BlockingQueue<String> messages = new LinkedBlockingDeque<>();
        volatile boolean finished = false;
        /**
         * Bytes in the current file, counted from its size at start so that appending to an
         * existing file still respects the rotation limit.
         */
        long currentLength = 0;
        int iteration = 0;
        java.io.OutputStream out = null;
        File logDir;
        long logFileSize;
        int logFilesCount;
        private static final int ITERATIONS_BEFORE_FLUSH = 5;
        private final boolean instantFlush;
        private final String logFileName;

        public LogWriteThread(File logDir, long rotatedFileSize, int logFilesCount, boolean instantFlush, String fileName) {
            this.logDir = logDir;
            this.logFileSize = rotatedFileSize;
            this.logFilesCount = logFilesCount;
            this.instantFlush = instantFlush;
            this.logFileName = fileName;
            setDaemon(true);
            setName("LogWrite");
        }

        @Override
        public void run() {
            logDir.mkdirs();
            File logfile = new File(logDir, logFileName);
            if (logfile.exists())
                currentLength += logfile.length();
            try {
                out = new BufferedOutputStream(new FileOutputStream(logfile, true));
                while (!finished) {
                    try {
                        byte[] messageBytes = messages.take().getBytes(Strings.UTF8);
                        out.write(messageBytes);
                        // Without instantFlush the counter cycles 1, 2, 3, 4, 0, so the stream is
                        // flushed on every fifth message and the lines in between may sit in the
                        // buffer.
                        if (instantFlush || (iteration = (iteration + 1) % ITERATIONS_BEFORE_FLUSH) == 0) {
                            out.flush();
                        }
                        currentLength += messageBytes.length;
                        // Rotation happens after the write that crosses the limit, so a file can
                        // end slightly larger than logFileSize; a limit of 2097152 with 2097000
                        // bytes written and a 300-byte line leaves 2097300 bytes before rotating.
                        if (currentLength >= logFileSize) {
                            out.close();
                            rotateLogs();
                            currentLength = 0;
                            // rotateLogs has renamed the current file to a numbered copy, so a new
                            // file is opened under the same name, with false truncating anything
                            // still there.
                            out = new BufferedOutputStream(new FileOutputStream(logfile, false));
                        }
                    } catch (InterruptedException e) {
                        finished = true;
                    } catch (IOException e) {
                        // A write error is only printed to stdout, and the loop continues with the
                        // next line.
                        System.out.println("Cannot write log file" + e.getMessage()); //NON-NLS
                    }
                }
            } catch (IOException e) {
                // An IOException from opening the log file ends the thread.
                System.out.println("Cannot open log file" + e.getMessage()); //NON-NLS
            } finally {
                try {
                    if (out != null)
                        out.close();
                } catch (Exception ignored) {
                }
            }
        }

        public void flush() throws IOException {
            if (out != null)
                out.flush();
        }

        private void rotateLogs() {
            // Matches the current file and its numbered copies, such as application.log and
            // application.log.3.
            File[] files = logDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile() && pathname.getName().matches(logFileName + "(\\.[0-9]+)?");
                }
            });

            // highest numbered files first, the current log file last
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    // The descending order matters: each file is renamed one number up, so the
                    // highest is moved first and no rename targets a name still in use.
                    if (o1.getName().equals(logFileName))
                        return 1;
                    else if (o2.getName().equals(logFileName))
                        return -1;
                    else
                        return -Integer.compare(Integer.valueOf(o1.getName().substring(logFileName.length() + 1)), Integer.valueOf(o2.getName().substring(logFileName.length() + 1)));
                }
            });

            for (File file : files) {
                int number = file.getName().equals(logFileName) ? 0 : Integer.valueOf(file.getName().substring(logFileName.length() + 1));
                // With logFilesCount 3 and files application.log, .1, .2 and .3, the .3 copy is
                // deleted, .2 becomes .3, .1 becomes .2 and the current file becomes .1, keeping
                // at most logFilesCount numbered copies beside the new current file.
                if (number >= logFilesCount)
                    file.delete();
                else
                    file.renameTo(new File(logDir, logFileName + "." + (number + 1)));
            }
        }
    }
}

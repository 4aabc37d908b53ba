/*
 * Writes timestamped log lines to a size-rotated file on a single background thread. Producers
 * call enqueueMessage, requestFlush or terminate, which only append strings or command objects to
 * the shared deque. The thread started by start() runs runWriteLoop, taking items in order and
 * dispatching them through handleQueueItem. writeMessage adds each write's byte count to
 * currentLength and, once it reaches logFileSize, closes the stream, shifts the numbered backups
 * through rotateLogs and reopens an empty base file. Internal I/O errors are throttled through an
 * LRU of recent error texts and re-enter the same queue.
 */
package com.evbetia.player.app.log;

import static java.lang.String.format;
import static java.lang.System.lineSeparator;

import com.evbetia.player.util.CompletableFuture;
import com.evbetia.player.util.StringLruHit;
import com.evbetia.player.util.Strings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

class FileLogPersister {
  /**
   * This is a 128 KiB floor: setFileConf raises any smaller requested size to this value, so 10000
   * becomes 131072.
   */
  public static final long MIN_LOG_FILE_SIZE = 128 * 1024;
  public static final int ITERATIONS_BEFORE_FLUSH = 5;

  /**
   * SimpleDateFormat is not thread-safe, so enqueueMessage locks on this shared instance while
   * formatting.
   */
  public static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM HH:mm:ss.SSS", Locale.UK);
  public static final QuitCommand QUIT_COMMAND = new QuitCommand();
  public volatile long logFileSize;
  public volatile int logFilesCount;
  public File logDir;
  public LinkedBlockingDeque<Object> messages = new LinkedBlockingDeque<Object>();
  public volatile Thread writeThread;
  public volatile boolean stopped = false;
  public final AtomicBoolean stopRequested = new AtomicBoolean(false);

  public OutputStream out;
  /**
   * This is seeded from the existing file's length before appending, so a file reopened after a
   * restart still rotates at the same total size.
   */
  public long currentLength = 0;
  public int iteration = 0;
  public final StringLruHit internalErrorLru = StringLruHit.create(10);
  public final boolean instantFlush;

  public final String logFileName;

  public FileLogPersister(File logDir, long logFileSize, int logFilesCount, boolean instantFlush, String logFileName) {
    out = null;
    this.logDir = logDir;

    setFileConf(logFilesCount, logFileSize);

    this.instantFlush = instantFlush;
    this.logFileName = logFileName;
  }

  public long getLogFileSize() {
    return logFileSize;
  }

  public int getLogFilesCount() {
    return logFilesCount;
  }

  public void setFileConf(int logFilesCount, long logFileSize) {
    this.logFileSize = Math.max(logFileSize, MIN_LOG_FILE_SIZE);
    // Any count below two is raised to two, so a requested count of 0 becomes 2.
    this.logFilesCount = Math.max(logFilesCount, 2);
  }

  public void enqueueMessage(String msg) {
    // A separator is appended only when it is missing, so every queued entry ends in exactly one
    // line break.
    if (!msg.endsWith(lineSeparator())) {
      msg += lineSeparator();
    }
    String timestamp;
    synchronized (DATE_FORMAT) {
      timestamp = DATE_FORMAT.format(new Date());
    }
    messages.add(timestamp + " " + msg);
  }

  public CompletableFuture<Void> requestFlush() {
    // After terminate, or once the loop has stopped, no thread would complete a queued command, so
    // an already completed future is returned instead.
    if (stopRequested.get() || stopped) {
      return CompletableFuture.completedFuture(null);
    }
    CompletableFuture<Void> future = new CompletableFuture<>();
    messages.add(new FlushCommand(future));
    return future;
  }

  public void terminate() {
    // compareAndSet lets only the first of concurrent terminate calls enqueue QUIT_COMMAND.
    if (!stopped && stopRequested.compareAndSet(false, true)) {
      messages.add(QUIT_COMMAND);
    }
  }

  public void start() {
    // A persister gets one writer thread for its lifetime; a second start throws even after the
    // first thread has ended.
    if (this.writeThread != null) {
      throw new IllegalThreadStateException("log persister is already started");
    }
    this.writeThread = new Thread(this::runWriteLoop, "LogWrite");
    this.writeThread.setDaemon(true);
    this.writeThread.start();
  }

  public static class FlushCommand {
    public final CompletableFuture<Void> future;

    private FlushCommand(CompletableFuture<Void> future) {
      this.future = future;
    }
  }

  public static class QuitCommand {
    private QuitCommand() {}
  }

  public void runWriteLoop() {
    //noinspection ResultOfMethodCallIgnored
    logDir.mkdirs();
    File file = logFile(logFileName);
    if (file.exists()) {
      currentLength += file.length();
    }

    try {
      out = openOutputStream(file, true);
      // Once stopped, the loop drains without blocking: poll returns null when the queue is empty,
      // which breaks out. Items queued behind QUIT_COMMAND are therefore still written.
      while (!stopped || !messages.isEmpty()) {
        try {
          Object msg = stopped ? messages.poll() : messages.take();
          if (msg == null) {
            break;
          }
          handleQueueItem(msg);
        } catch (IOException ex) {
          logInternalError(format("error writing log file %s", ex.getMessage()));
        } catch (InterruptedException ex) {
          // Setting stopped switches the loop to the non-blocking drain, and the interrupt flag is
          // restored for the thread.
          stopped = true;
          Thread.currentThread().interrupt();
        }
      }
    } catch (Throwable ex) {
      logInternalError(format("error writing log file %s", ex.getMessage()));
    } finally {
      // Whatever path ends the loop, stopped is set so that requestFlush and terminate return
      // immediately afterwards.
      stopped = true;
      try {
        if (out != null) {
          out.close();
          out = null;
        }
      } catch (Exception ex) {
        logInternalError(format("error closing log file %s", ex.getMessage()));
      }
    }
  }

  public final void handleQueueItem(Object msg) throws IOException {
    if (msg instanceof String) {
      writeMessage((String) msg);
    } else if (msg instanceof FlushCommand) {
      flush((FlushCommand) msg);
    } else if (msg instanceof QuitCommand) {
      stopped = true;
    } else if (msg != null) {
      writeMessage(msg.toString());
    }
  }

  public final void flush(FlushCommand command) {
    try {
      if (out != null) {
        out.flush();
      }
      command.future.complete(null);
    } catch (Throwable e) {
      command.future.completeExceptionally(e);
    }
  }

  public void writeMessage(String msg) throws IOException {
    if (out == null) {
      throw new IOException("log output stream is not open");
    }
    byte[] msgBuf = msg.getBytes(Strings.UTF8);
    out.write(msgBuf);

    // With instantFlush every message is flushed; otherwise iteration cycles 1, 2, 3, 4, 0, and a
    // flush happens on each fifth message.
    if (instantFlush || (iteration = (iteration + 1) % ITERATIONS_BEFORE_FLUSH) == 0) {
      out.flush();
    }
    currentLength += msgBuf.length;
    // Rotation is skipped once stopped, so items drained after the quit command keep growing the
    // current file instead.
    if (currentLength >= logFileSize && !stopped) {
      out.close();
      rotateLogs();
      currentLength = 0;
      out = openOutputStream(logFile(logFileName), false);
    }
  }

  public File logFile(String name) {
    return new File(logDir, name);
  }

  public OutputStream openOutputStream(File file, boolean append) throws IOException {
    return new BufferedOutputStream(new FileOutputStream(file, append));
  }

  public void rotateLogs() {
    // This matches the base name and numbered backups such as name.3; Pattern.quote keeps dots in
    // the base name literal.
    Pattern pattern = Pattern.compile(Pattern.quote(logFileName) + "(\\.[0-9]+)?");
    File[] files = logDir.listFiles((dir, fname) -> new File(dir, fname).isFile() && fname.matches(pattern.pattern()));
    if (files == null) {
      return;
    }
    // Highest index sorts first and the base file last, so each rename targets a name already
    // moved away: .2 to .3, then .1 to .2, then the base to .1.
    Arrays.sort(
        files,
        (o1, o2) -> {
          if (o1.getName().equals(logFileName)) {
            return 1;
          } else if (o2.getName().equals(logFileName)) {
            return -1;
          }
          int i1 = Integer.parseInt(o1.getName().substring(logFileName.length() + 1));
          int i2 = Integer.parseInt(o2.getName().substring(logFileName.length() + 1));
          return -Integer.compare(i1, i2);
        });

    for (File file : files) {
      int idx =
          file.getName().equals(logFileName) ? 0 : Integer.parseInt(file.getName().substring(logFileName.length() + 1));
      // Files at or above the count are deleted: with a count of 3, an existing .3 is removed
      // while .2 becomes the new .3.
      if (idx >= logFilesCount) {
        if (!file.delete()) {
          logInternalError(format("cannot delete log file %s", file.getAbsolutePath()));
        }
      } else {
        if (!file.renameTo(logFile(logFileName + "." + (idx + 1)))) {
          logInternalError(format("cannot rename log file %s", file.getAbsolutePath()));
        }
      }
    }
  }

  public void logInternalError(String msg) {
    long count = internalErrorLru.getCount(msg);
    long dt = internalErrorLru.getAge(msg);
    // An unseen message is written unless it equals the item at the head of the queue. A repeated
    // message is written only when its age from the LRU exceeds 60000, or its age per occurrence
    // exceeds 10000; for example, count 3 at age 45000 gives 15000 and is written.
    Object last = messages.peek();
    boolean write =
        count == 0 && !(last instanceof String && StringUtils.equals(msg, (String) last))
            || count > 0 && (dt > 60_000 || dt / count > 10_000);

    if (write) {
      String fullMsg;
      if (count > 1 && dt < 60_000) {
        fullMsg = format("%s (%s repetitions skipped)", msg, count);
      } else if (count == 0) {
        fullMsg = format("%s (will throttle more occurrences)", msg);
      } else {
        fullMsg = msg;
      }
      internalErrorLru.remove(msg);

      System.err.println(fullMsg);
      enqueueMessage(fullMsg);
    }
    internalErrorLru.put(msg);
  }
}

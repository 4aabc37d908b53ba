/*
 * Holds a whole-file lock shared across processes through java.nio. A static or instance
 * lockRead/lockWrite call opens a FileChannel on the file, takes a shared (read) or exclusive
 * (write) lock over its full range, and keeps both in public fields until close(). Locking either
 * tries once or polls every 50 ms up to a timeout, and a failed attempt surfaces as
 * OverlappingFileLockException. The stream and channel getters work only while isValid() holds,
 * and close() releases the lock before the channel it belongs to.
 */
package com.evbetia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;

public class InterprocessFileLock implements AutoCloseable {
    public File file;
    public RandomAccessFile accessFile;
    public ByteChannel fileChannel;
    public FileLock fileLock;
    public InputStream inputStream;
    public OutputStream outputStream;

    public InterprocessFileLock(File file) {
        this.file = file;
    }

    public static InterprocessFileLock lockRead(File file) throws IOException {
        return lockRead(file, 0);
    }

    public InterprocessFileLock lockRead() throws IOException {
        return lockRead(0);
    }

    public static InterprocessFileLock lockRead(File file, long timeout) throws IOException {
        // READ alone means a missing file makes FileChannel.open fail, and a shared lock needs the
        // readable channel that READ gives.
        return lock(file, true, timeout,StandardOpenOption.READ);
    }

    public InterprocessFileLock lockRead(long timeout) throws IOException {
        return lock(true, timeout,StandardOpenOption.READ);
    }

    public static InterprocessFileLock lockWrite(File file) throws IOException {
        return lockWrite(file, 0);
    }

    public InterprocessFileLock lockWrite() throws IOException {
        return lockWrite(0);
    }

    public static InterprocessFileLock lockWrite(File file, long timeout) throws IOException {
        // CREATE makes the file if it is absent, and the exclusive lock needs the writable channel
        // that WRITE gives.
        return lock(file, false, timeout, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    }

    public InterprocessFileLock lockWrite(long timeout) throws IOException {
        return lock(false, timeout, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    }

    public static InterprocessFileLock lock(File file, boolean shared, long timeout, OpenOption... options) throws IOException {
        InterprocessFileLock lock = new InterprocessFileLock(file);
        try {
            lock.lock(shared, timeout, options);
            return lock;
        } catch (Exception e) {
            // Any failure, checked or not, closes the half-built instance so no channel stays
            // open, then the original exception is rethrown.
            try {lock.close();} catch (Exception ex) {}
            throw e;
        }
    }

    public InterprocessFileLock lock(boolean shared, long timeout, OpenOption... options) throws IOException {
        try {
            // Releases whatever this instance held before, so calling lock again on the same
            // object re-acquires instead of leaving the old channel open; errors from that release
            // are ignored.
            close();
        } catch (Exception ex) {}
        fileChannel = openChannel(options);
        // A timeout of 0 means a single attempt with no waiting.
        if (timeout == 0) {
            lockChannel(shared);
        } else {
            lockChannel(shared, timeout);
        }
        if(!isValid())
            throw new IOException("invalid lock");
        return this;
    }

    public void lockChannel(boolean shared, long timeout) throws IOException {
        // Starting at -50 skips the sleep before the first attempt. With timeout 120, attempts run
        // at passed 0, 50, 100 and 150, the loop stops because 150 is not below 120, and one last
        // attempt follows.
        long passed = -50;
        do {
            if(passed >= 0) {
                threadSleep(50);
            }
            passed += 50;
            try {
                lockChannel(shared);
            } catch (OverlappingFileLockException ex) {
                // The lock was not taken, so any lock left in the field is closed and cleared,
                // which ties the loop condition to a lock gained inside this loop.
                if (fileLock != null) {
                    try {fileLock.close();} catch (Exception e) {}
                    fileLock = null;
                }
            }
        } while (fileLock == null && passed < timeout );
        // Unlike the attempts inside the loop, this one lets OverlappingFileLockException reach
        // the caller.
        if(fileLock == null) {
            // final attempt to lock
            lockChannel(shared);
        }
        if(fileLock == null) {
            throw new OverlappingFileLockException();
        }
    }

    public void lockChannel(boolean shared) throws IOException {
        this.fileLock = tryChannelLock((FileChannel) fileChannel, shared);
    }

    public boolean isValid() {
        return
                fileChannel != null &&
                        fileChannel.isOpen() &&
                        fileLock != null &&
                        fileLock.isValid();
    }

    public boolean isShared() {
        return fileLock != null ? fileLock.isShared() : false;
    }

    public InputStream getInputStream() throws IOException {
        if (!isValid())
            throw new IOException("invalid lock");
        return Channels.newInputStream(this.fileChannel);
    }

    public OutputStream getOutputStream() throws IOException {
        if (!isValid())
            throw new IOException("invalid lock");
        return Channels.newOutputStream(this.fileChannel);
    }

    public FileChannel getChannel() throws IOException {
        if (!isValid())
            throw new IOException("invalid lock");
        return (FileChannel) this.fileChannel;
    }

    @Override
    public void close() throws IOException {
        IOException ioError= null;
        ioError = closeResource(inputStream, ioError);
        ioError = closeResource(outputStream, ioError);
        if (fileChannel != null && fileChannel.isOpen()) {
            // The lock is released only while its channel is open, since releasing a FileLock on a
            // closed channel fails; closing the channel drops the lock in any case.
            ioError = closeResource(fileLock, ioError);
            ioError = closeResource(fileChannel, ioError);
        }
        if(accessFile != null) {
            ioError = closeResource(accessFile, ioError);
        }
        if(ioError != null) {
            throw ioError;
        }
    }
    
    /**
     * Closes a possibly null resource and returns the error to report: a new failure replaces the
     * one passed in, non-IO exceptions are wrapped, and success returns ioError unchanged, so
     * close() tries every resource and reports the last failure.
     */
    public IOException closeResource(AutoCloseable resource, IOException ioError) {
        if(resource != null) {
            try {
                resource.close();
            } catch (IOException ex) {
                ioError = ex;
            } catch (Exception e) {
                ioError = new IOException("error closing resource",  e);
            }
        }
        return ioError;
    }

    public FileChannel openChannel(OpenOption... options) throws IOException {
        return FileChannel.open(file.toPath(), options);
    }

    public FileLock tryChannelLock(FileChannel channel, boolean shared) throws IOException {
        FileLock lock = tryLock(channel, shared);
        if (lock == null)
            throw new OverlappingFileLockException();
        return lock;
    }

    public FileLock tryLock(FileChannel channel, boolean shared) throws IOException {
        // The range 0 to Long.MAX_VALUE covers the whole file, including bytes appended later;
        // null means another program holds an overlapping lock.
        FileLock lock = channel.tryLock(0, Long.MAX_VALUE, shared);
        // A platform may turn a shared request into an exclusive lock, and that mismatch is
        // reported as an error instead of being returned.
        if ( (lock != null) && (lock.isShared() != shared) ) {
            throw new IOException("shared lock is requested but the system does not support it");
        }
        return lock;
    }

    public void threadSleep(long millis) {
        try {
            // An interrupt only ends this wait early; the polling loop keeps going until its
            // timeout.
            Thread.sleep(millis);
        } catch (InterruptedException ex) {}
    }
}

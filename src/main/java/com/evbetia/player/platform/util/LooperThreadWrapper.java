/*
 * Starts a named background thread that prepares an Android Looper, publishes the looper and a
 * Handler under initLock, and then runs the message loop until it is quit. Callers block in
 * awaitInit or awaitPrepare until the handler exists or the thread has finished. The loop's
 * finally block clears both fields and sets isFinished, so getLooper and getQuitHandler throw once
 * the thread is done. terminate posts the quit onto the loop thread itself, and the consumer gets
 * a text line for each handled message and one after the loop ends.
 */
package com.evbetia.player.platform.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evbetia.player.util.function.Consumer;

/**
 * Wrapper for Looper-based threads
 * that utilizes prepare() and quit() calls.
 */
public class LooperThreadWrapper
{
    public final String threadName;

    public final Object initLock = new Object();
    public Looper looper;
    public boolean isFinished;
    public Handler handler;

    public LooperThreadWrapper(String name, Consumer<String> consumer)
    {
        this.threadName = name;
        // The thread starts inside the constructor, so looper and handler may still be null when
        // it returns; readers must wait on initLock first.
        new Thread(() -> {
            Looper.prepare();
            synchronized (initLock) {
                looper = Looper.myLooper();
                handler = new Handler(Looper.myLooper()) {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        consumer.accept("[" + name + "] message");
                    }
                };
                // Wakes every waiter in awaitInit only after both looper and handler are assigned.
                initLock.notifyAll();
            }

            try {
                Looper.loop();
            } finally {
                // Runs even if the loop throws, so waiters are not left blocked on a thread that
                // has died.
                synchronized (initLock) {
                    looper = null;
                    handler = null;
                    isFinished = true;
                    initLock.notifyAll();
                }
            }

            consumer.accept("[" + name + "] quit");
        }, name).start();
    }

    public void awaitPrepare() throws InterruptedException
    {
        awaitInit();
        // awaitInit defers interrupts while waiting and restores the flag. This throws only if the
        // interrupt flag is set when it returns.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException(threadName + " was interrupted");
        }
    }

    public void awaitInit()
    {
        boolean interrupted = false;
        synchronized (initLock) {
            if (isFinished) {
                return; // Nothing to wait, Thread was finished.
            }
            // The loop re-checks after each wakeup, which covers spurious wakeups, and ends once
            // the handler is set or the thread has finished.
            while (this.handler == null) {
                if (isFinished) {
                    break;
                }
                try {
                    initLock.wait();
                } catch (InterruptedException ex) {
                    // keep waiting until the looper is ready or finished
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isFinished()
    {
        synchronized (initLock) {
            return isFinished;
        }
    }

    public void terminate()
    {
        awaitInit();
        synchronized (initLock) {
            if (isFinished) {
                return;
            }
            // Posting makes quit run on the loop thread, after messages already queued ahead of
            // it.
            handler.post(() -> looper.quit());
        }
    }

    public Looper getLooper() throws InterruptedException
    {
        awaitPrepare();
        synchronized (initLock) {
            // A null looper after awaitPrepare means the loop has already ended.
            if (looper == null) {
                throw new InterruptedException("looper already finished");
            }
            return looper;
        }
    }

    public Handler getQuitHandler() throws InterruptedException
    {
        awaitPrepare();
        synchronized (initLock) {
            if (handler == null) {
                throw new InterruptedException("looper already finished");
            }
            return handler;
        }
    }
}

/*
 * Runs a Runnable on the main thread through a Handler, either once or repeatedly every period
 * milliseconds. start() posts this object right away or after one period. run() calls the executor
 * and reposts itself while the period is above zero, and otherwise stops. stop() drops both the
 * handler and the executor, so a stopped instance cannot be started again and start() then only
 * logs an error.
 */
package com.evbetia.player.ui.component;

import android.os.Handler;
import android.os.Looper;

import com.evbetia.player.app.conf.ConfManager;

public class UIInovoker<T extends Runnable> implements Runnable {

    public Handler handler;
    boolean runOnStart = false;
    boolean isStarted = false;
    boolean supressSubsequentTraces = false;
    boolean runPerformed = false;
    int period;
    public T exec;

    public UIInovoker(T executor, int period, boolean runOnStart) {
        this.runOnStart = runOnStart;
        this.period = period;
        this.exec = executor;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * With a zero period and runOnStart set, the executor is posted immediately, runs once, and
     * the invoker then stops.
     */
    public UIInovoker(T executor) {
        this(executor, 0, true);
    }

    public void stop() {
        if (handler != null) {
            // Passing null removes every callback and message this handler posted, which cancels
            // any pending repeat.
            handler.removeCallbacksAndMessages(null);
        }
        exec = null;
        handler = null;
    }
    public void start() {
        // A second start, or a start after stop, is refused and logged.
        if (!this.isStarted && exec != null && handler != null) {
            if(runOnStart) {
                handler.post(this);
            }else{
                handler.postDelayed(this,  period);
            }
            this.isStarted = true;
        } else {
            ConfManager.logger().error(this, " error starting ui executor");
        }

    }

    @Override
    public void run() {
        try {

            if (handler != null && exec != null) {
                exec.run();
                boolean isTrace = ConfManager.logger().isTrace(this);
                if (this.period > 0) {

                    // With suppression on, only the first run is traced, because runPerformed
                    // becomes true after it.
                    if(isTrace && (!supressSubsequentTraces || !runPerformed )) {
                        ConfManager.logger().trace(this, "executing " + exec);
                    }
                    handler.postDelayed(this,  period);
                } else {
                    if(isTrace && (!supressSubsequentTraces || !runPerformed)) {
                        ConfManager.logger().trace(this, ": one time invocation finished,  " + exec.toString());
                    }
                    stop();
                }

            } else {
                ConfManager.logger().error(this, "can't run, executor stopped");
                stop();
            }
        }catch (Throwable t){
            stop();
            ConfManager.logger().error(this, "can't run, executor stopped", t);
        }
        runPerformed = true;
    }

    public boolean isSupressSubsequentTraces() {
        return supressSubsequentTraces;
    }

    public void setSupressSubsequentTraces(boolean supressSubsequentTraces) {
        this.supressSubsequentTraces = supressSubsequentTraces;
    }
}

/*
 * Controls a periodic update runner: its period, start-on-launch flag, start and stop.
 */
package com.evbetia.player.model.update;

public interface IUpdateInvoker {

    int getPeriod();
    void setSupressSubsequentTraces(boolean suppressTrace);

    boolean isRunOnStart();

    void start();

    void stop();
}

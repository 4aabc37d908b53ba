/*
 * Contract for running a monitor that is tied to a view.
 */
package com.evbetia.player.app.services.guard.client;

import android.view.View;

public interface IViewAliveMonitor {
    void start();

    void stop();

    void attachView(View view);

    void detachView();
}

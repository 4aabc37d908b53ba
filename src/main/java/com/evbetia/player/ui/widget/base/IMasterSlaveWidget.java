/*
 * Contract for widgets that can follow a master widget by id, expose a transition, start it with a
 * shared sync object and receive an external-ready callback.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.ui.PresenterTransition;
import com.evbetia.player.ui.widget.RootWidget;

public interface IMasterSlaveWidget {
    public String getModelId();
    public boolean isSlave();
    public String getMasterId();
    public PresenterTransition getTransition();

    public void startTransition(RootWidget.MasterSlaveSync sync);

    public void onExternalReady();

}

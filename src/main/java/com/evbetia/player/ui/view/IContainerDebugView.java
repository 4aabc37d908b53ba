package com.evbetia.player.ui.view;

/**
 * A container that counts its layout passes, for debugging.
 */
public interface IContainerDebugView extends IContainerView {

    void resetLayoutStat();
}

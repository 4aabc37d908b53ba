/*
 * Contract for running work that can be suspended, resumed and queried.
 */
package com.evbetia.player.platform.impl.ui.view.animation;

public interface IPausable {
    void pause();
    void resume();
    boolean isPaused();
}

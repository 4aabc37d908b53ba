/*
 * Contract for something that can be paused, checked and resumed.
 */
package com.evbetia.player.ui.component.animation;

public interface IPausable {
    boolean isPaused();
    void    pause();
    void    resume();
}

/*
 * Lifecycle shared by renderers: initialize to a size, draw timestamped frames, pause, resume and
 * destroy.
 */
package com.evbetia.player.ui.component.render;

public interface IRenderer {
    void onDrawFrame(long timeNanos) throws Exception;

    void initialize(int width, int height);

    void destroy();

    void resume();

    void pause();
}

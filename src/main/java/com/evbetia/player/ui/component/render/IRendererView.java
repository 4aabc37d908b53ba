/*
 * View hosting an IRenderer that exposes it and passes on lifecycle calls.
 */
package com.evbetia.player.ui.component.render;

public interface IRendererView {
    void terminate();

    void resume();

    void pause();

    IRenderer getRenderer();
}

/*
 * Lifecycle contract shared by all three render views.
 */
package com.evbetia.player.platform.impl.ui.view.render;

public interface IRendererView {

    IRenderer getRenderer();

    void terminate();

    void resume();

    void pause();

}

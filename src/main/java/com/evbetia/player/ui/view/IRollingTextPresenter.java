package com.evbetia.player.ui.view;

/**
 * Scrolls a text through its view.
 */
public interface IRollingTextPresenter {

    void updateText(CharSequence text);

    void updateScale(float scaleX, float scaleY);

    IView getView();

    void pause();

    void resume();

    /**
     * Stops the scrolling for good and frees the renderer.
     */
    void terminate();
}

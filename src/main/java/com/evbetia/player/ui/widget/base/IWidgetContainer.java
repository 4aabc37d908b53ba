package com.evbetia.player.ui.widget.base;

/**
 * A widget that holds child widgets; the children reach their root and layout scale through it.
 */
public interface IWidgetContainer extends IWidgetChild {

    /**
     * Asks the enclosing slideshow to move on; returns false when there is none to ask.
     */
    boolean switchToNextSlide();
}

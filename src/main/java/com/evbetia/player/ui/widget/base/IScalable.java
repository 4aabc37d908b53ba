/*
 * Implemented by widgets that adjust their views when the layout scale changes.
 */
package com.evbetia.player.ui.widget.base;

public interface IScalable {
    void updateScale(LayoutScale scale);

}

/*
 * Empty marker type shared by the fill and stroke contracts.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

public interface IGraphics {
}

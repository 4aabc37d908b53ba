/*
 * Lets an implementer be given an explicit width and height.
 */
package com.evbetia.player.ui.view;

public interface ISizeable {
	
	public void setSize(int w, int h);
	
}

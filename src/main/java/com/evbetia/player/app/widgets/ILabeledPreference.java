/*
 * Lets a preference expose a text label describing its current value.
 */
package com.evbetia.player.app.widgets;

public interface ILabeledPreference {
	public String getValueLabel();
}

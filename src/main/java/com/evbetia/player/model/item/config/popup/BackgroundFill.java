/*
 * Popup background fill: opacity, color and object type, each boxed so it may be null.
 */
package com.evbetia.player.model.item.config.popup;

import com.google.gson.annotations.Expose;

public class BackgroundFill {

	@Expose
	public Float alpha;

	@Expose
	public Integer color;

	@Expose
	public String objectType;


}

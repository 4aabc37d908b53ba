/*
 * Popup frame border settings: opacity, color, object type and weight, each nullable.
 */
package com.evbetia.player.model.item.config.popup;

import com.google.gson.annotations.Expose;

public class FrameStroke {

	@Expose
	public Integer alpha;

	@Expose
	public Integer color;

	@Expose
	public String objectType;

	@Expose
	public Integer weight;

}

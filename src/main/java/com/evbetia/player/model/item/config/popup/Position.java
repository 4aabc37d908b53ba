/*
 * Popup placement and size as four floats, with the unit they are measured in.
 */
package com.evbetia.player.model.item.config.popup;

import com.google.gson.annotations.Expose;

public class Position {

    public static final String  percent = "percent";

	@Expose
	public float height;

	@Expose
	public float left;

	@Expose
	public float top;

	@Expose
	public float width;

    /**
     * Starts as "percent", so the unit is percent unless set otherwise.
     */
    @Expose
    public String units = percent;

}

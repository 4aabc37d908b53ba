/*
 * Holds a playlist's outgoing and incoming transition names as Gson-exposed fields, with
 * TRANSITIONS gathering the two known values, fadeout and fadein.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

public class PlaylistData extends ModelData {
	
	public static final String TRANSITION_FADEOUT = "fadeout";
	public static final String TRANSITION_FADEIN = "fadein";
	public static final String[] TRANSITIONS = new String[]{TRANSITION_FADEOUT, TRANSITION_FADEIN};
	
	@Expose
	public String outTransitionType;
	
	@Expose
	public String inTransitionType;
}

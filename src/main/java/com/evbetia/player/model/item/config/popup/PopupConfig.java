/*
 * Gson-mapped popup definition: animation, position, background fill, border, sound list and a
 * configuration name.
 */
package com.evbetia.player.model.item.config.popup;

import com.google.gson.annotations.Expose;

import java.util.List;

public class PopupConfig {

	/**
	 * String values for animationType; nothing in this class checks that animationType holds one
	 * of them.
	 */
	public static final String slideLeft = "slideLeft";
	public static final String slideRight = "slideRight";
	public static final String slideUp = "slideUp";
	public static final String slideDown = "slideDown";
	public static final String fadeIn = "fadeIn";
	public static final String zoomIn = "zoomIn";

	@Expose
	public Float animationDuration;

	@Expose
	public String animationType;

	@Expose
	public Position position;


	@Expose
	public BackgroundFill backgroundFill;

	@Expose
	public FrameStroke frameStroke;

	@Expose
	public List<String> sound;

	@Expose
	public String configName;

}

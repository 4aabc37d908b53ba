package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;

/**
 * Clock counting down to, or up from, an event date; the widget text is the format ("dd hh:mm:ss").
 */
public class CountdownWidgetModel extends ClockWidgetModel {

	/** "countdown" or "countup". */
	@Expose public String type;
	/** Event time in milliseconds. */
	@Expose public long eventDate;
	/** Put in place of the spaces of the format; a space when null. */
	@Expose public String separatorChar;
	@Expose public String daysLabel;
	@Expose public String hoursLabel;
	@Expose public String minutesLabel;
	@Expose public String secondsLabel;
}

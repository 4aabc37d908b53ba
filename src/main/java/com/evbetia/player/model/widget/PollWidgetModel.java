/*
 * Holds a poll browser widget's activity ID and reports whether a usable one is set.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.BrowserWidgetModel;

import org.apache.commons.lang3.StringUtils;

public class PollWidgetModel extends BrowserWidgetModel<PollWidgetModel> {
	
	@Expose private String activityID; 
	
	public boolean hasActivityId(){
		// An ID counts only when it is non-null, non-empty and not the literal "unassigned".
		return !StringUtils.isEmpty(activityID) && !"unassigned".equals(activityID);
	}

	public String getActivityID(){
		return activityID;
	}

	public void setActivityID(String activityID){
		this.activityID = activityID;
	}
}
